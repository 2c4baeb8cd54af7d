package nl.prinorel.tckl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import nl.prinorel.tckl.activity.OverlayActivity;
import nl.prinorel.tckl.utils.WebAppInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OverlayActivityTest extends WebAppTest {

    private OverlayActivity startOverlay(String path) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OverlayActivity.class);
        intent.putExtra("url", Constants.BASE_URL + path);
        return (OverlayActivity) start(intent);
    }

    @Test
    public void pageMessageBackClosesOverlay() throws Exception {
        OverlayActivity overlay = startOverlay("events/7/chat");
        WebView webView = overlay.findViewById(R.id.webview);
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        bridge.postMessage("{\"type\":\"navigation\",\"status\":\"success\"");
        bridge.postMessage("{\"type\":\"share\",\"status\":\"success\",\"data\":{\"handle\":\"back\"}}");
        assertFalse(overlay.isFinishing());
        bridge.postMessage("{\"type\":\"navigation\",\"status\":\"success\",\"data\":{\"handle\":\"back\"}}");
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void backArrowClosesOverlay() throws Exception {
        OverlayActivity overlay = startOverlay("events/7/chat");
        overlay.findViewById(R.id.back_button).performClick();
        assertTrue(overlay.isFinishing());
    }
}
