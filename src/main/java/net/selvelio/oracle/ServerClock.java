/*
 * Keeps an offset between server time and a local millisecond source, so now() returns local time
 * shifted by the last accepted server reading.
 */
package net.selvelio.oracle;

import java.util.function.LongSupplier;

final class ServerClock {
    private final LongSupplier local; private volatile long offset;
    ServerClock(LongSupplier local) { this.local=local; }
    long now() { return local.getAsLong()+offset; }
    void observe(long serverMilliseconds) {
        if (serverMilliseconds<=0) return;
        long difference=serverMilliseconds-local.getAsLong();
        // Non-positive readings are ignored. A gap above five minutes throws and leaves the
        // previous offset in place.
        if (Math.abs(difference)>300_000) throw new IllegalStateException("Check the device clock before linking.");
        offset=difference;
    }
}
