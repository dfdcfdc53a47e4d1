/*
 * Shows the app's main screen and handles account linking, the saved-device library and control of
 * the running HostService. showPage rebuilds the whole OracleLayout for one of three pages, and
 * only the Devices page fills `library` and the other views that update() drives. Account checks,
 * device loads and saved-approval changes run one at a time on the `work` executor. Each job hands
 * its result back through runOnUiThread, where `destroyed` and `foreground` are checked before any
 * view is touched. A self-rescheduling 500 ms `refresh` loop calls update(), so buttons follow
 * HostService's static state; link polling and device refresh are separate delayed runnables that
 * are cancelled on pause.
 */
package net.selvelio.oracle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.TwaLauncher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * Upper bound for linkChecks, the index passed to nextCheckDelay. After two polls it stays at
	 * 2, so the delay for later polls is always computed from index 2.
	 */
	private static final int MAX_LINK_BACKOFF = 2;
	/**
	 * 128 * 1024 = 131072 bytes. The limit applies to both notice files together, because
	 * appendNotice checks the running size of one shared output buffer.
	 */
	private static final int MAX_INLINE_NOTICE_BYTES = 128 * 1024;
	private enum Page { DEVICES, SETTINGS, APPEARANCE }
	/**
	 * Immutable result that resolveAccount builds on the worker thread and the UI thread applies
	 * in a single step inside refreshAccount.
	 */
	private static final class AccountCheck {
		final String status; final boolean linked; final boolean renewal; final LinkRequest pending; final boolean reviewAvailable;
		AccountCheck(String status, boolean linked, boolean renewal, LinkRequest pending, boolean reviewAvailable) {
			this.status = status; this.linked = linked; this.renewal = renewal; this.pending = pending; this.reviewAvailable = reviewAvailable;
		}
	}
	/**
	 * `device` is not final so renderDevices can put fresh server data into an existing card
	 * without rebuilding its views.
	 */
	private static final class DeviceCard {
		ControllerDevice device; final TextView availability; final Button connect;
		DeviceCard(ControllerDevice device, TextView availability, Button connect) {
			this.device = device; this.availability = availability; this.connect = connect;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so background jobs run strictly in submission order and never overlap, including
	 * the lazy creation of `account` in resolveAccount.
	 */
	private final ExecutorService work = Executors.newSingleThreadExecutor();
	private Appearance.Mode mode; private Appearance.Palette palette; private OracleLayout ui; private SharedPreferences appearancePreferences;
	private LinkRequest pendingLink;
	/**
	 * `busy` is true while a resolveAccount job is queued or running. It blocks new account
	 * checks, device loads and share buttons.
	 */
	private HostAccount account; private boolean linked; private boolean renewLink; private boolean busy;
	private String accountStatus = "Checking device account…";
	private Page page = Page.DEVICES; private boolean foreground;
	/**
	 * Counts polls of the current pendingLink. It is reset to 0 on resume or when the pending
	 * request id changes.
	 */
	private int linkChecks;
	/**
	 * Set when the server rejects the phone's grant during a device load, and handed to
	 * resolveAccount as rejectSaved so an unexpired saved grant is not accepted. It is cleared on
	 * the next successful link.
	 */
	private TwaLauncher launcher; private boolean destroyed; private boolean grantRejected;
	private OnBackInvokedCallback backCallback;
	/**
	 * The deviceList* flags choose the status message and the Connect state in updateDeviceCards.
	 * deviceListLoaded stays true after the first success, so later background reloads don't show
	 * "Loading".
	 */
	private LinearLayout library; private TextView status; private TextView hostTitle; private TextView sharingStatus; private TextView peer; private LinearLayout deviceRows; private LinearLayout deviceListPanel; private LinearLayout accountPanel; private TextView deviceListStatus; private boolean deviceListLoading; private boolean deviceListLoaded; private boolean deviceListFailed; private boolean viewerOpening; private final List<DeviceCard> deviceCards = new ArrayList<>(); private LinearLayout shareActions;
	private List<ControllerDevice> savedDevices = Collections.emptyList();
	private CheckBox rememberViewing; private Button approve; private CheckBox rememberControl; private Button allowControl, declineControl, revokeControl, trial; private boolean savedApprovalUpdating; private String shownApprovalToken;
	/**
	 * Reposts itself every 500 ms until onDestroy sets `destroyed`. It is posted once in onCreate
	 * and keeps running while paused.
	 */
	private Button link, check, start, startControl, deviceRefresh; private final Runnable refresh = new Runnable() {
		@Override public void run() {
			if (!destroyed) { update(); handler.postDelayed(this, 500); }
		}
	};
	/**
	 * Posted with a delay while a link request is pending. It is cancelled on pause, on destroy
	 * and at the start of each refreshAccount.
	 */
	private final Runnable refreshLink = this::checkAccount;
	/**
	 * Posted 12 s after each device load finishes. It is cancelled on pause, on destroy, on
	 * leaving the Devices page and when the list is cleared.
	 */
	private final Runnable refreshDeviceList = this::loadDevices;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		// Preferences are read before showPage, because showPage builds its Appearance from `mode`
		// and `palette`.
		appearancePreferences = getSharedPreferences("oracle_appearance", MODE_PRIVATE);
		mode = Appearance.Mode.saved(appearancePreferences.getString("mode", null));
		palette = Appearance.Palette.saved(appearancePreferences.getString("palette", null));
		boolean returning = linkReturn(getIntent());
		// A launch from a link-return URL swaps the intent for a plain one, so a later recreation
		// doesn't treat it as a return again. Such a launch also ignores the saved page and
		// scroll.
		if (returning) setIntent(new Intent(this, MainActivity.class)); else if (state != null) page = Page.valueOf(state.getString("page", Page.DEVICES.name()));
		showPage(page, state != null && !returning ? state.getInt("scroll") : 0, -1);
		// Starts the update loop. update() needs `ui`, which showPage on the line above has just
		// created.
		handler.post(refresh);
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean returning = linkReturn(intent);
		setIntent(returning ? new Intent(this, MainActivity.class) : intent);
		// A return from linking, or an active sharing session, brings the user back to the Devices
		// page, where the approval and session controls live.
		if ((returning || HostService.current != null) && page != Page.DEVICES) navigate(Page.DEVICES);
		// Rechecks right away only while in the foreground. Otherwise onResume does the check,
		// because refreshAccount returns early when not in the foreground.
		if (foreground && returning) checkAccount();
	}

	private static boolean linkReturn(Intent intent) {
		return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && LinkRequest.isReturnUrl(intent.getDataString());
	}

	@Override protected void onResume() {
		super.onResume();
		foreground = true;
		HostService.setSharingWindowResumed(getWindow(), page == Page.DEVICES);
		// Re-enables Connect after coming back from ViewerActivity, and restarts link polling at
		// the first backoff index.
		viewerOpening = false; linkChecks = 0;
		// A linked phone only needs its device list refreshed. Otherwise the account check may
		// pick up a link that was approved while the app was away.
		if (linked) loadDevices(); else checkAccount();
		ui.animateBrand(true);
	}

	@Override protected void onPause() {
		foreground = false;
		HostService.setSharingWindowResumed(getWindow(), false);
		// Background polling stops while hidden. The 500 ms refresh loop is not removed here and
		// keeps running until destroy.
		handler.removeCallbacks(refreshLink);
		handler.removeCallbacks(refreshDeviceList);
		ui.animateBrand(false);
		super.onPause();
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("page", page.name()); state.putInt("scroll", ui.scroll.getScrollY());
	}

	@Override public void onBackPressed() {
		// Back goes from Appearance to Settings, then from Settings to Devices. Only on Devices
		// does the default back behaviour apply.
		if (page == Page.APPEARANCE) navigate(Page.SETTINGS);
		else if (page == Page.SETTINGS) navigate(Page.DEVICES);
		else super.onBackPressed();
	}

	private void navigate(Page target) { showPage(target, 0, -1); }

	/**
	 * Rebuilds every view of the screen from scratch; `focus` is a view id to focus afterwards, or
	 * -1 for none. `library` and `deviceCards` are cleared first, so on non-Devices pages update()
	 * and renderDevices stop after the footer and touch no stale views.
	 */
	private void showPage(Page target, int scroll, int focus) {
		if (ui != null) ui.animateBrand(false);
		page = target;
		if (foreground) HostService.setSharingWindowResumed(getWindow(), page == Page.DEVICES);
		boolean systemDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
		// The header button toggles to the other main page. From Appearance, `other` is Devices,
		// because only the Devices page maps to Settings.
		Page other = page == Page.DEVICES ? Page.SETTINGS : Page.DEVICES;
		ui = new OracleLayout(this, new Appearance(mode, palette, systemDark), palette, other == Page.DEVICES ? "Devices" : "Settings", v -> navigate(other));
		library = null; deviceCards.clear();
		if (page == Page.DEVICES) showDevices();
		else if (target == Page.SETTINGS) showSettings();
		else showAppearance();
		// Footer button shown only while a HostService is running (see update). It ends sharing
		// through HostService.finish.
		ui.button(ui.footer, "Stop all remote access", OracleLayout.Action.STOP, v -> {
			HostService current = HostService.current;
			if (current != null) current.finish("Screen sharing stopped.");
		});
		// Keeps a local reference so the posted scroll and focus step below targets this layout
		// even if another showPage has already replaced `ui`.
		OracleLayout active = ui;
		setContentView(active.root);
		active.root.requestApplyInsets();
		active.animateBrand(true);
		updateSystemBack();
		update();
		// Device loading only makes sense on the linked Devices page. Elsewhere any pending reload
		// is cancelled.
		if (page == Page.DEVICES && linked) loadDevices(); else handler.removeCallbacks(refreshDeviceList);
		// Posted so it runs after layout, when scrollTo has content to scroll. Focus is restored
		// only outside touch mode, such as for a keyboard user whose chosen option was just
		// rebuilt under the same id.
		if (scroll != 0 || focus != -1) active.scroll.post(() -> {
			active.scroll.scrollTo(0, scroll);
			View focused = active.root.findViewById(focus);
			if (focused != null && !focused.isInTouchMode()) focused.requestFocus();
		});
	}

	/**
	 * On API 33+ a back callback is registered only off the Devices page, so on Devices the system
	 * keeps its default back handling. The null check stops a second registration.
	 */
	private void updateSystemBack() {
		if (Build.VERSION.SDK_INT < 33) return;
		OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
		if (page == Page.DEVICES && backCallback != null) {
			dispatcher.unregisterOnBackInvokedCallback(backCallback);
			backCallback = null;
		} else if (page != Page.DEVICES && backCallback == null) {
			backCallback = this::onBackPressed;
			dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
		}
	}

	private void showDevices() {
		library = ui.column();
		ui.body.addView(library);
		ui.heading(library, "Device Library", 25);
		accountPanel = ui.column();
		library.addView(accountPanel);
		status = ui.detail(accountPanel, accountStatus);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		link = ui.button(accountPanel, "Link this phone to Oracle", OracleLayout.Action.PRIMARY, v -> linkAccount());
		check = ui.button(accountPanel, "Check account link", OracleLayout.Action.SECONDARY, v -> checkAccount());
		deviceListPanel = ui.column();
		library.addView(deviceListPanel);
		LinearLayout devicesPanel = ui.panel(deviceListPanel);
		ui.heading(devicesPanel, "Saved devices", 17);
		deviceListStatus = ui.detail(devicesPanel, "");
		deviceListStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		deviceRefresh = ui.button(devicesPanel, "Refresh devices", OracleLayout.Action.SECONDARY, v -> loadDevices());
		deviceRows = ui.column();
		deviceListPanel.addView(deviceRows);
		renderDevices();

		LinearLayout panel = ui.panel(ui.body);
		hostTitle = ui.heading(panel, "This phone", 20);
		sharingStatus = ui.detail(panel, HostService.lastStatus);
		sharingStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		peer = ui.detail(panel, "");
		peer.setTypeface(Typeface.MONOSPACE);
		peer.setTextIsSelectable(true);
		// The approval buttons below act only if the running service still shows the token this
		// screen last displayed. A tap on a prompt that has since been replaced is ignored.
		rememberViewing = approvalOption(panel, "Remember viewing for this linked device");
		approve = ui.button(panel, "Approve viewing", OracleLayout.Action.PRIMARY, v -> {
			HostService current = HostService.current;
			if (current != null && current.showingApproval(shownApprovalToken)) current.approveViewing(rememberViewing.isChecked());
		});
		rememberControl = approvalOption(panel, "Remember touch and keyboard for this linked device");
		allowControl = ui.button(panel, "Allow touch and keyboard", OracleLayout.Action.PRIMARY, v -> {
			HostService current = HostService.current;
			if (current != null && current.showingApproval(shownApprovalToken)) current.approveControl(rememberControl.isChecked());
		});
		declineControl = ui.button(panel, "Decline phone control", OracleLayout.Action.SECONDARY, v -> {
			HostService current = HostService.current;
			if (current != null && current.showingApproval(shownApprovalToken))
				current.revokeControlLocally("Phone control declined. Viewing remains on.");
		});
		revokeControl = ui.button(panel, "Revoke phone control", OracleLayout.Action.SECONDARY, v -> {
			HostService current = HostService.current;
			if (current != null && current.showingApproval(shownApprovalToken))
				current.revokeControlLocally("Phone control revoked for this share. Viewing remains on.");
		});
		// Start buttons are grouped so update() can hide them together while sharing or while
		// unlinked.
		shareActions = ui.column();
		panel.addView(shareActions);
		start = ui.button(shareActions, "Share screen · view only", OracleLayout.Action.SECONDARY, v -> beginCapture(false));
		startControl = ui.button(shareActions, "Start phone control", OracleLayout.Action.PRIMARY, v -> beginCapture(true));
		ui.button(shareActions, "Set up phone control", OracleLayout.Action.SECONDARY, v -> showControlSetup());
		trial = ui.button(panel, "Try touch controls", OracleLayout.Action.SECONDARY, v -> openControlTrial());
		ui.detail(panel, "Voice input is off. Microphone is off.");
	}

	private void showSettings() {
		ui.heading(ui.body, "Settings", 25);
		LinearLayout preferences = ui.panel(ui.body);
		ui.heading(preferences, "Preferences", 17);
		ui.button(preferences, "Appearance", OracleLayout.Action.SECONDARY, v -> navigate(Page.APPEARANCE));
		ui.button(preferences, "Saved viewer access", OracleLayout.Action.SECONDARY, v -> showSavedViewers());
		LinearLayout about = ui.panel(ui.body);
		ui.heading(about, "About & support", 17);
		ui.detail(about, "Selvelio Oracle for Android · " + BuildConfig.VERSION_NAME);
		ui.button(about, "View device identity", OracleLayout.Action.SECONDARY, v -> ui.show(ui.dialog()
				.setTitle("Phone identity · SHA-256")
				.setMessage(account == null ? "Oracle is still checking this device." : account.identity.fingerprint)
				.setPositiveButton("Close", null)));
		ui.button(about, "Connection diagnostics", OracleLayout.Action.SECONDARY, v -> showDiagnostics());
		ui.button(about, "Try touch controls", OracleLayout.Action.SECONDARY, v -> openControlTrial());
		ui.button(about, "Open-source notices", OracleLayout.Action.SECONDARY, v -> showNotices());
	}

	private CheckBox approvalOption(LinearLayout panel, String label) {
		CheckBox option = new CheckBox(this);
		option.setText(label);
		option.setTextColor(ui.appearance.text);
		option.setButtonTintList(ColorStateList.valueOf(ui.appearance.accent));
		// 48 dp minimum height keeps the checkbox a comfortable touch target.
		option.setMinHeight(ui.dp(48));
		panel.addView(option);
		return option;
	}

	private void showSavedViewers() {
		// savedApprovalUpdating lets only one saved-approval load or removal run at a time. It is
		// cleared on every completion path.
		if (savedApprovalUpdating || destroyed) return;
		// Captures the current account so the background job and the dialog use the same
		// HostAccount even if `account` changes.
		HostAccount host = account;
		if (!linked || host == null) {
			ui.show(ui.dialog()
					.setTitle("Saved viewer access")
					.setMessage("Link this phone to review its saved viewer access.")
					.setPositiveButton("OK", null));
			return;
		}
		savedApprovalUpdating = true;
		work.execute(() -> {
			try {
				List<SavedViewerApprovals.Viewer> viewers = SavedViewerApprovals.list(host);
				runOnUiThread(() -> {
					savedApprovalUpdating = false;
					// The list is shown only if the screen is still visible and linked when the
					// result arrives. Otherwise it is dropped quietly.
					if (!destroyed && foreground && linked) displaySavedViewers(host, viewers);
				});
			} catch (Exception exception) {
				runOnUiThread(() -> savedAccessError("Couldn’t load saved viewer access."));
			}
		});
	}

	private void displaySavedViewers(HostAccount host, List<SavedViewerApprovals.Viewer> viewers) {
		ScrollView scroll = new ScrollView(this);
		LinearLayout content = ui.column();
		content.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(12));
		scroll.addView(content);
		ui.detail(content, "Saved permissions apply only while you have started Android screen sharing. Stop ends the current session.");
		if (viewers.isEmpty()) ui.detail(content, "No viewer access saved on this phone.");
		// The dialog is created before the rows are added so each Remove button can capture it for
		// dismissal. Rows added to `content` afterwards still appear, because the dialog holds the
		// ScrollView that contains it.
		AlertDialog dialog = ui.dialog()
				.setTitle("Saved viewer access")
				.setView(scroll)
				.setPositiveButton("Done", null)
				.create();
		for (SavedViewerApprovals.Viewer viewer : viewers) {
			LinearLayout row = ui.panel(content);
			ui.heading(row, viewerName(viewer), 16);
			ui.detail(row, viewer.control ? "Viewing · Touch and keyboard" : "Viewing only");
			TextView identity = ui.detail(row, viewer.fingerprint);
			identity.setTypeface(Typeface.MONOSPACE);
			identity.setTextIsSelectable(true);
			ui.button(row, "Remove saved access", OracleLayout.Action.SECONDARY,
							v -> removeSavedViewer(dialog, host, viewer.fingerprint))
					.setContentDescription("Remove saved access for " + viewerName(viewer));
		}
		if (!viewers.isEmpty()) ui.button(content, "Clear saved viewer access", OracleLayout.Action.SECONDARY,
						v -> removeSavedViewer(dialog, host, null));
		dialog.show();
	}

	private void removeSavedViewer(AlertDialog dialog, HostAccount host, String fingerprint) {
		if (savedApprovalUpdating || destroyed) return;
		savedApprovalUpdating = true;
		// The dialog closes and the local cache is invalidated before the remote removal, so the
		// running session stops honouring the entry at once. On success the list reopens fresh.
		dialog.dismiss();
		SavedViewerApprovals.invalidate();
		HostService current = HostService.current;
		if (current != null) current.forgetSavedViewer(fingerprint);
		work.execute(() -> {
			try {
				SavedViewerApprovals.remove(host, fingerprint);
				runOnUiThread(() -> {
					savedApprovalUpdating = false;
					if (!destroyed && foreground) showSavedViewers();
				});
			} catch (Exception exception) {
				runOnUiThread(() -> savedAccessError("Couldn’t remove saved viewer access. Try again."));
			}
		});
	}

	private void savedAccessError(String message) {
		// Clears the busy flag on failure, so the user can retry even when no dialog is shown.
		savedApprovalUpdating = false;
		if (!destroyed && foreground) ui.show(ui.dialog()
				.setTitle("Saved viewer access")
				.setMessage(message)
				.setPositiveButton("OK", null));
	}

	private String viewerName(SavedViewerApprovals.Viewer viewer) {
		// Linear scan by fingerprint. A viewer missing from the saved device list falls back to
		// its device type.
		for (ControllerDevice device : savedDevices)
			if (device.fingerprint.equals(viewer.fingerprint)) return device.label();
		return viewer.deviceType();
	}

	private void showAppearance() {
		ui.heading(ui.body, "Appearance", 25);
		LinearLayout modePanel = ui.panel(ui.body);
		ui.heading(modePanel, "Display mode", 17);
		LinearLayout modes = new LinearLayout(this);
		modePanel.addView(modes);
		for (Appearance.Mode option : Appearance.Mode.values()) {
			// View ids 1000+ordinal (modes) and 1100+ordinal (palettes) let saveAppearance restore
			// focus on the rebuilt choice. The ranges stay apart while Mode has fewer than 100
			// values.
			int id = 1000 + option.ordinal();
			int dark = option == Appearance.Mode.DARK ? 0xFF191919 : 0xFFFFFAF4;
			int light = option == Appearance.Mode.LIGHT ? 0xFFE7D9C9 : 0xFF191919;
			ui.choice(modes, id, option.label, option == mode, dark, light, v -> {
				if (mode == option) return;
				mode = option;
				saveAppearance(id);
			});
		}
		LinearLayout palettePanel = ui.panel(ui.body);
		ui.heading(palettePanel, "Color palette", 17);
		LinearLayout row = null;
		for (Appearance.Palette choice : Appearance.Palette.values()) {
			// Two palette choices per row: ordinals 0 and 1 share the first row and 2 starts the
			// next. `row` is never null when used, because ordinal 0 is even.
			if (choice.ordinal() % 2 == 0) {
				row = new LinearLayout(this);
				palettePanel.addView(row);
			}
			int id = 1100 + choice.ordinal();
			ui.choice(row, id, choice.label, choice == palette, choice.firstSwatch, choice.secondSwatch, v -> {
						if (palette == choice) return;
						palette = choice;
						saveAppearance(id);
					});
		}
	}

	private void saveAppearance(int focus) {
		// apply() writes asynchronously. The new values are already in the fields that the rebuild
		// reads.
		appearancePreferences.edit().putString("mode", mode.name()).putString("palette", palette.name()).apply();
		// Rebuilds the page so the new colours take effect, keeping the current scroll and
		// focusing the option that was chosen.
		showPage(Page.APPEARANCE, ui.scroll.getScrollY(), focus);
	}

	private void showControlSetup() {
		ui.show(ui.dialog()
				.setTitle("Android touch control")
				.setMessage("Enable Oracle’s Android Accessibility service for taps, swipes and non-password text input. New viewers need separate viewing and touch and keyboard approvals. Linked viewers can reuse permissions you saved. Accessibility text is not logged or uploaded. Android settings, permission prompts, password fields and Oracle approvals require local interaction.")
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Open Android settings", (dialog, choice) -> {
					try {
						startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
					} catch (RuntimeException exception) {
						// Falls back to text directions when the Accessibility settings screen
						// can't be started.
						HostService.lastStatus = "In Android Settings, open Accessibility → Installed apps → Selvelio Oracle.";
						update();
					}
				}));
	}

	private void openControlTrial() {
		startActivity(new Intent(this, ControlTrialActivity.class));
	}

	private void beginCapture(boolean control) {
		// Sharing can start only when linked and idle, with no session running and no consent
		// screen pending. Repeated taps are ignored.
		if (!linked || busy || savedApprovalUpdating || HostService.current != null || CaptureConsentActivity.pending) return;
		KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguard.isKeyguardLocked()) {
			HostService.lastStatus = "Unlock the physical phone before starting remote access.";
			update();
			return;
		}
		// Control mode needs the accessibility input service to be connected. Otherwise the user
		// is pointed to setup instead.
		if (control && PhoneInputService.current == null) {
			HostService.lastStatus = "Use Set up phone control to enable Oracle in Android Accessibility settings first.";
			update();
			return;
		}
		ui.show(ui.dialog()
				.setTitle(control ? "Prepare phone control" : "Share your screen")
				.setMessage(control
						? "Android will ask to share the entire phone display. Linked devices can use saved viewing and control permissions while sharing. Keep the sharing screen open to prevent screen timeout. Locking the phone stops access."
						: "Android will ask which screen or app to share. Saved viewing approvals apply while sharing. Keep the sharing screen open to prevent screen timeout. Locking the phone stops access. Touch, keyboard and audio stay off.")
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Continue", (dialog, choice) -> startActivity(new Intent(this, CaptureConsentActivity.class)
						.putExtra("controlMode", control)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))));
	}

	private void showDiagnostics() {
		StringBuilder diagnostic = new StringBuilder()
				.append("Oracle ").append(BuildConfig.VERSION_NAME)
				.append("\nVoice and microphone: off")
				.append("\nNetwork-state permission: ")
				.append(checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
						== android.content.pm.PackageManager.PERMISSION_GRANTED ? "available" : "missing");
		PhoneInputService control = PhoneInputService.current;
		diagnostic.append("\nAccessibility: ").append(control == null ? "not connected" : control.diagnostics());
		diagnostic.append("\n").append(HostPeer.lastDiagnostics);
		diagnostic.append("\nAccount check: ").append(HostService.lastAccountDiagnostic);
		HostService host = HostService.current;
		diagnostic.append("\nSharing: ").append(host == null ? HostService.lastStatus : host.message);
		if (Build.VERSION.SDK_INT >= 30) {
			// Requests at most the 3 most recent exit records for this package; a pid of 0 means
			// any process.
			try {
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(getPackageName(), 0, 3)) {
					int reason = exit.getReason();
					// Known exit reasons get a readable label, and any other code is shown as a
					// number.
					String label = reason == ApplicationExitInfo.REASON_CRASH ? "Java crash"
							: reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native crash"
							: reason == ApplicationExitInfo.REASON_ANR ? "not responding"
							: reason == ApplicationExitInfo.REASON_USER_REQUESTED ? "closed by user"
							: "system reason " + reason;
					diagnostic.append("\nPrevious process exit: ").append(label);
				}
			} catch (RuntimeException exception) {
				diagnostic.append("\nProcess-exit history unavailable.");
			}
		}
		ui.show(ui.dialog().setTitle("Connection diagnostics").setMessage(diagnostic.toString())
				.setPositiveButton("Close", null));
	}

	private void showNotices() {
		// Both assets and the buffer are closed by try-with-resources. Any IOException, including
		// the size limit in appendNotice, shows the "unavailable" dialog instead.
		try (InputStream notices = getAssets().open("third-party-notices.txt");
			 InputStream license = getAssets().open("marcellus-license.txt");
			 ByteArrayOutputStream content = new ByteArrayOutputStream()) {
			appendNotice(notices, content);
			content.write('\n');
			content.write('\n');
			appendNotice(license, content);
			TextView text = ui.text(new String(content.toByteArray(), StandardCharsets.UTF_8), 12);
			text.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
			ScrollView scroll = new ScrollView(this);
			scroll.addView(text);
			ui.show(ui.dialog().setTitle("Open-source notices").setView(scroll).setPositiveButton("Close", null));
		} catch (IOException exception) {
			ui.show(ui.dialog().setTitle("Open-source notices unavailable").setPositiveButton("Close", null));
		}
	}

	private void appendNotice(InputStream input, ByteArrayOutputStream output) throws IOException {
		byte[] buffer = new byte[4096]; int read;
		while ((read = input.read(buffer)) != -1) {
			// Checked before writing, so the buffer never exceeds the limit. Example: holding
			// 130000 bytes and reading 4096 gives 134096 > 131072, so it throws.
			if (output.size() + read > MAX_INLINE_NOTICE_BYTES) throw new IOException("Notice exceeds size limit");
			output.write(buffer, 0, read);
		}
	}

	private void checkAccount() { refreshAccount(false); }

	private void linkAccount() { refreshAccount(true); }

	/**
	 * `interactive` means the user asked to link, which may start a new request and open the
	 * approval page. A non-interactive call only reports the current state.
	 */
	private void refreshAccount(boolean interactive) {
		// Skipped while a check is already running, after destroy, or in the background; onResume
		// and onNewIntent call it again later.
		if (busy || destroyed || !foreground) return;
		handler.removeCallbacks(refreshLink);
		busy = true;
		if (interactive) accountStatus = pendingLink == null ? "Preparing a secure device link…" : "Checking the device approval request…";
		update();
		// Snapshot taken on the UI thread, because grantRejected is only changed there.
		boolean rejectSaved = grantRejected;
		work.execute(() -> {
			AccountCheck result = resolveAccount(interactive, rejectSaved);
			runOnUiThread(() -> {
				if (destroyed) return;
				busy = false; linked = result.linked;
				// A failed check also empties the device library, so saved devices never show
				// while unlinked.
				if (linked) grantRejected = false; else clearDeviceList();
				renewLink = result.renewal;
				// The backoff restarts when a request appears, disappears or is replaced, and
				// continues only for the same request id.
				if (pendingLink == null || result.pending == null || !pendingLink.id.equals(result.pending.id)) linkChecks = 0;
				pendingLink = result.pending; accountStatus = result.status; update();
				if (linked) loadDevices();
				// The approval page opens only for a user-started check that is now waiting for
				// approval, and never from background polling.
				if (interactive && result.reviewAvailable && foreground) openApproval(pendingLink);
				if (pendingLink != null && foreground) {
					// Example: polls use backoff index 0, then 1, then 2 for every later poll,
					// because linkChecks stops at MAX_LINK_BACKOFF.
					long delay = pendingLink.nextCheckDelay(HostAccount.now(), linkChecks);
					if (linkChecks < MAX_LINK_BACKOFF) linkChecks++;
					handler.postDelayed(refreshLink, delay);
				}
			});
		});
	}

	/**
	 * Runs on the worker thread in this order: an unexpired saved grant, then an existing pending
	 * request, then a new request (interactive only), then one poll of that request.
	 */
	private AccountCheck resolveAccount(boolean interactive, boolean rejectSaved) {
		boolean renewal = false;
		LinkRequest request = null;
		try {
			if (account == null) account = new HostAccount(this);
			JSONObject grant = null;
			// Set to true before reading, so a savedGrant that throws still counts as a renewal
			// and the button reads "Verify phone link".
			renewal = true;
			try {
				grant = account.savedGrant();
				renewal = grant != null;
			} catch (Exception ignored) { }
			// rejectSaved skips a grant that has not expired but that the server refused. Example:
			// an expiresAt in the future still leads to re-linking after a challenge/http-401.
			if (!rejectSaved && grant != null && grant.getLong("expiresAt") > HostAccount.now())
				return new AccountCheck("Linked to " + grant.getString("email"), true, false, null, false);
			LinkRequest existing = account.pendingLink();
			if (existing != null) {
				request = existing;
				if (existing.expired(HostAccount.now())) {
					account.discardLink();
					// A background check never starts a new request. An interactive call discards
					// the expired one and starts fresh below.
					if (!interactive) return new AccountCheck("The device link expired. Start a new link to continue.", false, renewal, null, false);
					request = null;
				}
			}
			if (request == null) {
				if (!interactive) return new AccountCheck(renewal ? "Verify your phone link again to use your saved devices."
						: "Link this phone to connect to your saved devices.", false, renewal, null, false);
				request = account.startLink();
			}
			// Returns the account email once the request is approved, or null while it is still
			// waiting.
			String email = account.pollLink(request);
			if (email != null)
				return new AccountCheck("Linked to " + email, true, false, null, false);
			return new AccountCheck("Waiting for device approval. Review this phone in the portal and return here.\nFingerprint: " + account.identity.fingerprint, false, renewal, request, true);
		} catch (Exception exception) {
			// These status codes end the request, so it is discarded and polling stops because
			// `pending` is null.
			if (request != null && exception instanceof AccountFailure) {
				String code = ((AccountFailure) exception).code;
				// An expired, declined or refused request can't be resumed.
				if (code.equals("http-410") || code.equals("http-401") || code.equals("http-403")) {
					account.discardLink();
					return new AccountCheck(code.equals("http-410")
							? "This link expired or was declined. Start a new link to continue."
							: "This link can’t be completed. Start a new link to continue.", false, renewal, null, false);
				}
			}
			// Any other failure keeps the request pending, so refreshAccount schedules another
			// poll.
			if (request != null) return new AccountCheck("Approval could not be checked yet. Oracle will retry while this app is open.", false, renewal, request, false);
			HostAccount diagnosticAccount = account;
			// Reference code from the link stage: L0 no account object, L1 stage "request", L2
			// stage "response", L3 anything else.
			String stage = diagnosticAccount == null ? "L0" : "request".equals(diagnosticAccount.linkStage) ? "L1"
					: "response".equals(diagnosticAccount.linkStage) ? "L2" : "L3";
			return new AccountCheck(interactive
					? "Couldn’t start the device link. Check your connection and try again. Reference " + stage + "."
					: "Couldn't check the saved link. Select Check account link to try again.", false, renewal, null, false);
		}
	}

	private void loadDevices() {
		// Loads only on the visible, linked Devices page while idle. It is skipped during sharing
		// or a pending capture consent.
		if (!foreground || destroyed || !linked || busy || deviceListLoading || page != Page.DEVICES
				|| HostService.current != null || CaptureConsentActivity.pending) return;
		handler.removeCallbacks(refreshDeviceList);
		deviceListLoading = true; updateDeviceCards();
		HostAccount host = account;
		work.execute(() -> {
			try {
				List<ControllerDevice> devices = host.controllerDevices();
				runOnUiThread(() -> finishDeviceLoad(devices, null));
			} catch (Exception exception) {
				// Non-AccountFailure errors are reported as "unavailable", which finishDeviceLoad
				// treats as an ordinary failure.
				runOnUiThread(() -> finishDeviceLoad(null, exception instanceof AccountFailure
						? ((AccountFailure) exception).code : "unavailable"));
			}
		});
	}

	private void finishDeviceLoad(List<ControllerDevice> devices, String code) {
		if (destroyed) return;
		deviceListLoading = false;
		// These codes mean the server no longer accepts the phone's grant, so the screen falls
		// back to re-verification and sets grantRejected for the next account check.
		if ("challenge/http-401".equals(code) || "challenge/http-403".equals(code) || "grant/io".equals(code)) {
			// The phone link must be verified again before the library can be shown.
			linked = false;
			renewLink = true; grantRejected = true;
			accountStatus = "Verify your phone link again to use your saved devices.";
			clearDeviceList(); update(); return;
		}
		// On other failures the previous cards stay on screen, but updateDeviceCards disables
		// Connect and shows the error message.
		deviceListFailed = code != null;
		if (!deviceListFailed) {
			deviceListLoaded = true;
			savedDevices = devices;
			renderDevices();
		}
		updateDeviceCards();
		// The list reloads every 12 s after both success and failure, until pause or leaving the
		// page cancels it.
		if (foreground && page == Page.DEVICES)
			handler.postDelayed(refreshDeviceList, 12_000);
	}

	private void clearDeviceList() {
		handler.removeCallbacks(refreshDeviceList);
		deviceListLoading = false; deviceListLoaded = false; deviceListFailed = false;
		// Re-renders only when there is something to remove, which avoids rebuilding an already
		// empty list.
		if (!savedDevices.isEmpty()) {
			savedDevices = Collections.emptyList();
			renderDevices();
		}
	}

	private void renderDevices() {
		if (library == null) return;
		// Same length and every card passing sameCard means the layout is unchanged. Example: 3
		// cards against 3 matching devices updates the data in place, while 4 devices rebuilds
		// every row.
		boolean structureChanged = deviceCards.size() != savedDevices.size();
		for (int index = 0; !structureChanged && index < deviceCards.size(); index++)
			structureChanged = !deviceCards.get(index).device.sameCard(savedDevices.get(index));
		if (!structureChanged) {
			// Updating in place keeps the existing views, along with their focus and scroll
			// position, across the 12 s reloads.
			for (int index = 0; index < deviceCards.size(); index++)
				deviceCards.get(index).device = savedDevices.get(index);
			return;
		}
		deviceCards.clear(); deviceRows.removeAllViews();
		for (ControllerDevice item : savedDevices) {
			LinearLayout panel = ui.panel(deviceRows);
			ui.heading(panel, item.label(), 17);
			if (!item.name.equals(item.label())) ui.detail(panel, "Original name · " + item.name);
			ui.detail(panel, item.description());
			TextView detailedAvailability = ui.detail(panel, "");
			Button connect = ui.button(panel, "Connect", OracleLayout.Action.PRIMARY, v -> connectToDevice(item.fingerprint));
			connect.setContentDescription("Connect to " + item.label());
			deviceCards.add(new DeviceCard(item, detailedAvailability, connect));
		}
	}

	private void updateDeviceCards() {
		if (library == null) return;
		enabled(deviceRefresh, linked && !deviceListLoading);
		// Order of precedence: first-load spinner text, then refresh failure, then an empty
		// library. An empty string hides the status line.
		String listMessage = deviceListLoading && !deviceListLoaded ? "Loading saved devices…"
				: deviceListFailed ? "Couldn’t refresh your saved devices. Try again."
				: deviceListLoaded && savedDevices.isEmpty() ? "No other devices are linked or shared with this account." : "";
		changeText(deviceListStatus, listMessage);
		visible(deviceListStatus, !listMessage.isEmpty());
		// All cards are checked against the same timestamp.
		long now = HostAccount.now();
		for (DeviceCard card : deviceCards) {
			ControllerDevice.Availability availability = card.device.availability(now);
			boolean ready = availability == ControllerDevice.Availability.READY;
			changeText(card.availability, availability.label);
			int meaningColor = ready ? ui.appearance.accent : ui.appearance.muted;
			// The colour is set only when it differs, because this runs on every 500 ms tick.
			if (card.availability.getCurrentTextColor() != meaningColor)
				card.availability.setTextColor(meaningColor);
			enabled(card.connect, ready && linked && !viewerOpening && !deviceListFailed
					&& !CaptureConsentActivity.pending);
		}
	}

	private void connectToDevice(String fingerprint) {
		if (!linked || !foreground || viewerOpening || deviceListFailed || HostService.current != null
				|| CaptureConsentActivity.pending) return;
		ControllerDevice selected = null;
		// Re-checks READY at tap time, because availability depends on the current time and the
		// list may be up to 12 s old.
		for (ControllerDevice item : savedDevices)
			if (item.fingerprint.equals(fingerprint)
					&& item.availability(HostAccount.now()) == ControllerDevice.Availability.READY) { selected = item; break; }
		if (selected == null) return;
		// viewerOpening disables every Connect button until onResume clears it, which blocks a
		// second viewer launch.
		viewerOpening = true; updateDeviceCards();
		startActivity(new Intent(this, ViewerActivity.class)
				.putExtra(ViewerActivity.DEVICE_ID, selected.fingerprint)
				.putExtra(ViewerActivity.DEVICE_LABEL, selected.label()));
	}

	private void update() {
		HostService host = HostService.current;
		// The footer exists on every page, so it is handled before the Devices-only early return.
		visible(ui.footer, host != null);
		if (library == null) return;
		// Both flags are taken before visibility changes, to detect a transition. Entering a
		// session scrolls to the top, and leaving one reloads the device list.
		boolean returningToLibrary = host == null && library.getVisibility() == View.GONE;
		boolean enteringSession = host != null && library.getVisibility() == View.VISIBLE;
		visible(library, host == null);
		visible(accountPanel, host == null);
		visible(deviceListPanel, linked);
		visible(shareActions, host == null && linked);
		changeText(hostTitle, host != null ? "Session Workspace" : "This phone");
		changeText(status, accountStatus);
		changeText(sharingStatus, host != null ? host.message : HostService.lastStatus);
		if (enteringSession) ui.scroll.scrollTo(0, 0);
		if (returningToLibrary) loadDevices();
		updateDeviceCards();
		boolean idle = linked && !busy && !savedApprovalUpdating && host == null
				&& !CaptureConsentActivity.pending;
		enabled(start, idle);
		// Depends on `start` having just been enabled or disabled above, so these two lines must
		// stay in this order.
		enabled(startControl, start.isEnabled() && PhoneInputService.current != null);
		boolean quiet = !busy && host == null;
		enabled(link, quiet);
		enabled(check, quiet);
		changeText(link, pendingLink != null ? "Continue device approval"
				: renewLink ? "Verify phone link" : "Link this phone to Oracle");
		visible(link, !linked);
		visible(check, !linked);
		boolean active = host != null && !host.controller.isEmpty();
		String activeToken = active ? host.approvalToken() : null;
		// A new or cleared approval token unticks both remember boxes, so an earlier choice never
		// carries over to a different viewer's request.
		if (!Objects.equals(shownApprovalToken, activeToken)) {
			rememberViewing.setChecked(false); rememberControl.setChecked(false);
			shownApprovalToken = activeToken;
		}
		visible(peer, active);
		SavedViewerApprovals.Viewer savedViewer = host == null ? null : host.linkedViewer();
		changeText(peer, active ? "Viewer session fingerprint\n" + host.controller
				+ (savedViewer == null ? "" : "\n\n" + viewerName(savedViewer)
						+ "\nLinked device fingerprint\n" + savedViewer.fingerprint) : "");
		// Remember options are unticked whenever they are hidden, so an invisible box can never
		// pass true to an approve call.
		boolean rememberAvailable = host != null && host.canRememberViewing();
		if (!rememberAvailable) rememberViewing.setChecked(false);
		visible(rememberViewing, rememberAvailable);
		visible(approve, host != null && host.waiting());
		boolean controlPending = host != null && host.controlRequested();
		boolean controlActive = host != null && host.controlActive();
		boolean rememberControlAvailable = host != null && host.canRememberControl();
		if (!rememberControlAvailable) rememberControl.setChecked(false);
		visible(rememberControl, rememberControlAvailable);
		visible(allowControl, controlPending);
		visible(declineControl, controlPending);
		visible(revokeControl, controlActive);
		visible(trial, controlActive);
	}

	private void visible(View view, boolean value) { view.setVisibility(value ? View.VISIBLE : View.GONE); }
	private void enabled(Button button, boolean value) { button.setEnabled(value); button.setAlpha(value ? 1 : .55f); }
	/**
	 * Skips setText when the text is unchanged. This avoids relayout and repeated accessibility
	 * announcements on the polite live regions at each 500 ms tick.
	 */
	private void changeText(TextView view, String value) {
		if (!value.contentEquals(view.getText())) view.setText(value);
	}

	private void openApproval(LinkRequest request) {
		try {
			// Only one launcher is kept. The previous one is destroyed before a new approval page
			// opens.
			if (launcher != null) launcher.destroy();
			launcher = new TwaLauncher(this);
			// Follows the app's own appearance: the system scheme when mode is SYSTEM, otherwise
			// dark or light to match the current Appearance.
			int scheme = mode == Appearance.Mode.SYSTEM ? CustomTabsIntent.COLOR_SCHEME_SYSTEM
					: (ui.appearance.dark ? CustomTabsIntent.COLOR_SCHEME_DARK
					: CustomTabsIntent.COLOR_SCHEME_LIGHT);
			launcher.launch(new TrustedWebActivityIntentBuilder(Uri.parse(request.approvalUrl()))
					.setToolbarColor(palette.header).setNavigationBarColor(ui.appearance.background).setColorScheme(scheme),
					new CustomTabsCallback(), null, null);
		} catch (RuntimeException exception) {
			// Launch failures surface as RuntimeException and are shown as a browser-required
			// dialog.
			ui.show(ui.dialog().setTitle("Browser required")
					.setMessage("Install or update Chrome, then open Oracle again.").setPositiveButton("OK", null));
		}
	}

	@Override protected void onDestroy() {
		// `destroyed` is set first, so results that worker jobs post later return early. shutdown
		// lets a running job finish, but queues no new ones.
		destroyed = true; handler.removeCallbacks(refresh); handler.removeCallbacks(refreshLink);
		handler.removeCallbacks(refreshDeviceList);
		work.shutdown(); if (launcher != null) launcher.destroy(); super.onDestroy();
	}
}
