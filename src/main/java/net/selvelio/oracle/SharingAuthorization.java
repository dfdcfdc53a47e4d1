/*
 * Tracks one sharing request through review and approval and decides whether capture may go on.
 * Callers must renew within 25 seconds on the monotonic clock. A reviewed request also ends at its
 * server expiry on the wall clock or at a monotonic deadline. Once ended, nothing reopens it.
 */
package net.selvelio.oracle;

import java.util.function.LongSupplier;

final class SharingAuthorization {
    private static final long GRACE = 25_000, MAX_REQUEST = 600_000;
    private final LongSupplier wall, monotonic;
    private long checkedAt;
    private boolean stopped, approved;
    private String request, peer; private long expiresAt, absoluteDeadline;
    SharingAuthorization(LongSupplier wall, LongSupplier monotonic) {
        this.wall = wall; this.monotonic = monotonic; checkedAt = monotonic.getAsLong();
    }
    boolean expired() {
        long now = monotonic.getAsLong();
        long age = now - checkedAt;
        // A negative age means the monotonic source went backwards, and that also ends
        // authorization. The expiry checks apply only after review has set expiresAt.
        if (stopped || age < 0 || age > GRACE || (expiresAt > 0 && (wall.getAsLong() >= expiresAt || now >= absoluteDeadline))) {
            stopped = true;
            approved = false;
        }
        return stopped;
    }
    void renew() {
        if (expired()) throw new IllegalStateException("Sharing authorization ended");
        checkedAt = monotonic.getAsLong();
    }
    void review(String requestId, String targetPeer, long serverExpiresAt) {
        // Only one review is allowed per instance. The expiry must lie in the future and at most
        // eleven minutes ahead.
        if (expired() || request != null || !requestId.matches("[a-f0-9]{64}") || !targetPeer.matches("[A-F0-9]{64}")
                || serverExpiresAt <= wall.getAsLong() || serverExpiresAt > wall.getAsLong() + MAX_REQUEST + 60_000)
            throw new IllegalStateException("Invalid sharing review");
        request = requestId;
        peer = targetPeer;
        expiresAt = serverExpiresAt;
        // The monotonic deadline is ten minutes or the remaining server time, whichever is
        // shorter. An expiry 120 seconds ahead gives now + 120000.
        absoluteDeadline = monotonic.getAsLong() + Math.min(MAX_REQUEST, serverExpiresAt - wall.getAsLong());
    }
    void approve(String requestId, String targetPeer) {
        // Approval must name the exact reviewed request and peer, and it can be given only once.
        if (expired() || approved || request == null || !request.equals(requestId) || !peer.equals(targetPeer))
            throw new IllegalStateException("Sharing approval changed");
        approved = true;
    }
    boolean captureAllowed() { return approved && !expired(); }
    void stop() { stopped = true; approved = false; request = null; peer = null; }
}
