/*
 * Stand-in for the terminal vendor's ComparatorStrategy (com.evretec.smartposapi.systemupdate.util; no registry serves it): the order tasks run in (by program id).
 */
package com.evretec.smartposapi.systemupdate.util;

import java.util.Comparator;

public class ComparatorStrategy implements Comparator<Strategy> {

    @Override
    public int compare(Strategy a, Strategy b) {
        return String.valueOf(a.getProgramid()).compareTo(String.valueOf(b.getProgramid()));
    }
}
