/*
 * Stand-in for Google Play services' OnSuccessListener (Play services needs Google's apps on the
 * device).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
