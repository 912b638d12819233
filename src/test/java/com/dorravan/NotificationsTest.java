package com.dorravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationsTest extends PortalTestBase {

	NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** One run of the service, as the alarm starts it. */
	void runService() throws Exception {
		DorraVanNotificationService service = Robolectric.buildService(DorraVanNotificationService.class).create().startCommand(0, 1).get();
		((Thread) service.ldr).join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ann's trip invites Bob's ride; returns Bob's ride id. */
	String annInvitesBob(String ann, String bob) throws Exception {
		String ride = pool("NeedRide", bob, "Airport", 1);
		String trip = pool("OfferRide", ann, "Airport", 2);
		call("InviteToTrip", "UserId", ann, "TripId", trip, "RideId", "[\"" + ride + "\"]", "RequestedBy", "Driver",
				"SelectedDefaultUserId", "[]", "DefaultMatchTime", "[]");
		return ride;
	}

	String badge(android.app.Activity screen, int id) {
		TextView badge = (TextView) screen.findViewById(id);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "hidden";
	}

	@Test
	public void theServicePostsUnreadInvitationsAndTheTabBadgeShowsThem() throws Exception {
		String bob = newUser("bob");
		loginAs(bob);
		runService();
		assertNull(shadowOf(notifications()).getNotification(1));

		Active_Pool_Act pools = open(Active_Pool_Act.class);
		assertEquals("hidden", badge(pools, R.id.BadgeSentReceived));
		annInvitesBob(newUser("ann"), bob);
		runService();
		Notification posted = shadowOf(notifications()).getNotification(1);
		assertNotNull(posted);
		assertEquals("You have 1 unread notifications from DorraVan.", shadowOf(posted).getContentText().toString());
		assertEquals("1", badge(pools, R.id.BadgeSentReceived));
		assertEquals("1", badge(open(Completed_Pool_Act.class), R.id.BadgeSentReceived));
	}

	@Test
	public void homeFromTheNotificationClearsItAndTheReceivedListLowersTheCounts() throws Exception {
		String bob = newUser("bob");
		String ride = annInvitesBob(newUser("ann"), bob);
		loginAs(bob);
		runService();

		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), UserPreferenceActivity.class);
		fromNotification.putExtra("NotificationID", "1");
		open(UserPreferenceActivity.class, fromNotification);
		assertNull(shadowOf(notifications()).getNotification(1));

		Active_Pool_Act pools = open(Active_Pool_Act.class);
		waitForRows(pools);
		assertEquals(0x8895E810, ((ColorDrawable) row(pools, 0).getBackground()).getColor());
		list(pools).performItemClick(row(pools, 0), 0, 0);
		My_Active_Pool_Act pool = follow(pools, My_Active_Pool_Act.class);
		assertEquals("1", badge(pool, R.id.BadgeReceivedNotification));

		pool.displayReceivedNotification(null);
		ReceivedNotification_Act received = follow(pool, ReceivedNotification_Act.class);
		assertEquals(ride, received.getIntent().getStringExtra("RideId"));
		assertEquals(0, Settings.ReceivedNotifications);
		waitForRows(received);
		runService();
		assertEquals(0, call("getNotification", "UserId", bob).getAsJsonObject("Response").get("ReceivedNotification").getAsInt());
		assertEquals("hidden", badge(received, R.id.BadgeSentReceived));
	}

	@Test
	public void theApplicationSchedulesTheService() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(Settings.NotificationRepeatTime, alarm.getIntervalMs());
		assertEquals(DorraVanNotificationService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
