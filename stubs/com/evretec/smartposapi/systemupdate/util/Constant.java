/*
 * Stand-in for the terminal vendor's Constant (com.evretec.smartposapi.systemupdate.util; no registry serves it).
 */
package com.evretec.smartposapi.systemupdate.util;

public class Constant {
    /** seconds to wait for the MTMS server */
    public static int timeout = 30;
}
