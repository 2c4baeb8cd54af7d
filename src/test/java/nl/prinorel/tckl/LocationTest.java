/*
 * Follows location permission from MainActivity to the recording service. startMainAndGrant saves
 * a token and checks that MainActivity asks for fine location only. It then grants it and delivers
 * the result by hand with the code MainActivity used. One test runs the started service and feeds
 * it simulated positions. The other turns every provider off and checks that the settings screen
 * opens first and that the service starts only once that screen returns.
 */
package nl.prinorel.tckl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import nl.prinorel.tckl.activity.MainActivity;
import nl.prinorel.tckl.services.GoogleFusedLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class LocationTest extends WebAppTest {
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    private MainActivity startMainAndGrant() throws Exception {
        saveToken(TOKEN);
        MainActivity main = (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(FINE, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        // Robolectric records the request but does not answer it, so the result is passed in with
        // the recorded requestCode.
        main.onRequestPermissionsResult(request.requestCode, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        return main;
    }

    @Test
    public void grantedPermissionStartsServiceThatStoresFixes() throws Exception {
        MainActivity main = startMainAndGrant();
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(GoogleFusedLocationService.class.getName(), service.getComponent().getClassName());

        ServiceController<GoogleFusedLocationService> controller = Robolectric.buildService(GoogleFusedLocationService.class, service).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(4.89);
        fix.setLatitude(52.37);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        controller.destroy();
        // Sent after destroy, this position must not reach the file, since the listener was
        // removed.
        shadowOf(manager).simulateLocation(fix);

        String[] stored = readLocations().split(",");
        // split drops the trailing empty string, so one stored entry gives exactly 3 parts; had
        // the post-destroy position been written too, there would be 6.
        assertEquals(3, stored.length);
        assertEquals("4.89", stored[0]);
        assertEquals("52.37", stored[1]);
    }

    @Test
    public void withoutProviderTheSettingsScreenResolvesIt() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = startMainAndGrant();
        // With no provider enabled the service is not started yet.
        assertTrue(shadowOf(main).getNextStartedService() == null);

        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Returning from the settings screen with RESULT_OK is what starts the service.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(GoogleFusedLocationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
