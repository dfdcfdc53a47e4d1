package net.selvelio.oracle;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.selvelio.oracle.host.AccountServer;
import net.selvelio.oracle.host.AndroidKeyStoreProvider;
import net.selvelio.oracle.host.ShadowDataChannel;
import net.selvelio.oracle.host.ShadowPeerConnection;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.DataChannel;

/** A linked phone that shares its screen through MainActivity, and a viewer played by the stand-in. */
final class Sharing {
  final AccountServer server;
  final HostAccount phone;
  final MainActivity activity;
  /**
   * Null until start runs.
   */
  HostService service;
  /**
   * Null until request runs.
   */
  AccountServer.Viewer viewer;
  /**
   * Null until connect runs; packets, frame, state and send all use it.
   */
  ShadowDataChannel channel;

  Sharing() throws Exception {
    // Done first, before the phone is linked below.
    AndroidKeyStoreProvider.install();
    // Android grants the manifest's normal permissions at install.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
    // These are static, so values left by an earlier test in the same JVM are reset here.
    CaptureConsentActivity.pending = false;
    SavedViewerApprovals.invalidate();
    // start stops whatever server this class loader still had running, so a leftover from an
    // earlier test is replaced.
    server = AccountServer.start();
    // If linking or the launch fails, the server is stopped before rethrowing, so the port is
    // freed for the next test. Error is caught too, so an assertion or timeout from until is
    // covered.
    try {
      // Linked through the application context, because MainActivity is only launched afterwards.
      phone = Screens.link(RuntimeEnvironment.getApplication(), server, "owner@example.com");
      activity = Screens.launch(MainActivity.class, null);
      Screens.until("linked", () -> Screens.text(activity).contains("Linked to owner@example.com"));
    } catch (Exception | Error failed) {
      server.stop();
      throw failed;
    }
  }

  /** Share screen or Start phone control, Continue, Android's consent, and the foreground service. */
  Sharing start(String button) {
    // Waits for a button whose label is exactly the given text.
    Screens.click(activity, button);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the positive button's posted work run, so the consent intent has been started.
    Screens.idle(10);
    // Takes the activity MainActivity started after Continue from Robolectric's queue; Robolectric
    // records the start but launches nothing itself.
    Intent consent = shadowOf(activity).getNextStartedActivity();
    // The consent activity is therefore launched by hand from that intent.
    CaptureConsentActivity asking = Screens.launch(CaptureConsentActivity.class, consent);
    // The consent activity asks another activity for a result. That result is delivered here as
    // RESULT_OK with an empty Intent, as if the person accepted.
    ShadowActivity.IntentForResult capture = shadowOf(asking).getNextStartedActivityForResult();
    shadowOf(asking).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    // A started service is only recorded too. HostService.lastStatus in the message shows why none
    // was started.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertNotNull("HostService was not started: " + HostService.lastStatus, started);
    // Builds the service from the recorded intent and runs onCreate, then onStartCommand with
    // flags 0 and start id 1.
    service = Robolectric.buildService(HostService.class, started).create().startCommand(0, 1).get();
    Screens.until("the session workspace", () -> Screens.text(activity).contains("Session Workspace"));
    return this;
  }

  /** A viewer asks to see this phone; the next sync brings the request. */
  Sharing request(String viewerDevice) throws Exception {
    // playViewer signs a fresh offer for the phone's fingerprint and enters the request. It throws
    // Refusal 410 host-unavailable unless the phone's last sync marked it accepting, hosting, not
    // busy and seen within 45 s. A null viewerDevice plays an anonymous viewer.
    viewer = server.playViewer(viewerDevice, phone.identity.fingerprint, AccountServer.testOffer());
    // Moves the main-looper clock 5 s at once, running any delayed posts due by then, before
    // polling.
    Screens.idle(5_000);
    // The request counts as delivered once the service's controller is no longer empty.
    Screens.until("the viewer request", () -> !service.controller.isEmpty());
    return this;
  }

  /** The signed answer reaches the viewer, which opens the data channel; frames start. */
  Sharing connect() throws Exception {
    // The state turns answered only after the phone's browser-answer is stored. Each read also
    // checks the answer's signature, and a failed check surfaces as AssertionError from read,
    // which ends the wait.
    Screens.until("the answer", () -> "answered".equals(read().optString("state")));
    // Opens the data channel labelled oracle-control-v1 on the newest peer connection, playing the
    // viewer's side, and keeps its shadow so sent text can be read and packets injected.
    channel = ShadowDataChannel.of(ShadowPeerConnection.latest().openChannel("oracle-control-v1"));
    Screens.until("a frame", () -> frame() != null);
    return this;
  }

  JSONObject read() {
    // Wraps any failure, Refusal included, in AssertionError, so read can be used inside a
    // BooleanSupplier for until.
    try { return viewer.read(); } catch (Exception error) { throw new AssertionError(error); }
  }

  List<JSONObject> packets(String type) {
    List<JSONObject> found = new ArrayList<>();
    // Every text the phone sent must parse as a JSON object, or the test fails. A packet without a
    // type gives an empty string and matches only an empty type.
    for (String text : channel.sentText()) {
      try {
        JSONObject packet = new JSONObject(text);
        if (type.equals(packet.optString("type"))) found.add(packet);
      } catch (Exception error) { throw new AssertionError(error); }
    }
    return found;
  }

  JSONObject frame() {
    List<JSONObject> frames = packets("frame");
    // The newest frame, or null while none has been sent.
    return frames.isEmpty() ? null : frames.get(frames.size() - 1);
  }

  JSONObject state() {
    List<JSONObject> states = packets("state");
    return states.isEmpty() ? null : states.get(states.size() - 1);
  }

  /** The viewer sends a packet; it crosses the stand-in's signaling thread before the phone handles it. */
  void send(JSONObject packet) throws InterruptedException {
    // Delivered as if it came from the viewer across the channel.
    channel.receive(packet.toString());
    // A fixed wait with no check: four rounds of a 50 ms sleep and 10 ms of looper time, about 200
    // ms real and 40 ms looper in all. This gives the signaling thread time to hand the packet
    // over and the main looper time to handle it.
    for (int step = 0; step < 4; step++) {
      Thread.sleep(50);
      Screens.idle(10);
    }
  }

  void close() {
    // Null when start never ran or the service has already ended.
    HostService running = HostService.current;
    if (running != null) running.finish("Test ended.");
    Screens.closeAll();
    // The server goes last, so anything the service or activities post while shutting down still
    // finds it running.
    server.stop();
  }
}
