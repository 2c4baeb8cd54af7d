/*
 * Runs the logged-in screen: a bottom tab bar built from a server route list, with each tab backed
 * by a web view fragment, plus notification badges, push-token upload and location upload.
 * onCreate fetches routes with the stored API token. When they arrive, initTabBar fills parallel
 * per-tab lists and views, and initWebview adds the first tab's fragment. Each call to the public
 * preloadWebview then adds the next tab's fragment hidden; after the last one, tab taps are
 * accepted and any pending notification URL is opened. Badge counts are fetched on every resume
 * and on every "INTENT_FILTER" broadcast, and buffered locations in a private file are posted on
 * every resume.
 */
package nl.prinorel.tckl.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import nl.prinorel.tckl.Constants;
import nl.prinorel.tckl.MyApplication;
import nl.prinorel.tckl.R;
import nl.prinorel.tckl.api.request.GetRequest;
import nl.prinorel.tckl.api.request.PostRequest;
import nl.prinorel.tckl.api.request.Request;
import nl.prinorel.tckl.api.response.Response;
import nl.prinorel.tckl.api.task.HttpRequestTask;
import nl.prinorel.tckl.fragment.MainWebviewFragment;
import nl.prinorel.tckl.services.GoogleFusedLocationService;
import nl.prinorel.tckl.services.MyLocationService;
import nl.prinorel.tckl.utils.FontTcklList;
import nl.prinorel.tckl.utils.URLHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * URL from the launching intent's "url" extra; it is kept until showNotificationPage consumes
     * it and resets it to null.
     */
    private String notificationUrl;
    private Typeface tcklFont;
    /**
     * Maps icon names from the routes' "icon" field to glyph strings drawn with the tckl-icons
     * typeface.
     */
    FontTcklList fontTcklList;

    private LinearLayout tab_bar_container;
    /**
     * Index of the last tab fragment added; initWebview sets it to 0, and each preloadWebview call
     * increments it before using it.
     */
    private int fragmentID;
    /**
     * True only once every tab's fragment has been added; tab clicks are ignored while it is
     * false.
     */
    public Boolean initFragmentsDone;

    private WebView webView;
    private MyLocationService myLocationService;
    /**
     * Set by onNewIntent so that the next onResume re-reads the "url" extra; cleared after a
     * notification page is shown.
     */
    private Boolean activityResumed;

    /**
     * These lists and tabBarKeys are parallel and indexed by tab position, in the order of the
     * routes' "menu" array; fragments holds the tags "fragment1", "fragment2" and so on, so
     * position p uses tag "fragment" + (p + 1).
     */
    private ArrayList<String> image_icons = new ArrayList<>();
    private ArrayList<String> fragments = new ArrayList<>();
    private ArrayList<String> tab_urls = new ArrayList<>();

    /**
     * Icon and label views per tab, kept so switchTabBarView can set the selected tab to full
     * opacity and dim the rest to 0.3.
     */
    private ArrayList<TextView> image_views = new ArrayList<>();
    private ArrayList<TextView> text_views = new ArrayList<>();
    private ArrayList<String> tabBarKeys = new ArrayList<>();

    private FragmentManager fragmentManager;
    private Activity thisActivity;
    /**
     * Request code for the location-settings resolution dialog, matched again in onActivityResult.
     */
    private final static int REQUEST_CHECK_SETTINGS = 5;

    private FrameLayout frameLayout;
    private ProgressBar progressBar;
    /**
     * Fixed view ids given to the badge views; initTabBar indexes this by tab position, so only
     * positions 0 to 7 have an id.
     */
    private int[] warningDotIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Routes are not loaded yet, so this URL is only stored; preloadWebview opens it once all
        // tab fragments exist.
        notificationUrl = this.getIntent().getStringExtra("url");


        initFragmentsDone = false;
        activityResumed = false;
        warningDotIds = new int[]{R.id.redWarningDot1, R.id.redWarningDot2, R.id.redWarningDot3,
                R.id.redWarningDot4, R.id.redWarningDot5, R.id.redWarningDot6, R.id.redWarningDot7,
                R.id.redWarningDot8};

        progressBar = (ProgressBar) findViewById(R.id.progress_main);
        frameLayout = (FrameLayout) findViewById(R.id.fragment_container);
        tab_bar_container = (LinearLayout) findViewById(R.id.tab_bar_container);
        tcklFont = Typeface.createFromAsset(getAssets(), "tckl-icons.ttf");
        fontTcklList = new FontTcklList();
        myLocationService = new MyLocationService();

        thisActivity = this;

        // Every broadcast with this action triggers a badge refresh; the receiver is unregistered
        // in onDestroy.
        IntentFilter filter = new IntentFilter("INTENT_FILTER");
        registerReceiver(myReceiver, filter);

        setPreferences();

        // Starts the async chain: the tab bar and the first fragment are built only in this
        // request's callback.
        updateRoutes(this.getApiToken());
        sendFireBaseToken();
        // The answer arrives in onRequestPermissionsResult, which starts the location setup only
        // when the permission is granted.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_REQUEST_FINE_LOCATION);
    }

    private void sendFireBaseToken() {
        HttpRequestTask task = new HttpRequestTask();
        task.setOnHttpRequestTaskListener(new HttpRequestTask.OnHttpRequestTaskListener() {
            @Override
            public void onHttpRequestTaskCompleted(Response response) {
                // The response is not acted on, but the token is posted again on every onCreate.
                if (!response.success) {
                }
            }
        });

        PostRequest request = new PostRequest(Request.Accept.JSON, Request.ContentType.JSON);
        request.url = Constants.BASE_URL + "api/v1/user/registration_token";
        request.headers.put("Authorization", "Bearer " + this.getApiToken());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // The token is fetched from FirebaseInstanceId only once and cached in the default shared
        // preferences under "firebasetoken"; later runs reuse the cached value.
        if(!sharedPreferences.contains("firebasetoken")){
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            sharedPreferences.edit().putString("firebasetoken", refreshedToken).apply();
        }

        String firebaseToken = sharedPreferences.getString("firebasetoken", "");
        // The upload is skipped when no token is stored.
        if(firebaseToken != null && firebaseToken != "") {
            // POST the token
            JSONObject parameters = new JSONObject();
            try {
                // Body sent is {"registration_token": <token>}.
                parameters.put("registration_token", sharedPreferences.getString("firebasetoken", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            request.body = parameters.toString();
            task.execute(request);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the activity's intent lets onResume read the new intent's "url" extra instead
        // of the one from onCreate.
        activityResumed = true;
        setIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();

        MyApplication.activityResumed();

        // True only after onNewIntent; on a first launch the URL goes through preloadWebview
        // instead, because the tabs do not exist yet.
        if(activityResumed) {
            notificationUrl = this.getIntent().getStringExtra("url");
            if(notificationUrl != null) {
                showNotificationPage();
            }
        }

        // Badges and stored locations are refreshed on every resume, including the first one.
        checkNotifications();
        readLocations();
    }

    private void checkNotifications() {
        HttpRequestTask task = new HttpRequestTask();
        task.setOnHttpRequestTaskListener(new HttpRequestTask.OnHttpRequestTaskListener() {
            @Override
            public void onHttpRequestTaskCompleted(Response response) {
                if (!response.success) {
                    Log.d("devuser", "notif fail");
                }
                else {
                    try {
                        // The response is a JSON object mapping tab keys to counts. For example,
                        // with tabBarKeys ["tickets","messages"] and a result of {"messages":3},
                        // only setNotificationDot(1, 3) runs. Keys that are absent leave their
                        // badge unchanged, and nothing happens before the routes have filled
                        // tabBarKeys.
                        JSONObject result = new JSONObject(response.getResult());

                        for(int j = 0; j<tabBarKeys.size(); j++) {
                            if (result.has(tabBarKeys.get(j))) {
                                int number = result.getInt(tabBarKeys.get(j));
                                setNotificationDot(j, number);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        GetRequest request = new GetRequest(Request.Accept.JSON);
        request.url = Constants.BASE_URL + "api/v1/user/notifications";
        request.headers.put("X-Tckl-App", "1.0");
        request.headers.put("Authorization", "Bearer " + this.getApiToken());

        task.execute(request);
    }

    private void reloadPage(int tabNum) {
        // Returns null when that tab's fragment has not been added yet, in which case nothing is
        // reloaded.
        MainWebviewFragment fragment = (MainWebviewFragment) fragmentManager.findFragmentByTag(fragments.get(tabNum));

        if(fragment != null) {
            fragment.reload();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    private static final int PERMISSION_REQUEST_FINE_LOCATION = 4;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the fine-location request is handled; a denied or cancelled request (empty arrays)
        // skips the location setup entirely.
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    createLocationRequest();

                }
            }
        }
    }

    /**
     * Called from updateRoutes' success callback after initTabBar, so tab_urls and fragments are
     * already filled. fragmentManager is first assigned here, which is why onBackPressed allows
     * for it being null.
     */
    private void initWebview() {
        initFragmentsDone = false;

        // Begin with Tickets page

        fragmentManager = getSupportFragmentManager();
        // The literal "fragment1" equals fragments.get(0), given the naming in initTabBar; if the
        // manager already holds it, no second copy is added.
        MainWebviewFragment fragmentButton1 = (MainWebviewFragment) fragmentManager.findFragmentByTag("fragment1");
        if (fragmentButton1 == null) {
            MainWebviewFragment fragment1 = MainWebviewFragment.newInstance(tab_urls.get(0));
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fragment_container, fragment1, fragments.get(0)).commit();
            // Records the visible tab's tag, which switchTabBarView and onBackPressed read back
            // through getCurrentFragment.
            setCurrentFragment("fragment1");
        }
        // Reset so that the next preloadWebview call adds tab index 1.
        fragmentID = 0;
    }

    public void preloadWebview() {
        // Must be called exactly fragments.size() - 1 times after initWebview, because each call
        // reads the next index from tab_urls and fragments.
        fragmentID++;
        MainWebviewFragment fragment = MainWebviewFragment.newInstance(tab_urls.get(fragmentID));
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Added hidden, so the first tab stays on screen; commitAllowingStateLoss lets the add go
        // through even after the activity state has been saved.
        ft.add(R.id.fragment_container, fragment, fragments.get(fragmentID)).hide(fragment).commitAllowingStateLoss();

        // With four tabs, the third call sees fragmentID 3 == 4 - 1, which enables taps, hides the
        // spinner and opens any pending notification URL.
        if (fragmentID == fragments.size() - 1) {
            initFragmentsDone = true;
            progressBar.setVisibility(View.GONE);

            if (notificationUrl != null) {
                showNotificationPage();
            }
        }
    }

    private void showNotificationPage() {
        URLHelper urlHelper = new URLHelper();

        // Selects tab to open
        ArrayList<Integer> answer = urlHelper.notificationHelper(notificationUrl, this);
        // No route matches, or the routes have not loaded yet (preloadWebview shows the page once
        // they have)
        if(answer.isEmpty()) {
            return;
        }
        // Switching first makes the target tab the current fragment, so the loadUrl branch below
        // acts on that tab.
        switchTabBarView(answer.get(0));

        // Opens correct notification type
        // Opens a ticket PDF
        if(!notificationUrl.equals(Constants.BASE_URL + "tickets/")
                && notificationUrl.startsWith(Constants.BASE_URL + "tickets/")) {
            Intent intent = new Intent(MainActivity.this, PDFActivity.class);
            intent.putExtra("url", notificationUrl);
            intent.putExtra("cookie", this.getCookie());
            startActivity(intent);
        }
        // Loads the page in the current tab
        else if(answer.get(1) == 1){
            MainWebviewFragment currentFragment = (MainWebviewFragment) fragmentManager.findFragmentByTag(getCurrentFragment());
            currentFragment.loadUrl(notificationUrl);

        }
        // Opens the page in an overlay
        else {
            Intent intent = new Intent(MainActivity.this, OverlayActivity.class);
            intent.putExtra("url", notificationUrl);
            startActivity(intent);
        }

        // Clearing both fields stops the same URL from being reopened on the next resume or
        // preload.
        activityResumed = false;
        notificationUrl = null;
    }

    private void setWebview() {
        // Installing myWebClient keeps link navigation inside the view, because its handleUri
        // always returns false.
        webView = setWebviewSettings(webView);
        webView.setWebViewClient(new myWebClient());
        webView.loadUrl(Constants.BASE_URL);
    }

    // Loads tab bar based on JSON settings
    private void initTabBar() {
        try {
            // Each "menu" entry needs "uri", "key", "icon" and "label". A missing one throws
            // JSONException, which is caught at the end and stops the build, leaving the lists
            // filled only up to that entry.
            JSONObject routes = ((MyApplication) getApplication()).returnRoutes();
            JSONArray tabBarArray = routes.getJSONArray("menu");

            int i;

            // The first pass fills all the parallel lists before any view exists, so click
            // handlers and badges can index them by position.
            for(i = 0; i < tabBarArray.length(); i++) {
                tab_urls.add(tabBarArray.getJSONObject(i).get("uri").toString());
                tabBarKeys.add(tabBarArray.getJSONObject(i).get("key").toString());
                String icon_url = tabBarArray.getJSONObject(i).get("icon").toString();
                image_icons.add(icon_url);
                fragments.add("fragment" + (i + 1));
            }

            for(i = 0; i < tabBarArray.length(); i++) {
                // A width of 0 with a weight of 1/N splits the bar evenly; for example, 4 tabs get
                // 0.25 each.
                float length = (float) tabBarArray.length();
                float layout_weight = 1 / length;
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, layout_weight);
                // Dynamically creating a button for each tab
                LinearLayout button = new LinearLayout(this);
                button.setGravity(Gravity.CENTER);
                button.setOrientation(LinearLayout.VERTICAL);
                // The view id is the tab position, and the click handler reads it back as the
                // index passed to switchTabBarView.
                button.setId(i);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Taps are ignored until preloadWebview has added every tab's fragment, so
                        // switchTabBarView only ever runs on a fully populated set.
                        if (initFragmentsDone) {
                            int index = view.getId();
                            switchTabBarView(index);

                        }

                    }
                });
                button.setLayoutParams(lparams);

                TextView image = new TextView(this);
                image.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                image.setTypeface(tcklFont);
                image.setText(fontTcklList.getFontUnicode(image_icons.get(i)));
                image.setTextColor(ContextCompat.getColor(this, R.color.white));
                image.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

                TextView text = new TextView(this);
                text.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setTextColor(ContextCompat.getColor(this, R.color.white));
                text.setText(tabBarArray.getJSONObject(i).get("label").toString());

                // Dim all tabs except the first one
                if (i != 0) {
                    image.setAlpha(.3f);
                    text.setAlpha(.3f);

                }

                // Add created views to array for later use
                image_views.add(image);
                text_views.add(text);

                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                RelativeLayout wrapper = new RelativeLayout(this);
                wrapper.setLayoutParams(rparams);

                // Creating notification dot
                TextView messageButton = new TextView(this);
                // The badge takes the id for its position so that setNotificationDot can find it
                // with findViewById.
                messageButton.setId(warningDotIds[i]);

                // Dips are converted to pixels with the screen density; at density 2.0 this gives
                // a 32 px square and a 24 px left margin.
                int heightWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(heightWidth, heightWidth);
                lp.setMargins(px, 0, 0, 0);

                messageButton.setLayoutParams(lp);
                messageButton.setBackgroundResource(R.drawable.red_circle);
                // setNotificationDot parses this text as the previous count, so it must always
                // hold a number; starting at "0" and hidden means no badge.
                messageButton.setText("0");
                messageButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                messageButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                messageButton.setGravity(Gravity.CENTER);
                messageButton.setVisibility(View.GONE);

                lp.addRule(RelativeLayout.ALIGN_TOP);

                // Adding views to layout
                wrapper.addView(image);
                wrapper.addView(messageButton, lp);

                button.addView(wrapper);
                button.addView(text);

                // Add button to linear layout of tab bar
                tab_bar_container.addView(button);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    private void setNotificationDot(int tabNum, int notifNum) {
        TextView warningDot = (TextView) findViewById(warningDotIds[tabNum]);
        // The badge text is used as the stored previous count, so nothing changes when the server
        // repeats the same number.
        int oldNotifNum = Integer.valueOf(warningDot.getText().toString());

        if(oldNotifNum != notifNum) {
            // A count of 0 hides the badge, 1 to 9 uses a 16 dp circle, and above 9 uses 18 dp to
            // fit two digits. For example, going from "0" to 12 gives an 18 dp badge showing "12".
            // Negative counts take the 16 dp branch.
            if( notifNum == 0) {
                warningDot.setVisibility(View.GONE);
                warningDot.setText(String.valueOf(notifNum));
            }
            else if(notifNum <= 9) {
                warningDot = changeBackgroundSize(16, warningDot);
                warningDot.setText(String.valueOf(notifNum));
                warningDot.setVisibility(View.VISIBLE);
            }
            else if(notifNum > 9) {
                warningDot = changeBackgroundSize(18, warningDot);
                warningDot.setText(String.valueOf(notifNum));
                warningDot.setVisibility(View.VISIBLE);
            }

            // The tab's page is reloaded only when its count changed, so polling on every resume
            // does not reload unchanged tabs.
            reloadPage(tabNum);
        }


    }

    private TextView changeBackgroundSize(int size, TextView view) {

        // The badge's layout params are replaced with a size-dp square and an 8 dp left margin,
        // narrower than the 12 dp set at creation. The same view is returned so callers can keep
        // using it.
        int heightWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(heightWidth, heightWidth);
        lp.setMargins(px, 0, 0, 0);

        view.setLayoutParams(lp);

        return view;
    }

    // Switches between tab bar views when they are clicked
    private void switchTabBarView(int position) {
        MainWebviewFragment newFragment = (MainWebviewFragment) fragmentManager.findFragmentByTag(fragments.get(position));
        // Tapping the tab that is already shown reloads it instead, and the highlight is left as
        // it is.
        String tag = getCurrentFragment();

        if (tag.equals(fragments.get(position))) {
            newFragment.reload();
        } else {

            // If the fragment is missing it is created and added; if it exists and is added it is
            // shown. A fragment that exists but is not added changes nothing except the highlight.
            if (newFragment == null) {

                MainWebviewFragment fragment = MainWebviewFragment.newInstance(tab_urls.get(position));
                hideOtherFragment(position);
                addNewFragment(fragment, position);
                setCurrentFragment(fragments.get(position));

            } else if (newFragment.isAdded()) {

                setCurrentFragment(fragments.get(position));
                hideOtherFragment(position);
                showNewFragment(newFragment);
            }

            // Change button focus when open page
            for (int i = 0; i < image_views.size(); i++) {
                if (position == i) {
                    image_views.get(i).setAlpha((1));
                    text_views.get(i).setAlpha((1));
                } else {
                    image_views.get(i).setAlpha((.3f));
                    text_views.get(i).setAlpha((.3f));
                }
            }
        }
    }
    // Hides all fragments except the one at the given position
    private void hideOtherFragment(int position) {
        // Each other tab is hidden in its own transaction, and only when it is currently added.
        for (int j = 0; j < fragments.size(); j++) {
            if (j != position) {
                MainWebviewFragment otherFragment = (MainWebviewFragment) fragmentManager.findFragmentByTag(fragments.get(j));
                if (otherFragment != null && otherFragment.isAdded()) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.hide(otherFragment).commit();
                }
            }
        }
    }
    // Adds new fragment
    private void addNewFragment(MainWebviewFragment fragment, int position) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // A plain commit, unlike in preloadWebview, which throws if it runs after the activity
        // state has been saved.
        ft.add(R.id.fragment_container, fragment, fragments.get(position)).commit();
    }
    // Shows new fragment
    private void showNewFragment(MainWebviewFragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.show(fragment).commit();
    }

    public void updateRoutes(String api_token) {
        // Without a token the user is sent back to login, and no routes request is made.
        if(api_token == "") {
            backToLogin();
        }
        else {
            HttpRequestTask task = new HttpRequestTask();
            task.setOnHttpRequestTaskListener(new HttpRequestTask.OnHttpRequestTaskListener() {
                @Override
                public void onHttpRequestTaskCompleted(Response response) {
                    // On failure nothing is built, and the progress bar stays up because only
                    // preloadWebview hides it.
                    if (response.success) {
                        try {
                            // If parsing fails, saveRoutes is skipped, but initTabBar still runs
                            // on whatever routes the application object already held.
                            JSONObject routes = new JSONObject(response.getResult());
                            saveRoutes(routes);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        initTabBar();
                        initWebview();

                    }

                }
            });

            GetRequest request = new GetRequest(Request.Accept.JSON);
            request.url = Constants.BASE_URL + "api/v1/routes";
            request.headers.put("X-Tckl-App", "1.0");
            request.headers.put("Authorization", "Bearer " + api_token);

            task.execute(request);
        }

    }

    private void backToLogin() {
        // Clears the logged-in flag; finish() removes this screen so that Back from login does not
        // return to it.
        this.setLoggedIn(false);
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void saveRoutes(JSONObject routes) {
        ((MyApplication) getApplication()).setRoutes(routes);
    }

    // Shows or hides the tab bar
    public void showMenu(Boolean show) {
        // Hiding the bar with GONE also frees its space for the fragment container.
        if (show) {
            tab_bar_container.setVisibility(View.VISIBLE);
        } else {
            tab_bar_container.setVisibility(View.GONE);
        }
    }

    // Makes back button behave as in the browser, goes back until root is reached
    @Override
    public void onBackPressed() {
        // The fragment manager is set once the routes have loaded
        MainWebviewFragment currentFragment = fragmentManager == null ? null : (MainWebviewFragment) fragmentManager.findFragmentByTag(getCurrentFragment());

        // Steps back through the current tab's web history first; the default Back behaviour runs
        // only when that history is empty or no tab exists yet.
        if(currentFragment != null && currentFragment.canGoBack()) {
            currentFragment.goBack();
        }
        else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the resolution dialog started by createLocationRequest's failure listener.
        switch (requestCode) {
            // Response for enabling location
            case REQUEST_CHECK_SETTINGS:
                // Any result other than RESULT_OK leaves the location service unstarted until the
                // next permission grant.
                if (resultCode == RESULT_OK) {
                    startService(new Intent(thisActivity, GoogleFusedLocationService.class));
                }
        }
    }

    private void createLocationRequest() {
        // Requests one update per 300000 ms (five minutes) with at least 500 m of movement, at
        // balanced power. Here the request is used only to check the device's location settings.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(300000);
        mLocationRequest.setFastestInterval(300000);
        mLocationRequest.setSmallestDisplacement(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // If the settings already satisfy the request, the location service starts at once.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startService(new Intent(thisActivity, GoogleFusedLocationService.class));

            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Settings that the user can change lead to a system dialog whose result returns
                // to onActivityResult with REQUEST_CHECK_SETTINGS; every other failure means no
                // service is started.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(thisActivity, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with action "INTENT_FILTER" only refreshes the tab badges.
            checkNotifications();
        }
    };

    private void readLocations() {
        String file = "locations";
        String temp = "";

        try {
            // Each byte is read and appended as a char. A missing file throws, which is ignored,
            // and leaves temp empty so nothing is sent.
            FileInputStream fin = openFileInput(file);
            int c;
            while ((c = fin.read()) != -1) {
                temp = temp + Character.toString((char) c);
            }
            fin.close();

        } catch (Exception e) {
            // Ignore
        }

        if(temp != "") {
            // The content is expected as comma-separated triples of longitude, latitude and date.
            // For example, "lon1,lat1,d1,lon2,lat2,d2" gives two objects whose values stay
            // strings.
            String[] locationData = temp.split(",");
            // A field count that is not a multiple of three, such as 7, discards the whole file
            // without sending it.
            if(locationData.length%3 == 0) {
                JSONArray locationsArray = new JSONArray();
                for(int i = 0; i<locationData.length; i+=3) {
                    JSONObject locationsObject = new JSONObject();
                    try {
                        locationsObject.put("longitude",locationData[i]);
                        locationsObject.put("latitude",locationData[i+1]);
                        locationsObject.put("date",locationData[i+2]);
                        locationsArray.put(locationsObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The file is cleared only in the upload's success callback, so a failed upload
                // keeps the points for the next resume.
                sendLocations(locationsArray);
            }
            else { // Array is somehow incorrect
                emptyLocations();
            }

        }

    }

    private void sendLocations(JSONArray locations) {
        HttpRequestTask task = new HttpRequestTask();
        task.setOnHttpRequestTaskListener(new HttpRequestTask.OnHttpRequestTaskListener() {
            @Override
            public void onHttpRequestTaskCompleted(Response response) {
                if (!response.success) {
                    Log.d("EventPass", "send locations failed");
                }
                else {
                    Log.d("EventPass", "send locations success");
                    emptyLocations();
                }
            }
        });

        PostRequest request = new PostRequest(Request.Accept.JSON, Request.ContentType.JSON);
        request.url = Constants.BASE_URL + "api/v1/user/locations";
        request.headers.put("Authorization", "Bearer " + this.getApiToken());

        JSONObject parameters = new JSONObject();
        try {
            // Body sent is {"locations": [ {longitude, latitude, date}, ... ]}.
            parameters.put("locations", locations);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.body = parameters.toString();
        task.execute(request);
    }

    private void emptyLocations() {
        String file = "locations";

        try {
            // Opening with MODE_PRIVATE truncates the file, leaving it zero-length, which
            // readLocations treats as nothing to send.
            FileOutputStream fOut = openFileOutput(file,MODE_PRIVATE);
            fOut.write("".getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveLocationResult(String data) {
        String file = "locations";

        // Empty file
        try {
            // Truncates first, so the append below leaves the file holding exactly data; a toast
            // is shown after each successful step.
            FileOutputStream fOut = openFileOutput(file,MODE_PRIVATE);
            fOut.write("".getBytes());
            fOut.close();
            Toast.makeText(getBaseContext(), "file saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Write to file
        try {
            FileOutputStream fOut = openFileOutput(file,MODE_APPEND);
            fOut.write(data.getBytes());
            fOut.close();
            Toast.makeText(getBaseContext(), "file saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read from file
        try {
            // Reads the file back byte by byte in the same way as readLocations.
            FileInputStream fin = openFileInput(file);
            int c;
            String temp = "";
            while ((c = fin.read()) != -1) {
                temp = temp + Character.toString((char) c);
            }
            fin.close();
            Toast.makeText(getBaseContext(), "file read", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy()
    {
        // Paired with the registerReceiver call in onCreate.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    // Default WebViewClient
    public class myWebClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        private boolean handleUri(Uri uri) {
            // Returning false lets the WebView load every URL itself rather than handing it to
            // another app.
            return false;
        }
    }

}
