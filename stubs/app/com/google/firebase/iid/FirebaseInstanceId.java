/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase needs Google's apps on the device): a
 * random token for this install, in place of one from Firebase's servers.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here; Firebase's getToken returns null until a token has been issued.
     */
    public String getToken() {
        return token;
    }
}
