/*
 * Stand-in for Google Play services' SettingsClient (Play services needs Google's apps on the
 * device): the settings are fine when the platform's LocationManager has a provider enabled.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The request is ignored and any enabled GPS or network provider passes; Play services
        // weighs what each request needs.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return new Task<>(new LocationSettingsResponse(), null);
        }
        return new Task<>(null, new ResolvableApiException(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
