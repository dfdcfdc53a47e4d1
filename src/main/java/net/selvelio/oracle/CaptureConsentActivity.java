package net.selvelio.oracle;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

public final class CaptureConsentActivity extends Activity {
  static volatile boolean pending;
  private boolean completed;
  private boolean controlMode;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    pending = true;
    controlMode = getIntent().getBooleanExtra("controlMode", false);
    TextView view = new TextView(this);
    view.setText("Choose what to share in Android\u2019s screen-sharing dialog. Nothing is shared without your approval.");
    view.setPadding(32, 64, 32, 32);
    view.setTextSize(18);
    setContentView(view);
    if (state != null) return;
    if (HostService.current != null) { complete("Screen sharing is already running."); return; }
    if (((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked()) {
      complete("Unlock the physical phone before starting screen sharing."); return;
    }
    try {
      if (controlMode && PhoneInputService.current == null) {
        complete("Enable Oracle touch control in Android Accessibility settings first."); return;
      }
      MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      Intent capture = controlMode && Build.VERSION.SDK_INT >= 34
          ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
          : manager.createScreenCaptureIntent();
      startActivityForResult(capture, 903);
    } catch (RuntimeException exception) {
      complete("Android could not open screen-sharing consent (C0 - "
          + exception.getClass().getSimpleName() + ").");
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != 903 || completed) return;
    if (result == RESULT_OK && data != null) {
      if (HostService.current != null) {
        complete("Screen sharing is already running."); return;
      }
      try {
        HostService.lastStatus = "Starting screen sharing...";
        startForegroundService(new Intent(this, HostService.class)
            .putExtra("result", result).putExtra("capture", data)
            .putExtra("controlMode", controlMode));
        complete(null); return;
      } catch (RuntimeException exception) {
        complete("Android could not start screen sharing (C1 - "
            + exception.getClass().getSimpleName() + ")."); return;
      }
    }
    complete(result == RESULT_OK
        ? "Android returned no capture permission. Nothing is shared."
        : "Android did not grant screen capture. Nothing is shared; you can try again.");
  }

  private void complete(String status) {
    if (completed) return;
    completed = true;
    pending = false;
    if (status != null) HostService.lastStatus = status;
    startActivity(new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }

  @Override protected void onDestroy() {
    if (!isChangingConfigurations()) pending = false;
    super.onDestroy();
  }
}
