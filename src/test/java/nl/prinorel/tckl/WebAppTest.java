package nl.prinorel.tckl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import nl.prinorel.tckl.api.request.Request;
import nl.prinorel.tckl.api.response.Response;
import nl.prinorel.tckl.api.task.HttpRequestTask;
import nl.prinorel.tckl.stub.WebAppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against the web app's stand-in server, started with the sample data at
 * Constants.BASE_URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebAppTest {
    protected static final String TOKEN = "sample-token";
    /**
     * A new server is made for each test; subclasses read its routes and its record of received
     * requests.
     */
    protected WebAppServer server;

    @Before
    public void startServer() throws Exception {
        server = WebAppServer.fromFolder(new File("stubs/host/sample"));
        server.start(Constants.BASE_URL);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Builds, creates and resumes the activity that the intent names, as Android starts it. */
    protected static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component class that extends Activity, or this throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void saveToken(String token) {
        // commit writes before returning, so an activity started next reads the token.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_token", token).commit();
    }

    protected static String savedToken() {
        // Gives null when no token is stored, as after a logout.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("api_token", null);
    }

    /** The location fixes stored in the app's private file "locations". */
    protected static String readLocations() {
        try {
            return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("locations").toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs a request through HttpRequestTask and gives its response. Requests run one after
     * another, so the app's earlier requests have been answered by then.
     */
    protected static Response run(Request request) throws InterruptedException {
        // A single slot for the listener to fill, since the lambda cannot assign a local.
        final Response[] response = new Response[1];
        HttpRequestTask task = new HttpRequestTask();
        task.setOnHttpRequestTaskListener(r -> response[0] = r);
        task.execute(request);
        await(() -> response[0] != null);
        return response[0];
    }

    /** Runs the main looper until the condition holds, as background requests come back. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of idle followed by a 10 ms sleep, about 5 s of sleeping, before
        // failing; idle delivers what background work posted to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
