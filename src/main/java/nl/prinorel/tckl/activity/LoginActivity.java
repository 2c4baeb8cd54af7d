package nl.prinorel.tckl.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.linkedin.platform.utils.Scope;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import nl.prinorel.tckl.Constants;
import nl.prinorel.tckl.MyApplication;
import nl.prinorel.tckl.R;
import nl.prinorel.tckl.api.request.PostRequest;
import nl.prinorel.tckl.api.request.Request;
import nl.prinorel.tckl.api.response.Response;
import nl.prinorel.tckl.api.task.HttpRequestTask;
import nl.prinorel.tckl.utils.URLHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private WebView webView;
    private String introUrl;
    private ProgressBar progressBar;
    private Activity activity;
    /**
     * Set when the login POST is seen and consumed by the next onPageFinished, which then reads
     * the token. It is set to false in onCreate before any page loads.
     */
    private Boolean goFindJsonToken;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Bundle bundle = getIntent().getExtras();
        // Without extras, introUrl stays null and the logout page is loaded instead.
        if(bundle!=null) {
            introUrl = bundle.getString("url");
        }

        webView = (WebView) findViewById(R.id.webview_login);
        progressBar = (ProgressBar) findViewById(R.id.progress_login);
        activity = this;
        goFindJsonToken = false;

        setWebview();
    }

    /**
     * set the settings of the webview and start the process
     */
    private void setWebview() {
        webView = setWebviewSettings(webView);

        webView.setWebViewClient(new myWebClient());
        // Remote webview debugging is on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Only URLs starting with BASE_URL are opened directly; anything else falls back to the
        // logout page.
        if (introUrl != null && introUrl.startsWith(Constants.BASE_URL)) {

            webView.loadUrl(introUrl);

        } else {

            // make sure we come from a place we expect to be
            webView.loadUrl(Constants.LOGOUT_URL, getWebviewHeader());

        }
    }

    /**
     * Start the LinkedIn login
     */
    public void LogIn() {

        // Make the webview try to login through linkedin automatically
        webView.loadUrl(Constants.LINKEDIN_NO_APP_URL);

    }

    /**
     * Check whether LinkedIn is installed. Return if it is or not.
     */
    private boolean linkedInInstalledCheck() {
        Boolean linkedin = false;

        PackageManager packageManager = getPackageManager();

        try {
            PackageInfo info = packageManager.getPackageInfo("com.linkedin.android", PackageManager.GET_ACTIVITIES);

            if (info != null) {
                linkedin = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            linkedin = false;
        }
        return linkedin;
    }

    private void backToLogin() {
        webView.loadUrl(Constants.LOGOUT_URL);
    }

    /**
     * Find the body of the loaded webpage and take out the JSON token auth string.
     * This can be used for the app to log in on the web
     */
    private void getJsonToken() {

        // The callback gets the script result JSON-encoded, so it arrives quoted and escaped.
        webView.evaluateJavascript("document.getElementsByTagName('pre')[0].innerHTML.toString()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

                Log.d("dev", "Result received");
                String json_token = null;
                String result = s;
                Boolean onboarding_completed = false;

                // unescape the JavaScript string result
                Properties p = new Properties();
                try {
                    // Properties.load undoes the backslash escapes. For example, "{\"a\":1}"
                    // becomes "{"a":1}", quotes included.
                    p.load(new StringReader("key=" + s));
                    result = p.getProperty("key");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // strip the surrounding quotes
                result = result.substring(1, result.length() - 1);

                try {
                    JSONObject resultJson = new JSONObject(result);
                    // The token is assigned before "visible" is read. A missing "visible"
                    // therefore keeps the token and leaves onboarding false, while a missing token
                    // leaves json_token null.
                    json_token = resultJson.getString("api_token");
                    onboarding_completed = resultJson.getBoolean("visible");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The webview was hidden during login, so the error path shows it again.
                if (json_token != null) {

                    saveApiToken(json_token);
                    loginCompleted(onboarding_completed);

                } else {
                    // there was an error in the token, get back to login!
                    webView.loadUrl(Constants.LOGOUT_URL);
                    webView.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * URL_LOGIN starts the LinkedIn load with LogIn; other answers reload the URL with
     * getWebviewHeader. Both return true to cancel the plain navigation.
     */
    private boolean openNewPage(Enum<URLHelper.Answer> url_answer, Uri uri) {
        if (url_answer == URLHelper.Answer.URL_LOGIN) {

            progressBar.setVisibility(View.GONE);
            LogIn();

        } else {
            webView.loadUrl(uri.toString(), getWebviewHeader());
        }

        return true;
    }

    /**
     * finish() removes this screen, so back does not return to login. When "visible" is true the
     * user goes to MainActivity, otherwise to OnBoardingActivity.
     */
    private void loginCompleted(Boolean onboarding_completed) {

        progressBar.setVisibility(View.GONE);
        setLoggedIn(true);

        if (onboarding_completed) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(LoginActivity.this, OnBoardingActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Send the LinkedIn access token to the server in order to sign up or log in
     *
     * @param linkedinToken the LinkedIn access token
     */
    public void sendLinkedInToken(String linkedinToken) {

        HttpRequestTask httpRequestTask = new HttpRequestTask();
        httpRequestTask.setOnHttpRequestTaskListener(new HttpRequestTask.OnHttpRequestTaskListener() {
            @Override
            public void onHttpRequestTaskCompleted(Response response) {
                String json_token = null;
                Boolean onboarding_completed = false;

                // On failure, or when no token is parsed, nothing changes on screen apart from the
                // log.
                if (!response.success) {
                    Log.d("Sample", "send token failed");
                } else {
                    Log.d("Sample", "send token success");

                    try {
                        // The result is parsed twice, and "visible" is read only after api_token
                        // has succeeded.
                        json_token = new JSONObject(response.getResult()).getString("api_token");
                        onboarding_completed = new JSONObject(response.getResult()).getBoolean("visible");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (json_token != null) {
                        saveApiToken(json_token);
                        loginCompleted(onboarding_completed);
                    }
                }
            }
        });

        // Build the request
        PostRequest request = new PostRequest(Request.Accept.JSON, Request.ContentType.JSON);
        request.url = Constants.BASE_URL + "api/v1/authenticate";

        // Build the body
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", linkedinToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.body = json.toString();

        // Send off a HttpRequestTask
        httpRequestTask.execute(request);
    }

    /**
     * set the scope needed for further use of LinkedIn
     *
     * @return the LinkedIn scope
     */
    private static Scope buildScope() {
        return Scope.build(Scope.R_EMAILADDRESS, Scope.W_SHARE);
    } // end buildScope

    // class for the behaviour of the webview
    private class myWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            // This runs off the UI thread, which is why the visibility change is posted with
            // runOnUiThread.
            final String method = request.getMethod();

            // Exact string match: a query string or a different host will not set the flag. The
            // webview is hidden so the raw token page is not shown.
            if (request.getUrl().toString().equals(Constants.BASE_URL + "login") && method.equals("POST")) {

                goFindJsonToken = true;

                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        webView.setVisibility(View.INVISIBLE);
                    }
                });

            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * True cancels the webview's own load; false lets it continue. The spinner is shown for
         * every navigation.
         */
        private boolean handleUri(final Uri uri) {

            // start the loading animation
            progressBar.setVisibility(View.VISIBLE);
            Boolean handle_uri = true;

            // Matched with contains, anywhere in the URL. The callback page loads hidden, and
            // onPageFinished then reads the token from it.
            if (uri.toString().contains(Constants.BASE_URL + "api/v1/linkedin/callback?code=")) {
            /*
             * Path is /api/v1/linkedin/callback which is the static path to the callback URL
             *  This is the successful LinkedIn callback
             */

                webView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                handle_uri = false;

            } else if (uri.toString().contains(Constants.BASE_URL + "api/v1/linkedin/callback?error=")) {
            /*
             * Path is /api/v1/linkedin/callback which is the static path to the callback URL
             *  This returns an error that the LinkedIn login did not succeed
             */

                backToLogin();
                handle_uri = true;

            } else if (uri.toString().contains("www.linkedin.com")) {
            /*
             * LinkedIn pages are loaded by the webview itself
             */

                handle_uri = false;


            } else {
            /*
             * Take em' to the right place!
             */

                // Find out which page we're going to with URLHelper and load that up
                URLHelper urlHelper = new URLHelper();
                Enum<URLHelper.Answer> url_answer = urlHelper.URLHelper(uri.toString(), activity);
                handle_uri = openNewPage(url_answer, uri);
            }
            return handle_uri;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The flag is cleared at once while the token read goes on asynchronously, so later
            // pages are not parsed again.
            if (url.contains(Constants.BASE_URL + "api/v1/linkedin/callback?code=") || goFindJsonToken) {
                getJsonToken();
                goFindJsonToken = false;
            }

            // Clearing history on the root page stops back from returning to the login pages.
            if (url.equals(Constants.BASE_URL)) {
                webView.clearHistory();
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            super.onPageFinished(view, url);
        }
    }

    public class myWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Back walks the webview history first and leaves the activity only when there is none.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the shared visibility flag in MyApplication in step with this screen.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }
}
