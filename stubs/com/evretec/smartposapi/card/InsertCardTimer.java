/*
 * Stand-in for the terminal vendor's InsertCardTimer (com.evretec.smartposapi.card; no registry serves
 * it): the card's idle timer, started at each command and stopped when the card is closed. It
 * only keeps its deadline here; nothing powers the card down on its own.
 */
package com.evretec.smartposapi.card;

public class InsertCardTimer {
    public static final int TIME_3_MINUTES = 3 * 60 * 1000;
    private static long deadline;

    public static synchronized void start(int ms) {
        deadline = System.currentTimeMillis() + ms;
    }

    public static synchronized void stop() {
        deadline = 0;
    }
}
