/*
 * Stand-in for the terminal vendor's AuthResponse (com.evretec.smartposapi.remoteauth; no registry serves it): a licence download answer, with the members RemoteAuthClient calls.
 */
package com.evretec.smartposapi.remoteauth;

public class AuthResponse {
    private final String code;
    private final String message;

    private AuthResponse(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static AuthResponse create(String code, String message) {
        return new AuthResponse(code, message);
    }

    /** the answer as it came (no licence file is taken from it here) */
    public static AuthResponse fromJson(String json) {
        return new AuthResponse(null, json);
    }
}
