/*
 * Hosts one remote-session viewer page in a WebView and passes its messages to the host account on
 * a background thread. onCreate checks the device extra, builds a themed header above the WebView,
 * and loads the page, which the WebViewClient serves only from bundled assets. When the page
 * finishes loading, a message channel is handed to it. receive parses the page's JSON, a "ready"
 * message starts loadDevice, and "request" messages run through relay on the single network
 * thread, with replies posted back by send on the UI thread. closeViewer is shared by stop,
 * destroy and renderer loss, and its closed flag turns every later step into a no-op.
 */
package net.selvelio.oracle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViewerActivity extends Activity {
    /**
     * Intent extra keys. The device value must be exactly 64 uppercase hex characters, or the
     * activity finishes at once.
     */
    static final String DEVICE_ID = "oracle.viewer.device";
    static final String DEVICE_LABEL = "oracle.viewer.label";

    /**
     * Content policy attached to every served asset: only same-origin scripts and styles and blob
     * or data images may load, and connect-src 'none' stops the page from fetching anything
     * itself.
     */
    private static final String POLICY = "default-src 'none'; script-src 'self'; " +
            "style-src 'self'; img-src blob: data:; connect-src 'none'; " +
            "media-src 'none'; frame-src 'none'; object-src 'none'; " +
            "base-uri 'none'; form-action 'none'; frame-ancestors 'none'";
    /**
     * This origin is never resolved over the network; shouldInterceptRequest answers every request
     * for it, and postWebMessage is restricted to it.
     */
    private static final String ORIGIN = "https://oracle-viewer.invalid";
    private static final String PAGE = ORIGIN + "/android-viewer.html";
    /**
     * A single thread, so loadDevice, every relay and the final viewer-stop run strictly in
     * submission order; account and session are written only on it.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private WebView web;
    private WebMessagePort bridge;
    private HostAccount account;
    private LinearLayout header;
    private OnBackInvokedCallback backCallback;
    private String selectedDevice;
    private Appearance.Mode mode;
    private Appearance.Palette palette;
    /**
     * Id from the last accepted viewer-request (64 lowercase hex). viewer-read and viewer-stop
     * must name it, and viewer-stop clears it.
     */
    private String session;
    /**
     * Volatile because the network thread reads it while the UI thread sets it.
     */
    private volatile boolean closed;
    private boolean bootstrapped;
    private boolean fullscreen;
    /**
     * Set once the first viewer-request passes its checks, so at most one is ever forwarded per
     * activity.
     */
    private boolean requested;
    /**
     * Relayed requests not yet answered. It is incremented in receive and decremented in relay's
     * finally, both on the UI thread, which caps in-flight requests at four.
     */
    private int pending;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        selectedDevice = getIntent().getStringExtra(DEVICE_ID);
        // A recreated activity (non-null state) finishes instead of resuming, as does a missing or
        // malformed id. Returning here skips all setup, so web and backCallback stay null for
        // closeViewer and onDestroy.
        if (state != null || selectedDevice == null || !selectedDevice.matches("[A-F0-9]{64}")) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences store = getSharedPreferences("oracle_appearance", MODE_PRIVATE);
        // Kept in fields so that send can attach the theme and palette to the device message
        // later.
        mode = Appearance.Mode.saved(store.getString("mode", null));
        palette = Appearance.Palette.saved(store.getString("palette", null));
        Appearance theme = new Appearance(mode, palette, systemDark());
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(theme.background);
        // On API 30 and later, the root is padded by the system bar and cutout insets; older
        // releases keep the default padding.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                var inset = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            }
            return insets;
        });
        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(theme.surface);
        var back = new Button(this);
        back.setText("Devices");
        back.setTextColor(theme.accent);
        back.setOnClickListener(ignored -> goBack());
        header.addView(back);
        var title = getIntent().getStringExtra(DEVICE_LABEL);
        var label = new TextView(this);
        // A label that is missing, empty or longer than 130 characters falls back to a fixed text.
        label.setText(title == null || title.isEmpty() || title.length() > 130 ?
                "Remote session" : title);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(theme.text);
        label.setTextSize(17);
        header.addView(label, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        web = new WebView(this);
        web.setBackgroundColor(theme.background);
        web.setSaveEnabled(false);
        // Width -1 (match parent) and height 0 with weight 1 let the WebView fill whatever space
        // the header leaves.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // From API 33, back gestures reach goBack through the dispatcher; onBackPressed covers
        // older releases.
        if (Build.VERSION.SDK_INT >= 33) {
            backCallback = this::goBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        // Settings and clients must be set before loadUrl, or the first page request would not be
        // intercepted.
        configureViewer();
        web.loadUrl(PAGE);
    }

    private boolean systemDark() {
        return (getResources().getConfiguration().uiMode &
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private void configureViewer() {
        WebSettings settings = web.getSettings();
        // JavaScript is required by the viewer script; file, content and DOM storage access stay
        // off, and popups are refused.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest permissions) {
                // Every page request for device resources, such as camera or microphone, is
                // denied.
                permissions.deny();
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Serves only the bundled viewer assets; every other request is blocked.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request) {
                var url = request.getUrl();
                if (!"GET".equals(request.getMethod()) ||
                        !"https".equals(url.getScheme()) ||
                        !"oracle-viewer.invalid".equals(url.getEncodedAuthority()) ||
                        url.getEncodedQuery() != null) {
                    return blocked();
                }
                var path = url.getEncodedPath();
                if (path == null) {
                    return blocked();
                }
                String type;
                // Five allowed paths. The type is chosen by extension, so the three .css entries
                // get text/css and the .js entry gets text/javascript.
                switch (path) {
                    case "/android-viewer.css":
                    case "/android-viewer.js":
                    case "/portal.css":
                    case "/appearance.css":
                        type = path.endsWith(".js") ? "text/javascript" : "text/css";
                        break;
                    case "/android-viewer.html":
                        type = "text/html";
                        break;
                    default:
                        return blocked();
                }
                try {
                    var headers = new HashMap<String, String>();
                    headers.put("Content-Security-Policy", POLICY);
                    headers.put("X-Content-Type-Options", "nosniff");
                    headers.put("Cache-Control", "no-store");
                    headers.put("Referrer-Policy", "no-referrer");
                    // The path already starts with "/", so "/portal.css" opens the asset
                    // "oracle-viewer/portal.css". A missing asset throws IOException and yields a
                    // 403.
                    return new WebResourceResponse(type, "UTF-8", 200, "OK",
                            headers, getAssets().open("oracle-viewer" + path));
                } catch (IOException ignored) {
                    return blocked();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the frame can never leave the served
                // page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String completed) {
                // Runs at most once: it is skipped after close, once a bridge exists, or for any
                // URL other than the viewer page.
                if (closed || bridge != null || !PAGE.equals(completed)) {
                    return;
                }
                // Port 0 stays here to receive messages. Port 1 is transferred to the page with
                // the data "oracle-native-viewer", and the target origin means only a page from
                // ORIGIN gets it.
                var ports = view.createWebMessageChannel();
                bridge = ports[0];
                bridge.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort port, WebMessage message) {
                        receive(message.getData());
                    }
                });
                view.postWebMessage(new WebMessage("oracle-native-viewer",
                        new WebMessagePort[] { ports[1] }), Uri.parse(ORIGIN));
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true reports the renderer loss as handled. The dead WebView is
                // destroyed and the activity finishes instead of reusing it.
                closeViewer();
                finish();
                return true;
            }
        });
    }

    /**
     * An empty 403 with no headers, returned for every rejected request.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void receive(String data) {
        // Messages that arrive after close, are null, or are longer than 32768 characters are
        // dropped without parsing.
        if (closed || data == null || data.length() > 32768) {
            return;
        }
        try {
            var message = new JSONObject(data);
            // Unknown types fall through. Malformed JSON or a missing field throws JSONException,
            // which is swallowed, so a bad message never reaches the network thread.
            switch (message.getString("type")) {
                case "ready" -> {
                    // Only the first "ready" starts loadDevice. Requests and fullscreen changes
                    // are ignored until then.
                    if (!bootstrapped) {
                        bootstrapped = true;
                        network.execute(this::loadDevice);
                    }
                }
                case "request" -> {
                    // When four requests are in flight, further ones are dropped without any
                    // reply.
                    if (!bootstrapped || pending >= 4) {
                        return;
                    }
                    int identifier = message.getInt("id");
                    String action = message.getString("action");
                    var body = message.getJSONObject("body");
                    // The id must be positive and the action one of the four allowed ones. A
                    // rejected request gets no result message.
                    if (identifier < 1 || !allowed(action)) {
                        return;
                    }
                    // The count rises before the task is queued, so a fifth request arriving
                    // before any relay starts is already refused.
                    pending++;
                    network.execute(() -> relay(identifier, action, body));
                }
                case "fullscreen" -> {
                    if (bootstrapped) {
                        setFullscreen(message.getBoolean("enabled"));
                    }
                }
                case "close" -> finish();
            }
        } catch (JSONException ignored) {
        }
    }

    private static boolean allowed(String action) {
        return switch (action) {
            case "viewer-configuration",
                 "viewer-request",
                 "viewer-read",
                 "viewer-stop" -> true;
            default -> false;
        };
    }

    /**
     * Runs on the network thread. It checks that the listing reports this install's own
     * fingerprint with remoteAccessGranted false, then sends the entry matching selectedDevice.
     * Any exception, or no match, sends "unavailable" instead.
     */
    private void loadDevice() {
        if (closed) {
            return;
        }
        try {
            // relay refuses every request while this field is still null.
            account = new HostAccount(getApplicationContext());
            var response = account.call("controller-devices", new JSONObject());
            if (!account.identity.fingerprint.equals(response.getString("deviceId")) ||
                    response.getBoolean("remoteAccessGranted")) {
                throw new IOException("Invalid device response");
            }
            var devices = response.getJSONArray("devices");
            for (int index = 0; index < devices.length(); index++) {
                var device = devices.getJSONObject(index);
                // The comparison is exact, so the uppercase extra must equal the listed
                // fingerprint character for character.
                if (selectedDevice.equals(device.getString("fingerprint"))) {
                    send(object(
                            "type", "device",
                            "device", object(
                                    "fingerprint", selectedDevice,
                                    "name", device.getString("name"),
                                    "nickname", device.optString("nickname", ""),
                                    "linkExpiresAt", device.getLong("linkExpiresAt"),
                                    "lastSeen", device.optLong("lastSeen"),
                                    "busyUntil", device.optLong("busyUntil"),
                                    "acceptingRequests", device.optBoolean("acceptingRequests"),
                                    "browserHosting", device.optBoolean("browserHosting"))));
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        send(object("type", "unavailable"));
    }

    /**
     * Checks each action against the session state, calls the account, and tracks the session id.
     * It always sends exactly one result for the identifier. For example, a viewer-read whose body
     * id differs from session gets ok false without any call.
     */
    private void relay(int identifier, String action, JSONObject body) {
        try {
            if (closed || account == null) {
                send(object("type", "result", "id", identifier,
                        "ok", false, "result", null));
                return;
            }
            if ("viewer-request".equals(action)) {
                // Only the first viewer-request is forwarded, and only for the selected host.
                // requested is set before the call, so a failed call still blocks later attempts.
                if (requested || !selectedDevice.equals(body.optString("host"))) {
                    send(object("type", "result", "id", identifier,
                            "ok", false, "result", null));
                    return;
                }
                requested = true;
            } else if ("viewer-read".equals(action) || "viewer-stop".equals(action)) {
                if (session == null || !session.equals(body.optString("id"))) {
                    send(object("type", "result", "id", identifier,
                            "ok", false, "result", null));
                    return;
                }
            }
            // viewer-configuration reaches this call without any session check.
            var result = account.call(action, body);
            if ("viewer-request".equals(action)) {
                var id = result.getString("id");
                // An id that is not 64 lowercase hex characters throws, which sends ok false and
                // leaves session unchanged.
                if (!id.matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid viewer session");
                }
                session = id;
            }
            if ("viewer-stop".equals(action)) {
                session = null;
            }
            // ok is true only when the account returned a non-null object.
            send(object("type", "result", "id", identifier,
                    "ok", result != null, "result", result));
        } catch (Exception exception) {
            send(object("type", "result", "id", identifier,
                    "ok", false, "result", null));
        } catch (Error error) {
            // Errors still answer the page before they are rethrown, so the page is not left
            // waiting on this id.
            send(object("type", "result", "id", identifier,
                    "ok", false, "result", null));
            throw error;
        } finally {
            // The decrement is posted to the UI thread, the same thread that increments, so the
            // counter needs no locking.
            runOnUiThread(() -> pending--);
        }
    }

    /**
     * Builds an object from alternating key and value arguments, with String keys and an even
     * count. For example, object("type", "result", "id", 3) gives {"type":"result","id":3}, and a
     * null value such as "result", null leaves that key out.
     */
    private static JSONObject object(Object... values) {
        var object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
            return object;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    private void send(JSONObject message) {
        // The port and closed state are used on the UI thread. A message sent after close, or
        // before the bridge exists, is dropped.
        runOnUiThread(() -> {
            if (closed || bridge == null) {
                return;
            }
            try {
                if ("device".equals(message.optString("type"))) {
                    // Device messages get the theme and palette at send time; the saved mode is
                    // resolved against the current system night setting.
                    message.put("theme", mode.isDark(systemDark()) ? "dark" : "light");
                    message.put("palette", palette.name().toLowerCase(Locale.ROOT));
                }
                bridge.postMessage(new WebMessage(message.toString()));
            } catch (JSONException | IllegalStateException ignored) {
            }
        });
    }

    private void setFullscreen(boolean enabled) {
        // A repeated request for the current state does nothing. Otherwise the header, the system
        // bars and the orientation all follow the new state.
        if (closed || fullscreen == enabled) {
            return;
        }
        fullscreen = enabled;
        header.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // API 30 and later use the insets controller, with bars revealed briefly by a swipe; older
        // releases use the legacy visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            var controller = getWindow().getInsetsController();
            if (controller != null) {
                if (enabled) {
                    controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    controller.hide(WindowInsets.Type.systemBars());
                } else {
                    controller.show(WindowInsets.Type.systemBars());
                }
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(enabled ?
                    (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) :
                    View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Orientation is left alone in multi-window mode; otherwise fullscreen locks the screen to
        // sensor landscape.
        if (!isInMultiWindowMode()) {
            setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void goBack() {
        // Back first leaves fullscreen and tells the page with "exit-fullscreen"; a second back
        // finishes the activity.
        if (!fullscreen) {
            finish();
            return;
        }
        setFullscreen(false);
        send(object("type", "exit-fullscreen"));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground ends the session and finishes the activity, so the viewer never
        // keeps running in the background.
        closeViewer();
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister only if onCreate registered a callback; an early finish leaves it null.
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        closeViewer();
        super.onDestroy();
    }

    private void closeViewer() {
        // Idempotent, because stop, destroy and renderer loss can all reach it.
        if (closed) {
            return;
        }
        closed = true;
        // viewer-stop is queued before shutdown, so it runs after every task already queued while
        // new submissions are rejected. Queued relays see closed and fail without calling the
        // account.
        network.execute(() -> {
            // Read on the network thread, where relay writes them, so the stop uses the session
            // left by the last relay.
            var local = account;
            var active = session;
            if (local != null && active != null) {
                try {
                    local.call("viewer-stop", object("id", active));
                } catch (Exception ignored) {
                }
            }
        });
        network.shutdown();
        // Clearing the bridge makes send drop any result posted afterwards.
        if (bridge != null) {
            bridge.close();
            bridge = null;
        }
        if (web != null) {
            // The WebView is detached from its parent before destroy is called.
            var parent = web.getParent();
            if (parent instanceof ViewGroup viewGroup) {
                viewGroup.removeView(web);
            }
            web.destroy();
            web = null;
        }
    }
}
