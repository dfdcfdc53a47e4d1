/*
 * Robolectric tests for hosting a screen share. They cover the waiting state, one approved viewer
 * receiving JPEG frames until Stop all, an unapproved request expiring, lease renewal keeping
 * access, transport interruption and failure, locking the phone, and the viewer ending the
 * session. Each test closes its Sharing afterwards.
 */
package net.selvelio.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.PeerConnection;

import net.selvelio.oracle.host.AccountServer;
import net.selvelio.oracle.host.ShadowPeerConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSharingTest {
  private Sharing sharing;

  @After public void end() { if (sharing != null) sharing.close(); }

  /**
   * Runs the full start, request, approve and connect sequence and returns the connected session.
   */
  private Sharing viewing() throws Exception {
    sharing = new Sharing();
    sharing.start("Share screen · view only").request(null);
    Screens.click(sharing.activity, "Approve viewing");
    return sharing.connect();
  }

  @Test public void approvedViewerGetsFramesUntilStopAll() throws Exception {
    sharing = new Sharing();
    sharing.start("Share screen · view only");
    // Starting to share posts a foreground notification.
    assertNotNull(shadowOf(sharing.service).getLastForegroundNotification());
    String waiting = Screens.text(sharing.activity);
    assertTrue(waiting, waiting.contains("Session Workspace") && waiting.contains("Waiting for a viewer"));
    // The first viewer is played on the server directly. sharing.request then makes a second one,
    // which sharing.viewer points at until it is switched back to the first.
    AccountServer.Viewer first = sharing.server.playViewer(null, sharing.phone.identity.fingerprint, AccountServer.testOffer());
    sharing.request(null);
    // The second viewer asked in the same sync window; while the first is shown, it is withdrawn.
    Screens.idle(5_000);
    Screens.until("the second viewer's withdrawal", () -> "stopped".equals(sharing.read().optString("state")));
    // Later steps act for the first viewer, whose controller fingerprint must be the one shown for
    // approval.
    sharing.viewer = first;
    Screens.until("the session fingerprint", () -> Screens.text(sharing.activity)
        .contains("Viewer session fingerprint\n" + sharing.viewer.controller));
    Screens.click(sharing.activity, "Approve viewing");
    sharing.connect();

    JSONObject frame = sharing.frame();
    List<byte[]> chunks = sharing.channel.sentBinary();
    assertTrue(frame.getInt("length") >= 4 && frame.getLong("id") >= 1);
    // The first data-channel chunk starts with 0xFF 0xD8, the JPEG start-of-image marker.
    assertEquals((byte) 0xFF, chunks.get(0)[0]);
    assertEquals((byte) 0xD8, chunks.get(0)[1]);
    assertEquals("viewing", sharing.state().getString("state"));

    Screens.click(sharing.activity, "Stop all remote access");
    // Stop all clears the running service at once. The viewer then sees the stop, the library
    // returns and the peer connection is closed.
    assertNull(HostService.current);
    Screens.until("the viewer sees the stop", () -> "stopped".equals(sharing.read().optString("state")));
    Screens.until("the library", () -> Screens.text(sharing.activity).contains("Device Library"));
    assertTrue(ShadowPeerConnection.latest().isClosed());
  }

  @Test public void unapprovedRequestIsWithdrawnWhenItExpires() throws Exception {
    sharing = new Sharing();
    sharing.start("Share screen · view only").request(null);
    // Twenty-six seconds without approval let the request expire. The test then checks that a new
    // request after Stop all can still be approved and answered.
    Screens.idle(26_000);
    assertTrue(sharing.service.message, sharing.service.message.contains("expired before it was approved"));
    Screens.until("the withdrawal", () -> "stopped".equals(sharing.read().optString("state")));
    Screens.click(sharing.activity, "Stop all remote access");
    sharing.start("Share screen · view only").request(null);
    assertEquals(sharing.viewer.controller, sharing.service.controller);
    Screens.click(sharing.activity, "Approve viewing");
    Screens.until("the answer", () -> "answered".equals(sharing.read().optString("state")));
  }

  @Test public void leaseKeepsAccessAndItsAbsenceEndsIt() throws Exception {
    viewing();
    // Leases are sent every 10 seconds for 30 seconds, and the session stays up. Then 26 seconds
    // with no lease end it.
    for (int second = 0; second < 30; second += 10) {
      sharing.send(new JSONObject().put("type", "lease"));
      Screens.idle(10_000);
    }
    assertNotNull(HostService.current);
    Screens.idle(26_000);
    assertNull(HostService.current);
    assertTrue(HostService.lastStatus, HostService.lastStatus.contains("stopped renewing"));
  }

  @Test public void transportPausesThenFailureEnds() throws Exception {
    viewing();
    // A disconnect pauses the session and a reconnect resumes it. Only a failed connection ends
    // it, with a status naming the ICE failure.
    ShadowPeerConnection.latest().connectionState(PeerConnection.IceConnectionState.DISCONNECTED);
    Screens.until("pause", () -> sharing.service.message.contains("Connection interrupted"));
    ShadowPeerConnection.latest().connectionState(PeerConnection.IceConnectionState.CONNECTED);
    Screens.until("resume", () -> sharing.service.message.contains("Viewer connected"));
    ShadowPeerConnection.latest().connectionState(PeerConnection.IceConnectionState.FAILED);
    Screens.until("the end", () -> HostService.current == null);
    assertTrue(HostService.lastStatus, HostService.lastStatus.contains("ice-failed"));
  }

  @Test public void lockingThePhoneEndsSharing() throws Exception {
    viewing();
    // Locking the keyguard ends sharing within one second.
    shadowOf((KeyguardManager) sharing.activity.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    Screens.idle(1_000);
    assertNull(HostService.current);
    assertTrue(HostService.lastStatus.contains("locked"));
  }

  @Test public void viewerStopEndsSession() throws Exception {
    viewing();
    // A stop message from the viewer ends the session with this exact status.
    sharing.send(new JSONObject().put("type", "stop"));
    Screens.until("the end", () -> HostService.current == null);
    assertEquals("The viewer ended the session.", HostService.lastStatus);
  }
}
