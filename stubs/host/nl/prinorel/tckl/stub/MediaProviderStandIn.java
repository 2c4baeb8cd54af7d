/*
 * Stand-in for Android's media provider under Robolectric, which has none: its scan_file call
 * answers a new content URI for the file it is given, as Android does when an app that targets an
 * SDK below 30 hands the camera a file: URI. Registered by the tests that open the camera.
 */
package nl.prinorel.tckl.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class MediaProviderStandIn extends ContentProvider {
    private int scanned;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        if (method.equals("scan_file")) {
            // Numbers the URIs 1, 2, … per provider and stores no row, so a query for one gives
            // null here, unlike Android's provider.
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + ++scanned));
        }
        return answer;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
