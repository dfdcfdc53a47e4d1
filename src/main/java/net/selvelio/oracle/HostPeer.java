/*
 * Answers a remote WebRTC offer over relay-only ICE. It accepts exactly one named control data
 * channel, then sends JSON control messages and binary frames over it. The constructor builds the
 * ICE servers from the request, sets the offer and creates and sets the answer; answerReady
 * reports the answer only once gathering is complete and a local description exists, with a 15 s
 * timeout. ICE state changes go through recovery, which pauses, resumes or fails the transport,
 * and a main-looper watchdog polls while paused. Outgoing sends run in order on one executor
 * thread; fail reports once through Events.closed, and close tears everything down on a separate
 * thread.
 */
package net.selvelio.oracle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class HostPeer implements AutoCloseable {
    /**
     * Static, so it holds the text from whichever instance called diagnostics last; volatile makes
     * that latest write visible to other threads.
     */
    static volatile String lastDiagnostics = "No transport created.";

    /**
     * Called from WebRTC callback threads, the main looper (watchdog and gather timeout) and the
     * wire executor, so implementations cannot assume a single thread.
     */
    interface Events {
        void ready();
        void packet(JSONObject value);
        void answer(String sdp);
        void closed(String reason);
        void transport(boolean available);
    }

    private static PeerConnectionFactory sharedFactory;

    /**
     * Initializes WebRTC once per process; synchronized so two first constructions cannot
     * initialize twice, and the application context keeps the factory from holding a shorter-lived
     * context.
     */
    private static synchronized PeerConnectionFactory factoryFor(Context context) {
        if (sharedFactory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(
                    context.getApplicationContext()).createInitializationOptions());
            sharedFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        return sharedFactory;
    }

    private final PeerConnectionFactory factory;
    private final PeerConnection peer;
    private volatile DataChannel channel;
    /**
     * A single thread keeps frame chunks and status messages from interleaving on the channel;
     * after close's shutdownNow, submits throw RejectedExecutionException, which callers absorb.
     */
    private final ExecutorService wire = Executors.newSingleThreadExecutor();
    private final TransportRecovery recovery = new TransportRecovery();
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    // Polls while the transport is paused and fails it once the recovery window has expired.
    private final Runnable recoveryWatch = new Runnable() {
        @Override
        public void run() {
            // Also stops the polling chain once the transport has failed or closed.
            if (closed || failed) return;
            if (recovery.expired(SystemClock.elapsedRealtime())) {
                fail("ice-disconnected-timeout");
                return;
            }
            // Reposts only while still paused; a resume also cancels pending runs through
            // removeCallbacks.
            if (recovery.paused()) recoveryHandler.postDelayed(this, 250L);
        }
    };
    private volatile boolean closed;
    private volatile boolean answered;
    private volatile boolean failed;
    /**
     * These counters are raised from ICE callbacks and read only for diagnostics and the closed
     * reason.
     */
    private volatile int relayCandidates;
    private volatile int lastTurnError;
    private volatile int tlsErrors;
    private volatile int udpErrors;
    private final Events events;
    /**
     * One-second rate window state, touched only inside onMessage.
     */
    private long packetWindow;
    private int packetCount;

    /**
     * Example: "Transport: gathering; relay candidates: 2; TURN error: 0; TLS/UDP errors: 0/1".
     */
    private void diagnostics(String stage) {
        lastDiagnostics = "Transport: " + stage
                + "; relay candidates: " + relayCandidates
                + "; TURN error: " + lastTurnError
                + "; TLS/UDP errors: " + tlsErrors + "/" + udpErrors;
    }

    /**
     * The request must hold an "iceServers" array, each entry with "urls", "username" and
     * "credential", plus an "offer" string; a missing key throws JSONException out of the
     * constructor. The permission is checked first, so nothing is created without it.
     */
    HostPeer(Context context, JSONObject request, Events sink) throws Exception {
        events = sink;
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Network-state permission unavailable");
        }
        factory = factoryFor(context);
        diagnostics("created");
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        JSONArray array = request.getJSONArray("iceServers");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            List<String> urls = new ArrayList<>();
            JSONArray rawUrls = item.getJSONArray("urls");
            for (int url = 0; url < rawUrls.length(); url++) urls.add(rawUrls.getString(url));
            servers.add(PeerConnection.IceServer.builder(urls)
                    .setUsername(item.getString("username"))
                    .setPassword(item.getString("credential"))
                    .createIceServer());
        }
        PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(servers);
        // Only relay candidates are gathered, which is why onIceCandidate counts " typ relay"
        // lines.
        configuration.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        // Read before the connection is made, so a missing offer leaves nothing to release.
        String offer = request.getString("offer");
        peer = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                diagnostics(state.name().toLowerCase(Locale.ROOT));
                // 1 pauses, 2 resumes and 3 fails the transport.
                int decision = recovery.change(state.name(), SystemClock.elapsedRealtime());
                if (decision == 3) {
                    fail("ice-" + state.name().toLowerCase(Locale.ROOT));
                } else if (decision == 1) {
                    events.transport(false);
                    // Starts the watchdog at once; its first run checks expiry and then reposts
                    // every 250 ms.
                    recoveryHandler.post(recoveryWatch);
                } else if (decision == 2) {
                    recoveryHandler.removeCallbacks(recoveryWatch);
                    events.transport(true);
                }
            }
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                // The answer is ready only after both gathering completes and setLocalDescription
                // succeeds, in either order, so both paths call answerReady and it checks both
                // conditions.
                if (state == PeerConnection.IceGatheringState.COMPLETE) answerReady();
            }
            @Override public void onIceCandidate(IceCandidate candidate) {
                if (candidate.sdp != null && candidate.sdp.contains(" typ relay")) {
                    relayCandidates += 1;
                }
                diagnostics("gathering");
            }
            @Override public void onIceCandidateError(IceCandidateErrorEvent event) {
                // Codes outside 0..9999 are ignored, leaving the previous value in place.
                if (event.errorCode >= 0 && event.errorCode <= 9999) {
                    lastTurnError = event.errorCode;
                }
                // Only "turns:" URLs count as TLS errors; every other URL, including a null one,
                // counts as UDP.
                if (event.url != null && event.url.startsWith("turns:")) tlsErrors += 1;
                else udpErrors += 1;
                diagnostics("candidate-error");
            }
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            // No media is accepted; any incoming stream or track fails the transport.
            @Override public void onAddStream(MediaStream stream) { fail(); }
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel openedChannel) {
                // A second channel, any other label, or a channel arriving after close is closed
                // and fails the whole transport.
                if (closed || channel != null || !"oracle-control-v1".equals(openedChannel.label())) {
                    openedChannel.close();
                    fail();
                    return;
                }
                channel = openedChannel;
                openedChannel.registerObserver(new DataChannel.Observer() {
                    @Override public void onBufferedAmountChange(long amount) {}
                    @Override public void onStateChange() {
                        if (closed || failed) return;
                        if (openedChannel.state() == DataChannel.State.OPEN) events.ready();
                        else if (openedChannel.state() == DataChannel.State.CLOSED) {
                            fail("data-channel-closed");
                        }
                    }
                    @Override public void onMessage(DataChannel.Buffer buffer) {
                        if (closed || failed) return;
                        try {
                            // At most 240 text packets per second, each 2..8192 bytes.
                            long now = SystemClock.elapsedRealtime();
                            // Example: with the window opened at 5000 ms, the 241st message before
                            // 6000 ms is rejected; the first message at or after 6000 ms opens a
                            // new window and resets the count.
                            if (now - packetWindow >= 1_000L) {
                                packetWindow = now;
                                packetCount = 0;
                            }
                            packetCount++;
                            // Binary, oversized, too-short or excess messages throw into the catch
                            // below and fail the transport rather than being dropped.
                            if (packetCount > 240 || buffer.binary || buffer.data.remaining() < 2) {
                                throw new IllegalArgumentException();
                            }
                            if (buffer.data.remaining() > 8192) throw new IllegalArgumentException();
                            // REPORT makes invalid UTF-8 throw instead of being replaced, so it
                            // also fails the transport, as does text that is not a JSON object.
                            String text = StandardCharsets.UTF_8.newDecoder()
                                    .onMalformedInput(CodingErrorAction.REPORT)
                                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                                    .decode(buffer.data).toString();
                            JSONObject packet = new JSONObject(text);
                            String type = packet.optString("type");
                            // While paused only terminating packets are delivered.
                            if (!recovery.paused() ||
                                    type.equals("stop") || type.equals("release") ||
                                    type.equals("revoke")) {
                                events.packet(packet);
                            }
                        } catch (Exception rejected) { fail(); }
                    }
                });
                // Covers a channel that reached OPEN before the observer was registered.
                if (openedChannel.state() == DataChannel.State.OPEN) events.ready();
            }
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { fail(); }
            @Override public void onTrack(RtpTransceiver transceiver) { fail(); }
        });
        // createPeerConnection returns null when it cannot build the connection.
        if (peer == null) throw new IllegalStateException("Data transport unavailable");
        // Chain: set offer, create answer, set local description, answerReady. Each step checks
        // closed, and any failure reaches fail through the Sdp handlers.
        peer.setRemoteDescription(new Sdp() {
            @Override public void onSetSuccess() {
                if (closed) return;
                peer.createAnswer(new Sdp() {
                    @Override public void onCreateSuccess(SessionDescription answer) {
                        if (closed) return;
                        peer.setLocalDescription(new Sdp() {
                            @Override public void onSetSuccess() { answerReady(); }
                        }, answer);
                    }
                }, new MediaConstraints());
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, offer));
        // Fails if no answer is out 15 s after construction; the timer is never cancelled, but
        // after close or an answer it does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!closed && !answered) fail("ice-gather-timeout");
        }, 15_000L);
    }

    /**
     * Synchronized with the answered flag, so events.answer fires at most once even though the
     * gathering and SDP threads both call this.
     */
    private synchronized void answerReady() {
        if (closed || answered || peer == null) return;
        if (peer.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE ||
                peer.getLocalDescription() == null) return;
        answered = true;
        events.answer(peer.getLocalDescription().description);
    }

    private void fail() { fail("transport-error"); }
    /**
     * Fail and close are both one-shot: whichever comes first wins and later calls do nothing.
     * Fail only reports the reason, e.g. "ice-failed; relay=1; turn=0"; releasing the peer happens
     * in close.
     */
    private synchronized void fail(String reason) {
        if (closed || failed) return;
        failed = true;
        recovery.stop();
        recoveryHandler.removeCallbacks(recoveryWatch);
        diagnostics(reason);
        events.closed(reason +
                "; relay=" + relayCandidates +
                "; turn=" + lastTurnError);
    }

    /**
     * Defaults are no-ops, so each step overrides only the callback it needs, while failures
     * always report.
     */
    private abstract class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { fail("sdp-create-failed"); }
        @Override public void onSetFailure(String error) { fail("sdp-set-failed"); }
    }

    /**
     * Returns false instead of throwing. It sends only when not closed, the channel is open, no
     * more than 512 KiB is buffered and the JSON encodes to at most 8192 bytes, the same limit
     * enforced on incoming packets.
     */
    private boolean sendNow(JSONObject metadata) {
        DataChannel target = channel;
        if (closed || target == null || target.state() != DataChannel.State.OPEN) return false;
        if (target.bufferedAmount() > 524288L) return false;
        byte[] bytes = metadata.toString().getBytes(StandardCharsets.UTF_8);
        return bytes.length <= 8192 && target.send(new DataChannel.Buffer(
                ByteBuffer.wrap(bytes), false));
    }

    /**
     * Asynchronous. The transport fails only if the send was refused while the channel is open,
     * meaning backpressure or size; before the channel exists or after it closes, the message is
     * just dropped.
     */
    void status(JSONObject metadata) {
        if (closed) return;
        try {
            wire.submit(() -> {
                if (!sendNow(metadata) && channel != null &&
                        channel.state() == DataChannel.State.OPEN) fail();
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * The completion runs exactly once on every path: already closed, executor rejection, or in
     * the task's finally block. The metadata message, with the frame length and captureMs capped
     * at 120000, goes first, then the 4 B to 4 MiB frame as binary chunks.
     */
    void frame(byte[] frame, long id, long epoch, long captureMs, Runnable completion) {
        if (closed) {
            completion.run();
            return;
        }
        try {
            wire.submit(() -> {
                try {
                    if (frame.length < 4 || frame.length > 4_194_304) throw new IOException();
                    JSONObject metadata = new JSONObject()
                            .put("type", "frame").put("id", id).put("epoch", epoch)
                            .put("length", frame.length)
                            .put("hostTiming", new JSONObject()
                                    .put("captureMs", Math.min(120_000L, captureMs))
                                    .put("queueMs", 0)
                                    .put("bridgeMs", JSONObject.NULL));
                    if (!sendNow(metadata)) throw new IOException();
                    // Binary payload in 4 KiB chunks, waiting up to 3 s for the send buffer to drain.
                    for (int offset = 0; offset < frame.length; offset += 4096) {
                        long deadline = System.nanoTime() + 3_000_000_000L;
                        while (!closed && channel.bufferedAmount() > 524288L) {
                            if (System.nanoTime() > deadline) throw new IOException();
                            Thread.sleep(10L);
                        }
                        if (closed || channel.state() != DataChannel.State.OPEN ||
                                !channel.send(new DataChannel.Buffer(ByteBuffer.wrap(frame,
                                offset, Math.min(4096, frame.length - offset)).slice(),
                                        true))) throw new IOException();
                    }
                } catch (Exception rejected) {
                    // After close, the interrupted sleep lands here, but fail is a no-op because
                    // closed is already set.
                    fail();
                } finally {
                    completion.run();
                }
            });
        } catch (RejectedExecutionException rejected) {
            completion.run();
        }
    }

    /**
     * Every callback checks closed, so no events follow this call. shutdownNow interrupts an
     * in-flight frame, and disposal runs on a new thread so the caller does not wait on WebRTC
     * teardown.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        recovery.stop();
        recoveryHandler.removeCallbacks(recoveryWatch);
        wire.shutdownNow();
        new Thread(() -> {
            DataChannel current = channel;
            if (current != null) {
                // The observer is detached first so no callbacks arrive while the channel is torn
                // down.
                current.unregisterObserver();
                current.close();
                current.dispose();
            }
            peer.close();
            peer.dispose();
        }, "OracleTransportStop").start();
    }
}
