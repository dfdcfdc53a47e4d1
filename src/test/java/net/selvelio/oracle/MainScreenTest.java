/*
 * Robolectric tests for the main screen. They cover the header and brand mark, page navigation and
 * going back, appearance choices that survive a restart, and the notices and diagnostics dialogs.
 * The keystore provider is installed before each test, and all screens are closed after it.
 */
package net.selvelio.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.selvelio.oracle.host.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Before public void keystore() { AndroidKeyStoreProvider.install(); }

  @After public void close() { Screens.closeAll(); }

  /**
   * Reads the root view's background colour. It throws ClassCastException if that background is
   * not a plain ColorDrawable.
   */
  private static int background(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
  }

  /**
   * Native graphics mode makes drawing produce real pixels, which the brand-mark pixel check
   * depends on.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void pagesBackAndSavedAppearance() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    String devices = Screens.text(activity);
    assertTrue(devices, devices.contains("SELVELIO ORACLE") && devices.contains("Device Library")
        && devices.contains("Link this phone to Oracle") && devices.contains("This phone"));
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The brand image is found by position: four levels of first children below the content view.
    // Any change to the header layout breaks this path.
    ImageView brand = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0);
    // The brand mark shows on the default header: its centre is not the header's own colour.
    Bitmap shot = Bitmap.createBitmap(brand.getWidth(), brand.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(shot);
    // The canvas is filled with the header colour first, so the centre pixel differs only if the
    // brand mark actually paints there.
    canvas.drawColor(Appearance.Palette.SELVELIO.header);
    brand.draw(canvas);
    assertNotEquals(Appearance.Palette.SELVELIO.header, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));

    Screens.click(activity, "Settings");
    assertTrue(Screens.text(activity).contains("Saved viewer access"));
    Screens.click(activity, "Appearance");
    Screens.click(activity, "Dark");
    Screens.click(activity, "Ocean");
    // The expected colour comes from Appearance itself rather than a literal, so the check follows
    // palette changes.
    int dark = new Appearance(Appearance.Mode.DARK, Appearance.Palette.OCEAN, false).background;
    assertEquals(dark, background(activity));
    // Back goes one page at a time: Appearance, then Settings (which shows About & support), then
    // the Device Library.
    activity.onBackPressed();
    assertTrue(Screens.text(activity).contains("About & support"));
    activity.onBackPressed();
    assertTrue(Screens.text(activity).contains("Device Library"));

    // The first activity is destroyed before a fresh one is launched. The dark Ocean background
    // and Ocean status bar on the new activity can only come from a saved choice.
    controller.pause().stop().destroy();
    MainActivity restarted = Screens.launch(MainActivity.class, null);
    assertEquals(dark, background(restarted));
    assertEquals(Appearance.Palette.OCEAN.header, restarted.getWindow().getStatusBarColor());
  }

  @Test public void noticesShowBothAssets() {
    MainActivity activity = Screens.launch(MainActivity.class, null);
    Screens.click(activity, "Settings");
    Screens.click(activity, "Open-source notices");
    android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    String shown = Screens.text(dialog.getWindow().getDecorView());
    // The notices dialog must credit both bundled assets.
    assertTrue(shown, shown.contains("androidx.browser") && shown.contains("Bitstream"));
  }

  @Test public void diagnosticsReportEachPart() {
    MainActivity activity = Screens.launch(MainActivity.class, null);
    Screens.click(activity, "Settings");
    Screens.click(activity, "Connection diagnostics");
    String shown = Screens.text(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    // The Sharing line repeats HostService.lastStatus as it stands, so the expected text is read
    // from that field rather than written out.
    assertTrue(shown, shown.contains("Accessibility: not connected") && shown.contains("Account check: ")
        && shown.contains("Sharing: " + HostService.lastStatus));
  }
}
