/*
 * Accessibility service that performs the remote input HostService has accepted: taps and swipes
 * as dispatched gestures at the point mapped from the viewer's frame to the display, and text set
 * into the focused field. Android settings, permission prompts, password fields and Oracle's own
 * screens take no remote input, except the control trial while it is in the foreground.
 */
package net.selvelio.oracle;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;

public final class PhoneInputService extends AccessibilityService {
  static volatile PhoneInputService current;
  /** Package of the last window that came to the front, from window-state events. */
  private volatile String window = "";
  private volatile int performed, refused;

  @Override protected void onServiceConnected() {
    super.onServiceConnected();
    current = this;
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null)
      window = event.getPackageName().toString();
  }

  @Override public void onInterrupt() { }

  @Override public boolean onUnbind(Intent intent) {
    if (current == this) current = null;
    return super.onUnbind(intent);
  }

  @Override public void onDestroy() {
    if (current == this) current = null;
    super.onDestroy();
  }

  String diagnostics() {
    return "connected; inputs performed " + performed + ", refused " + refused;
  }

  /**
   * Performs one accepted input packet. x, y, x2 and y2 are fractions of the shared frame, which
   * covers the whole display. Returns false when the input was refused.
   */
  boolean perform(JSONObject input) {
    AccessibilityNodeInfo root = getRootInActiveWindow();
    boolean done = !protectedScreen(root) && switch (input.optString("action")) {
      case "tap" -> gesture(input.optDouble("x", -1), input.optDouble("y", -1),
          input.optDouble("x", -1), input.optDouble("y", -1), 60);
      case "swipe" -> gesture(input.optDouble("x", -1), input.optDouble("y", -1),
          input.optDouble("x2", -1), input.optDouble("y2", -1),
          Math.max(100, Math.min(3000, input.optLong("duration", 300))));
      case "text" -> text(root, input.optString("text"));
      default -> false;
    };
    if (done) performed++; else refused++;
    return done;
  }

  private boolean protectedScreen(AccessibilityNodeInfo root) {
    if (ControlTrialActivity.foreground) return false;
    String shown = root != null && root.getPackageName() != null ? root.getPackageName().toString() : window;
    return shown.isEmpty() || shown.equals(getPackageName()) || shown.equals("com.android.settings")
        || shown.equals("com.android.systemui") || shown.contains("permissioncontroller")
        || shown.contains("packageinstaller");
  }

  private boolean gesture(double x, double y, double x2, double y2, long duration) {
    if (!inside(x) || !inside(y) || !inside(x2) || !inside(y2)) return false;
    Display display = ((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);
    Path path = new Path();
    path.moveTo((float) (x * (metrics.widthPixels - 1)), (float) (y * (metrics.heightPixels - 1)));
    if (x2 != x || y2 != y) path.lineTo((float) (x2 * (metrics.widthPixels - 1)), (float) (y2 * (metrics.heightPixels - 1)));
    return dispatchGesture(new GestureDescription.Builder()
        .addStroke(new GestureDescription.StrokeDescription(path, 0, duration)).build(), null, null);
  }

  private static boolean inside(double value) { return value >= 0 && value <= 1; }

  private boolean text(AccessibilityNodeInfo root, String text) {
    AccessibilityNodeInfo field = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
    if (text.isEmpty() || field == null || !field.isEditable() || field.isPassword()) return false;
    CharSequence existing = field.isShowingHintText() || field.getText() == null ? "" : field.getText();
    Bundle arguments = new Bundle();
    arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, existing + text);
    return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
  }
}
