/*
 * Maps connection state names to recovery actions: 0 none, 1 paused, 2 resumed, 3 stopped. A
 * disconnect opens a five-second window, and reconnecting inside it resumes. Failure, close, a
 * reconnect at or after the deadline, or expired() past the deadline stop for good. All methods
 * share one lock.
 */
package net.selvelio.oracle;

final class TransportRecovery {
    private boolean paused;
    private boolean stopped;
    private long deadline;

    synchronized boolean paused() {
        return paused;
    }

    synchronized int change(String state, long now) {
        if (stopped) {
            return 0;
        }
        if (state.equals("FAILED") || state.equals("CLOSED")) {
            stop();
            return 3;
        }
        // A repeated disconnect while paused does not extend the deadline.
        if (state.equals("DISCONNECTED") && !paused) {
            paused = true;
            deadline = now + 5_000;
            return 1;
        }
        if ((state.equals("CONNECTED") || state.equals("COMPLETED")) && paused) {
            if (now >= deadline) {
                stop();
                return 3;
            }
            paused = false;
            deadline = 0;
            return 2;
        }
        return 0;
    }

    synchronized boolean expired(long now) {
        if (stopped) {
            return true;
        }
        if (paused && now >= deadline) {
            stop();
            return true;
        }
        return false;
    }

    synchronized void stop() {
        stopped = true;
        paused = false;
        deadline = 0;
    }
}
