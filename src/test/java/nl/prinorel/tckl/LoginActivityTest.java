package nl.prinorel.tckl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import nl.prinorel.tckl.activity.LoginActivity;
import nl.prinorel.tckl.activity.MainActivity;
import nl.prinorel.tckl.activity.OnBoardingActivity;
import nl.prinorel.tckl.api.request.GetRequest;
import nl.prinorel.tckl.api.request.Request;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends WebAppTest {

    private LoginActivity startLogin() throws Exception {
        return (LoginActivity) start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    private static String savedToken() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("api_token", null);
    }

    @Test
    public void linkedInTokenIsExchangedForApiToken() throws Exception {
        LoginActivity login = startLogin();
        login.sendLinkedInToken("li-123");
        await(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("linkedin:li-123", server.tokens.get(savedToken()));

        server.visible = false;
        LoginActivity second = startLogin();
        second.sendLinkedInToken("li-456");
        await(() -> second.isFinishing());
        assertEquals(OnBoardingActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedLinkedInTokenChangesNothing() throws Exception {
        LoginActivity login = startLogin();
        login.sendLinkedInToken("");
        GetRequest after = new GetRequest(Request.Accept.JSON);
        after.url = Constants.BASE_URL + "api/v1/routes";
        run(after);
        assertEquals(1, server.tokens.size());
        assertNull(savedToken());
        assertFalse(login.isFinishing());
    }
}
