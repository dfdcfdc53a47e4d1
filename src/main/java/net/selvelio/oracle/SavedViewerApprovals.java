/*
 * Viewing and control approvals that the owner saved for linked viewer devices. They are kept on
 * this phone in HostVault, because the account API has no action for them, and cached in memory
 * until invalidate() or a change.
 */
package net.selvelio.oracle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SavedViewerApprovals {
  private static final String FILE = "saved-viewers.enc";
  private static List<Viewer> cache;

  static final class Viewer {
    final String fingerprint;
    final String platform;
    final boolean control;

    Viewer(String fingerprint, String platform, boolean control) {
      this.fingerprint = fingerprint; this.platform = platform; this.control = control;
    }

    String deviceType() {
      return "windows".equals(platform) ? "Windows PC" : "Android device";
    }
  }

  /**
   * Returns the linked device that browser-host names as the viewer, or null when the viewer is
   * not a linked device. A named viewer must differ from this phone and match the request's host
   * and session key.
   */
  static Viewer verifiedViewer(JSONObject request, String hostFingerprint) throws Exception {
    if (request.isNull("viewer")) return null;
    JSONObject viewer = request.getJSONObject("viewer");
    String fingerprint = viewer.getString("fingerprint");
    String platform = viewer.getString("platform");
    if (!fingerprint.matches("[A-F0-9]{64}") || fingerprint.equals(hostFingerprint)
        || !hostFingerprint.equals(request.getString("host")) || !hostFingerprint.equals(viewer.getString("host"))
        || !request.getString("controller").equals(viewer.getString("controller"))
        || !Arrays.asList("windows", "android").contains(platform)) throw new IOException("Invalid linked viewer");
    return new Viewer(fingerprint, platform, false);
  }

  static synchronized List<Viewer> list(HostAccount account) throws Exception {
    if (cache != null) return cache;
    List<Viewer> viewers = new ArrayList<>();
    JSONObject stored = account.vault.read(FILE);
    JSONArray items = stored == null ? new JSONArray() : stored.getJSONArray("viewers");
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.getJSONObject(index);
      viewers.add(new Viewer(item.getString("fingerprint"), item.getString("platform"), item.getBoolean("control")));
    }
    cache = Collections.unmodifiableList(viewers);
    return cache;
  }

  static synchronized Viewer find(HostAccount account, String fingerprint) throws Exception {
    for (Viewer viewer : list(account)) if (viewer.fingerprint.equals(fingerprint)) return viewer;
    return null;
  }

  /** Adds or replaces the entry for viewer.fingerprint. */
  static synchronized void save(HostAccount account, Viewer viewer) throws Exception {
    List<Viewer> viewers = new ArrayList<>();
    for (Viewer item : list(account)) if (!item.fingerprint.equals(viewer.fingerprint)) viewers.add(item);
    viewers.add(viewer);
    store(account, viewers);
  }

  /** A null fingerprint removes every entry. */
  static synchronized void remove(HostAccount account, String fingerprint) throws Exception {
    List<Viewer> viewers = new ArrayList<>();
    if (fingerprint != null) for (Viewer item : list(account)) if (!item.fingerprint.equals(fingerprint)) viewers.add(item);
    store(account, viewers);
  }

  static synchronized void invalidate() { cache = null; }

  private static void store(HostAccount account, List<Viewer> viewers) throws Exception {
    JSONArray items = new JSONArray();
    for (Viewer viewer : viewers) items.put(new JSONObject().put("fingerprint", viewer.fingerprint)
        .put("platform", viewer.platform).put("control", viewer.control));
    cache = null;
    account.vault.write(FILE, new JSONObject().put("viewers", items));
    cache = Collections.unmodifiableList(viewers);
  }
}
