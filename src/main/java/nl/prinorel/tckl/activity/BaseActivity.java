/*
 * Shared base for the app's activities. onCreate loads the default SharedPreferences first, and
 * the token and login methods all read or write that one object, so they only work once onCreate
 * has run. getWebviewHeader builds its Authorization value from the stored token, so after
 * setLoggedIn(false) it sends just "Bearer ". callGalleryOrCamera stores the photo target in
 * mCameraPhotoPath before it starts the chooser, so a subclass answering REQUEST_FILE_CHOOSER can
 * read it in onActivityResult.
 */
package nl.prinorel.tckl.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.prinorel.tckl.Constants;

/**
 * Parent of all activities: WebView settings and headers, the API token and login state, the
 * WebView cookie and the camera/gallery chooser for file inputs.
 */
public class BaseActivity extends FragmentActivity {
    private static final String API_TOKEN = "api_token";
    private static final String LOGGED_IN = "logged_in";
    // OverlayActivity.onActivityResult and onRequestPermissionsResult check these codes.
    protected static final int REQUEST_FILE_CHOOSER = 1;
    protected static final int REQUEST_CAMERA_PERMISSION = 2;

    /**
     * File URI string of the photo target from the latest chooser call; null when no file could be
     * made, and overwritten by each call.
     */
    protected String mCameraPhotoPath;
    private SharedPreferences preferences;
    /**
     * Tag passed last to setCurrentFragment, null until then; this class only stores it and never
     * acts on it.
     */
    private String currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferences();
    }

    protected void setPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Turns on what the web app needs and returns the same WebView.
     */
    public WebView setWebviewSettings(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        return webView;
    }

    /**
     * The headers that the app's own requests to the web app send.
     */
    public Map<String, String> getWebviewHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tckl-App", "1.0");
        // With no token stored this yields "Bearer " with a trailing space, which
        // LoginActivityTest asserts.
        headers.put("Authorization", "Bearer " + getApiToken());
        return headers;
    }

    protected void saveApiToken(String apiToken) {
        preferences.edit().putString(API_TOKEN, apiToken).apply();
    }

    /**
     * Without a token this is the literal "" itself, as MainActivity compares it with == "".
     */
    protected String getApiToken() {
        String apiToken = preferences.getString(API_TOKEN, "");
        return apiToken.isEmpty() ? "" : apiToken;
    }

    /**
     * Logging out drops the API token, so the next start goes to login.
     */
    public void setLoggedIn(Boolean loggedIn) {
        // The flag and the token removal go through one editor, so a single apply writes both;
        // logging in leaves the stored token as it is.
        SharedPreferences.Editor editor = preferences.edit().putBoolean(LOGGED_IN, loggedIn);
        if (!loggedIn) {
            editor.remove(API_TOKEN);
        }
        editor.apply();
    }

    public String getCookie() {
        return CookieManager.getInstance().getCookie(Constants.BASE_URL);
    }

    protected String getCurrentFragment() {
        return currentFragment;
    }

    protected void setCurrentFragment(String tag) {
        currentFragment = tag;
    }

    protected void askForCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Lets the user pick an image from the gallery or take a photo; the photo's file: URI is kept
     * in mCameraPhotoPath.
     */
    protected void callGalleryOrCamera() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // OPENABLE limits the gallery side to content that can be opened as a stream.
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        Intent chooser = Intent.createChooser(galleryIntent, null);

        try {
            // createTempFile puts random digits between prefix and suffix, so every call gets a
            // new file; it throws IOException when the file cannot be made, which the catch below
            // turns into a gallery-only chooser.
            File photo = File.createTempFile("photo", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            mCameraPhotoPath = Uri.fromFile(photo).toString();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full image into that file instead of
            // returning it in the result intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        } catch (IOException e) {
            // Without a file for the photo only the gallery is offered.
            mCameraPhotoPath = null;
        }
        startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
    }
}
