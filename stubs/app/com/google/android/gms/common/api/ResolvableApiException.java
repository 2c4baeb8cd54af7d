/*
 * Stand-in for Google Play services' ResolvableApiException (Play services needs Google's apps on
 * the device): a failure that the user can resolve on the settings screen it names.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    private final String settingsAction;

    public ResolvableApiException(String settingsAction) {
        super("Resolution required: " + settingsAction);
        this.settingsAction = settingsAction;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Starts the settings action directly, whereas Play services sends the resolution's
        // PendingIntent.
        activity.startActivityForResult(new Intent(settingsAction), requestCode);
    }
}
