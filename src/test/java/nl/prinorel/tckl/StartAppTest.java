package nl.prinorel.tckl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import nl.prinorel.tckl.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start run: launches the manifest's launcher activity as Android does and prints the screen
 * that shows and what its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherWithoutTokenShowsLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = start(launch);
        Activity screen = start(shadowOf(main).getNextStartedActivity());
        WebView webView = screen.findViewById(R.id.webview_login);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Started " + main.getClass().getSimpleName() + (main.isFinishing() ? " (finished)" : "")
                + ", showing " + screen.getClass().getSimpleName());
        System.out.println("WebView loaded " + loaded + " with " + shadowOf(webView).getLastAdditionalHttpHeaders());

        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals(Constants.LOGOUT_URL, loaded);
        assertEquals("1.0", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Tckl-App"));
        assertEquals("Bearer ", shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
