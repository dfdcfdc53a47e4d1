/*
 * Drives the phone-linking screens of MainActivity under Robolectric against a local AccountServer
 * that the test can approve, decline or revoke. Each test installs AndroidKeyStoreProvider before
 * any HostAccount is made, launches MainActivity through Screens and waits for the first account
 * check to finish. The tests follow a link from request to approval, the return link and a
 * restart, and also cover concurrent account creation, a declined link, a revoked grant and an
 * unreachable account. The last test pins the format of AccountFailure codes.
 */
package net.selvelio.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.SocketTimeoutException;

import net.selvelio.oracle.host.AccountServer;
import net.selvelio.oracle.host.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountLinkTest {
  /**
   * Stays null in tests that never start a server, so stop() only stops one that exists.
   */
  private AccountServer server;

  /**
   * With withServer false, the server from an earlier open() in the same test keeps running; with
   * none at all, account calls have nothing to reach.
   */
  private MainActivity open(boolean withServer) throws Exception {
    AndroidKeyStoreProvider.install();
    if (withServer) server = AccountServer.start();
    MainActivity activity = Screens.launch(MainActivity.class, null);
    // Later assertions read the screen only after the initial account check has replaced its
    // placeholder text.
    Screens.until("the first account check", () -> !Screens.text(activity).contains("Checking device account"));
    return activity;
  }

  /**
   * Runs after each test: closes every launched screen, then the server if one was started.
   */
  @After public void stop() {
    Screens.closeAll();
    if (server != null) server.stop();
  }

  @Test public void linkApprovedInPortalStaysLinkedAndShowsIdentity() throws Exception {
    MainActivity activity = open(true);
    assertTrue(Screens.text(activity).contains("Link this phone to connect to your saved devices."));
    Screens.click(activity, "Link this phone to Oracle");
    Screens.until("approval request", () -> Screens.text(activity).contains("Waiting for device approval"));
    // A second HostAccount on the same app storage yields the same identity the screen shows.
    String fingerprint = new HostAccount(activity).identity.fingerprint;
    assertTrue(Screens.text(activity).contains("Fingerprint: " + fingerprint));
    Intent approval = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, approval.getAction());
    // The approval intent opens the portal devices page with the link code, its dashes removed.
    assertEquals("https://portal.example/?page=devices#link=" + server.lastLinkCode().replace("-", ""), approval.getDataString());

    server.approveLink(server.lastLinkCode(), "owner@example.com");
    // The portal sends the owner back through the return link.
    Intent back = null;
    // Both forms of the return path, with and without a trailing slash, must resolve to
    // MainActivity; the last one built is then delivered.
    for (String url : new String[] {"https://portal.example/android/link-complete", "https://portal.example/android/link-complete/"}) {
      back = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
      assertEquals(url, MainActivity.class.getName(), activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
    }
    activity.onNewIntent(back);
    Screens.until("linked", () -> Screens.text(activity).contains("Linked to owner@example.com"));
    assertNull(Screens.button(activity, "Continue device approval"));
    assertNull(Screens.button(activity, "Link this phone to Oracle"));

    // A fresh MainActivity with no new server must still read the stored link.
    MainActivity restarted = open(false);
    assertTrue(Screens.text(restarted).contains("Linked to owner@example.com"));
    Screens.click(restarted, "Settings");
    Screens.click(restarted, "View device identity");
    assertTrue(Screens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(fingerprint));
  }

  /**
   * Two threads create HostAccount at once; both must end up with the one identity that a third,
   * later instance reads back.
   */
  @Test public void accountsMadeAtOnceShareTheStoredIdentity() throws Exception {
    AndroidKeyStoreProvider.install();
    Context app = RuntimeEnvironment.getApplication();
    String[] made = new String[2];
    Thread[] starts = new Thread[2];
    for (int index = 0; index < starts.length; index++) {
      int slot = index;
      starts[index] = new Thread(() -> {
        // A failed creation leaves its slot null, which the equality checks below then report.
        try { made[slot] = new HostAccount(app).identity.fingerprint; } catch (Exception ignored) { }
      });
    }
    for (Thread start : starts) start.start();
    for (Thread start : starts) start.join();
    String stored = new HostAccount(app).identity.fingerprint;
    assertEquals(stored, made[0]);
    assertEquals(stored, made[1]);
  }

  @Test public void declinedLinkEndsTheRequest() throws Exception {
    MainActivity activity = open(true);
    Screens.click(activity, "Link this phone to Oracle");
    Screens.until("approval request", () -> Screens.text(activity).contains("Waiting for device approval"));
    server.declineLink(server.lastLinkCode());
    // Gives the activity time to poll the server before waiting for the declined message.
    Screens.idle(1_600);
    Screens.until("declined", () -> Screens.text(activity).contains("This link expired or was declined."));
    assertTrue(Screens.text(activity).contains("Link this phone to Oracle"));
  }

  /**
   * After the server revokes the phone's grant, a restarted screen asks for verification instead
   * of showing the link.
   */
  @Test public void refusedGrantFallsBackToVerification() throws Exception {
    MainActivity first = open(true);
    String fingerprint = Screens.link(first, server, "owner@example.com").identity.fingerprint;
    server.revokeGrant(fingerprint);
    MainActivity activity = open(false);
    Screens.until("re-verification", () -> Screens.text(activity).contains("Verify your phone link again"));
    assertTrue(Screens.text(activity).contains("Verify phone link"));
  }

  /**
   * No server is started, so linking fails and the screen shows a failure reference.
   */
  @Test public void unreachableAccountGivesReference() throws Exception {
    MainActivity activity = open(false);
    Screens.click(activity, "Link this phone to Oracle");
    Screens.until("failure", () -> Screens.text(activity).contains("Reference L1."));
  }

  /**
   * AccountFailure codes take the form "step/cause", with an HTTP status written as "http-" and
   * its number.
   */
  @Test public void failureCodes() {
    assertEquals("grant/io", new AccountFailure("grant", new IOException("Link this phone")).code);
    assertEquals("challenge/http-401", new AccountFailure("challenge", new AccountFailure(401)).code);
    assertEquals("execute/timeout", new AccountFailure("execute", new SocketTimeoutException()).code);
    assertEquals("http-0", new AccountFailure(42).code);
  }
}
