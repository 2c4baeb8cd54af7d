package nl.prinorel.tckl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import nl.prinorel.tckl.activity.MainActivity;
import nl.prinorel.tckl.activity.PDFActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends WebAppTest {
    private MainActivity main;

    private MainActivity startMain() throws Exception {
        saveToken(TOKEN);
        main = (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        await(() -> tab(0) != null);
        return main;
    }

    private WebView tab(int index) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("fragment" + (index + 1));
        return fragment == null || fragment.getView() == null ? null : (WebView) fragment.getView().findViewById(R.id.webview_fragment);
    }

    /** Plays the end of the page load that the tab's WebView was given. */
    private void finishPage(int index) {
        WebView webView = tab(index);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void mainScreenBuildsTabsFromRoutesAndPreloadsThem() throws Exception {
        startMain();
        ViewGroup tabBar = main.findViewById(R.id.tab_bar_container);
        assertEquals(3, tabBar.getChildCount());
        ViewGroup secondTab = (ViewGroup) tabBar.getChildAt(1);
        assertEquals("a", ((TextView) ((ViewGroup) secondTab.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Agenda", ((TextView) secondTab.getChildAt(1)).getText().toString());

        assertEquals(Constants.BASE_URL + "tickets", shadowOf(tab(0)).getLastLoadedUrl());
        assertEquals("Bearer " + TOKEN, shadowOf(tab(0)).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("1.0", shadowOf(tab(0)).getLastAdditionalHttpHeaders().get("X-Tckl-App"));

        finishPage(0);
        await(() -> tab(1) != null);
        assertEquals(Constants.BASE_URL + "events", shadowOf(tab(1)).getLastLoadedUrl());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment2").isHidden());
        finishPage(1);
        await(() -> tab(2) != null);
        assertTrue(main.initFragmentsDone);
        assertEquals(View.GONE, main.findViewById(R.id.progress_main).getVisibility());
    }

    @Test
    public void ticketInTabOpensPdfViewerThatDownloadsIt() throws Exception {
        startMain();
        CookieManager.getInstance().setCookie(Constants.BASE_URL, "session=abc");
        WebView webView = tab(0);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Constants.BASE_URL + "tickets/1"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Constants.BASE_URL + "tickets/1", intent.getStringExtra("url"));
        assertEquals("session=abc", intent.getStringExtra("cookie"));

        PDFActivity pdf = (PDFActivity) start(intent);
        assertEquals("session=abc", server.received.get(server.received.size() - 1).headers.getFirst("Cookie"));
        assertArrayEquals(server.tickets.get("1"), Files.readAllBytes(new File(pdf.getCacheDir(), "ticket.pdf").toPath()));
        Bitmap second = ((BitmapDrawable) ((ImageView) pdf.findViewById(R.id.pdf_viewer2)).getDrawable()).getBitmap();
        assertEquals(400, second.getWidth());
        assertEquals(View.GONE, pdf.findViewById(R.id.progress_pdf_activity).getVisibility());
    }

    @Test
    public void badgesShowNotificationCounts() throws Exception {
        startMain();
        await(() -> server.received.stream().anyMatch(r -> r.path.endsWith("notifications")));
        await(() -> main.findViewById(R.id.redWarningDot3).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.redWarningDot1).getVisibility());
        assertEquals("3", ((TextView) main.findViewById(R.id.redWarningDot2)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.redWarningDot2).getVisibility());
        assertEquals("12", ((TextView) main.findViewById(R.id.redWarningDot3)).getText().toString());
    }

    @Test
    public void pushTokenIsPosted() throws Exception {
        startMain();
        await(() -> !server.postedBy(TOKEN, "registration_token").isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                new JSONObject(server.postedBy(TOKEN, "registration_token").get(0)).getString("registration_token"));
    }

    @Test
    public void storedLocationsArePostedThenEmptied() throws Exception {
        writeLocations("4.89,52.37,2026-12-16 08:00:00,5.12,52.09,2026-12-16 08:05:00,");
        startMain();
        await(() -> !server.postedBy(TOKEN, "locations").isEmpty() && readLocations().isEmpty());
        JSONArray locations = new JSONObject(server.postedBy(TOKEN, "locations").get(0)).getJSONArray("locations");
        assertEquals(2, locations.length());
        assertEquals("52.09", locations.getJSONObject(1).getString("latitude"));
        assertEquals("2026-12-16 08:05:00", locations.getJSONObject(1).getString("date"));
    }

    @Test
    public void malformedLocationsAreEmptiedUnsent() throws Exception {
        writeLocations("4.89,52.37,");
        startMain();
        assertEquals("", readLocations());
        await(() -> server.received.size() >= 3);
        assertTrue(server.postedBy(TOKEN, "locations").isEmpty());
    }

    private static void writeLocations(String data) throws Exception {
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("locations", Context.MODE_PRIVATE);
        out.write(data.getBytes());
        out.close();
    }

    private static String readLocations() {
        try {
            return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("locations").toPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
