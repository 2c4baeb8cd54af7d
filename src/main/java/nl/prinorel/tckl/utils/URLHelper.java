/*
 * Decides how the app should open a URL by reducing it to an Answer value. Calling URLHelper(url,
 * activity) stores both and runs getAction, which tries fixed patterns first (login, ticket PDF,
 * whatsapp scheme) and otherwise hands over to routeHelper. routeHelper matches the URL against
 * the route list held by MyApplication, using urlsAreEqual for segment matching.
 * notificationHelper reuses that matching to turn a notification URL into a tab index and a menu
 * flag.
 */
package nl.prinorel.tckl.utils;

import android.app.Activity;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Objects;

import nl.prinorel.tckl.Constants;
import nl.prinorel.tckl.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLHelper {
    String url;
    Activity activity;

    /**
     * This has a return type, so it is an ordinary method and not a constructor; it must run
     * before getAction or routeHelper, which read the url and activity it stores.
     */
    public Enum URLHelper(String url, Activity activity) {
        this.url = url;
        this.activity = activity;
        return getAction();
    }

    private Enum getAction() {
        Enum answer;

        // The rules are tried in order and the first that applies wins; only the exact login URL,
        // including its trailing question mark, gives URL_LOGIN.
        if (url.equals(Constants.BASE_URL + "linkedin?")) {
            answer = Answer.URL_LOGIN;
        } else if (!url.equals(Constants.BASE_URL + "tickets/") && url.contains(Constants.BASE_URL + "tickets/")) {
            answer = Answer.URL_PDF;
        } else if (Objects.equals(Uri.parse(url).getScheme(), "whatsapp")) {
            answer = Answer.URL_SHARE_WHATSAPP;
        } else {
            answer = routeHelper();
        }

        return answer;
    }

    public Enum routeHelper() {
        Answer answer = null;

        if (url.contains("https://www.linkedin.com/in/")) {
            answer = Answer.URL_LINKEDIN;
        } else {
            // Routes may be null when they are not loaded, and then the default below applies.
            JSONObject routes = ((MyApplication) activity.getApplication()).returnRoutes();
            if (routes != null) {
                try {
                    JSONArray routeArray = routes.getJSONArray("routes");
                    for (int i = 0; i < routeArray.length(); i++) {
                        String currentURL = routeArray.getJSONObject(i).get("uri").toString();
                        // Route uris are relative: "/" stands for BASE_URL itself, and any other
                        // uri is appended to BASE_URL unchanged.
                        if (currentURL.equals("/")) {
                            currentURL = Constants.BASE_URL;
                        } else {
                            currentURL = Constants.BASE_URL + currentURL;
                        }

                        // The first matching route ends the loop, so route order decides between
                        // overlapping patterns; target "_blank" takes precedence over show_menu.
                        if (urlsAreEqual(url, currentURL)) {
                            if (routeArray.getJSONObject(i).get("target").toString().equals("_blank")) {
                                answer = Answer.URL_BLANK;
                            } else if ((boolean) routeArray.getJSONObject(i).get("show_menu")) {
                                answer = Answer.URL_SAME_WINDOW;
                            } else {
                                answer = Answer.URL_NO_MENU;
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // No match, no routes or a JSON error all end up opening the URL in the same window.
        if (answer == null) {
            answer = Answer.URL_SAME_WINDOW;
        }

        return answer;
    }

    // Compares path segments; route segments starting with "{" are placeholders and match anything.
    private boolean urlsAreEqual(String url, String currentURL) {
        boolean answer = false;
        // String.split drops trailing empty strings, so "a/b/" and "a/b" give the same segments,
        // and a query string stays part of the last segment.
        String[] currentURLArray = currentURL.split("/");
        String[] urlArray = url.split("/");

        // Different segment counts never match. Example: route "events/{id}" against "events/42"
        // gives equal counts, "events" equals "events", and "{id}" is a placeholder, so the last
        // index sets true.
        if (currentURLArray.length == urlArray.length) {
            for (int i = 0; i < urlArray.length; i++) {

                if (currentURLArray[i].startsWith("{") || currentURLArray[i].equals(urlArray[i])) {
                    // True is set only on reaching the last segment; any earlier mismatch breaks
                    // out with false.
                    if ((i + 1) == urlArray.length) {
                        answer = true;
                    }
                } else {
                    answer = false;
                    break;
                }
            }
        }

        return answer;
    }

    /**
     * Returns [tab index, 1 if the menu shows else 0] for the first matching route. The list is
     * empty when nothing matches or no routes are loaded, and holds only the index if show_menu
     * is missing.
     */
    public ArrayList<Integer> notificationHelper(String notificationUrl, Activity thisActivity) {
        ArrayList<Integer> answer = new ArrayList<Integer>();
        JSONObject routes = ((MyApplication) thisActivity.getApplication()).returnRoutes();
        if (routes == null) {
            return answer;
        }
        try {
            JSONArray routeArray = routes.getJSONArray("routes");
            // A missing menu array throws here and leaves the list empty.
            JSONArray menuArray = routes.getJSONArray("menu");

            for (int i = 0; i < routeArray.length(); i++) {
                String currentURL = routeArray.getJSONObject(i).get("uri").toString();

                if (currentURL.equals("/")) {
                    currentURL = Constants.BASE_URL;
                } else {
                    currentURL = Constants.BASE_URL + currentURL;
                }

                if (urlsAreEqual(notificationUrl, currentURL)) {
                    String menuItem = routeArray.getJSONObject(i).get("menu").toString();

                    for (int j = 0; j < menuArray.length(); j++) {
                        String tabbaritem = menuArray.getJSONObject(j).get("key").toString();
                        if (menuItem.equals(tabbaritem)) {
                            // The tab index is the position of the menu entry whose key equals the
                            // route's menu value.
                            answer.add(0, j);
                            break;
                        }
                    }

                    // When no menu key matches, tab 0 is used, so slot 0 is always filled before
                    // add(1, ...) below.
                    if (answer.isEmpty()) {
                        answer.add(0, 0);
                    }

                    // Boolean.valueOf is true only for the text "true", in any case; any other
                    // value means the menu is hidden.
                    Boolean showMenu = Boolean.valueOf(routeArray.getJSONObject(i).get("show_menu").toString());

                    if (showMenu) {
                        answer.add(1, 1);
                    } else {
                        answer.add(1, 0);
                    }

                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer;
    }

    public enum Answer {URL_SAME_WINDOW, URL_LOGIN, URL_NO_MENU, URL_BLANK, URL_LINKEDIN, URL_PDF, URL_SHARE_WHATSAPP}
}
