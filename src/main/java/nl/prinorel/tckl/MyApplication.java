package nl.prinorel.tckl;

import android.app.Application;

import org.json.JSONObject;

public class MyApplication extends Application {

    // Allows us to save all the routes we have created once, and then call is whenever we need it
    private JSONObject routes;

    /**
     *  Set all the routes we have collected
     */
    public void setRoutes (JSONObject json_routes) {
        // Stores the reference as given, so later changes to that object are seen through
        // returnRoutes.
        this.routes = json_routes;
    }

    /**
     *  Get all the routes we have collected
     */
    public JSONObject returnRoutes () {
        return routes;
    }



    /**
     * Static, so all activities share it and the last resume or pause call wins. It stays null
     * until the first call.
     */
    private static Boolean activityVisible;
    private static Boolean loggedIn;


    /**
     * Treats the null start state as not visible, so callers always get a plain boolean.
     */
    public static boolean isActivityVisible() {
        return activityVisible == null ? false : activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
