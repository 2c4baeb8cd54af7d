/*
 * Runs MainActivity against the stub web server and checks the tab screen end to end. startMain
 * saves a token and builds the activity. The tab fragments then appear one at a time, each only
 * after the previous tab's page has finished, and startMainWithTabs plays that sequence through.
 * The helpers reach each tab's WebView and client by fragment tag, and finishPage stands in for
 * the WebView ending a load. Tests cover tab building, switching and back navigation, link
 * routing, the ticket PDF viewer, logout, notification intents, badge counts, the push token and
 * the upload of stored locations.
 */
package nl.prinorel.tckl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import nl.prinorel.tckl.activity.LoginActivity;
import nl.prinorel.tckl.activity.MainActivity;
import nl.prinorel.tckl.activity.OverlayActivity;
import nl.prinorel.tckl.activity.PDFActivity;
import nl.prinorel.tckl.services.GoogleFusedLocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends WebAppTest {
    /**
     * Kept so tests can pause the activity and hand it a new intent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void startMain(String notificationUrl) throws Exception {
        // The token must be saved before the activity is built, since its requests carry it.
        saveToken(TOKEN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent.putExtra("url", notificationUrl)).setup();
        main = controller.get();
        // Routes arrive asynchronously, so this waits until the first tab's WebView exists.
        await(() -> tab(0) != null);
    }

    /** Starts MainActivity and plays each tab's first page to its end, so all tabs are loaded. */
    private void startMainWithTabs(String notificationUrl) throws Exception {
        startMain(notificationUrl);
        // Trace for three tabs: finish tab 0 then wait for tab 1, finish tab 1 then wait for tab
        // 2, then finish tab 2; next == 3 skips the wait after the last tab.
        for (int i = 0; i < 3; i++) {
            final int next = i + 1;
            finishPage(i);
            await(() -> next == 3 || tab(next) != null);
        }
    }

    private Fragment fragment(int index) {
        // Tags run from fragment1 to fragment3, hence index + 1.
        return main.getSupportFragmentManager().findFragmentByTag("fragment" + (index + 1));
    }

    private WebView tab(int index) {
        Fragment fragment = fragment(index);
        // Null until the fragment is added and its view is created, which lets await poll on it.
        return fragment == null || fragment.getView() == null ? null : (WebView) fragment.getView().findViewById(R.id.webview_fragment);
    }

    private WebViewClient client(int index) {
        return shadowOf(tab(index)).getWebViewClient();
    }

    private String loaded(int index) {
        return shadowOf(tab(index)).getLastLoadedUrl();
    }

    /** Plays the end of the page load that the tab's WebView was given, as the WebView would. */
    private void finishPage(int index) {
        // The history entry makes canGoBack and back navigation see the page, as a real load
        // would.
        shadowOf(tab(index)).pushEntryToHistory(loaded(index));
        client(index).onPageFinished(tab(index), loaded(index));
    }

    private View tabButton(int index) {
        return ((ViewGroup) main.findViewById(R.id.tab_bar_container)).getChildAt(index);
    }

    private String started() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenBuildsTabsFromRoutesAndPreloadsThem() throws Exception {
        startMain(null);
        ViewGroup tabBar = main.findViewById(R.id.tab_bar_container);
        assertEquals(3, tabBar.getChildCount());
        ViewGroup secondTab = (ViewGroup) tabBar.getChildAt(1);
        // The second tab's icon text and label come from the stub's routes.
        assertEquals("a", ((TextView) ((ViewGroup) secondTab.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Agenda", ((TextView) secondTab.getChildAt(1)).getText().toString());

        assertEquals(Constants.BASE_URL + "tickets", loaded(0));
        // Both headers come from BaseActivity.getWebviewHeader.
        assertEquals("Bearer " + TOKEN, shadowOf(tab(0)).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("1.0", shadowOf(tab(0)).getLastAdditionalHttpHeaders().get("X-Tckl-App"));

        finishPage(0);
        await(() -> tab(1) != null);
        assertEquals(Constants.BASE_URL + "events", loaded(1));
        // Preloaded tabs stay hidden behind the first one.
        assertTrue(fragment(1).isHidden());
        finishPage(1);
        await(() -> tab(2) != null);
        // The flag and the hidden spinner only follow once the last tab exists.
        assertTrue(main.initFragmentsDone);
        assertEquals(View.GONE, main.findViewById(R.id.progress_main).getVisibility());
    }

    @Test
    public void tabsSwitchReloadAndGoBack() throws Exception {
        startMainWithTabs(null);
        tabButton(1).performClick();
        // Runs the pending fragment transaction before the hidden states are read.
        shadowOf(main.getMainLooper()).idle();
        assertFalse(fragment(1).isHidden());
        assertTrue(fragment(0).isHidden() && fragment(2).isHidden());
        // The selected tab's label is fully opaque, and the others drop to .3.
        assertEquals(1f, ((ViewGroup) tabButton(1)).getChildAt(1).getAlpha(), 0);
        assertEquals(.3f, ((ViewGroup) tabButton(0)).getChildAt(1).getAlpha(), 0);

        // Back walks the tab's history, hiding the tab bar on a no-menu route
        shadowOf(tab(1)).pushEntryToHistory(Constants.BASE_URL + "events/7");
        shadowOf(tab(1)).pushEntryToHistory(Constants.BASE_URL + "profile");
        // The history is events, events/7, profile. The first back lands on events/7, a route
        // without the menu, and the second on events, where the bar returns.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.tab_bar_container).getVisibility());
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bar_container).getVisibility());

        // Tapping the current tab reloads its first page and clears its history
        shadowOf(tab(1)).pushEntryToHistory(Constants.BASE_URL + "events/7");
        tabButton(1).performClick();
        assertEquals(Constants.BASE_URL + "events", loaded(1));
        client(1).onPageFinished(tab(1), loaded(1));
        // After the reload the tab has no history, so the next back finishes the activity.
        assertFalse(tab(1).canGoBack());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksInTabAreRouted() throws Exception {
        startMainWithTabs(null);
        View tabBar = main.findViewById(R.id.tab_bar_container);
        // A base URL link is loaded in the same tab and hides or shows the tab bar by route.
        assertTrue(client(0).shouldOverrideUrlLoading(tab(0), Constants.BASE_URL + "events/7"));
        assertEquals(Constants.BASE_URL + "events/7", loaded(0));
        assertEquals(View.GONE, tabBar.getVisibility());
        client(0).shouldOverrideUrlLoading(tab(0), Constants.BASE_URL + "profile");
        assertEquals(Constants.BASE_URL + "profile", loaded(0));
        assertEquals(View.VISIBLE, tabBar.getVisibility());

        client(0).shouldOverrideUrlLoading(tab(0), Constants.BASE_URL + "events/7/chat");
        // Chat pages open in OverlayActivity, which gets the URL as an extra.
        Intent overlay = shadowOf(main).getNextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), overlay.getComponent().getClassName());
        assertEquals(Constants.BASE_URL + "events/7/chat", overlay.getStringExtra("url"));
        client(0).shouldOverrideUrlLoading(tab(0), "https://www.linkedin.com/in/anna");
        // Outside links go to another activity with the URL as data.
        assertEquals("https://www.linkedin.com/in/anna", shadowOf(main).getNextStartedActivity().getDataString());
        client(0).shouldOverrideUrlLoading(tab(0), "whatsapp://send?text=hoi");
        // This scheme ends in a toast when no app is there to take it.
        assertEquals("Whatsapp is niet ge\u00efnstalleerd", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ticketInTabOpensPdfViewerThatDownloadsIt() throws Exception {
        startMain(null);
        CookieManager.getInstance().setCookie(Constants.BASE_URL, "session=abc");
        assertTrue(client(0).shouldOverrideUrlLoading(tab(0), Constants.BASE_URL + "tickets/1"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Constants.BASE_URL + "tickets/1", intent.getStringExtra("url"));
        // The WebView's cookie for BASE_URL travels to PDFActivity as the cookie extra, and
        // PDFActivity sends it as the Cookie header checked below.
        assertEquals("session=abc", intent.getStringExtra("cookie"));

        PDFActivity pdf = (PDFActivity) start(intent);
        await(() -> pdf.findViewById(R.id.progress_pdf_activity).getVisibility() == View.GONE);
        assertEquals("session=abc", server.received.get(server.received.size() - 1).headers.getFirst("Cookie"));
        // The download is stored as ticket.pdf in the cache dir, byte for byte as served, and both
        // viewers show a page 400 pixels wide.
        assertArrayEquals(server.tickets.get("1"), Files.readAllBytes(new File(pdf.getCacheDir(), "ticket.pdf").toPath()));
        for (int viewer : new int[]{R.id.pdf_viewer, R.id.pdf_viewer2}) {
            Bitmap page = ((BitmapDrawable) ((ImageView) pdf.findViewById(viewer)).getDrawable()).getBitmap();
            assertEquals(400, page.getWidth());
        }
    }

    @Test
    public void ticketDownloadRunsBehindSpinnerAndFailureShows() throws Exception {
        // Port 0 picks a free port. Nothing accepts on it, and closing it after a second makes the
        // download fail, so the spinner is seen both while waiting and after the error.
        ServerSocket silent = new ServerSocket(0);
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                silent.close();
            } catch (Exception e) {
            }
        }).start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class);
        Activity pdf = start(intent.putExtra("url", "http://127.0.0.1:" + silent.getLocalPort() + "/tickets/1"));
        View spinner = pdf.findViewById(R.id.progress_pdf_activity);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        await(() -> spinner.getVisibility() == View.GONE);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutPageLogsOutOnNextNavigation() throws Exception {
        startMain(null);
        // Starting on LOGOUT_URL ends the session. The next navigation clears the token, stops the
        // location service, opens LoginActivity and finishes this activity. It still returns
        // false, so the WebView loads the page itself.
        client(0).onPageStarted(tab(0), Constants.LOGOUT_URL, null);
        assertFalse(client(0).shouldOverrideUrlLoading(tab(0), Constants.BASE_URL + "login"));
        assertNull(savedToken());
        assertEquals(GoogleFusedLocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), started());
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationAndBackBeforeRoutesLoad() throws Exception {
        // With no routes from the stub the tabs never load; the test only checks that a
        // notification intent and back still end in finishing.
        server.routes = null;
        saveToken(TOKEN);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // pause, newIntent, resume mirrors the platform handing a new intent to a running
        // activity.
        controller.pause().newIntent(new Intent().putExtra("url", Constants.BASE_URL + "profile")).resume();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void notificationOpensItsPageInItsTab() throws Exception {
        CookieManager.getInstance().setCookie(Constants.BASE_URL, "session=abc");
        startMainWithTabs(Constants.BASE_URL + "tickets/1");
        // The notification's ticket opens the PDF viewer once the tabs are in, with the cookie
        // passed along.
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("session=abc", pdf.getStringExtra("cookie"));

        // A notification for profile shows the third tab and loads its page there; one for a chat
        // page shows the events tab and opens the overlay over it.
        controller.pause().newIntent(new Intent().putExtra("url", Constants.BASE_URL + "profile")).resume();
        assertFalse(fragment(2).isHidden());
        assertEquals(Constants.BASE_URL + "profile", loaded(2));

        controller.pause().newIntent(new Intent().putExtra("url", Constants.BASE_URL + "events/7/chat")).resume();
        assertFalse(fragment(1).isHidden());
        assertEquals(OverlayActivity.class.getName(), started());
    }

    @Test
    public void badgesShowNotificationCountsAndRefreshOnBroadcast() throws Exception {
        startMainWithTabs(null);
        await(() -> main.findViewById(R.id.redWarningDot3).getVisibility() == View.VISIBLE);
        // Each tab has a badge, redWarningDot1 to 3: a count of 0 hides it, and any other count
        // shows the number. The stub starts with nothing to show for tickets, 3 for events and 12
        // for profile.
        assertEquals(View.GONE, main.findViewById(R.id.redWarningDot1).getVisibility());
        assertEquals("3", ((TextView) main.findViewById(R.id.redWarningDot2)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.redWarningDot2).getVisibility());
        assertEquals("12", ((TextView) main.findViewById(R.id.redWarningDot3)).getText().toString());

        // JSONObject.put returns the object, so both counts are set in one chain; the
        // INTENT_FILTER broadcast makes the activity fetch them again.
        server.notifications.put("tickets", 5).put("profile", 0);
        main.sendBroadcast(new Intent("INTENT_FILTER"));
        await(() -> main.findViewById(R.id.redWarningDot1).getVisibility() == View.VISIBLE);
        assertEquals("5", ((TextView) main.findViewById(R.id.redWarningDot1)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.redWarningDot3).getVisibility());
    }

    @Test
    public void pushTokenIsPosted() throws Exception {
        startMain(null);
        // The push token goes up once, as the registration_token field of a JSON body sent with
        // the API token.
        await(() -> !server.postedBy(TOKEN, "registration_token").isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                new JSONObject(server.postedBy(TOKEN, "registration_token").get(0)).getString("registration_token"));
    }

    @Test
    public void storedLocationsArePostedThenEmptied() throws Exception {
        // Two stored entries of three fields each. They are posted as a JSON array of objects with
        // latitude and date fields, in file order, and the file is emptied afterwards.
        writeLocations("4.89,52.37,2026-12-16 08:00:00,5.12,52.09,2026-12-16 08:05:00,");
        startMain(null);
        await(() -> !server.postedBy(TOKEN, "locations").isEmpty() && readLocations().isEmpty());
        JSONArray locations = new JSONObject(server.postedBy(TOKEN, "locations").get(0)).getJSONArray("locations");
        assertEquals(2, locations.length());
        assertEquals("52.09", locations.getJSONObject(1).getString("latitude"));
        assertEquals("2026-12-16 08:05:00", locations.getJSONObject(1).getString("date"));
    }

    @Test
    public void malformedLocationsAreEmptiedUnsent() throws Exception {
        // Two fields do not make an entry, so the file is emptied straight away (checked with no
        // await) and nothing is posted.
        writeLocations("4.89,52.37,");
        startMain(null);
        assertEquals("", readLocations());
        // Waiting for three requests gives any locations post time to arrive before the check.
        await(() -> server.received.size() >= 3);
        assertTrue(server.postedBy(TOKEN, "locations").isEmpty());
    }

    private static void writeLocations(String data) throws Exception {
        // MODE_PRIVATE replaces the file's contents, under the same name the location service
        // appends to.
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("locations", Context.MODE_PRIVATE);
        out.write(data.getBytes());
        out.close();
    }
}
