/*
 * Starts OnBoardingActivity and IntroActivity as Android would and drives their WebViewClients by
 * hand. Onboarding must load its first question with the saved token and hand over to MainActivity
 * once a link reaches browse. Intro must keep its spinner visible until its page finishes.
 */
package nl.prinorel.tckl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import nl.prinorel.tckl.activity.IntroActivity;
import nl.prinorel.tckl.activity.MainActivity;
import nl.prinorel.tckl.activity.OnBoardingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The onboarding and intro pages. */
public class PagesTest extends WebAppTest {

    @Test
    public void onboardingEndsInMainScreenAtBrowse() throws Exception {
        // The token is saved before start because the first onboarding load is expected to carry
        // it.
        saveToken(TOKEN);
        Activity onboarding = start(new Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity.class));
        WebView webView = onboarding.findViewById(R.id.webview_onboarding);
        assertEquals(Constants.BASE_URL + "boarding/q-visibility", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Bearer " + TOKEN, shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
        // A link to browse ends onboarding: MainActivity starts and onboarding finishes.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Constants.BASE_URL + "browse");
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void introHidesSpinnerWhenPageFinishes() throws Exception {
        Activity intro = start(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
        WebView webView = intro.findViewById(R.id.webview_intro);
        assertEquals(Constants.BASE_URL + "intro", shadowOf(webView).getLastLoadedUrl());
        // The spinner shows from start until onPageFinished, which the test calls itself.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.progress_intro).getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Constants.BASE_URL + "intro");
        assertEquals(View.GONE, intro.findViewById(R.id.progress_intro).getVisibility());
    }
}
