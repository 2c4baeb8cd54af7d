/*
 * Hosts a caller-supplied web page in a WebView with a back arrow, a loading spinner and a
 * JavaScript bridge named "Android". Every navigation is classified by URLHelper, and openNewPage
 * acts on the answer: it reloads in place, opens another overlay, or hands off to an external app
 * or the PDF viewer. File inputs on the page go through the chrome client, which parks the
 * callback in mFilePathCallback and asks for camera permission. The callback is answered from
 * onActivityResult, or with null on denial. When a page finishes at the logout address, the
 * session ends and the login screen opens.
 */
package nl.prinorel.tckl.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;

import nl.prinorel.tckl.Constants;
import nl.prinorel.tckl.MyApplication;
import nl.prinorel.tckl.R;
import nl.prinorel.tckl.services.GoogleFusedLocationService;
import nl.prinorel.tckl.utils.URLHelper;
import nl.prinorel.tckl.utils.URLHelper.Answer;
import nl.prinorel.tckl.utils.WebAppInterface;

public class OverlayActivity extends BaseActivity implements View.OnClickListener{
    private TextView back;
    private ProgressBar progressBar;
    private WebView webView;
    private String overlay_url;
    private Typeface fontAwesome;
    /**
     * Kept so the inner client can pass the activity to URLHelper.
     */
    private Activity activity;
    /**
     * At most one pending file-input answer is held; it must be answered once and cleared before
     * the WebView can open another chooser.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay);
        webView = (WebView) findViewById(R.id.webview);
        back = (TextView) findViewById(R.id.back_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_activity);

        activity = this;

        // setUrl must run before setWebview, which loads overlay_url.
        setBackButton();
        setUrl(getIntent());
        setWebview();
    }

    private void setBackButton() {
        fontAwesome = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        back.setTypeface(fontAwesome);
        // A single character drawn with the icon font loaded above, in white at 30 sp.
        back.setText("\uf104");
        back.setTextColor(ContextCompat.getColor(this,R.color.white));
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        back.setOnClickListener(this);
    }

    private void setUrl(Intent intent) {
        // The caller must supply a "url" extra, because the extras bundle and its value are
        // dereferenced without checks.
        overlay_url = intent.getExtras().get("url").toString();
    }

    private void setWebview() {
        webView = setWebviewSettings(webView);

        webView.setWebViewClient(new myWebClient());
        webView.setWebChromeClient(new myWebChromeClient());
        webView.addJavascriptInterface(new WebAppInterface(this, this, webView), "Android");
        webView.loadUrl(overlay_url, getWebviewHeader());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            goBack();
        }
    }

    /**
     * Always returns true, so the WebView never loads a link by itself. In-place answers are
     * reloaded through setUrl with the base-class headers, and an answer matching no branch leaves
     * the page unchanged. For example, a blank-target link to the profile settings page reloads
     * here, while any other blank-target link stacks a new OverlayActivity on this one.
     */
    private boolean openNewPage(Enum<Answer> answer, Uri uri) {
        if(answer == Answer.URL_SAME_WINDOW) {
            setUrl(uri.toString());
        }
        else if(answer == Answer.URL_NO_MENU) {
            setUrl(uri.toString());
        }
        else if(answer == Answer.URL_BLANK) {
            if(uri.toString().equals(Constants.BASE_URL + "settings/profile")){
                setUrl(uri.toString());
            } else {
                Intent intent = new Intent(this, OverlayActivity.class);
                intent.putExtra("url",uri.toString());
                startActivity(intent);
            }
        }
        else if(answer == Answer.URL_LINKEDIN){
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        }
        else if(answer == Answer.URL_PDF){
            Intent intent = new Intent(this, PDFActivity.class);
            intent.putExtra("url",uri.toString());
            // The viewer downloads the file itself, so the WebView session cookie is passed along.
            intent.putExtra("cookie",getCookie());
            startActivity(intent);
        }
        else if(answer == Answer.URL_SHARE_WHATSAPP) {
            try {
                // The URI is parsed as an intent: URI. A null from resolveActivity means no
                // installed app can take it, and that case and a malformed URI show the same
                // toast.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                if(intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Whatsapp is niet geïnstalleerd", Toast.LENGTH_SHORT).show();
                }
            } catch (URISyntaxException ex) {
                Toast.makeText(this, "Whatsapp is niet geïnstalleerd", Toast.LENGTH_SHORT).show();
            }
        }

        return true;

    }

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
            URLHelper urlHelper = new URLHelper();
            Enum<Answer> answer = urlHelper.URLHelper(uri.toString(),activity);
            return openNewPage(answer,uri);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // Logout is detected only when a finished page's address equals LOGOUT_URL exactly.
            if(url.equals(Constants.LOGOUT_URL)) {
                logOut();
            }
        }
    }

    private void logOut() {
        setLoggedIn(false);

        // The location service is stopped first; clearing the task keeps back from returning to
        // screens opened while logged in.
        Intent intent = new Intent(this, GoogleFusedLocationService.class);
        stopService(intent);
        intent = new Intent(OverlayActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setUrl(String url) {
        // The spinner stays visible until onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url,getWebviewHeader());
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            // finish rather than super, so once history is exhausted system back and the on-screen
            // arrow both just close this overlay.
            finish();
        }
    }

    public void goBack() {
        finish();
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


    private class myWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            // A still-pending callback is answered with null before it is replaced. Returning true
            // tells the WebView this activity will deliver the result.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            askForCameraPermission();

            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_FILE_CHOOSER && mFilePathCallback != null) {
            Uri[] results = null;

            if (resultCode == RESULT_OK) {
                // A camera capture returns no data URI, so the photo path stored by the base class
                // is used instead. A gallery pick supplies its content URI as the data string, and
                // a cancelled result leaves results null.
                if (data == null || data.getData() == null) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is answered for every outcome, even null, then dropped so the next
            // chooser starts clean.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

        } else {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permission[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // An empty grantResults array means the request was interrupted, and it is handled
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Granted");
                    callGalleryOrCamera();
                } else {
                    Log.e("Permission", "Denied");
                    // Without the camera the page's file input gets no file
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                }
                break;
        }
    }
}
