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
		// startCommand runs one pass of the service. Joining its loader thread and idling the main
		// looper lets the result post before the asserts.
		DorraVanNotificationService service = Robolectric.buildService(DorraVanNotificationService.class).create().startCommand(0, 1).get();
		((Thread) service.ldr).join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String badge(android.app.Activity screen, int id) {
		TextView badge = (TextView) screen.findViewById(id);
		// A badge that isn't visible reads "hidden", whatever text it still holds.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "hidden";
	}

	@Test
	public void theServicePostsUnreadInvitationsAndTheTabBadgeShowsThem() throws Exception {
		String bob = newUser("bob");
		loginAs(bob);
		runService();
		// With nothing unread, no notification with id 1 is posted.
		assertNull(shadowOf(notifications()).getNotification(1));

		Active_Pool_Act pools = open(Active_Pool_Act.class);
		assertEquals("hidden", badge(pools, R.id.BadgeSentReceived));
		invite(newUser("ann"), bob, "Airport");
		runService();
		Notification posted = shadowOf(notifications()).getNotification(1);
		assertNotNull(posted);
		assertEquals("You have 1 unread notifications from DorraVan.", shadowOf(posted).getContentText().toString());
		assertEquals("1", badge(pools, R.id.BadgeSentReceived));
		assertEquals("1", badge(open(Completed_Pool_Act.class), R.id.BadgeSentReceived));

		String newest = invite(newUser("carl"), bob, "Harbour")[1];
		runService();
		// The notification opens the ride of the newest invitation.
		assertEquals(newest, shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent().getStringExtra("RideId"));
	}

	@Test
	public void anErrorOrAnEmptyAnswerPostsNoNotification() throws Exception {
		String ann = newUser("ann");
		invite(newUser("carl"), ann, "Airport");
		loginAs(ann);
		// The closed account makes the portal answer with an error, and an empty answer follows.
		// Neither posts a notification.
		call("CloseAccount", "UserId", ann);
		runService();
		replyWith("");
		runService();
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void homeFromTheNotificationClearsItAndThePoolWithNewsStandsOut() throws Exception {
		String bob = newUser("bob");
		String ride = invite(newUser("ann"), bob, "Airport")[1];
		loginAs(bob);
		runService();

		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), UserPreferenceActivity.class);
		fromNotification.putExtra("NotificationID", "1");
		open(UserPreferenceActivity.class, fromNotification);
		// Opening home with NotificationID "1" cancels that notification.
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
	}

	@Test
	public void eachUnreadItemCountsOnceAndEachPoolTabLowersTheBadgeByWhatItShows() throws Exception {
		String ann = newUser("ann");
		// Three seats, so the driver's two invitations and one passenger's request all fit.
		String trip = pool("OfferRide", ann, "Airport", 3);
		invite(ann, "Driver", trip, "[\"" + pool("NeedRide", newUser("bob"), "Airport", 1) + "\"]");
		invite(ann, "Driver", trip, "[\"" + pool("NeedRide", newUser("carl"), "Airport", 1) + "\"]");
		String dan = newUser("dan");
		invite(dan, "Passenger", "[\"" + trip + "\"]", pool("NeedRide", dan, "Airport", 1));
		// Detail 1 is accepted, detail 2 rejected, and the passenger's request is still open:
		// three unread items.
		call("setInvitationResponse", "TripDetailId", "1", "Status", "Accepted");
		call("setInvitationResponse", "TripDetailId", "2", "Status", "Rejected");
		loginAs(ann);
		runService();
		assertEquals("You have 3 unread notifications from DorraVan.",
				shadowOf(shadowOf(notifications()).getNotification(1)).getContentText().toString());

		Active_Pool_Act pools = open(Active_Pool_Act.class);
		assertEquals("3", badge(pools, R.id.BadgeSentReceived));
		waitForRows(pools);
		list(pools).performItemClick(row(pools, 0), 0, 0);
		My_Active_Pool_Act confirmed = follow(pools, My_Active_Pool_Act.class);
		// The pool screen shows the accepted co-rider, leaving 3 - 1 = 2; the sent tab holds the
		// rejection.
		assertEquals("2", badge(confirmed, R.id.BadgeSentReceived));
		assertEquals("1", badge(confirmed, R.id.BadgeSentNotification));
		confirmed.displaySentNotification(null);
		SentNotification_Act sent = follow(confirmed, SentNotification_Act.class);
		// Seeing the rejection leaves 1, the received request.
		assertEquals("1", badge(sent, R.id.BadgeSentReceived));
		sent.displayReceivedNotification(null);
		ReceivedNotification_Act received = follow(sent, ReceivedNotification_Act.class);
		assertEquals("hidden", badge(received, R.id.BadgeSentReceived));
		waitForRows(received);
		runService();
		// Once every item has been shown, the portal has no message left and the badge stays
		// hidden.
		assertEquals("", call("getNotification", "UserId", ann).getAsJsonObject("Response").get("Message").getAsString());
		assertEquals("hidden", badge(received, R.id.BadgeSentReceived));
	}

	@Test
	public void aPassengersAcceptedRequestIsNewsOnlyAsItsCompletedRide() throws Exception {
		String bob = newUser("bob");
		String ride = pool("NeedRide", bob, "Airport", 1);
		invite(bob, "Passenger", "[\"" + pool("OfferRide", newUser("ann"), "Airport", 2) + "\"]", ride);
		call("setInvitationResponse", "TripDetailId", "1", "Status", "Accepted");
		loginAs(bob);
		runService();
		assertEquals("You have 1 unread notifications from DorraVan.",
				shadowOf(shadowOf(notifications()).getNotification(1)).getContentText().toString());
		Active_Pool_Act pools = open(Active_Pool_Act.class);
		// The accepted request counts under completed, not under sent and received.
		assertEquals("1", badge(pools, R.id.BadgeCompleted));
		assertEquals("hidden", badge(pools, R.id.BadgeSentReceived));
		Completed_Pool_Act completed = open(Completed_Pool_Act.class);
		waitForRows(completed);
		list(completed).performItemClick(row(completed, 0), 0, 0);
		My_Completed_Ride_Act detail = follow(completed, My_Completed_Ride_Act.class);
		waitForRows(detail);
		runService();
		assertEquals("", call("getNotification", "UserId", bob).getAsJsonObject("Response").get("Message").getAsString());
		assertEquals("hidden", badge(detail, R.id.BadgeCompleted));
	}

	@Test
	public void theApplicationSchedulesTheService() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Starting the application schedules the service to repeat every
		// Settings.NotificationRepeatTime.
		assertEquals(Settings.NotificationRepeatTime, alarm.getIntervalMs());
		assertEquals(DorraVanNotificationService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
