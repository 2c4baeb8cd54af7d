/*
 * Keeps the Context and Activity passed to its constructor in private fields, with no other
 * behavior.
 */
package nl.prinorel.tckl.api;

import android.app.Activity;
import android.content.Context;

public class ApiManager {
    private Context context;
    private Activity activity;

    public ApiManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
