/*
 * Robolectric stand-in for WebRTC's native layer (org.webrtc.DataChannel from
 * io.getstream:stream-webrtc-android). The app's side behaves as a data channel does; the far end
 * is played through receive, closeFromFarEnd and the record of what the app sent. Callbacks run
 * on the connection's thread (ShadowPeerConnection).
 */
package net.selvelio.oracle.host;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.webrtc.DataChannel;

@Implements(value = DataChannel.class, isInAndroidSdk = false)
public class ShadowDataChannel {
    private final List<DataChannel.Buffer> sent = new ArrayList<>();
    private ShadowPeerConnection peer;
    private String label;
    private volatile DataChannel.State state = DataChannel.State.CONNECTING;
    private volatile DataChannel.Observer observer;

    public static ShadowDataChannel of(DataChannel channel) { return Shadow.extract(channel); }

    /** The far end sends a text message. */
    public void receive(String text) {
        peer.post(() -> {
            DataChannel.Observer current = observer;
            if (current != null && state == DataChannel.State.OPEN) {
                current.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
            }
        });
    }

    /** The far end closes the channel. */
    public void closeFromFarEnd() {
        peer.post(() -> { if (state != DataChannel.State.CLOSED) change(DataChannel.State.CLOSED); });
    }

    /** Everything the app sent, in order (copies). */
    public List<DataChannel.Buffer> sent() {
        List<DataChannel.Buffer> copies = new ArrayList<>();
        synchronized (sent) {
            for (DataChannel.Buffer buffer : sent) copies.add(new DataChannel.Buffer(buffer.data.duplicate(), buffer.binary));
        }
        return copies;
    }

    /** The app's text messages, in order. */
    public List<String> sentText() {
        List<String> texts = new ArrayList<>();
        for (DataChannel.Buffer buffer : sent()) if (!buffer.binary) texts.add(StandardCharsets.UTF_8.decode(buffer.data).toString());
        return texts;
    }

    /** The app's binary messages, in order. */
    public List<byte[]> sentBinary() {
        List<byte[]> chunks = new ArrayList<>();
        for (DataChannel.Buffer buffer : sent()) {
            if (!buffer.binary) continue;
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            chunks.add(bytes);
        }
        return chunks;
    }

    void attach(ShadowPeerConnection peer, String label) {
        this.peer = peer;
        this.label = label;
    }

    // Runs on the connection's thread.
    void change(DataChannel.State next) {
        state = next;
        DataChannel.Observer current = observer;
        if (current != null) current.onStateChange();
    }

    @Implementation
    protected void __constructor__(long nativeDataChannel) {}

    @Implementation
    protected String label() { return label; }

    @Implementation
    protected DataChannel.State state() { return state; }

    @Implementation
    protected void registerObserver(DataChannel.Observer observer) { this.observer = observer; }

    @Implementation
    protected void unregisterObserver() { observer = null; }

    @Implementation
    protected long bufferedAmount() { return 0L; }

    @Implementation
    protected boolean send(DataChannel.Buffer buffer) {
        if (state != DataChannel.State.OPEN) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] copy = new byte[data.remaining()];
        data.get(copy);
        synchronized (sent) { sent.add(new DataChannel.Buffer(ByteBuffer.wrap(copy), buffer.binary)); }
        return true;
    }

    @Implementation
    protected void close() {
        if (state == DataChannel.State.CLOSED) return;
        state = DataChannel.State.CLOSED;
        peer.post(() -> {
            DataChannel.Observer current = observer;
            if (current != null) current.onStateChange();
        });
    }

    @Implementation
    protected void dispose() { observer = null; }
}
