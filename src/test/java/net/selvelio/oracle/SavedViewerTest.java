/*
 * Robolectric tests for saved viewer approvals. A linked device whose viewing was approved with
 * "Remember" is approved again without a prompt until the access is removed in Settings. An
 * unlinked phone shows no saved access. SavedViewerApprovals.verifiedViewer accepts or refuses the
 * viewer part of a request by fixed rules.
 */
package net.selvelio.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.CheckBox;

import java.io.IOException;

import net.selvelio.oracle.host.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedViewerTest {
  /**
   * Three distinct 64-character fingerprints, each one repeated uppercase letter, so a test can
   * place one where another belongs and expect a refusal.
   */
  private static final String HOST = "A".repeat(64), VIEWER = "B".repeat(64), CONTROLLER = "C".repeat(64);
  private Sharing sharing;

  @After public void end() {
    if (sharing != null) sharing.close();
    Screens.closeAll();
  }

  /**
   * After stopping, the test waits until the share button is back on the library screen before
   * starting again.
   */
  private void stopAll() {
    Screens.click(sharing.activity, "Stop all remote access");
    Screens.until("the library", () -> Screens.button(sharing.activity, "Share screen · view only") != null);
  }

  @Test public void rememberedViewerIsApprovedAgainUntilRemoved() throws Exception {
    sharing = new Sharing();
    AccountServer.Device office = sharing.server.addDevice("owner@example.com", "Office PC", "windows");
    // Lets the library refresh until the newly added Office PC is listed.
    Screens.idle(12_000);
    Screens.until("the library", () -> Screens.text(sharing.activity).contains("Office PC"));
    sharing.start("Share screen · view only").request(office.fingerprint);
    Screens.until("the linked viewer", () -> Screens.text(sharing.activity)
        .contains("Office PC\nLinked device fingerprint\n" + office.fingerprint));
    ((CheckBox) Screens.button(sharing.activity, "Remember viewing for this linked device")).setChecked(true);
    Screens.click(sharing.activity, "Approve viewing");
    sharing.connect();
    stopAll();

    // The second request from the same device does not wait for approval, because the saved access
    // approves it.
    sharing.start("Share screen · view only").request(office.fingerprint);
    assertFalse(sharing.service.waiting());
    sharing.connect();
    stopAll();

    Screens.click(sharing.activity, "Settings");
    Screens.click(sharing.activity, "Saved viewer access");
    Screens.until("the list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertTrue(Screens.text(list), Screens.text(list).contains("Office PC\nViewing only\n" + office.fingerprint));
    Screens.button(list, "Remove saved access").performClick();
    Screens.until("the emptied list", () -> Screens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
        .contains("No viewer access saved on this phone."));
    // Removing the entry must also empty the stored list for this phone, not just the dialog.
    assertTrue(SavedViewerApprovals.list(sharing.phone).isEmpty());

    Screens.click(sharing.activity, "Devices");
    // Once the access is removed, a new request from Office PC waits for approval again.
    sharing.start("Share screen · view only").request(office.fingerprint);
    assertTrue(sharing.service.waiting());
  }

  @Test public void unlinkedPhoneHasNoSavedAccess() {
    // No Sharing session is built in this test, so the keystore provider is installed here.
    net.selvelio.oracle.host.AndroidKeyStoreProvider.install();
    MainActivity activity = Screens.launch(MainActivity.class, null);
    Screens.click(activity, "Settings");
    Screens.click(activity, "Saved viewer access");
    assertTrue(Screens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
        .contains("Link this phone to review its saved viewer access."));
  }

  /**
   * A null viewer becomes JSON null. Otherwise the viewer object carries its own fingerprint,
   * platform, host and controller, which are checked against the request's.
   */
  private static JSONObject request(String viewer, String platform, String host, String controller) throws Exception {
    return new JSONObject().put("host", HOST).put("controller", CONTROLLER).put("viewer", viewer == null ? JSONObject.NULL
        : new JSONObject().put("fingerprint", viewer).put("platform", platform).put("host", host).put("controller", controller));
  }

  /**
   * Passes only if verifiedViewer throws IOException.
   */
  private static void refused(JSONObject request) throws Exception {
    try {
      SavedViewerApprovals.verifiedViewer(request, HOST);
      fail("accepted " + request);
    } catch (IOException expected) { }
  }

  @Test public void verifiedViewerRules() throws Exception {
    // A request with no viewer gives null rather than an error.
    assertNull(SavedViewerApprovals.verifiedViewer(request(null, null, null, null), HOST));
    SavedViewerApprovals.Viewer viewer = SavedViewerApprovals.verifiedViewer(request(VIEWER, "windows", HOST, CONTROLLER), HOST);
    assertEquals(VIEWER, viewer.fingerprint);
    assertEquals("Windows PC", viewer.deviceType());
    // Refused cases: a viewer using the host's fingerprint, a fingerprint in lowercase, a viewer
    // naming another host, a viewer whose controller differs from the request's, and the ios
    // platform.
    refused(request(HOST, "android", HOST, CONTROLLER));
    refused(request("b".repeat(64), "android", HOST, CONTROLLER));
    refused(request(VIEWER, "android", VIEWER, CONTROLLER));
    refused(request(VIEWER, "android", HOST, VIEWER));
    refused(request(VIEWER, "ios", HOST, CONTROLLER));
  }
}
