package com.dorravan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;

/**
 * Base of every screen: keeps the Settings of the logged-in user, sends a screen that needs a
 * logged-in user (shouldResume) back to login, and holds the last offered ride for Trip_View_Act.
 */
public class clsBase extends Activity {

	Settings settings;
	/**
	 * When true, onResume passes the screen to settings.resume, which sends it to login if the
	 * user is not logged in.
	 */
	boolean shouldResume = true;
	/**
	 * Static, so the last offered ride outlives the screen that loaded it and is shared by every
	 * screen in the process.
	 */
	static clsOfferRideResponse OfferRideResponse;
	static clsLoginRequest OfferRideRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shouldResume) {
			settings.resume(this);
		}
	}

	public void displayAlert(String title, String message) {
		AlertDialog Alert = new AlertDialog.Builder(this).create();
		Alert.setTitle(title);
		Alert.setMessage(message);
		// The empty listener only lets OK dismiss the dialog.
		Alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		Alert.show();
	}

	public boolean checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null with no network, so it is checked before the other two
		// calls.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}
}
