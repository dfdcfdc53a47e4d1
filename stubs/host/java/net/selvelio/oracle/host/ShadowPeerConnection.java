/*
 * Robolectric stand-in for WebRTC's native layer (org.webrtc.PeerConnection from
 * io.getstream:stream-webrtc-android). Like the native engine it answers on its own thread: a
 * data-only offer is accepted, the answer is built from it with fresh ICE credentials and DTLS
 * fingerprint, and setting it gathers one relay candidate (when a turn: or turns: server is
 * configured) and connects. A test or run plays the far end through latest(): openChannel,
 * connectionState, and ShadowDataChannel for what crosses the channel.
 */
package net.selvelio.oracle.host;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

@Implements(value = PeerConnection.class, isInAndroidSdk = false)
public class ShadowPeerConnection {
    private static final String RELAY = "candidate:1 1 udp 41885439 127.0.0.1 50000 typ relay raddr 0.0.0.0 rport 0 generation 0";
    private static final SecureRandom random = new SecureRandom();
    private static volatile ShadowPeerConnection latest;

    // One thread per connection runs every callback in order, as WebRTC's signaling thread does.
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread created = new Thread(task, "StandInWebRtcSignaling");
        created.setDaemon(true);
        return created;
    });
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private PeerConnection.RTCConfiguration configuration;
    private PeerConnection.Observer observer;
    private volatile SessionDescription remote, local;
    private volatile PeerConnection.IceGatheringState gathering = PeerConnection.IceGatheringState.NEW;
    private volatile boolean closed;

    /** The connection made last by createPeerConnection, or null. */
    public static ShadowPeerConnection latest() { return latest; }

    /** True once the app has closed this connection. */
    public boolean isClosed() { return closed; }

    /**
     * The far end opens a data channel: the app gets onDataChannel, then the channel turns OPEN.
     */
    public DataChannel openChannel(String label) {
        DataChannel channel = new DataChannel(1L);
        ShadowDataChannel far = Shadow.extract(channel);
        far.attach(this, label);
        channels.add(channel);
        post(() -> {
            if (closed) return;
            observer.onDataChannel(channel);
            // A channel the app refused and closed stays closed.
            if (far.state() != DataChannel.State.CLOSED) far.change(DataChannel.State.OPEN);
        });
        return channel;
    }

    /** The network changes the ICE connection state, e.g. DISCONNECTED, CONNECTED or FAILED. */
    public void connectionState(PeerConnection.IceConnectionState state) {
        post(() -> { if (!closed) observer.onIceConnectionChange(state); });
    }

    void attach(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        latest = this;
    }

    void post(Runnable task) {
        try { thread.execute(task); } catch (RejectedExecutionException disposed) {}
    }

    @Implementation
    protected void __constructor__(long nativePeerConnection) {}

    @Implementation
    protected void setRemoteDescription(SdpObserver sdp, SessionDescription offer) {
        post(() -> {
            if (closed) return;
            String text = offer.description;
            if (offer.type == SessionDescription.Type.OFFER && text.startsWith("v=0\r\n")
                    && text.split("\r\nm=", -1).length == 2 && text.contains("\r\nm=application ")
                    && text.contains("\r\na=mid:") && text.contains("\r\na=ice-ufrag:")
                    && text.contains("\r\na=ice-pwd:") && text.contains("\r\na=fingerprint:")) {
                remote = offer;
                sdp.onSetSuccess();
            } else {
                sdp.onSetFailure("Failed to set remote offer sdp (the stand-in takes data-only offers)");
            }
        });
    }

    @Implementation
    protected void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        post(() -> {
            if (closed) return;
            if (remote == null) sdp.onCreateFailure("CreateAnswer called without a remote offer");
            else sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer(remote.description)));
        });
    }

    @Implementation
    protected void setLocalDescription(SdpObserver sdp, SessionDescription answer) {
        post(() -> {
            if (closed) return;
            if (remote == null || answer.type != SessionDescription.Type.ANSWER) {
                sdp.onSetFailure("Failed to set local answer sdp");
                return;
            }
            local = answer;
            sdp.onSetSuccess();
            gather();
        });
    }

    @Implementation
    protected SessionDescription getLocalDescription() { return local; }

    @Implementation
    protected PeerConnection.IceGatheringState iceGatheringState() { return gathering; }

    @Implementation
    protected void close() {
        if (closed) return;
        closed = true;
        for (DataChannel channel : channels) channel.close();
    }

    @Implementation
    protected void dispose() {
        close();
        thread.shutdown();
    }

    private void gather() {
        gathering = PeerConnection.IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gathering);
        boolean relay = false;
        for (PeerConnection.IceServer server : configuration.iceServers) {
            for (String url : server.urls) relay |= url.startsWith("turn:") || url.startsWith("turns:");
        }
        if (relay) {
            // The local description grows the candidate, as it does once gathering has run.
            local = new SessionDescription(local.type, local.description + "a=" + RELAY + "\r\n");
            observer.onIceCandidate(new IceCandidate(line(local.description, "a=mid:"), 0, RELAY));
        }
        gathering = PeerConnection.IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gathering);
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.CHECKING);
        observer.onIceConnectionChange(relay ? PeerConnection.IceConnectionState.CONNECTED
                : PeerConnection.IceConnectionState.FAILED);
    }

    private static String answer(String offer) {
        String mid = line(offer, "a=mid:");
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        return "v=0\r\n"
                + "o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + mid + "\r\n"
                + "a=msid-semantic: WMS\r\n"
                + "m=" + line(offer, "m=") + "\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + token(4) + "\r\n"
                + "a=ice-pwd:" + token(24) + "\r\n"
                + "a=ice-options:trickle\r\n"
                + "a=fingerprint:sha-256 " + fingerprint + "\r\n"
                + "a=setup:active\r\n"
                + "a=mid:" + mid + "\r\n"
                + "a=sctp-port:5000\r\n"
                + "a=max-message-size:262144\r\n";
    }

    private static String line(String sdp, String prefix) {
        for (String line : sdp.split("\r\n")) if (line.startsWith(prefix)) return line.substring(prefix.length());
        return "";
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }
}
