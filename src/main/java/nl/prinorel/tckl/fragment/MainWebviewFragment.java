package nl.prinorel.tckl.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;

import nl.prinorel.tckl.Constants;
import nl.prinorel.tckl.R;
import nl.prinorel.tckl.activity.LoginActivity;
import nl.prinorel.tckl.activity.MainActivity;
import nl.prinorel.tckl.activity.OverlayActivity;
import nl.prinorel.tckl.activity.PDFActivity;
import nl.prinorel.tckl.services.GoogleFusedLocationService;
import nl.prinorel.tckl.utils.URLHelper;

/**
 * Shows one WebView whose start URL comes from the "url" argument; clicked links are routed
 * through URLHelper.
 */
public class MainWebviewFragment extends Fragment {
    private WebView webView;
    private ProgressBar progress;
    private Boolean logout;
    private Boolean clearHistory;
    private String fragment_url;

    /**
     * The URL goes in the arguments Bundle so it is kept when the fragment is recreated.
     */
    public static MainWebviewFragment newInstance(String url) {

        MainWebviewFragment myFragment = new MainWebviewFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview_main, container, false);
        webView = (WebView) view.findViewById(R.id.webview_fragment);
        // An empty string when no "url" argument was given.
        fragment_url = getFragmentUrl(getArguments());

        progress = (ProgressBar) view.findViewById(R.id.progress_fragment);
        // Both flags reset on every view creation.
        logout = false;
        clearHistory = false;

        setWebview();
        return view;
    }

    private void setWebview(){

        // Get the Main Activity for the webview settings
        MainActivity activity = (MainActivity) getActivity();

        // Set the webview settings
        webView = activity.setWebviewSettings(webView);
        // Set webview client
        webView.setWebViewClient(new myWebClient());
        // Load first Url and add headers
        webView.loadUrl(fragment_url, activity.getWebviewHeader());
    }
    /**
     * Always returns true, so the WebView never loads the clicked URL itself; any answer not
     * listed here is dropped.
     */
    private boolean openNewPage(Enum<URLHelper.Answer> answer, Uri uri){

        if(answer == URLHelper.Answer.URL_SAME_WINDOW) {
            setUrlAndMenu(uri.toString(), true);
        }

        else if(answer == URLHelper.Answer.URL_NO_MENU) {
            setUrlAndMenu(uri.toString(), false);
        }

        else if(answer == URLHelper.Answer.URL_BLANK) {
            // Open the url in the overlay activity
            Intent intent = new Intent(getActivity(), OverlayActivity.class);
            intent.putExtra("url", uri.toString());
            startActivity(intent);
        }

        else if(answer == URLHelper.Answer.URL_PDF){
            // Open the ticket in the PDF viewer
            Intent intent = new Intent(getActivity(), PDFActivity.class);
            intent.putExtra("url", uri.toString());
            intent.putExtra("cookie", ((MainActivity) getActivity()).getCookie());
            startActivity(intent);
        }

        else if(answer == URLHelper.Answer.URL_LINKEDIN){
            // Open the LinkedIn url in an external app
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            startActivity(i);
        }

        else if(answer == URLHelper.Answer.URL_SHARE_WHATSAPP){
            // Whatsapp share
            try {
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Only let the page open activities that accept links from a browser
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector keeps the page from naming a specific target
                // activity.
                intent.setComponent(null);
                intent.setSelector(null);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // Shown both when no app resolves the intent and when the URI cannot be
                    // parsed.
                    Toast.makeText(getActivity(),"Whatsapp is niet ge\u00efnstalleerd", Toast.LENGTH_SHORT).show();
                }
            } catch (URISyntaxException e) {
                Toast.makeText(getActivity(),"Whatsapp is niet ge\u00efnstalleerd", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
    private void setUrlAndMenu(String url, Boolean menu){

        // Show the progress bar while the new url loads
        progress.setVisibility(View.VISIBLE);

        // Call activity method
        MainActivity activity = (MainActivity) getActivity();

        // Load the url and add headers
        webView.loadUrl(url, activity.getWebviewHeader());

        setVisibilityMenu(menu);
    }
    private void setVisibilityMenu(Boolean show){

        // Call activity method
        MainActivity activity = (MainActivity) getActivity();
        activity.showMenu(show);
    }
    /**
     * Ends the session: marks logged out, stops location, opens login, and finishes the host so
     * Back does not return here.
     */
    private void logOut(){
        MainActivity activity = (MainActivity) getActivity();
        // Set logged in status (return to false)
        activity.setLoggedIn(false);
        // Stop Location Service
        getActivity().stopService(new Intent(getActivity(), GoogleFusedLocationService.class));
        // Start LoginActivity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity (intent);

        // Finish the hosting activity
        getActivity().finish();
    }

    public void reload(){

        progress.setVisibility(View.VISIBLE);
        // Load the first url of the history again
        String url = this.webView.copyBackForwardList().getItemAtIndex(0).getOriginalUrl();

        // Call activity method
        MainActivity activity = (MainActivity) getActivity();

        // Clear the history once the page has loaded
        clearHistory = true;
        this.webView.loadUrl(url, activity.getWebviewHeader());
    }
    public void loadUrl(String newUrl) {

        // Call activity method
        MainActivity activity = (MainActivity) getActivity();
        this.webView.loadUrl(newUrl, activity.getWebviewHeader());
    }
    private void initializeFragments(String url){
        MainActivity activity = (MainActivity) getActivity();
        if(null != activity) {
            // Only preload the webviews while the fragments are not initialized yet
            if (!activity.initFragmentsDone) {
                activity.preloadWebview();
            }
        }
    }
    private String getFragmentUrl(Bundle bundle){
        String url = "";
        if(null != bundle) {
            if (bundle.getString("url") != null) {
                url = bundle.getString("url");
            }
        }
        return url;
    }

    // Return if there is a history from this webview
    public boolean canGoBack(){
        return webView.canGoBack();
    }

    // Go one step back
    public void goBack(){
        // Get the current position index
        int id = webView.copyBackForwardList().getCurrentIndex();
        // Read before goBack so the menu matches the page being returned to. Index id-1 must
        // exist, so callers check canGoBack first.
        String url = webView.copyBackForwardList().getItemAtIndex(id-1).getOriginalUrl();

        URLHelper urlHelper = new URLHelper();
        Enum<URLHelper.Answer> answer = urlHelper.URLHelper(url, getActivity());

        // Hide the menu for all steps without menu
        if(answer == URLHelper.Answer.URL_NO_MENU) {
            setVisibilityMenu(false);
        }
        else{
            setVisibilityMenu(true);
        }
        webView.goBack();
    }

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

        private boolean handleUri(Uri uri) {
            boolean openUri;
            // Log out once the logout page has been started
            if(logout){
                logOut();
                openUri = false;
            }// Use this helper class to open the right url right activity
            else{
                URLHelper urlHelper = new URLHelper();
                Enum<URLHelper.Answer> answer = urlHelper.URLHelper(uri.toString(), getActivity());
                openUri = openNewPage(answer, uri);
            }
            return openUri;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Mark the user for logout when the logout page is loaded
            if (url.equals(Constants.LOGOUT_URL)) {
                logout = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Hide progress bar
            progress.setVisibility(View.GONE);

            // Set by reload(): delete all the previous steps
            if(clearHistory){
                // Reset first so only the load started by reload clears history.
                clearHistory = false;
                // Clean webview history
                webView.clearHistory();
            }

            // Preload the other fragments if that has not been done yet
            initializeFragments(url);
        }
    }
}
