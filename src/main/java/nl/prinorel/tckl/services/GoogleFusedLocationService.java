/*
 * Records the device position for later upload. onCreate asks the fused location client for
 * updates on the main looper, and each update arrives in onLocationChanged and is appended to the
 * file. onDestroy removes the same listener, so no more entries are written after the service
 * stops.
 */
package nl.prinorel.tckl.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * While it runs, appends every location fix to the private file "locations" as
 * "longitude,latitude,date,", the form MainActivity.readLocations sends to the server.
 */
public class GoogleFusedLocationService extends Service implements LocationListener {
    private static final String TAG = GoogleFusedLocationService.class.getSimpleName();
    private FusedLocationProviderClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        // The same request MainActivity checks the settings with
        LocationRequest request = new LocationRequest();
        // Updates come at most every five minutes and only after a move of 500 metres.
        request.setInterval(300000);
        request.setFastestInterval(300000);
        request.setSmallestDisplacement(500);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        client = LocationServices.getFusedLocationProviderClient(this);
        try {
            client.requestLocationUpdates(request, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
        // Double.toString always uses a dot, so the comma only ever separates fields; the trailing
        // comma lets entries be appended back to back, three fields each.
        String fix = location.getLongitude() + "," + location.getLatitude() + "," + date + ",";
        try {
            // MODE_APPEND adds to what is already there, so entries pile up until the file is
            // emptied by its reader.
            FileOutputStream fOut = openFileOutput("locations", MODE_APPEND);
            fOut.write(fix.getBytes());
            fOut.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not store location", e);
        }
    }

    @Override
    public void onDestroy() {
        client.removeLocationUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
