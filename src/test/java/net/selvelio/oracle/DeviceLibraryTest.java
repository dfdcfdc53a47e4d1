package net.selvelio.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.selvelio.oracle.host.AccountServer;
import net.selvelio.oracle.host.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceLibraryTest {
  /**
   * The viewer page lives under the reserved .invalid top-level domain, which never resolves on a
   * real network. The same URL with a query string is expected to be refused.
   */
  private static final String PAGE = "https://oracle-viewer.invalid/android-viewer.html";
  private AccountServer server;
  private HostAccount phone;
  private AccountServer.Device office;

  /**
   * Office PC is synced with (true, true, 0), which is also the call that later makes Tablet's
   * Connect button enabled. The first test expects Office PC to be connectable from the start.
   */
  @Before public void linked() throws Exception {
    AndroidKeyStoreProvider.install();
    server = AccountServer.start();
    phone = Screens.link(RuntimeEnvironment.getApplication(), server, "owner@example.com");
    office = server.addDevice("owner@example.com", "Office PC", "windows");
    office.sync(true, true, 0);
  }

  @After public void stop() {
    Screens.closeAll();
    server.stop();
  }

  /** The Connect button of a card, found by what it tells accessibility. */
  private static View connect(View root, String label) {
    for (TextView view : Screens.texts(root, new ArrayList<>()))
      if (label.equals(String.valueOf(view.getContentDescription()))) return view;
    return null;
  }

  @Test public void libraryShowsAvailabilityAndOpensViewerForReadyDevice() throws Exception {
    // Tablet is added but never synced here, which is why its Connect button starts disabled.
    // Studio is synced with false as its first argument.
    AccountServer.Device tablet = server.addDevice("owner@example.com", "Tablet", "android");
    server.addDevice("owner@example.com", "Studio", "android").sync(false, true, 0);
    AccountServer.Device friend = server.addDevice("friend@example.com", "Friend PC", "windows");
    friend.sync(true, true, 0);
    // The share expires one hour (3,600,000 ms) from now. Passing false as the fourth argument is
    // expected to show as "Viewing only".
    server.shareDevice(friend.fingerprint, "owner@example.com", false, System.currentTimeMillis() + 3_600_000);
    MainActivity activity = Screens.launch(MainActivity.class, null);
    View root = activity.getWindow().getDecorView();
    // The library loads its list in the background, so the test waits until Office PC appears
    // before reading the whole screen.
    Screens.until("the library", () -> Screens.text(activity).contains("Office PC"));
    String shown = Screens.text(activity);
    // The whole screen text is the assertion message, so a failure prints what was actually shown.
    assertTrue(shown, shown.contains("Ready") && shown.contains("Offline · Open Oracle on this device")
        && shown.contains("Requests paused · Allow them on this device") && shown.contains("Windows\n")
        && shown.contains("Windows · Shared with you · Viewing only"));
    assertTrue(connect(root, "Connect to Office PC").isEnabled());
    assertTrue(connect(root, "Connect to Friend PC").isEnabled());
    assertFalse(connect(root, "Connect to Tablet").isEnabled());

    // Sharing the same device again with an expiry one minute in the past turns the friend's
    // access into an expired share.
    server.shareDevice(friend.fingerprint, "owner@example.com", false, System.currentTimeMillis() - 60_000);
    tablet.sync(true, true, 0);
    // Lets 12 seconds pass so the library can pick up the server changes. The wait below then
    // polls until Tablet's button turns enabled.
    Screens.idle(12_000);
    Screens.until("the refresh", () -> connect(root, "Connect to Tablet").isEnabled());
    assertTrue(Screens.text(activity).contains("Shared access expired"));
    assertFalse(connect(root, "Connect to Friend PC").isEnabled());

    Screens.click(activity, "Set up phone control");
    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.idle(10);
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    connect(root, "Connect to Office PC").performClick();
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
    // The viewer is told which device to open only through this extra, which carries the device
    // fingerprint.
    assertEquals(office.fingerprint, viewer.getStringExtra("oracle.viewer.device"));
  }

  /** Plays the page's side of the bridge, as the WebView would hand it the transferred port. */
  private static final class Page extends WebView {
    /**
     * Every message the app posts to the page's port, parsed as JSON. A message that is not JSON
     * fails the test through an AssertionError thrown in the callback.
     */
    final List<JSONObject> received = new ArrayList<>();
    WebMessagePort port;
    int next;
    Page(Context context) { super(context); }
    /**
     * Stands in for page delivery: it keeps the first transferred port and listens on it. The test
     * assumes the app transfers at least one port.
     */
    @Override public void postWebMessage(WebMessage message, Uri origin) {
      port = message.getPorts()[0];
      port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override public void onMessage(WebMessagePort from, WebMessage value) {
          try { received.add(new JSONObject(value.getData())); } catch (Exception error) { throw new AssertionError(error); }
        }
      });
    }
    /**
     * Sends {"type":"request","id","action","body"}. Ids are pre-incremented, so they run 1, 2, 3…
     * within one Page, and the returned id is the one result() and find() look for.
     */
    int request(String action, JSONObject body) throws Exception {
      port.postMessage(new WebMessage(new JSONObject().put("type", "request").put("id", ++next)
          .put("action", action).put("body", body).toString()));
      return next;
    }
    /**
     * Waits for a result with this id, then looks it up again, because the wait only receives a
     * true or false.
     */
    JSONObject result(int id) {
      Screens.until("result " + id, () -> find(id) != null);
      return find(id);
    }
    /**
     * Linear scan that returns the earliest result carrying the id, or null when none has arrived
     * yet.
     */
    JSONObject find(int id) {
      for (JSONObject message : received) if ("result".equals(message.optString("type")) && message.optInt("id") == id) return message;
      return null;
    }
  }

  /**
   * Builds a minimal main-frame GET with no headers and hands it to the client's interceptor.
   * Asset serving is checked this way without loading anything into the WebView.
   */
  private static WebResourceResponse get(WebViewClient client, WebView web, String url) {
    return client.shouldInterceptRequest(web, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test public void viewerServesPageAndRelaysOneSession() throws Exception {
    ViewerActivity activity = Screens.launch(ViewerActivity.class, new Intent()
        .putExtra(ViewerActivity.DEVICE_ID, office.fingerprint).putExtra(ViewerActivity.DEVICE_LABEL, "Office PC"));
    // The WebView is expected as the second child of the activity's root layout. Changing that
    // layout breaks this lookup.
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Every listed asset must be served with 200 and a Content-Security-Policy that forbids
    // network connections from the page.
    for (String asset : new String[] {"android-viewer.html", "android-viewer.js", "android-viewer.css", "portal.css", "appearance.css"}) {
      WebResourceResponse served = get(client, web, "https://oracle-viewer.invalid/" + asset);
      assertEquals(asset, 200, served.getStatusCode());
      assertTrue(served.getResponseHeaders().get("Content-Security-Policy").contains("connect-src 'none'"));
    }
    // Requests for a file not on the list, for the page with a query string, or from another
    // origin are each answered with 403.
    assertEquals(403, get(client, web, "https://oracle-viewer.invalid/other.js").getStatusCode());
    assertEquals(403, get(client, web, PAGE + "?x=1").getStatusCode());
    assertEquals(403, get(client, web, "https://app.example/android-viewer.js").getStatusCode());

    Page page = new Page(activity);
    // Finishing the page load is what makes the client post its port to the page. Without the
    // port, none of the requests below could be sent.
    client.onPageFinished(page, PAGE);
    assertNotNull(page.port);
    // The page announces itself as ready, and the app answers with a device message. Its defaults
    // here are an empty nickname, the light theme and the selvelio palette.
    page.port.postMessage(new WebMessage("{\"type\":\"ready\"}"));
    Screens.until("the device", () -> !page.received.isEmpty());
    JSONObject device = page.received.get(0);
    assertEquals("device", device.getString("type"));
    assertEquals("Office PC", device.getJSONObject("device").getString("name"));
    assertEquals("", device.getJSONObject("device").getString("nickname"));
    assertEquals("light", device.getString("theme"));
    assertEquals("selvelio", device.getString("palette"));

    JSONObject configuration = page.result(page.request("viewer-configuration", new JSONObject()));
    assertTrue(configuration.getBoolean("ok"));
    assertEquals(1, configuration.getJSONObject("result").getJSONArray("iceServers").length());

    // Builds an offer for Office PC in its signed form. The same body is sent twice below to check
    // that a repeat is refused.
    JSONObject body = AccountServer.signedOffer(office.fingerprint, AccountServer.testOffer());

    JSONObject requested = page.result(page.request("viewer-request", body));
    assertTrue(requested.toString(), requested.getBoolean("ok"));
    String id = requested.getJSONObject("result").getString("id");
    assertFalse(page.result(page.request("viewer-request", body)).getBoolean("ok"));
    assertEquals("pending", page.result(page.request("viewer-read", new JSONObject().put("id", id)))
        .getJSONObject("result").getString("state"));
    // Flips the id's first character between '0' and '1', for example "0ab…" becomes "1ab…". This
    // yields an id of the same length that the session does not know, and reading it must fail.
    assertFalse(page.result(page.request("viewer-read", new JSONObject().put("id", (id.charAt(0) == '0' ? "1" : "0") + id.substring(1)))).getBoolean("ok"));
    // No result is ever expected for a browser-host request. Its id is checked at the end to be
    // still unanswered.
    int refused = page.request("browser-host", new JSONObject().put("id", id));

    Thread.sleep(200); // each relay lowers its in-flight count just after sending its result
    Screens.idle(10);
    int before = page.received.size();
    // Six requests go out without waiting. Their ids are last-5 to last, so last - 2 is the
    // fourth. After waiting for it and idling, exactly four new results must exist, which means
    // the other two are never answered.
    for (int i = 0; i < 6; i++) page.request("viewer-configuration", new JSONObject());
    int last = page.next;
    Screens.until("four results", () -> page.find(last - 2) != null);
    Screens.idle(500);
    assertEquals(4, page.received.size() - before);

    // After viewer-stop, the same session id can no longer be read.
    assertTrue(page.result(page.request("viewer-stop", new JSONObject().put("id", id))).getBoolean("ok"));
    assertFalse(page.result(page.request("viewer-read", new JSONObject().put("id", id))).getBoolean("ok"));
    assertEquals(null, page.find(refused));
  }
}
