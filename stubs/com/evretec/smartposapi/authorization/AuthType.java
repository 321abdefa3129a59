/*
 * Stand-in for the terminal vendor's AuthType (com.evretec.smartposapi.authorization; no registry serves it): the features that need a licence.
 */
package com.evretec.smartposapi.authorization;

public class AuthType {
    public static final int ID_CARD = 1;
}
