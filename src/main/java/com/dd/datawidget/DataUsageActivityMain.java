/*
 * Shows how many megabytes the device has received and sent since this screen was created, as two
 * text labels and a two-bar graph, and offers toggle buttons for Wi-Fi, mobile data and Bluetooth
 * plus a shortcut to the location settings. onCreate records the TrafficStats totals as baselines
 * and starts a Runnable on the main-thread Handler; each run subtracts the baselines, redraws, and
 * reposts itself every 3 seconds until onDestroy removes it. Each toggle handler reads the
 * button's new checked state, asks the system service to match it, and writes that state as a
 * boolean into the shared "MyPreferences" file. The options menu saves the current label texts to
 * a fixed file on external storage, opens that file, or shares, rates, shows contact details or
 * quits.
 */
package com.dd.datawidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class DataUsageActivityMain extends Activity {
	
	ToggleButton wifitoggle, datatoggle, bluetoggle, airtoggle;// pulsante
																// accensione e
																// spegnimento
																// localizzatore
																// Wi-Fi
	public WifiManager wifiManager;
	SharedPreferences.Editor editor;
	/**
	 * Opened on PREFS_NAME in onCreate; the toggle handlers fetch the same file again on their own
	 * instead of using this field.
	 */
	public SharedPreferences sPref;
	public SharedPreferences sPrefdata;
	/**
	 * Shared preference file holding the booleans KEY (Wi-Fi), DATA (mobile data) and BLUE
	 * (Bluetooth). It is separate from the activity-private file read by isFirstTime.
	 */
	static final String PREFS_NAME = "MyPreferences";
	/**
	 * Fixed external-storage path that the save item writes and the read item opens.
	 */
	public File myFile;
	/**
	 * Set once in onCreate, so a saved report carries the time the screen was created, not the
	 * time of saving.
	 */
	public Date now;
	/**
	 * Assigned only inside mRunnable, so these stay null until the first tick, and for good if the
	 * traffic counters are unsupported.
	 */
	public TextView RX;
	public TextView TX;
	public BarGraph g;

	/**
	 * Created on the main thread while the activity is built, so posted runnables run on the UI
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Byte totals captured in onCreate; every displayed figure is current total minus these.
	 */
	public long mStartRX = 0;
	public long mStartTX = 0;

	@Override
	@SuppressLint({ "NewApi", "SdCardPath" })
	public void onCreate(Bundle savedInstanceState) {

		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.totalusage);
		overridePendingTransition(R.anim.animout, R.anim.anim);

		// Messaggio informativo alla prima esecuzione
		if (isFirstTime()) {

			// Runs only on the first launch, because isFirstTime has already stored its flag
			// before the dialog is built.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(getResources().getString(R.string.titoloiniziale));
			builder.setMessage(getResources().getString(
					R.string.messaggioiniziale));
			builder.setInverseBackgroundForced(true);

			builder.setPositiveButton(
					getResources().getString(R.string.okiniziale),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}

		// The baselines that mRunnable subtracts, also read for the UNSUPPORTED check.
		this.mStartRX = TrafficStats.getTotalRxBytes();
		this.mStartTX = TrafficStats.getTotalTxBytes();
		// If either counter is unsupported, polling never starts, so the labels and graph stay
		// empty.
		if (mStartRX == TrafficStats.UNSUPPORTED
				|| mStartTX == TrafficStats.UNSUPPORTED) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Uh Oh!");
			alert.setMessage("Il tuo device non supporta il monitoraggio del flusso dei dati.");
			alert.show();
		} else {
			// First tick after 1 second; mRunnable then reschedules itself every 3 seconds.
			mHandler.postDelayed(mRunnable, 1000);
		}

		// Wifi -> creo un'istanza wifimanager e uno togglebutton
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Toggles show the radio states only as of creation and are not refreshed when those
		// states change elsewhere.
		ToggleButton wifiToggle = (ToggleButton) findViewById(R.id.wifitoggle);
		wifiToggle.setChecked(wifiManager.isWifiEnabled());

		// Dati -> creo un'istanza connemanager e uno togglebutton
		ConnectivityManager dataManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getNetworkInfo(TYPE_MOBILE) returns null on devices without a mobile radio.
		NetworkInfo mobileState = dataManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		ToggleButton datatoggle = (ToggleButton) findViewById(R.id.datatoggle);
		datatoggle.setChecked(mobileState != null && mobileState.isConnectedOrConnecting());

		// Bluetooth
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		ToggleButton bluetoggle = (ToggleButton) findViewById(R.id.bluetoggle);
		bluetoggle.setChecked(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
		
		// Gps
		this.sPref = this.getSharedPreferences(DataUsageActivityMain.PREFS_NAME,
				Context.MODE_PRIVATE);

		// Salvataggio dei dati nella SD
		this.myFile = new File("/sdcard/ReportData.txt");

		// creo data
		this.now = new Date();

	}
	

	
	/**
	 * Reads RanBefore from the activity-private preferences. On the first call it is false, so
	 * true is written with a synchronous commit and true is returned; every later call reads true
	 * and returns false.
	 */
	private boolean isFirstTime() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		boolean ranBefore = preferences.getBoolean("RanBefore", false);
		if (!ranBefore) {
			// first time
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("RanBefore", true);
			editor.commit();
		}
		return !ranBefore;
	}

	/**
	 * Click handler for the Wi-Fi toggle; v must be a ToggleButton. KEY stores the button's state,
	 * not the result of setWifiEnabled, whose return value is not checked.
	 */
	@SuppressLint("NewApi")
	public void wifi(View v) {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean wifion = ((ToggleButton) v).isChecked();
		if (wifion == true) {
			wifiManager.setWifiEnabled(true);
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.wifion),
					Toast.LENGTH_LONG).show();
			SharedPreferences sPref = getSharedPreferences(PREFS_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putBoolean("KEY", true);
			// apply writes in the background, unlike the commit in isFirstTime.
			ed.apply();
		} else {
			wifiManager.setWifiEnabled(false);
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.wifioff),
					Toast.LENGTH_LONG).show();
			SharedPreferences sPref = getSharedPreferences(PREFS_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putBoolean("KEY", false);
			ed.apply();
		}

	}

	/**
	 * Click handler for the mobile-data toggle. setMobileDataEnabled is not part of the public
	 * ConnectivityManager API, so it is looked up and called by reflection, and any failure is
	 * only printed.
	 */
	@SuppressLint("NewApi")
	public void data(View v) {

		ConnectivityManager dataManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		boolean dataon = ((ToggleButton) v).isChecked();
		if (dataon == true) {
			try {
				Method dataMtd = ConnectivityManager.class.getDeclaredMethod(
						"setMobileDataEnabled", boolean.class);
				// Lets the reflective call go ahead even if the method is not publicly accessible.
				dataMtd.setAccessible(true);
				dataMtd.invoke(dataManager, true);// ACTIVATE

				// This toast is inside the try, so it appears only when the call succeeded.
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.tregon),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {

				e.printStackTrace();
			}
			// DATA is stored as true even when the reflective call threw.
			SharedPreferences sPrefdata = getSharedPreferences(PREFS_NAME,
					MODE_PRIVATE); // ACTIVATE
			SharedPreferences.Editor ed1 = sPrefdata.edit();
			ed1.putBoolean("DATA", true);
			ed1.apply();
		} else {

			// deactivate
			try {
				Method dataMtd = ConnectivityManager.class.getDeclaredMethod(
						"setMobileDataEnabled", boolean.class);
				dataMtd.setAccessible(false);
				dataMtd.invoke(dataManager, false);
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}

			// Outside the try, so the "off" toast appears even if the call failed.
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.tregoff),
					Toast.LENGTH_LONG).show();
			SharedPreferences sPrefdata = getSharedPreferences(PREFS_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor ed1 = sPrefdata.edit();
			ed1.putBoolean("DATA", false);
			ed1.apply();
		}

	}

	/**
	 * Click handler for the Bluetooth toggle; enable and disable return before the adapter
	 * finishes changing state, and BLUE records the requested state.
	 */
	@SuppressLint("NewApi")
	public void blue(View v) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		boolean blueon = ((ToggleButton) v).isChecked();
		// No adapter means no Bluetooth hardware: the toggle goes back off.
		if (mBluetoothAdapter == null) {
			((ToggleButton) v).setChecked(false);
		} else if (blueon == true) {
			mBluetoothAdapter.enable();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.bluetoothon),
					Toast.LENGTH_LONG).show();
			SharedPreferences sPref = getSharedPreferences(PREFS_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putBoolean("BLUE", true);
			ed.apply();
		} else {
			mBluetoothAdapter.disable();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.bluetoothoff),
					Toast.LENGTH_LONG).show();
			SharedPreferences sPref = getSharedPreferences(PREFS_NAME,
					MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putBoolean("BLUE", false);
			ed.apply();
		}

	}
	
	/**
	 * Nothing here switches location on or off; the positive button only opens the system
	 * location-settings screen.
	 */
	@SuppressLint("NewApi")
	public void gps(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getResources().getString(R.string.titleDialoggeo));
		builder.setMessage(getResources().getString(R.string.messaggiogeo));
		builder.setInverseBackgroundForced(true);

		builder.setPositiveButton(
				getResources().getString(R.string.sidialog),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							Intent gpsOptionsIntent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(gpsOptionsIntent);
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.nodialog),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each menu id is handled by its own block that returns at once, so the first matching block
	 * wins. Ids not matched fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Repeats the first-run information dialog on demand.
		if (item.getItemId() == R.id.item1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(getResources().getString(R.string.titoloiniziale));
			builder.setMessage(getResources().getString(
					R.string.messaggioiniziale));
			builder.setInverseBackgroundForced(true);

			builder.setPositiveButton(
					getResources().getString(R.string.okiniziale),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		switch (item.getItemId()) {

		case R.id.scrivi:
			try {
				// createNewFile does nothing if the file exists; the FileOutputStream then
				// truncates it, so each save replaces the previous report with three lines: date,
				// received, sent.
				myFile.createNewFile();

				FileOutputStream fOut = new FileOutputStream(myFile);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				try {
					myOutWriter.append("Totale Megabyte registrati in data "
							+ this.now);
					myOutWriter.append('\n');
					myOutWriter.append(this.RX.getText() + " Scaricati");
					myOutWriter.append('\n');
					myOutWriter.append(this.TX.getText() + " Trasferiti");

					// Closing the writer flushes its buffered text; the finally still closes the
					// raw stream if an append throws.
					myOutWriter.close();
				} finally {
					fOut.close();
				}
				Toast.makeText(this.getApplicationContext(),
						"File salvato nella SD 'ReportData.txt'",
						Toast.LENGTH_SHORT).show();
				// Blanked after saving, but the next tick refills them within 3 seconds, since the
				// baselines are not reset.
				this.RX.setText(" ");
				this.TX.setText(" ");
			} catch (Exception ex) {

				// Any failure, including null labels before the first tick or an unwritable path,
				// ends up as a toast with the exception message.
				Toast toast = Toast.makeText(this.getApplicationContext(),
						ex.getMessage(), Toast.LENGTH_SHORT);
				toast.show();
			}
			return true;
		}
		switch (item.getItemId()) {
		case R.id.leggi:
			// Hands the file to any app that accepts ACTION_VIEW for a text type; the toast
			// follows the launch.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(this.myFile), "text/*");
			this.startActivity(intent);
			Toast.makeText(this.getApplicationContext(),
					"Apertura file 'ReportData.txt'", Toast.LENGTH_SHORT)
					.show();
			return true;
		}
		switch (item.getItemId()) {
		case R.id.condividi:
			// Plain-text share through a chooser, carrying the store page address and a subject
			// line.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent
					.putExtra(
							android.content.Intent.EXTRA_TEXT,
							"https://play.google.com/store/apps/details?id=com.dd.datawidget");
			shareIntent
					.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							"Monitorizza i tuoi dati mobili con Fast Data Information");
			startActivity(Intent.createChooser(shareIntent, "Condividi con"));

			return true;
		}
		switch (item.getItemId()) {
		case R.id.voto:
			// Opens the app's store page with a generic view intent.
			String link = "https://play.google.com/store/apps/details?id=com.dd.datawidget";
			startActivity(new Intent(
					android.content.Intent.ACTION_VIEW, Uri
							.parse(link)));

			return true;
		}
		switch (item.getItemId()) {
		case R.id.contactme:
			// Custom dialog built from the maildialog layout; its text and image views are filled
			// before showing.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.maildialog);
			dialog.setTitle(getResources().getString(R.string.contact));

			// set the custom dialog components - text and image
			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setText("Email: developer@example.com");
			ImageView image = (ImageView) dialog.findViewById(R.id.image);
			image.setImageResource(R.drawable.previeww);

			dialog.show();

			return true;
		}
		switch (item.getItemId()) {
		case R.id.quit:
			// Ends the whole process immediately, so the remaining lifecycle callbacks do not run.
			System.exit(0);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Polls the traffic counters. Example: a baseline of 10,485,760 received bytes and a current
	 * total of 15,728,640 give 5,242,880 bytes, divided by 1,048,576 and shown as "5.00 MB".
	 */
	public final Runnable mRunnable = new Runnable() {

		@Override
		@SuppressLint("NewApi")
		public void run() {
			// Views are looked up again on every tick and stored in the fields that the save
			// action reads.
			DataUsageActivityMain.this.RX = (TextView) findViewById(R.id.RX);
			DataUsageActivityMain.this.TX = (TextView) findViewById(R.id.TX);
			long rxBytes = TrafficStats.getTotalRxBytes()
					- DataUsageActivityMain.this.mStartRX;
			DataUsageActivityMain.this.RX.setText(String.format("%.2f MB",
					rxBytes / (1024.0f * 1024.0f)));
			long txBytes = TrafficStats.getTotalTxBytes()
					- DataUsageActivityMain.this.mStartTX;
			DataUsageActivityMain.this.TX.setText(String.format("%.2f MB",
					txBytes / (1024.0f * 1024.0f)));

			// Scheduled before the graph is rebuilt; onDestroy's removeCallbacks is what stops the
			// chain.
			mHandler.postDelayed(mRunnable, 3000);

			// A new two-bar list replaces the graph's bars on each tick, one bar for received and
			// one for sent, each with its own color.
			ArrayList<Bar> points = new ArrayList<Bar>();
			Bar dataR = new Bar();
			dataR.setColor(Color.parseColor("#99CC00"));

			dataR.setName(getResources().getString(R.string.totscaricati));
			dataR.setValue(rxBytes / (1024.0f * 1024.0f));

			Bar datatra = new Bar();
			datatra.setColor(Color.parseColor("#FFBB33"));
			datatra.setName(getResources().getString(R.string.tottrasferiti));
			datatra.setValue(txBytes / (1024.0f * 1024.0f));
			
			points.add(dataR);
			points.add(datatra);
			DataUsageActivityMain.this.g = (BarGraph) findViewById(R.id.bargraph);
			DataUsageActivityMain.this.g.setBars(points);
			
			// Reset on each tick, so the toast reports the rxBytes and txBytes captured in that
			// tick; the bar index is ignored, and both bars show the same message.
			g.setOnBarClickedListener(new BarGraph.OnBarClickedListener() {
				@Override
				public void onClick(int index) {
					Toast.makeText(
							DataUsageActivityMain.this,
							""
									+ getResources().getString(
											R.string.datigraphclick)
									+ rxBytes / (1024.0f * 1024.0f) + "MB"
									+ " "
									+ getResources().getString(
											R.string.datigraphclickup)
									+ txBytes / (1024.0f * 1024.0f) + "MB",
							Toast.LENGTH_LONG).show();
				}
			});

		}

	};
	// ANALYTICS
	@Override
    public void onStart() {
        super.onStart();
        // Analytics session start and stop are paired with onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mRunnable reposts itself, so polling ends only here.
        mHandler.removeCallbacks(mRunnable);
    }
    @Override
	public void onBackPressed() {
    	// The transition is overridden right after finish, so closing uses the same animation pair
    	// as opening in onCreate.
    	finish();
    	overridePendingTransition(R.anim.animout, R.anim.anim);
	}

}
