/*
 * Keeps app-wide state in public static fields: login flags, user id, location, notification
 * counters, service endpoints and timeouts. It also wraps the default SharedPreferences to store
 * the login state. Constructing an instance with a Context loads the stored flags and user id into
 * the statics. The setters each commit a single key. signout resets the statics and wipes the
 * stored preferences.
 */
package com.dorravan;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.URL;

/**
 * Used as a plain object through its Context constructor rather than launched as a screen.
 */
public class Settings extends Activity {

	public static String UserId;
	public static boolean KeepLoggedIn, IsLoggedIn, IsRedirect;
	public static double Latitude = 0, Longitude = 0;
	public static Notification notification;

	private static String Domain = "https://www.rideshare-portal.example/";
	/**
	 * Unread-notification counters; for example, SentNotification_Act subtracts
	 * SelectedSentPoolNotification from SentNotifications and then zeroes the selected count.
	 */
	public static int ReceivedNotifications = 0, SentNotifications = 0, CompletedPoolNotifications = 0, SelectedTripReceivedNotification = 0;

	public static int ConfirmedPoolNotification = 0, SelectedConfirmedPoolNotification = 0;
	public static int SentPoolNotification = 0, SelectedSentPoolNotification = 0;
	public static int RejectPoolNotification = 0, SelectedRejectPoolNotification = 0;
	public static int AcceptPoolNotification = 0, SelectedAcceptPoolNotification = 0;

	/**
	 * Both values are milliseconds: 20000 is 20 s per request, and 3*60000 is 180000, or 3
	 * minutes.
	 */
	public static int RequestTimeOut = 20000, NotificationRepeatTime = 3*60000;
	/**
	 * The endpoint strings are built once from Domain when the class loads.
	 */
	public static String ServiceURL = Domain + "api/index.php";
	public static String PhotoUploadUrl = Domain+"api/PhotoUpload.php?";
	public static String UserPhotoUrl = Domain+"api/";
	public static String MapUrl = Domain+"api/map.php?";

	public static int AllowedPassengersAgainstSeat = 5;
	public static boolean IsNotificationClear = false;
    public static boolean ISOTPAuthenticationDone = true; 
    public static boolean IsProfileCreated = true; 
	/**
	 * Only assigned in setPreference, so the setters need an instance that was built through the
	 * constructor.
	 */
	SharedPreferences preference;
	SharedPreferences.Editor PreferenceEditor;

	//Check for logged in user
	public Settings(Context context) {
		setPreference(context);
	}

	public void setPreference(Context context) {
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		KeepLoggedIn = preference.getBoolean("KeepLoggedIn", false);
		IsLoggedIn = preference.getBoolean("IsLoggedIn", false);
		IsRedirect = preference.getBoolean("IsRedirect", false);
		UserId = preference.getString("UserId", null);
	}

	// This method set the (variable) to passed value(value)
	public void setBoolean(String VariableName, boolean Value) {
		// commit writes the change synchronously before returning.
		PreferenceEditor = preference.edit();
		PreferenceEditor.putBoolean(VariableName, Value);
		PreferenceEditor.commit();
	}

	public void setInt(String VariableName, int Value) {
		PreferenceEditor = preference.edit();
		PreferenceEditor.putInt(VariableName, Value);
		PreferenceEditor.commit();
	}

	// This method set the (variable) to passed value(value)
	public void setString(String VariableName, String Value) {
		PreferenceEditor = preference.edit();
		PreferenceEditor.putString(VariableName, Value);
		PreferenceEditor.commit();
	}

	//sends the user to the login screen when not logged in
	public void resume(Context context) {
		// Reads the static flag as last loaded or set. The cast requires the context to be an
		// Activity, which finish() then closes after launching Login_Act.
		if (!IsLoggedIn) {
			Intent SettingsIntent = new Intent(context, Login_Act.class);
			context.startActivity(SettingsIntent);
			((Activity) context).finish();
		}
	}

	/**
	 * Changes only the stored value; the static IsLoggedIn keeps its value until the next
	 * setPreference call.
	 */
	public void pause() {
		if (!KeepLoggedIn) {
			setBoolean("IsLoggedIn", false);
		}
	}

	/**
	 * Blocking network fetch of the image at url; any failure prints the exception and returns
	 * null.
	 */
	public Drawable LoadImage(String url) {
		Drawable d;
		try (InputStream is = (InputStream) new URL(url).getContent()) {
			d = Drawable.createFromStream(is, "src name");
		} catch (Exception e) {
			System.out.println("Exc=" + e);
			return null;
		}
		return d;
	}

	public void signout() {
		KeepLoggedIn = false;
	    IsLoggedIn = false;
	    IsRedirect = false;
	    Latitude = 0.0;
	    Longitude = 0.0;
	    UserId = null;
	    
	    PreferenceEditor = preference.edit();
	    // clear() removes every key in the default preferences, not only the login keys.
	    PreferenceEditor.clear();
	    PreferenceEditor.commit();
	}
	
	public void signoutAndExit(Activity act) {
		signout();
		
	    // Finishes the given activity, then moves its task to the background.
	    act.finish();
	    act.moveTaskToBack(true);
	}
}
