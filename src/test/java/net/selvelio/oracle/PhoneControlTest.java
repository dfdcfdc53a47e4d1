/*
 * Robolectric tests for remote touch and keyboard control through the phone's accessibility
 * service. Before each test, the service is created and connected, a "Start phone control" session
 * is started, viewing is approved and the viewer connects. After each test, the session closes and
 * the static service and trial flags are reset. askAndAllow runs the control request and grant.
 * input builds input messages tied to the session, the latest frame and its epoch, the granted
 * generation, and a rising number. The tests check gestures and text that are performed, inputs
 * that are refused, and what decline and revoke stop while frames continue.
 */
package net.selvelio.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneControlTest {
  private PhoneInputService accessibility;
  private Sharing sharing;
  /**
   * Control generation read from the session state at the moment control was granted. Inputs must
   * carry it to be accepted.
   */
  private long generation;
  /**
   * Per-test input counter. JUnit builds a new instance for each test, so the first input is
   * number 1.
   */
  private int number;

  @Before public void connected() throws Exception {
    accessibility = Robolectric.buildService(PhoneInputService.class).create().get();
    accessibility.onServiceConnected();
    sharing = new Sharing();
    sharing.start("Start phone control").request(null);
    Screens.click(sharing.activity, "Approve viewing");
    sharing.connect();
  }

  @After public void end() {
    if (sharing != null) sharing.close();
    // These statics outlive the test instance and would leak into the next test if left set.
    PhoneInputService.current = null;
    ControlTrialActivity.foreground = false;
  }

  /**
   * The control request is sent, the test waits for the service to register it, and only then
   * clicks Allow. After the grant, it waits for a newer frame, because input() stamps each message
   * with the latest frame and inputs should refer to one sent after the grant.
   */
  private void askAndAllow() throws Exception {
    sharing.send(new JSONObject().put("type", "control"));
    Screens.until("the control request", () -> sharing.service.controlRequested());
    Screens.idle(600);
    Screens.click(sharing.activity, "Allow touch and keyboard");
    Screens.until("control", () -> "control".equals(sharing.state().optString("state")));
    generation = sharing.state().getLong("generation");
    long granted = sharing.frame().getLong("id");
    Screens.until("a frame after the grant", () -> sharing.frame().optLong("id") > granted);
  }

  /**
   * Coordinates are fractions of the screen, and x2/y2 repeat the start point for a tap lasting 60
   * ms. Callers change text, session or generation with put after building the message.
   */
  private JSONObject input(String action, double x, double y) throws Exception {
    JSONObject frame = sharing.frame();
    return new JSONObject().put("type", "input").put("session", sharing.viewer.id).put("epoch", frame.getLong("epoch"))
        .put("generation", generation).put("number", ++number).put("frame", frame.getLong("id"))
        .put("action", action).put("x", x).put("y", y).put("x2", x).put("y2", y).put("duration", 60).put("text", "");
  }

  private int gestures() { return shadowOf(accessibility).getGesturesDispatched().size(); }

  /**
   * Each intent-filter's parent element in the manifest, read from the module directory, must
   * declare android:exported.
   */
  @Test public void allowedViewerTapsAndTypesInTheTrial() throws Exception {
    // Android 12 and later refuse to install a manifest whose intent filters leave android:exported unset.
    NodeList filters = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("intent-filter");
    for (int i = 0; i < filters.getLength(); i++)
      assertTrue(((Element) filters.item(i).getParentNode()).hasAttribute("android:exported"));
    askAndAllow();
    ControlTrialActivity trial = Screens.launch(ControlTrialActivity.class, null);
    Button button = Screens.button(trial, "Test tap");
    int[] at = new int[2];
    button.getLocationOnScreen(at);
    DisplayMetrics display = new DisplayMetrics();
    ((DisplayManager) trial.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(display);
    float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
    // The centre is divided by size minus one, so 0 and 1 map to the first and last pixel. For
    // example, on a 1080-pixel width, x = 540 gives about 0.5005, which scales back to 540.
    sharing.send(input("tap", x / (display.widthPixels - 1), y / (display.heightPixels - 1)));
    Screens.until("the tap", () -> gestures() == 1);
    RectF bounds = new RectF();
    // For a tap the stroke path is a single point, so the top-left of its bounds is where the
    // gesture landed. It must be within one pixel of the button centre.
    shadowOf(accessibility).getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(bounds, true);
    float[] point = {bounds.left, bounds.top};
    assertEquals(x, point[0], 1);
    assertEquals(y, point[1], 1);
    // Android delivers the gesture to the window under it.
    long now = SystemClock.uptimeMillis();
    // Here the test itself delivers a down and an up at the gesture's point, 60 ms apart to match
    // the tap's duration.
    trial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
    trial.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, point[0], point[1], 0));
    Screens.idle(10);
    assertTrue(Screens.text(trial).contains("Button taps: 1"));

    // The text field is the fifth child of the scroll view's container in the trial layout.
    EditText field = (EditText) ((android.view.ViewGroup) ((ScrollView) ((android.view.ViewGroup) trial.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(4);
    field.requestFocus();
    AccessibilityNodeInfo node = field.createAccessibilityNodeInfo();
    // This listener stands in for the target app by applying the ACTION_SET_TEXT argument to the
    // real field, so the text can be checked on screen.
    shadowOf(node).setOnPerformActionListener((action, arguments) -> {
      field.setText(arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
      return true;
    });
    // The field's node becomes the active window's root, which is where the service finds the
    // focused field to type into.
    shadowOf(accessibility).setRootInActiveWindow(node);
    sharing.send(input("text", 0, 0).put("text", "hello"));
    Screens.until("the text", () -> "hello".equals(field.getText().toString()));
    // Both the tap and the text count as performed actions.
    assertTrue(accessibility.diagnostics().contains("performed 2"));
  }

  @Test public void inputOutsideTheRulesIsRefused() throws Exception {
    askAndAllow();
    // The trial is marked as in front for the first checks. This is cleared before the Settings
    // check at the end.
    ControlTrialActivity.foreground = true;
    // A message from an older generation is dropped. A repeat of the same message, with the same
    // number, is performed only once.
    sharing.send(input("tap", .5, .5).put("generation", generation - 1));
    JSONObject repeated = input("tap", .5, .5);
    sharing.send(repeated);
    Screens.until("the tap", () -> gestures() == 1);
    sharing.send(repeated);
    assertEquals(1, gestures());
    // The message is built first and sent after three seconds, so its frame and number are that
    // old when it arrives, and it is dropped.
    JSONObject stale = input("tap", .5, .5);
    Screens.idle(3_000);
    sharing.send(stale);
    // A session id with its first character flipped between '0' and '1' names no session, so the
    // tap is ignored.
    sharing.send(input("tap", .5, .5).put("session", (sharing.viewer.id.charAt(0) == '0' ? "1" : "0") + sharing.viewer.id.substring(1)));
    assertEquals(1, gestures());

    EditText password = new EditText(sharing.activity);
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    password.requestFocus();
    shadowOf(accessibility).setRootInActiveWindow(password.createAccessibilityNodeInfo());
    // Typing into a password field is refused and counted in diagnostics. The earlier dropped
    // messages do not count toward this figure.
    sharing.send(input("text", 0, 0).put("text", "secret"));
    Screens.until("the first refusal", () -> accessibility.diagnostics().contains("refused 1"));
    ControlTrialActivity.foreground = false;
    // A window belonging to the Settings package refuses taps even with control granted. This is
    // the second counted refusal.
    AccessibilityNodeInfo settings = AccessibilityNodeInfo.obtain();
    settings.setPackageName("com.android.settings");
    shadowOf(accessibility).setRootInActiveWindow(settings);
    sharing.send(input("tap", .5, .5));
    assertEquals(1, gestures());
    Screens.until("the refusals", () -> accessibility.diagnostics().contains("refused 2"));
  }

  @Test public void declineAndRevokeStopInputWhileFramesGoOn() throws Exception {
    // Declining control returns the session to viewing, and a tap sent afterwards does nothing.
    ControlTrialActivity.foreground = true;
    sharing.send(new JSONObject().put("type", "control"));
    Screens.until("the control prompt", () -> Screens.button(sharing.activity, "Decline phone control") != null);
    Screens.click(sharing.activity, "Decline phone control");
    Screens.until("viewing", () -> "viewing".equals(sharing.state().optString("state")));
    sharing.send(input("tap", .5, .5));
    assertEquals(0, gestures());

    askAndAllow();
    // After a grant, revoking stops input again, while the wait for a newer frame shows screen
    // frames keep coming.
    Screens.click(sharing.activity, "Revoke phone control");
    Screens.until("viewing", () -> "viewing".equals(sharing.state().optString("state")));
    long frames = sharing.frame().getLong("id");
    sharing.send(input("tap", .5, .5));
    assertEquals(0, gestures());
    Screens.until("a newer frame", () -> sharing.frame().optLong("id") > frames);
  }
}
