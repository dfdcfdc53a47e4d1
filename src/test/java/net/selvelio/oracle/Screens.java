package net.selvelio.oracle;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.selvelio.oracle.host.AccountServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Reads and drives the screens as a person would, and waits for background work. */
final class Screens {
  /**
   * Controllers in launch order; closeAll destroys them and empties the list.
   */
  private static final List<ActivityController<?>> launched = new ArrayList<>();

  static <T extends Activity> T launch(Class<T> type, Intent intent) {
    // setup drives the activity through create, start and resume, so its views exist and can be
    // read on return.
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    launched.add(controller);
    return controller.get();
  }

  /** Destroys what the test launched, so work still in flight finds its activity gone. */
  static void closeAll() {
    for (ActivityController<?> controller : launched) {
      // A RuntimeException from one controller is swallowed, so the rest are still torn down.
      try { controller.pause().stop().destroy(); } catch (RuntimeException alreadyGone) { }
    }
    launched.clear();
    // Runs main-looper work posted by the teardown.
    idle(10);
  }

  static void idle(long milliseconds) {
    // Moves the paused main looper's clock forward and runs every task due by then, delayed ones
    // included; it runs nothing on other threads.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
  }

  static void until(String what, BooleanSupplier condition) {
    // The deadline is wall-clock time, not looper time, because the conditions usually wait on
    // other threads.
    long deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      // Each round runs 10 ms of looper time and checks once. It then sleeps 20 ms so other
      // threads can progress. A condition that is already true returns after the first idle,
      // without sleeping.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      if (condition.getAsBoolean()) return;
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    // fail throws AssertionError, which ends the test.
    fail("Timed out waiting for " + what);
  }

  static List<TextView> texts(View view, List<TextView> found) {
    // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return found;
    // Button extends TextView, so buttons are collected too, which button depends on.
    if (view instanceof TextView) found.add((TextView) view);
    // Depth-first, parent before children, so the list follows the view tree's order.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  /**
   * Only the activity's own window is read; a dialog has a window of its own, so its text is left
   * out.
   */
  static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

  static String text(View root) {
    StringBuilder out = new StringBuilder();
    // One line per view, so a phrase that tests look for with contains must sit within a single
    // view's text.
    for (TextView view : texts(root, new ArrayList<>())) out.append(view.getText()).append('\n');
    return out.toString();
  }

  static Button button(Activity activity, String label) { return button(activity.getWindow().getDecorView(), label); }

  static Button button(View root, String label) {
    for (TextView view : texts(root, new ArrayList<>()))
      if (view instanceof Button && label.contentEquals(view.getText())) return (Button) view;
    return null;
  }

  static void click(Activity activity, String label) {
    // Waits up to until's 60 s for the button to become visible, then looks it up again to click
    // it.
    until("button " + label, () -> button(activity, label) != null);
    button(activity, label).performClick();
    // Runs the tasks already due on the main looper, without moving its clock, so the click's
    // direct effects are done on return.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Links this phone through HostAccount as MainActivity would, approved in the stand-in portal. */
  static HostAccount link(android.content.Context activity, AccountServer server, String email) throws Exception {
    HostAccount account = new HostAccount(activity);
    // The request must be started before the server is asked for its last code below.
    LinkRequest request = account.startLink();
    // Approves the code the server handed out most recently; if another link started after
    // startLink, that one is approved instead. approveLink throws IllegalStateException when the
    // code is not pending.
    server.approveLink(server.lastLinkCode(), email);
    assertNotNull(account.pollLink(request));
    return account;
  }
}
