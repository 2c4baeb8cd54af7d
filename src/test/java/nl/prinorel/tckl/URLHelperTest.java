package nl.prinorel.tckl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;

import nl.prinorel.tckl.utils.URLHelper;
import nl.prinorel.tckl.utils.URLHelper.Answer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class URLHelperTest extends WebAppTest {
    private Activity activity;

    @Before
    public void setRoutes() {
        activity = Robolectric.buildActivity(Activity.class).get();
        ((MyApplication) activity.getApplication()).setRoutes(server.routes);
    }

    private Enum answer(String path) {
        return new URLHelper().URLHelper(Constants.BASE_URL + path, activity);
    }

    @Test
    public void rulesComeBeforeRoutes() {
        assertEquals(Answer.URL_LOGIN, answer("linkedin?"));
        assertEquals(Answer.URL_PDF, answer("tickets/1"));
        // tickets/ with no id is not a PDF and stays in the same window.
        assertEquals(Answer.URL_SAME_WINDOW, answer("tickets/"));
        assertEquals(Answer.URL_SHARE_WHATSAPP, new URLHelper().URLHelper("whatsapp://send?text=hoi", activity));
        assertEquals(Answer.URL_LINKEDIN, new URLHelper().URLHelper("https://www.linkedin.com/in/anna", activity));
    }

    @Test
    public void routesMatchSegmentsWithPlaceholders() {
        assertEquals(Answer.URL_SAME_WINDOW, answer("events"));
        assertEquals(Answer.URL_NO_MENU, answer("events/7"));
        assertEquals(Answer.URL_BLANK, answer("events/7/chat"));
        // A path longer than any route falls back to the same window, as every path does once the
        // routes are null.
        assertEquals(Answer.URL_SAME_WINDOW, answer("events/7/chat/more"));
        ((MyApplication) activity.getApplication()).setRoutes(null);
        assertEquals(Answer.URL_SAME_WINDOW, answer("events/7"));
    }

    @Test
    public void notificationHelperGivesTabAndMenuFlag() throws Exception {
        URLHelper helper = new URLHelper();
        assertEquals(Arrays.asList(1, 0), helper.notificationHelper(Constants.BASE_URL + "events/7", activity));
        assertEquals(Arrays.asList(2, 1), helper.notificationHelper(Constants.BASE_URL + "profile", activity));
        // Replaces the first route in the routes object after the helper was handed it, and
        // expects the change to count.
        server.routes.getJSONArray("routes").put(0, new JSONObject("{\"uri\":\"help\",\"target\":\"_self\",\"show_menu\":\"TRUE\",\"menu\":\"help\"}"));
        assertEquals(Arrays.asList(0, 1), helper.notificationHelper(Constants.BASE_URL + "help", activity));
        assertEquals(Arrays.asList(), helper.notificationHelper(Constants.BASE_URL + "nowhere", activity));
    }
}
