/*
 * Stand-in for the terminal vendor's IdCardState (com.evretec.smartposapi.idcard; no registry serves it): the states IdCardReader reports.
 */
package com.evretec.smartposapi.idcard;

public enum IdCardState {
    READING, SUCCESS, INVALID, TIME_OUT, ERROR, ERROR_DATA, ERROR_EXCEPTION, ERROR_SERVICE, NOT_ACTIVITED
}
