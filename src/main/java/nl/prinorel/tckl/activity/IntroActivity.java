/*
 * Shows the server's intro page in a WebView, with a progress bar over it. onCreate inflates the
 * layout and finds both views, then setWebview applies the shared settings and loads BASE_URL plus
 * "intro". The nested client lets the WebView follow every link itself and hides the progress bar
 * once a page finishes.
 */
package nl.prinorel.tckl.activity;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import nl.prinorel.tckl.Constants;
import nl.prinorel.tckl.R;

public class IntroActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        webView = (WebView) findViewById(R.id.webview_intro);
        progressBar = (ProgressBar) findViewById(R.id.progress_intro);

        setWebview();
    }

    /**
     * set the settings of the webview and start the process
     */
    private void setWebview() {
        webView = setWebviewSettings(webView);

        webView.setWebViewClient(new myWebClient());
        webView.loadUrl(Constants.BASE_URL + "intro");
    }

    // class to override the default behaviour of the WebView
    private class myWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        /**
         * The system calls this overload only on API 24 and later; older devices use the String
         * overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        /**
         * Returning false lets the WebView load every URL itself, whichever overload asked.
         */
        private boolean handleUri(final Uri uri) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Nothing here makes the bar visible again, so it stays hidden after the first
            // finished load.
            progressBar.setVisibility(View.GONE);

            super.onPageFinished(view, url);
        }
    }

}
