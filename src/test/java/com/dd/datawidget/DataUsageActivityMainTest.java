/*
 * Robolectric tests that drive DataUsageActivityMain through its lifecycle and check what it
 * shows, stores and starts. Most tests go through launchController, which seeds the traffic
 * counters at 5 MiB received and 1 MiB sent before setup, so every later reading is a difference
 * from that baseline. tick then advances the main looper so the activity's periodic counter
 * updates run. Tests then change the counters or click toggles and menu items, and assert on
 * views, toasts, saved preferences, dialogs and started intents. The shadows' static state (latest
 * dialog, toast, traffic counters) is what links the action to the assertion.
 */
package com.dd.datawidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class DataUsageActivityMainTest {

	/**
	 * Bytes in one MiB; counter deltas divided by it give the shown figures, e.g. 5 * MIB / 2
	 * extra received bytes shows as "2.50 MB".
	 */
	private static final int MIB = 1024 * 1024;
	/**
	 * Store address that both the share and the rate menu items are expected to carry.
	 */
	private static final String LINK = "https://play.google.com/store/apps/details?id=com.dd.datawidget";

	/**
	 * Gives each test a fresh directory that is deleted afterwards, so the save test writes its
	 * report there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataUsageActivityMain launch() {
		return launchController().get();
	}

	/**
	 * Seeds the counters before setup(), which runs create, start and resume; without the seed the
	 * activity shows the "Uh Oh!" warning and never polls (see
	 * unsupportedCountersWarnAndDoNotPoll).
	 */
	private ActivityController<DataUsageActivityMain> launchController() {
		ShadowTrafficStats.setTotalRxBytes(5 * MIB);
		ShadowTrafficStats.setTotalTxBytes(MIB);
		return Robolectric.buildActivity(DataUsageActivityMain.class).setup();
	}

	/**
	 * Runs main-looper tasks that fall due within millis and moves the clock on by that much,
	 * which is what fires the activity's posted counter updates.
	 */
	private static void tick(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Throws NullPointerException when no alert dialog has been shown, so callers use it only
	 * after one is expected.
	 */
	private static CharSequence dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
	}

	/**
	 * The first launch shows the intro dialog; clearing the latest dialog and launching again
	 * within the same test proves that a second launch shows none. The wifi and data toggles start
	 * checked and the bluetooth toggle unchecked, following the device state Robolectric reports
	 * by default.
	 */
	@Test
	public void launchShowsScreenInfoOnceAndDeviceStates() {
		DataUsageActivityMain a = launch();
		assertTrue(a.findViewById(R.id.bargraph).isShown());
		assertEquals(R.anim.animout, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
		assertEquals(a.getString(R.string.titoloiniziale), dialogTitle());
		assertEquals(7, shadowOf(a).getOptionsMenu().size());
		assertTrue(((ToggleButton) a.findViewById(R.id.wifitoggle)).isChecked());
		assertTrue(((ToggleButton) a.findViewById(R.id.datatoggle)).isChecked());
		assertFalse(((ToggleButton) a.findViewById(R.id.bluetoggle)).isChecked());

		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void launchAndBluetoothToggleWorkWithoutMobileRadioOrBluetooth() {
		// This first launch serves only to reach the ConnectivityManager; removing mobile network
		// info and marking bluetooth unsupported only take effect on the second launch below.
		ConnectivityManager cm = (ConnectivityManager) launch().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		DataUsageActivityMain a = launch();
		assertFalse(((ToggleButton) a.findViewById(R.id.datatoggle)).isChecked());
		ToggleButton blue = a.findViewById(R.id.bluetoggle);
		blue.performClick();
		assertFalse(blue.isChecked());
	}

	@Test
	public void unsupportedCountersWarnAndDoNotPoll() {
		// Built without launchController, so the counters are left unseeded. Ten seconds of ticks
		// would cover any polling, yet RX stays unassigned and the text stays empty.
		DataUsageActivityMain a = Robolectric.buildActivity(DataUsageActivityMain.class).setup().get();
		assertEquals("Uh Oh!", dialogTitle());
		tick(10000);
		assertNull(a.RX);
		assertEquals("", ((TextView) a.findViewById(R.id.RX)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void countersShowTrafficSinceOpenAndGraphDrawsBothBars() {
		DataUsageActivityMain a = launch();
		assertNull(a.RX);
		tick(1000);
		assertEquals("0.00 MB", a.RX.getText().toString());
		assertEquals("0.00 MB", a.TX.getText().toString());

		ShadowTrafficStats.setTotalRxBytes(5 * MIB + 5 * MIB / 2);
		ShadowTrafficStats.setTotalTxBytes(MIB + MIB / 4);
		tick(3000);
		assertEquals("2.50 MB", a.RX.getText().toString());
		assertEquals("0.25 MB", a.TX.getText().toString());

		View g = a.findViewById(R.id.bargraph);
		Bitmap bitmap = Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888);
		g.draw(new Canvas(bitmap));
		assertEquals(0xFF99CC00, bitmap.getPixel(g.getWidth() / 4, g.getHeight() / 10));
		assertEquals(0xFFFFBB33, bitmap.getPixel(g.getWidth() * 3 / 4, g.getHeight() - 41));
		assertTrue(bitmap.getPixel(g.getWidth() * 3 / 4, g.getHeight() / 2) != 0xFFFFBB33);
	}

	@Test
	public void tappingABarToastsReceivedAndSent() {
		DataUsageActivityMain a = launch();
		// Deltas from the 5/1 MiB baseline are 2 MiB received and 0.5 MiB sent. The toast shows
		// them with one decimal, unlike the two-decimal counters.
		ShadowTrafficStats.setTotalRxBytes(7 * MIB);
		ShadowTrafficStats.setTotalTxBytes(MIB + MIB / 2);
		tick(1000);
		View g = a.findViewById(R.id.bargraph);
		long t = SystemClock.uptimeMillis();
		float x = g.getWidth() / 4f, y = g.getHeight() / 2f;
		// Both DOWN and UP are sent because the stub graph reports a tap only on ACTION_UP. The
		// point (w/4, h/2) lies inside the first, full-height bar.
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(a.getString(R.string.datigraphclick) + "2.0MB " + a.getString(R.string.datigraphclickup) + "0.5MB",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wifiToggleSwitchesWifiAndStoresKey() {
		DataUsageActivityMain a = launch();
		WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		View toggle = a.findViewById(R.id.wifitoggle);
		// Wifi starts enabled, so the first click turns it off and stores false under KEY; the
		// second click reverses both.
		toggle.performClick();
		assertFalse(wifi.isWifiEnabled());
		assertEquals(a.getString(R.string.wifioff), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs(a).getBoolean("KEY", true));
		toggle.performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(a.getString(R.string.wifion), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs(a).getBoolean("KEY", false));
	}

	@Test
	public void dataToggleOffAndOnReturnAndStoreData() {
		DataUsageActivityMain a = launch();
		View toggle = a.findViewById(R.id.datatoggle);
		toggle.performClick();
		assertEquals(a.getString(R.string.tregoff), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs(a).getBoolean("DATA", true));
		// Clearing the toast makes the null check below show that the second click produced no
		// toast at all, not just a different one.
		ShadowToast.reset();
		toggle.performClick();
		// setMobileDataEnabled is absent on SDK 35, so no tregon toast comes
		assertNull(ShadowToast.getLatestToast());
		assertTrue(prefs(a).getBoolean("DATA", false));
	}

	@Test
	public void bluetoothToggleSwitchesAdapterAndStoresBlue() {
		DataUsageActivityMain a = launch();
		View toggle = a.findViewById(R.id.bluetoggle);
		// Bluetooth starts off, so the first click enables the adapter and stores true under BLUE.
		toggle.performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(a.getString(R.string.bluetoothon), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs(a).getBoolean("BLUE", false));
		toggle.performClick();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(a.getString(R.string.bluetoothoff), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs(a).getBoolean("BLUE", true));
	}

	@Test
	public void locationDialogOpensSettingsOrCloses() {
		DataUsageActivityMain a = launch();
		a.findViewById(R.id.gpstoggle).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.titleDialoggeo), dialogTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// tick(0) runs the messages that the dialog button posted, so its handler has acted before
		// the assertions. getNextStartedActivity removes the intent it returns.
		tick(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		a.findViewById(R.id.gpstoggle).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tick(0);
		assertFalse(dialog.isShowing());
		// The positive case's intent was already taken above, so null here means the negative
		// button started nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void infoMenuShowsInfoDialog() {
		DataUsageActivityMain a = launch();
		// Clearing the intro dialog from launch ensures the dialog checked below comes from the
		// menu; clickMenuItem returns true when the item was handled.
		ShadowAlertDialog.reset();
		assertTrue(shadowOf(a).clickMenuItem(R.id.item1));
		assertEquals(a.getString(R.string.messaggioiniziale),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void saveWritesReportAfterFirstTickAndToastsErrorBefore() throws Exception {
		DataUsageActivityMain a = launch();
		// Points the report at the temporary file so the test can read back exactly what was
		// written.
		a.myFile = tmp.newFile("ReportData.txt");
		shadowOf(a).clickMenuItem(R.id.scrivi);
		// Before the first tick there is no reading, so saving shows a different toast and writes
		// nothing.
		assertFalse(ShadowToast.getTextOfLatestToast().startsWith("File salvato"));
		assertEquals(0, a.myFile.length());

		// After one tick the received delta is 1 MiB and sent is 0. The saved text embeds the
		// activity's own timestamp field now.
		ShadowTrafficStats.setTotalRxBytes(6 * MIB);
		tick(1000);
		shadowOf(a).clickMenuItem(R.id.scrivi);
		assertEquals("Totale Megabyte registrati in data " + a.now + "\n1.00 MB Scaricati\n0.00 MB Trasferiti",
				new String(Files.readAllBytes(a.myFile.toPath()), "UTF-8"));
		assertEquals("File salvato nella SD 'ReportData.txt'", ShadowToast.getTextOfLatestToast());
		// Saving blanks the received counter until the next poll; three more seconds of ticks
		// restore "1.00 MB".
		assertEquals(" ", a.RX.getText().toString());
		tick(3000);
		assertEquals("1.00 MB", a.RX.getText().toString());
	}

	@Test
	public void readMenuViewsReportAsText() {
		DataUsageActivityMain a = launch();
		shadowOf(a).clickMenuItem(R.id.leggi);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The view intent uses the fixed /sdcard path, not myFile, so no file has to exist for
		// this test.
		assertEquals(Uri.fromFile(new File("/sdcard/ReportData.txt")), intent.getData());
		assertEquals("text/*", intent.getType());
		assertEquals("Apertura file 'ReportData.txt'", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareMenuOffersStoreLink() {
		DataUsageActivityMain a = launch();
		shadowOf(a).clickMenuItem(R.id.condividi);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Condividi con", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the actual ACTION_SEND intent as its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rateMenuViewsStoreLink() {
		DataUsageActivityMain a = launch();
		shadowOf(a).clickMenuItem(R.id.voto);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(LINK), intent.getData());
	}

	@Test
	public void contactMenuShowsMailDialog() {
		DataUsageActivityMain a = launch();
		shadowOf(a).clickMenuItem(R.id.contactme);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.contact), shadowOf(dialog).getTitle());
		assertEquals("Email: developer@example.com", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		ImageView image = dialog.findViewById(R.id.image);
		// Checks that the image was created from the preview drawable resource, not just that some
		// image is set.
		assertEquals(R.drawable.previeww, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	@SuppressWarnings("removal")
	public void quitMenuExitsWithZero() {
		DataUsageActivityMain a = launch();
		// Starts at -1 so that reading 0 afterwards proves the exit call happened with status 0.
		final int[] status = { -1 };
		// The security manager intercepts the activity's System.exit. checkPermission allows
		// everything, so the manager can later be removed with setSecurityManager(null).
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				// The code is recorded before throwing, because the exception unwinds out of
				// System.exit and stops the JVM from exiting.
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			shadowOf(a).clickMenuItem(R.id.quit);
		} catch (SecurityException expected) {
		} finally {
			// Removed in finally so that later tests never run under this manager, whatever the
			// click throws.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
	}

	@Test
	public void backFinishesWithTransitionAndPollingEndsWithTheScreen() {
		// The controller is kept so the test can pause, stop and destroy the activity after the
		// back press.
		ActivityController<DataUsageActivityMain> controller = launchController();
		DataUsageActivityMain a = controller.get();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(R.anim.animout, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.anim, shadowOf(a).getPendingTransitionExitAnimationResourceId());
		// Once the screen is destroyed, ten seconds of ticks still leave RX null, since no tick
		// ran before destruction and the polling ends with the screen.
		controller.pause().stop().destroy();
		tick(10000);
		assertNull(a.RX);
	}

	@Test
	public void analyticsStartAndStopArePaired() {
		ActivityController<DataUsageActivityMain> controller = Robolectric
				.buildActivity(DataUsageActivityMain.class).setup();
		// setup() runs onStart and stop() runs onStop, which should log exactly one start line and
		// then one stop line through the EasyTracker stub.
		controller.pause().stop();
		assertEquals(2, ShadowLog.getLogsForTag("EasyTracker").size());
		assertEquals("activityStart " + DataUsageActivityMain.class.getName(),
				ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
		assertEquals("activityStop " + DataUsageActivityMain.class.getName(),
				ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
	}

	/**
	 * Reads the same private preferences file the activity writes, under its PREFS_NAME;
	 * Robolectric clears it between tests.
	 */
	private static SharedPreferences prefs(DataUsageActivityMain a) {
		return a.getSharedPreferences(DataUsageActivityMain.PREFS_NAME, Context.MODE_PRIVATE);
	}
}
