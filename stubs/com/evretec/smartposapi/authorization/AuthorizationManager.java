/*
 * Stand-in for the terminal vendor's AuthorizationManager (com.evretec.smartposapi.authorization; no registry serves it): the licence check of a feature. It stays in force: there is
 * no licence here, so every check refuses (-1); nothing passes it.
 */
package com.evretec.smartposapi.authorization;

import android.content.Context;

public class AuthorizationManager {
    private static final AuthorizationManager INSTANCE = new AuthorizationManager();

    public static AuthorizationManager getInstance() {
        return INSTANCE;
    }

    /** 0 would mean licensed; here it is always -1 */
    public int checkAuthorization(Context context, int authType) {
        return -1;
    }
}
