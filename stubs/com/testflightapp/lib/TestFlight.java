package com.testflightapp.lib;

import android.app.Application;

/**
 * Stand-in for the TestFlight beta-test SDK, which no registry serves: takeOff does nothing, so
 * the app starts without the beta-test service.
 */
public class TestFlight {

	public static void takeOff(Application application, String appToken) {
	}
}
