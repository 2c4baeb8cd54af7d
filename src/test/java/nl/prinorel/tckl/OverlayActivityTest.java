package nl.prinorel.tckl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import nl.prinorel.tckl.activity.LoginActivity;
import nl.prinorel.tckl.activity.OverlayActivity;
import nl.prinorel.tckl.activity.PDFActivity;
import nl.prinorel.tckl.stub.MediaProviderStandIn;
import nl.prinorel.tckl.utils.WebAppInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class OverlayActivityTest extends WebAppTest {
    private OverlayActivity overlay;
    private WebView webView;
    private WebViewClient client;

    /**
     * Token and routes are set before the activity starts for two reasons: linksAreRouted expects
     * the very first load to carry the Bearer token, and the link decisions come from the routes
     * held by MyApplication.
     */
    private void startOverlay(String path) throws Exception {
        saveToken(TOKEN);
        ((MyApplication) RuntimeEnvironment.getApplication()).setRoutes(server.routes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OverlayActivity.class);
        overlay = (OverlayActivity) start(intent.putExtra("url", Constants.BASE_URL + path));
        webView = overlay.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
    }

    /** Answers the camera permission request through the permission screen's result, as Android does. */
    private void answerCamera(int result) {
        // Consumes the next started-for-result entry, so it must be called right after the
        // permission request and before the test reads the chooser entry that follows it.
        shadowOf(overlay).receiveResult(shadowOf(overlay).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /**
     * Removes and returns the oldest recorded started intent, or null when none is left, so each
     * call moves on to the next one.
     */
    private Intent started() {
        return shadowOf(overlay).getNextStartedActivity();
    }

    @Test
    public void pageMessageBackClosesOverlay() throws Exception {
        startOverlay("events/7/chat");
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // Neither an incomplete JSON message nor a back handle under the share type may close the
        // overlay; only the navigation message with handle back does.
        bridge.postMessage("{\"type\":\"navigation\",\"status\":\"success\"");
        bridge.postMessage("{\"type\":\"share\",\"status\":\"success\",\"data\":{\"handle\":\"back\"}}");
        assertFalse(overlay.isFinishing());
        bridge.postMessage("{\"type\":\"navigation\",\"status\":\"success\",\"data\":{\"handle\":\"back\"}}");
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void pageMessageCopiesToClipboard() throws Exception {
        startOverlay("events/7/chat");
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        ClipboardManager clipboard = (ClipboardManager) overlay.getSystemService(Context.CLIPBOARD_SERVICE);
        bridge.postMessage("{\"type\":\"clipboard\",\"status\":\"success\",\"data\":{\"text\":\"ABC-123\"}}");
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Gekopieerd naar het clipboard", ShadowToast.getTextOfLatestToast());
        // A clipboard message with status error must leave the earlier clip, ABC-123, in place.
        bridge.postMessage("{\"type\":\"clipboard\",\"status\":\"error\",\"data\":{\"text\":\"XYZ\"}}");
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backArrowClosesOverlay() throws Exception {
        startOverlay("events/7/chat");
        overlay.findViewById(R.id.back_button).performClick();
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void backWalksHistoryThenCloses() throws Exception {
        startOverlay("events/7/chat");
        // Two history entries allow one step back: the first press returns to events/7/chat, and
        // the second finds nothing earlier and finishes the overlay.
        shadowOf(webView).pushEntryToHistory(Constants.BASE_URL + "events/7/chat");
        shadowOf(webView).pushEntryToHistory(Constants.BASE_URL + "settings/profile");
        overlay.onBackPressed();
        assertFalse(overlay.isFinishing());
        overlay.onBackPressed();
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void linksAreRouted() throws Exception {
        startOverlay("events/7/chat");
        assertEquals("Bearer " + TOKEN, shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
        // settings/profile stays in this WebView: the client reports the load as handled, loads
        // the page itself and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, Constants.BASE_URL + "settings/profile"));
        assertEquals(Constants.BASE_URL + "settings/profile", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(overlay).getNextStartedActivity());

        // A chat of another event opens a new overlay with the target in its url extra, and
        // tickets/1 opens PDFActivity, matching the URL_BLANK and URL_PDF answers in
        // URLHelperTest.
        client.shouldOverrideUrlLoading(webView, Constants.BASE_URL + "events/8/chat");
        Intent next = started();
        assertEquals(OverlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Constants.BASE_URL + "events/8/chat", next.getStringExtra("url"));

        client.shouldOverrideUrlLoading(webView, Constants.BASE_URL + "tickets/1");
        assertEquals(PDFActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void fileChooserHandsPickedImageOrPhotoOrNothingToPage() throws Exception {
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        startOverlay("settings/profile");
        // A single-slot holder, because the lambda can only capture an effectively final local.
        final Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> picked[0] = uris;
        // The first round answers with a picked gallery image. The second answers with no data,
        // which the page must receive as a file URI of a photo file that exists.
        for (Intent answer : new Intent[]{new Intent().setData(Uri.parse("content://media/external/images/1")), null}) {
            shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
            ShadowActivity.PermissionsRequest camera = shadowOf(overlay).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
            answerCamera(PackageManager.PERMISSION_GRANTED);

            ShadowActivity.IntentForResult chooser = shadowOf(overlay).getNextStartedActivityForResult();
            // The chooser wraps a GET_CONTENT gallery intent and offers an image capture intent as
            // its first initial intent.
            Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
            Intent photo = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
            shadowOf(overlay).receiveResult(chooser.intent, Activity.RESULT_OK, answer);
            if (answer != null) {
                assertArrayEquals(new Uri[]{answer.getData()}, picked[0]);
            } else {
                assertEquals("file", picked[0][0].getScheme());
                assertTrue(new File(picked[0][0].getPath()).exists());
            }
        }
        // picked[0] still holds the photo from the last round, so the null below proves the page
        // was answered with null after the camera permission was denied, rather than left waiting.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
        answerCamera(PackageManager.PERMISSION_DENIED);
        assertNull(picked[0]);
    }

    @Test
    public void logoutPageLogsOut() throws Exception {
        startOverlay("settings/profile");
        // Finishing the logout page must clear the saved token, start LoginActivity and finish the
        // overlay.
        client.onPageFinished(webView, Constants.LOGOUT_URL);
        assertNull(savedToken());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(overlay.isFinishing());
    }
}
