/*
 * Stand-in for the terminal vendor's FontLattice (com.evretec.smartposapi.printer; no registry serves
 * it): the dot sizes of printed text, with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

public enum FontLattice { EIGHT, SIXTEEN, TWENTY_FOUR, THIRTY_TWO, FORTY_EIGHT }
