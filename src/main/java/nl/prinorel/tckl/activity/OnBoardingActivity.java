/*
 * Shows the onboarding web page in a WebView and moves on to MainActivity once that page navigates
 * to the browse address. onCreate finds the WebView and builds the start address, then setWebview
 * applies the base-class settings, attaches the navigation client and loads the page with the
 * base-class headers. The back key walks the WebView history before leaving.
 */
package nl.prinorel.tckl.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.prinorel.tckl.Constants;
import nl.prinorel.tckl.MyApplication;
import nl.prinorel.tckl.R;

public class OnBoardingActivity extends BaseActivity {
    private String onboarding_url;
    private WebView webView;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        webView = (WebView) findViewById(R.id.webview_onboarding);

        onboarding_url = Constants.BASE_URL + "boarding/q-visibility";

        setWebview();
    }

    private void setWebview() {
        webView = setWebviewSettings(webView);

        webView.setWebViewClient(new myWebClient());
        webView.loadUrl(onboarding_url, getWebviewHeader());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both overloads lead to handleUri; the WebResourceRequest overload is marked for API N, where
     * that variant applies.
     */
    private class myWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        private boolean handleUri(final Uri uri) {
            // Only an exact string match switches screens; the same path with a query or trailing
            // slash stays in the WebView. Returning false in every case lets the WebView load the
            // URL itself, even while the activity is finishing.
            if(uri.toString().equals(Constants.BASE_URL + "browse")) {
                Intent intent = new Intent(OnBoardingActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            return false;
        }
    }
}
