/*
 * The start on this machine: Robolectric stands in for the Android device. It runs the stand-in
 * account server, launches MainActivity as the launcher would, waits for its first account check
 * and prints what the screen shows. Run with `mvn -B test -Pstart`.
 */
package net.selvelio.oracle.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import net.selvelio.oracle.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OracleStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        AccountServer server = AccountServer.start();
        try {
            System.out.println("Stand-in account server: https://app.example (127.0.0.1:443)");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            long deadline = System.currentTimeMillis() + 20_000;
            while (screen(activity.getWindow().getDecorView()).contains("Checking device account")
                    && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(20);
            }
            System.out.println("MainActivity shows:\n" + screen(activity.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }

    private static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return "  " + ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                text.append(screen(((ViewGroup) view).getChildAt(index)));
            }
        }
        return text.toString();
    }
}
