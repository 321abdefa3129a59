/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): a piece of device work on its own thread (card search, kernel
 * flow, PIN entry, scan, print job). Its callbacks reach the app on that thread, as a real
 * service's callbacks arrive on a binder thread.
 */
package com.zacloud.deviceservice;

import static com.zacloud.deviceservice.Front.LOCK;

abstract class Job implements Runnable {

    /** Thrown inside work() when the job was stopped; ends it without a callback. */
    static final class Stopped extends RuntimeException {
        Stopped() {
            super(null, null, false, false);
        }
    }

    private final Thread thread;
    /** guarded by LOCK */
    boolean cancelled;
    /** guarded by LOCK; counts the times the job started waiting or ended */
    int settled;
    private boolean waiting;

    Job(String name) {
        thread = new Thread(this, name);
        thread.setDaemon(true);
    }

    /** Whether the job, while waiting, takes this kind of presentation. */
    boolean wants(Front.What what) {
        return false;
    }

    abstract void work() throws Exception;

    /**
     * Starts the job. Like the service call that starts it, returns once the job waits for
     * something or has ended (at most about 3 s), so its first callbacks have been made.
     */
    void startAndAwait() {
        int n;
        synchronized (LOCK) {
            n = settled;
        }
        thread.start();
        awaitSettled(n);
    }

    /**
     * Waits (about 3 s at most, real time) until the job has waited or ended once more after
     * count n. Does not wait when called from the job's own thread, e.g. from its callback.
     */
    void awaitSettled(int n) {
        if (Thread.currentThread() == thread) {
            return;
        }
        synchronized (LOCK) {
            for (int i = 0; i < 150 && settled <= n; i++) {
                try {
                    LOCK.wait(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    boolean isJobThread() {
        return Thread.currentThread() == thread;
    }

    /** Under LOCK: stops the job; it ends at its next wait without calling back. */
    void cancel() {
        cancelled = true;
        LOCK.notifyAll();
    }

    /** Under LOCK: one slice of waiting; throws Stopped when the job was cancelled. */
    void pause() {
        if (cancelled) {
            throw new Stopped();
        }
        if (!waiting) {
            waiting = true;
            Front.waiting.add(this);
            settled++;
            LOCK.notifyAll();
        }
        try {
            LOCK.wait(20);
        } catch (InterruptedException e) {
            throw new Stopped();
        }
        if (cancelled) {
            throw new Stopped();
        }
    }

    /** Under LOCK: the job goes on working after a wait. */
    void resume() {
        if (waiting) {
            waiting = false;
            Front.waiting.remove(this);
        }
    }

    @Override
    public final void run() {
        try {
            work();
        } catch (Stopped e) {
            // stopped by the app
        } catch (Exception e) {
            // a callback into the app failed; the device drops the job as a service would
            e.printStackTrace();
        } finally {
            synchronized (LOCK) {
                resume();
                settled++;
                LOCK.notifyAll();
            }
        }
    }
}
