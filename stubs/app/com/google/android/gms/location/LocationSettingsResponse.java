/*
 * Stand-in for Google Play services' LocationSettingsResponse (Play services needs Google's apps
 * on the device): the result of a settings check that passed.
 */
package com.google.android.gms.location;

/**
 * Has no getLocationSettingsStates(), unlike Play services.
 */
public class LocationSettingsResponse {
}
