/*
 * Stand-in for Google Play services' OnFailureListener (Play services needs Google's apps on the
 * device).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
