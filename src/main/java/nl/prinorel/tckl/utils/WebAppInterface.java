/*
 * Carries JSON messages from web page script to native actions on the hosting activity.
 * postMessage parses each message and dispatches on its type. For navigation, handle "back" calls
 * goBack on the activity. For clipboard, data.text is copied to the system clipboard. Both
 * handlers act only when status is "success" and log JSON errors instead of throwing.
 */
package nl.prinorel.tckl.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import nl.prinorel.tckl.activity.OverlayActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    Activity activity;
    Context context;
    WebView webView;

    public WebAppInterface(Activity activity, Context context, WebView webView) {
        this.activity = activity;
        this.context = context;
        this.webView = webView;
    }

    /**
     * Expects e.g. {"type":"navigation","status":"success","data":{"handle":"back"}} or
     * {"type":"clipboard","status":"success","data":{"text":"ABC-123"}}. Other types
     * are ignored, and malformed JSON is logged and dropped.
     */
    @JavascriptInterface
    public void postMessage(String actions) {
        try {
            JSONObject properties = new JSONObject(actions);

            String type = properties.getString("type");

            switch (type) {
                case "navigation":
                    handleNavigation(properties);
                    break;
                case "clipboard":
                    copyToClipboard(properties);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleNavigation(JSONObject properties) {
        try {
            String status = properties.get("status").toString();
            // Any status other than "success" makes the message a silent no-op.
            if (status.equals("success")) {
                JSONObject data = properties.getJSONObject("data");
                String handle = data.get("handle").toString();

                if (handle.equals("back")) {
                    // The activity given to the constructor must be an OverlayActivity, or this
                    // cast throws.
                    OverlayActivity overlay = (OverlayActivity) activity;
                    overlay.goBack();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void copyToClipboard(JSONObject properties) {
        // The confirmation toast is shown before any parsing, so it appears even when the status
        // is not "success" or the text is missing.
        Toast.makeText(context, "Gekopieerd naar het clipboard", Toast.LENGTH_SHORT).show();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip;

        try {
            String status = properties.get("status").toString();
            if (status.equals("success")) {
                String data = properties.getJSONObject("data").get("text").toString();

                // The copied text serves as both the clip label and its content.
                clip = ClipData.newPlainText(data, data);
                clipboard.setPrimaryClip(clip);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
