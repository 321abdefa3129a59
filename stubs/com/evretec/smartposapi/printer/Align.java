/*
 * Stand-in for the terminal vendor's Align (com.evretec.smartposapi.printer; no registry serves
 * it): placing of printed text and images, with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

public enum Align { LEFT, CENTER, RIGHT, TOP, BOTTOM }
