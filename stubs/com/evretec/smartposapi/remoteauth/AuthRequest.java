/*
 * Stand-in for the terminal vendor's AuthRequest (com.evretec.smartposapi.remoteauth; no registry serves it): a licence download request, with the member RemoteAuthClient calls.
 */
package com.evretec.smartposapi.remoteauth;

public class AuthRequest {

    public String toJson() {
        return "{}";
    }
}
