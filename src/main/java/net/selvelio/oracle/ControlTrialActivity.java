package net.selvelio.oracle;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ControlTrialActivity extends Activity {
  static volatile boolean foreground;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    ScrollView scroll = new ScrollView(this);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(28, 48, 28, 28);
    TextView title = new TextView(this);
    title.setText("Try phone control");
    title.setTextSize(24);
    column.addView(title);
    TextView body = new TextView(this);
    body.setText("Use the connected viewer to tap the button, enter text and scroll."
        + " Nothing is submitted or saved.");
    column.addView(body);
    TextView taps = new TextView(this); taps.setText("Button taps: 0"); column.addView(taps);
    Button button = new Button(this);
    button.setText("Test tap");
    int[] counter = {0};
    button.setOnClickListener(view -> taps.setText("Button taps: " + (++counter[0])));
    column.addView(button);
    EditText text = new EditText(this);
    text.setHint("Type test text here");
    text.setSingleLine(false); text.setMinLines(3); text.setSaveEnabled(false);
    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    column.addView(text);
    for (int index = 1; index <= 18; index++) {
      TextView item = new TextView(this);
      item.setText("Scroll marker " + index); item.setPadding(0, 24, 0, 24); column.addView(item);
    }
    Button done = new Button(this); done.setText("Return to Oracle");
    done.setOnClickListener(view -> finish()); column.addView(done);
    scroll.addView(column); setContentView(scroll);
  }

  @Override protected void onResume() {
    super.onResume(); foreground = true;
    HostService.setSharingWindowResumed(getWindow(), true);
  }
  @Override protected void onPause() {
    foreground = false;
    HostService.setSharingWindowResumed(getWindow(), false);
    super.onPause();
  }
}
