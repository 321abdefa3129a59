/*
 * Stand-in for the terminal vendor's PINPADException (com.evretec.exception; no registry serves
 * it): a PIN pad status other than 00, with the member the bundled vendor sources call.
 */
package com.evretec.exception;

public class PINPADException extends Exception {
    public PINPADException(String code) {
        super(code);
    }
}
