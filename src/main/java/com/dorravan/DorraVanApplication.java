package com.dorravan;

import android.app.Application;

import com.testflightapp.lib.TestFlight;

/**
 * Application entry point that starts TestFlight once per process.
 */
public class DorraVanApplication  extends Application {
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
        
    }

}
