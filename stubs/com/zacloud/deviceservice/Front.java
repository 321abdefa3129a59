/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): what a person holds in front of the terminal (a swiped card, a
 * card in the slot or in the contactless field, keys typed on the PIN pad, a code shown to the
 * scanner) and the device jobs waiting for it.
 */
package com.zacloud.deviceservice;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

final class Front {

    /** One lock for the whole device: presentations, waiting jobs and their answers. */
    static final Object LOCK = new Object();

    enum What { SWIPE, INSERT, TAP, PIN, CODE }

    /** {track2, track3} of a swipe no reader has taken yet */
    static String[] swipe;
    /** card in the contact slot; stays until removed */
    static Card slot;
    /** card held in the contactless field; stays until removed */
    static Card field;
    /** PIN typed and confirmed on the PIN pad, not taken yet ("" = confirm without digits) */
    static String pin;
    /** cancel key pressed on the PIN pad, not taken yet */
    static boolean pinCancel;
    /** code held to the scanner, not taken yet */
    static String code;

    /** jobs that wait for something a person presents */
    static final List<Job> waiting = new ArrayList<>();

    private Front() {
    }

    /**
     * The device's clock: the Android uptime clock, so under Robolectric the device's timeouts run
     * on the same clock as the app's own timers.
     */
    static long now() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Puts something in front of the terminal. When a job waits for it, returns once that job has
     * dealt with it (its callback returned), else at once; the thing stays there until taken.
     *
     * @return true when a waiting job took it
     */
    static boolean present(What what, Runnable put) {
        Job taker = null;
        int n = 0;
        synchronized (LOCK) {
            put.run();
            for (Job job : waiting) {
                if (job.wants(what)) {
                    taker = job;
                    n = job.settled;
                    break;
                }
            }
            LOCK.notifyAll();
        }
        if (taker == null) {
            return false;
        }
        taker.awaitSettled(n);
        return true;
    }
}
