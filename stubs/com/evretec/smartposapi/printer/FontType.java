/*
 * Stand-in for the terminal vendor's FontType (com.evretec.smartposapi.printer; no registry serves
 * it): the printer fonts, with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

public enum FontType { DEFAULT, SIMSUM, SIMKAI, FZZDX, MSYH, MSGOTHIC, IMPACT_REGULAR, AVENIR_NEXT_CONDENSED_BLOD, APP_SELF_DEFINE }
