/*
 * Registers the service alarm each time the process is created. Because the PendingIntent uses the
 * same intent and request code 0, the alarm is replaced rather than duplicated.
 */
package com.dorravan;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.testflightapp.lib.TestFlight;

/**
 * Application entry point that starts TestFlight once per process and repeats the notification
 * service every Settings.NotificationRepeatTime.
 */
public class DorraVanApplication  extends Application {
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
        
        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device; the first start
        // is due immediately, then every NotificationRepeatTime milliseconds.
        PendingIntent service = PendingIntent.getService(this, 0, new Intent(this, DorraVanNotificationService.class), 0);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(), Settings.NotificationRepeatTime, service);
    }

}
