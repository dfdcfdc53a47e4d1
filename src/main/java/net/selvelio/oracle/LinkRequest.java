/*
 * Validates a device-link response and holds its id, pairing code, transcript and expiry. It
 * builds the approval URL, schedules status checks and recognizes the return URL.
 */
package net.selvelio.oracle;

import java.io.IOException;

final class LinkRequest {
    static final String ORIGIN = "https://portal.example";
    private static final String RETURN_PATH = "/android/link-complete";
    final String id;
    final String transcript;
    final long expiresAt;
    private final String code;

    LinkRequest(String requestId, String pairingCode, String boundTranscript, long expires)
            throws IOException {
        // Ids are 64 lowercase hex characters; codes are two dash-joined groups of five from a set
        // without I, O, 0 or 1.
        if (!requestId.matches("[a-f0-9]{64}") ||
                !pairingCode.matches("[A-HJ-NP-Z2-9]{5}-[A-HJ-NP-Z2-9]{5}")) {
            throw new IOException("Invalid device-link response");
        }
        id = requestId;
        code = pairingCode.replace("-", "");
        transcript = boundTranscript;
        expiresAt = expires;
    }

    String approvalUrl() { return ORIGIN + "/?page=devices#link=" + code; }

    boolean expired(long now) {
        return expiresAt <= now;
    }

    // Backs off 1.5 s, 3 s, then 5 s, never past the expiry.
    long nextCheckDelay(long now, int attempt) {
        long backoff = attempt == 0 ? 1_500L : attempt == 1 ? 3_000L : 5_000L;
        // Example: 2000 ms before expiry on attempt 1 gives 2000; after expiry it gives 0.
        return Math.max(0L, Math.min(expiresAt - now, backoff));
    }

    static boolean isReturnUrl(String url) {
        // Matches exactly, with or without a trailing slash; a query or fragment does not match.
        return (ORIGIN + RETURN_PATH).equals(url) || (ORIGIN + RETURN_PATH + "/").equals(url);
    }
}
