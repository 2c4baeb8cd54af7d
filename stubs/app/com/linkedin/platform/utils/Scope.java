/*
 * Stand-in for the LinkedIn SDK's Scope (the SDK is not served): the permissions that a LinkedIn
 * sign-in asks for.
 */
package com.linkedin.platform.utils;

import android.text.TextUtils;

public class Scope {
    public static final String R_EMAILADDRESS = "r_emailaddress";
    public static final String W_SHARE = "w_share";

    private final String scope;

    private Scope(String scope) {
        this.scope = scope;
    }

    public static Scope build(String... permissions) {
        return new Scope(TextUtils.join(" ", permissions));
    }
}
