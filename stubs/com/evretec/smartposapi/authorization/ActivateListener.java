/*
 * Stand-in for the terminal vendor's ActivateListener (com.evretec.smartposapi.authorization; no registry serves it): the outcome of a decoder activation (an ErrorCode).
 */
package com.evretec.smartposapi.authorization;

public interface ActivateListener {
    void onActivationResult(int errorCode);
}
