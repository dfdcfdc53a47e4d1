/*
 * The foreground service that shares this phone's screen. CaptureConsentActivity starts it with
 * Android's capture grant. It syncs with the account while it runs, reviews a viewer's request
 * (HostAccount.offer, SharingAuthorization.review), shows it for approval, answers through HostPeer
 * and HostAccount.answer, then sends ScreenCapture frames while the authorization allows it. The
 * viewer's lease packets renew the authorization; in a control share, input packets pass
 * AndroidInputAuthorization.accept before PhoneInputService performs them. All state is changed on
 * the main thread; account calls run in order on the `work` thread. finish ends everything once.
 */
package net.selvelio.oracle;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HostService extends Service {
  /**
   * Points at the running share; other classes reach it through here. It is set only after
   * startForeground, and finish clears it only if it still points at this instance.
   */
  static volatile HostService current;
  /**
   * Static so the final status from finish stays readable after the service is gone.
   */
  static volatile String lastStatus = "Screen sharing is off.";
  /**
   * Written from both threads by diagnostic(), as "action: ok" or "action: " with a code.
   */
  static volatile String lastAccountDiagnostic = "No account check yet.";
  /** The resumed Oracle window that stays on while sharing; main thread only. */
  private static Window sharingWindow;

  volatile String message = "Starting screen sharing...";
  /** The viewer's session fingerprint, "" while no viewer request is shown. */
  volatile String controller = "";

  /**
   * All share state is read and changed through this main-thread handler; callbacks from other
   * threads post here.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so account calls run in submission order; the HostAccount creation queued in
   * onStartCommand runs before any sync.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  /**
   * Only touched inside work tasks. Each request id is offered at most once per share, even when
   * verifying it fails.
   */
  private final Set<String> handled = new HashSet<>();
  private volatile HostAccount account;
  /**
   * Main-thread flags: waiting marks a shown, unapproved request; open means the peer connected
   * and capture began; sending means one frame is in flight; savedControl means control came from
   * saved access rather than a tap.
   */
  private boolean controlMode, finished, waiting, controlRequested, savedControl, open, paused, sending;
  private ScreenCapture capture;
  private HostPeer peer;
  private JSONObject request;
  private SharingAuthorization authorization;
  private AndroidInputAuthorization input;
  private SavedViewerApprovals.Viewer viewer, saved;
  private String token;
  /**
   * prompts makes each approval token distinct; ticks counts tick runs for the sync interval.
   */
  private int prompts, ticks;
  /**
   * epoch grows each time the capture geometry changes; frame ids start at 1; geometry is 0 until
   * the first resize.
   */
  private long epoch = 1, frames, geometry;

  private final BroadcastReceiver screenOff = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) { finish("Screen sharing stopped because the phone was locked."); }
  };

  /** Every second: the lock and authorization checks; every fifth second, a sync. */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (finished) return;
      if (((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked()) {
        finish("Screen sharing stopped because the phone was locked."); return;
      }
      // An unapproved request that expires is only dropped and sharing goes on; once approved,
      // expiry means the viewer stopped sending leases and the share ends.
      if (authorization != null && authorization.expired()) {
        if (waiting) dropRequest("The viewer request expired before it was approved.");
        else { finish("Viewer access ended because the viewer stopped renewing it."); return; }
      }
      // ticks starts at 0, so the first run syncs at once, then runs 5, 10 and so on.
      if (ticks++ % 5 == 0) sync();
      // Reschedules itself; finish removes the pending run and the finished check stops one
      // already taken from the queue.
      main.postDelayed(this, 1_000);
    }
  };

  /** Sends the newest captured frame while capture is allowed, one at a time. */
  private final Runnable pump = new Runnable() {
    @Override public void run() {
      if (finished) return;
      // authorization is set by then, since pump is only posted from connected(), which needs an
      // approved peer.
      if (open && !paused && !sending && authorization.captureAllowed()) {
        sending = true;
        capture.frame(new ScreenCapture.Frame() {
          // Frame callbacks may arrive off the main thread, so both hop back before touching
          // state.
          @Override public void ready(byte[] jpeg, long milliseconds) { main.post(() -> send(jpeg, milliseconds)); }
          @Override public void unavailable() { main.post(() -> sending = false); }
        });
      }
      // Polls every 200 ms whether or not a frame was sent, so at most about five frames a second.
      main.postDelayed(this, 200);
    }
  };

  private final ScreenCapture.Events captureEvents = new ScreenCapture.Events() {
    @Override public void resized() { main.post(HostService.this::resized); }
    // Called directly because finish posts itself to the main thread when needed.
    @Override public void stopped() { finish("Android stopped screen sharing."); }
  };

  private final HostPeer.Events peerEvents = new HostPeer.Events() {
    @Override public void ready() { main.post(HostService.this::connected); }
    @Override public void packet(JSONObject value) { main.post(() -> HostService.this.packet(value)); }
    @Override public void answer(String sdp) {
      // Captured now because the work task runs later, when request may have changed.
      JSONObject answered = request;
      work.execute(() -> {
        try { account.answer(answered, sdp); diagnostic("browser-answer", null); }
        catch (Exception error) { diagnostic("browser-answer", error); finish("The answer could not reach the viewer."); }
      });
    }
    @Override public void closed(String reason) { finish("The viewer connection ended (" + reason + ")."); }
    @Override public void transport(boolean available) { main.post(() -> HostService.this.transport(available)); }
  };

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // One share per service; a repeat start, a start after finish or a null intent is ignored, and
    // START_NOT_STICKY keeps Android from recreating it.
    if (current != null || finished || intent == null) return START_NOT_STICKY;
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel("sharing", "Screen sharing", NotificationManager.IMPORTANCE_LOW));
    Notification notification = new Notification.Builder(this, "sharing")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Selvelio Oracle is sharing this screen")
        .setContentText("Open Oracle to approve viewers or stop sharing.")
        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
        .setOngoing(true).build();
    // From API 29 the media-projection type must be declared for screen capture in the foreground.
    if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    else startForeground(1, notification);
    current = this;
    controlMode = intent.getBooleanExtra("controlMode", false);
    // A window resumed before the service started gets the keep-screen-on flag here.
    keepScreenOn(sharingWindow, true);
    try {
      capture = new ScreenCapture(this, intent.getIntExtra("result", 0), intent.getParcelableExtra("capture"), captureEvents);
    } catch (Exception error) {
      // finish then tries to unregister screenOff, which is not registered yet; it ignores the
      // resulting IllegalArgumentException.
      finish("Android could not start screen sharing (C2 - " + error.getClass().getSimpleName() + ").");
      return START_NOT_STICKY;
    }
    registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    message = "Waiting for a viewer. Keep this screen open; locking the phone stops sharing.";
    work.execute(() -> {
      // If this fails, account stays null and later work tasks that use it record an error
      // instead.
      try { account = new HostAccount(this); }
      catch (Exception error) { diagnostic("account", error); finish("Link this phone to Oracle before sharing."); }
    });
    main.post(tick);
    return START_NOT_STICKY;
  }

  private void sync() {
    JSONObject payload = new JSONObject();
    try {
      // busyUntil is the request's expiresAt only while a viewer is approved; with none, or one
      // still waiting, it is 0.
      long busy = request != null && !waiting ? request.getLong("expiresAt") : 0;
      // A small number comes back from the challenge's transcript as an Integer, so 0 goes as one.
      payload.put("acceptingRequests", request == null).put("browserHosting", true)
          .put("busyUntil", busy > 0 ? (Object) busy : (Object) 0);
    } catch (Exception ignored) { return; }
    work.execute(() -> {
      try {
        JSONArray requests = account.call("sync", payload).getJSONArray("requests");
        diagnostic("sync", null);
        for (int index = 0; index < requests.length(); index++) {
          String id = requests.getJSONObject(index).getString("id");
          // add returns false for ids already seen; the first new id is offered and the loop
          // stops, so one offer per sync, later ones on following syncs.
          if (handled.add(id)) { offer(id); break; }
        }
      } catch (Exception error) { diagnostic("sync", error); }
    });
  }

  /** Runs on the work thread: verifies a viewer's request and hands it to review. */
  private void offer(String id) {
    try {
      JSONObject offered = account.offer(id);
      // A malformed linked viewer throws here, so the whole request counts as unverifiable.
      SavedViewerApprovals.Viewer linked = SavedViewerApprovals.verifiedViewer(offered, account.identity.fingerprint);
      SavedViewerApprovals.Viewer entry = linked == null ? null : SavedViewerApprovals.find(account, linked.fingerprint);
      diagnostic("browser-host", null);
      main.post(() -> review(offered, linked, entry));
    } catch (Exception error) {
      diagnostic("browser-host", error);
      main.post(() -> { if (!finished && request == null) message = "A viewer request could not be verified. Waiting for a viewer."; });
    }
  }

  private void review(JSONObject offered, SavedViewerApprovals.Viewer linked, SavedViewerApprovals.Viewer entry) {
    if (finished) return;
    // A second viewer that asks while one is shown is withdrawn at once, so it reads stopped, not pending.
    if (request != null) { stopAtAccount(offered.optString("id")); return; }
    SharingAuthorization check = new SharingAuthorization(HostAccount::now, SystemClock::elapsedRealtime);
    try {
      // On failure nothing is stored and request stays null, so the next new request can be shown.
      check.review(offered.getString("id"), offered.getString("controller"), offered.getLong("expiresAt"));
      input = new AndroidInputAuthorization(offered.getString("id"));
      controller = offered.getString("controller");
    } catch (Exception error) {
      message = "A viewer request could not be reviewed. Waiting for a viewer."; return;
    }
    request = offered; authorization = check; viewer = linked; saved = entry;
    // prompt runs after controller is set, so the token carries this viewer's controller.
    waiting = true; prompt();
    message = "A viewer asks to see this screen. Compare the session fingerprint with the viewer, then approve.";
    // A linked viewer with saved access is approved without a tap.
    if (saved != null) approveViewing(false);
  }

  /** Withdraws the unapproved request at the account too, so no later share shows it again. */
  private void dropRequest(String status) {
    // Must run before request is cleared, since it reads the id.
    stopAtAccount(request.optString("id"));
    request = null; authorization = null; input = null; viewer = null; saved = null;
    controller = ""; waiting = false; token = null; message = status;
  }

  /**
   * Example: controller "ab" on the third prompt gives "ab:3"; a screen showing an older token no
   * longer passes showingApproval.
   */
  private void prompt() { token = controller + ":" + (++prompts); }

  String approvalToken() { return request == null ? null : token; }

  boolean showingApproval(String shown) { return shown != null && shown.equals(approvalToken()); }

  boolean waiting() { return waiting && !finished; }

  SavedViewerApprovals.Viewer linkedViewer() { return viewer; }

  boolean canRememberViewing() { return waiting() && viewer != null; }

  boolean controlRequested() { return controlRequested && !finished; }

  boolean controlActive() { return input != null && input.granted() && !finished; }

  boolean canRememberControl() { return controlRequested() && viewer != null; }

  void approveViewing(boolean remember) {
    if (!waiting()) return;
    try {
      // approve then renew starts the lease; from here each lease packet must keep it alive.
      authorization.approve(request.getString("id"), controller);
      authorization.renew();
      peer = new HostPeer(this, request, peerEvents);
    } catch (Exception error) {
      finish("Viewing could not start (" + error.getClass().getSimpleName() + ")."); return;
    }
    waiting = false;
    // Keeps a saved control flag if the entry already had one; otherwise it saves viewing only.
    if (remember && viewer != null) remember(saved != null && saved.control);
    message = "Viewing approved. Connecting to the viewer...";
  }

  void approveControl(boolean remember) {
    if (!controlRequested()) return;
    // Rechecked because the display share or accessibility service may have changed since the
    // viewer asked.
    if (!capture.fullDisplay() || PhoneInputService.current == null) {
      revokeControlLocally("Phone control needs the whole display shared and Oracle's accessibility service on."); return;
    }
    input.grant();
    // Control granted by a tap is not tied to a saved entry, so forgetSavedViewer leaves it on.
    controlRequested = false; savedControl = false;
    if (remember && viewer != null) remember(true);
    message = "Touch and keyboard control is on.";
    state("control", message);
  }

  void revokeControlLocally(String status) {
    if (input == null || finished) return;
    input.revoke();
    controlRequested = false; savedControl = false;
    message = status;
    state("viewing", status);
  }

  /** Stops honouring a removed saved entry (null: every entry) in this share at once. */
  void forgetSavedViewer(String fingerprint) {
    // A null fingerprint matches whichever entry this share uses.
    if (saved == null || fingerprint != null && !fingerprint.equals(saved.fingerprint)) return;
    saved = null;
    if (savedControl && controlActive()) revokeControlLocally("Saved access was removed. Phone control ended; viewing remains on.");
  }

  private void remember(boolean control) {
    SavedViewerApprovals.Viewer entry = new SavedViewerApprovals.Viewer(viewer.fingerprint, viewer.platform, control);
    // Used by this share at once, before the vault write on the work thread finishes.
    saved = entry;
    work.execute(() -> {
      try { SavedViewerApprovals.save(account, entry); }
      catch (Exception error) { main.post(() -> message = "Oracle couldn't save this viewer's access."); }
    });
  }

  private void connected() {
    // A second ready signal must not begin capture or start pump again.
    if (finished || open) return;
    open = true;
    capture.begin();
    message = "Viewer connected. This screen is shared.";
    state("viewing", controlMode ? "Viewing. Ask for control to use touch and keyboard." : "Viewing only.");
    main.post(pump);
  }

  private void transport(boolean available) {
    // No change in availability means nothing to do.
    if (finished || paused == !available) return;
    paused = !available;
    if (paused) capture.pause(); else capture.begin();
    message = paused ? "Connection interrupted. Waiting for it to recover..." : "Viewer connected. This screen is shared.";
  }

  private void resized() {
    if (finished) return;
    long shape = capture.geometry();
    if (shape != geometry) {
      // The new epoch reaches input so later input packets are checked against the current shape.
      geometry = shape; epoch++;
      if (input != null) input.epoch(epoch);
    }
    if (controlActive() && !capture.fullDisplay()) revokeControlLocally("Phone control ended because Android no longer shares the whole display.");
  }

  private void send(byte[] jpeg, long milliseconds) {
    // Authorization can end while a frame is captured, so it is checked again here.
    if (finished || !authorization.captureAllowed()) { sending = false; return; }
    long id = ++frames;
    // Recorded before sending, so input packets naming this frame id can be checked against it.
    input.frame(id, epoch, SystemClock.elapsedRealtime());
    peer.frame(jpeg, id, epoch, milliseconds, () -> main.post(() -> sending = false));
  }

  private void packet(JSONObject packet) {
    if (finished || peer == null) return;
    switch (packet.optString("type")) {
      case "lease" -> {
        try { authorization.renew(); }
        catch (IllegalStateException ended) { finish("Viewer access ended."); }
      }
      case "quality" -> capture.quality(packet.optInt("level"));
      case "control" -> requestControl();
      case "input" -> {
        PhoneInputService service = PhoneInputService.current;
        // Input is dropped silently unless the accessibility service runs, the transport is up,
        // capture is allowed and input accepts the packet's session, epoch, generation, number and
        // frame.
        if (service != null && !paused && authorization.captureAllowed() && input.accept(packet.optString("session"),
            packet.optLong("epoch"), packet.optLong("generation"), packet.optLong("number"), packet.optLong("frame"),
            SystemClock.elapsedRealtime())) service.perform(packet);
      }
      case "release", "revoke" -> {
        if (controlActive() || controlRequested) revokeControlLocally("The viewer ended phone control. Viewing remains on.");
      }
      case "stop" -> finish("The viewer ended the session.");
      default -> { }
    }
  }

  private void requestControl() {
    if (controlRequested || controlActive()) return;
    if (!controlMode || !capture.fullDisplay() || PhoneInputService.current == null) {
      state("viewing", controlMode ? "Phone control is unavailable on this phone right now." : "This share is view only.");
      return;
    }
    // Saved control resumes without a prompt if input agrees, given the last seen and the current
    // geometry.
    if (saved != null && saved.control && input.resumeSavedControl(true, geometry, capture.geometry())) {
      savedControl = true;
      message = "Touch and keyboard control resumed from saved access.";
      state("control", message);
      return;
    }
    // A fresh token makes the owner's screen show a new approval.
    controlRequested = true; prompt();
    message = "The viewer asks for touch and keyboard control.";
    state("control-requested", "Waiting for the phone's owner to allow control.");
  }

  private void state(String state, String text) {
    // Nothing reaches the viewer before a peer exists.
    if (peer == null) return;
    try {
      JSONObject value = new JSONObject().put("type", "state").put("state", state)
          .put("session", request == null ? "" : request.getString("id")).put("message", text);
      if (state.equals("control")) value.put("generation", input.generation());
      peer.status(value);
    } catch (Exception ignored) { }
  }

  private static void diagnostic(String action, Exception error) {
    // Example: "sync: ok", an AccountFailure code such as "grant/io", or an exception class name.
    lastAccountDiagnostic = action + ": " + (error == null ? "ok"
        : error instanceof AccountFailure ? ((AccountFailure) error).code : error.getClass().getSimpleName());
  }

  /** Keeps a resumed Oracle window on while sharing. */
  static void setSharingWindowResumed(Window window, boolean resumed) {
    if (resumed) sharingWindow = window;
    else if (sharingWindow == window) sharingWindow = null;
    keepScreenOn(window, resumed && current != null);
  }

  private static void keepScreenOn(Window window, boolean on) {
    if (window == null) return;
    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /** Ends the share once: tells the account, closes everything and leaves `status`. */
  void finish(String status) {
    // Called from capture, peer and work threads; the real work always runs on the main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> finish(status)); return; }
    if (finished) return;
    finished = true;
    message = status; lastStatus = status;
    if (current == this) current = null;
    main.removeCallbacks(tick); main.removeCallbacks(pump);
    try { unregisterReceiver(screenOff); } catch (IllegalArgumentException ignored) { }
    if (input != null) input.stop();
    if (authorization != null) authorization.stop();
    // Sent before peer.close so the viewer still receives the ended state.
    state("ended", status);
    if (peer != null) peer.close();
    if (capture != null) capture.close();
    // Queued before shutdown, which lets already queued tasks, this one included, still run.
    stopAtAccount(request == null ? null : request.optString("id"));
    work.shutdown();
    controller = "";
    keepScreenOn(sharingWindow, false);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /** browser-stop for one request, or with no id for the whole share. */
  private void stopAtAccount(String id) {
    work.execute(() -> {
      // account is checked inside the task because its creation may have failed.
      try { if (account != null) account.call("browser-stop", id == null ? new JSONObject() : new JSONObject().put("id", id)); }
      catch (Exception error) { diagnostic("browser-stop", error); }
    });
  }

  @Override public void onDestroy() {
    // If the share already ended, finish returns at once.
    finish("Screen sharing stopped.");
    super.onDestroy();
  }
}
