/*
 * Starts whatever the package's launch intent names, with no token saved, and follows the first
 * started intent that names a component. It then checks that the screen reached is LoginActivity
 * loading LOGOUT_URL. Printing comes before the asserts, so the output is there even when an
 * assert fails.
 */
package nl.prinorel.tckl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import nl.prinorel.tckl.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start run: launches the manifest's launcher activity as Android does, against the web app's
 * stand-in server, and prints the screen that shows, what its WebView loaded and what the server
 * received.
 */
public class StartAppTest extends WebAppTest {

    @Test
    public void launcherWithoutTokenShowsLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No saveToken here, so the Authorization header checked at the end is Bearer followed by
        // nothing.
        Activity main = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Intent next = shadowOf(main).getNextStartedActivity();
        // The location permission request comes last; the screen started before it.
        while (next.getComponent() == null) {
            next = shadowOf(main).getNextStartedActivity();
        }
        Activity screen = start(next);
        WebView webView = screen.findViewById(R.id.webview_login);
        // Pumps the main looper until the server's record holds two requests, so the printed list
        // and the screen's loads are complete.
        await(() -> server.received.size() == 2);

        System.out.println("Started " + main.getClass().getSimpleName() + (main.isFinishing() ? " (finished)" : "")
                + ", showing " + screen.getClass().getSimpleName());
        System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl() + " with " + shadowOf(webView).getLastAdditionalHttpHeaders());
        System.out.println("The server at " + Constants.BASE_URL + " received:");
        for (Object request : server.received) {
            System.out.println("  " + request);
        }

        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals(Constants.LOGOUT_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("1.0", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Tckl-App"));
        assertEquals("Bearer ", shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
