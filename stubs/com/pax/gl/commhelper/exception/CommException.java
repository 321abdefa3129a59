/*
 * Stand-in for the PAX GL comm helper's error (com.pax.gl.commhelper.exception.CommException, no
 * registry serves it).
 */
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
