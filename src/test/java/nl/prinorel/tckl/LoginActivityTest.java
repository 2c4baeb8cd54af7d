/*
 * Drives LoginActivity's WebView without loading real pages. Each test takes the WebViewClient
 * from the Robolectric shadow and calls its callbacks as the WebView would. It then checks the
 * loaded URL, the visibility, the saved token and the activity started next. answerLogin plays a
 * whole web login, from the POST to the answer page's text. The LinkedIn tests use
 * sendLinkedInToken to have the stub server exchange a token for an API token.
 */
package nl.prinorel.tckl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import nl.prinorel.tckl.activity.LoginActivity;
import nl.prinorel.tckl.activity.MainActivity;
import nl.prinorel.tckl.activity.OnBoardingActivity;
import nl.prinorel.tckl.api.request.GetRequest;
import nl.prinorel.tckl.api.request.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends WebAppTest {
    private LoginActivity login;
    private WebView webView;
    private WebViewClient client;

    /**
     * Every call starts a fresh activity and replaces login, webView and client, so later checks
     * apply to the latest one.
     */
    private LoginActivity startLogin(String url) throws Exception {
        login = (LoginActivity) start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("url", url));
        webView = login.findViewById(R.id.webview_login);
        client = shadowOf(webView).getWebViewClient();
        return login;
    }

    private String started() {
        return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
    }

    /** Plays the web login: its POST, the answer page finishing and the page's text as the WebView gives it. */
    private void answerLogin(String answer) throws Exception {
        startLogin(null);
        // A main-frame POST to the login page, which must hide the WebView while the answer loads.
        client.shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Constants.BASE_URL + "login"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client.onPageFinished(webView, Constants.BASE_URL + "login");
        // evaluateJavascript hands back a JSON string literal, so the answer is quoted and escaped
        // with JSONObject.quote before it is passed in.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(answer));
    }

    @Test
    public void opensGivenUrlOnlyOnBaseUrl() throws Exception {
        startLogin(Constants.BASE_URL + "intro?step=2");
        // A URL on BASE_URL is loaded as given; any other host falls back to LOGOUT_URL.
        assertEquals(Constants.BASE_URL + "intro?step=2", shadowOf(webView).getLastLoadedUrl());
        startLogin("https://elsewhere.example/");
        assertEquals(Constants.LOGOUT_URL, shadowOf(webView).getLastLoadedUrl());
        // No token is saved yet, so the header holds just "Bearer ".
        assertEquals("Bearer ", shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void webLoginReadsTokenFromAnswerPage() throws Exception {
        // visible true leads to MainActivity and visible false to OnBoardingActivity. An answer
        // without api_token reloads LOGOUT_URL, shows the WebView again with a toast and keeps the
        // activity open.
        answerLogin("{\"api_token\":\"web-1\",\"visible\":true}");
        assertEquals("web-1", savedToken());
        assertEquals(MainActivity.class.getName(), started());

        answerLogin("{\"api_token\":\"web-2\",\"visible\":false}");
        assertEquals(OnBoardingActivity.class.getName(), started());

        answerLogin("{\"error\":\"wrong password\"}");
        assertEquals(Constants.LOGOUT_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void linkedInInWebLogin() throws Exception {
        startLogin(null);
        // The base URL's linkedin? link is swapped for LINKEDIN_NO_APP_URL. The provider's own
        // pages are left to the WebView (false), and other base URL pages are loaded by the client
        // itself (true).
        assertTrue(client.shouldOverrideUrlLoading(webView, Constants.BASE_URL + "linkedin?"));
        assertEquals(Constants.LINKEDIN_NO_APP_URL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.linkedin.com/oauth/v2/authorization"));
        assertTrue(client.shouldOverrideUrlLoading(webView, Constants.BASE_URL + "events"));
        assertEquals(Constants.BASE_URL + "events", shadowOf(webView).getLastLoadedUrl());

        String callback = Constants.BASE_URL + "api/v1/linkedin/callback?code=abc";
        // The callback with a code loads normally but hidden, and its page is read like the web
        // login's answer page.
        assertFalse(client.shouldOverrideUrlLoading(webView, callback));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client.onPageFinished(webView, callback);
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"api_token\":\"li\",\"visible\":true}"));
        assertEquals("li", savedToken());

        startLogin(null);
        // A callback carrying an error is taken over and sends the user back to LOGOUT_URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, Constants.BASE_URL + "api/v1/linkedin/callback?error=denied"));
        assertEquals(Constants.LOGOUT_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linkedInTokenIsExchangedForApiToken() throws Exception {
        startLogin(null).sendLinkedInToken("li-123");
        // The exchange is asynchronous, so the test waits for finish before looking at the started
        // activity.
        await(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), started());
        // server.tokens maps each issued API token to its source, so the saved token is one the
        // stub issued for this LinkedIn token.
        assertEquals("linkedin:li-123", server.tokens.get(savedToken()));

        // With visible false from the server the same exchange leads to onboarding.
        server.visible = false;
        startLogin(null).sendLinkedInToken("li-456");
        await(() -> login.isFinishing());
        assertEquals(OnBoardingActivity.class.getName(), started());
    }

    @Test
    public void refusedLinkedInTokenChangesNothing() throws Exception {
        startLogin(null).sendLinkedInToken("");
        GetRequest after = new GetRequest(Request.Accept.JSON);
        after.url = Constants.BASE_URL + "api/v1/routes";
        run(after);
        // server.tokens holds a single entry and nothing was saved, so an empty token gets no API
        // token and leaves the activity open.
        assertEquals(1, server.tokens.size());
        assertNull(savedToken());
        assertFalse(login.isFinishing());
    }
}
