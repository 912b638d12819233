package com.dorravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;


import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class PoolsTest extends PortalTestBase {


	/** Fills the offer or need form as a user does and opens the list of matches. */
	Trip_View_Act fillRideForm(Class<? extends Offer_Ride_Act> form, String source, int seats) throws Exception {
		Offer_Ride_Act screen = open(form);
		type(screen, R.id.SourceEditText, source);
		type(screen, R.id.DestinationEditText, "Airport");
		// The form takes the date as dd-MM-yyyy, unlike the portal's yyyy-MM-dd times.
		type(screen, R.id.DateEditText, TOMORROW.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
		type(screen, R.id.TimeEditText, "08:30");
		type(screen, R.id.No_Of_Seat1, Integer.toString(seats));
		type(screen, R.id.PickupEditText, "Main Gate");
		type(screen, R.id.DropEditText, "Departures");
		click(screen, R.id.InitiateButton);
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return follow(screen, Trip_View_Act.class);
	}

	@Test
	public void offeringARideListsTheMatchingPassengers() throws Exception {
		String bob = newUser("bob"), carl = newUser("carl");
		pool("NeedRide", bob, "Airport", 2);
		pool("NeedRide", carl, "Harbour", 1);
		// The same route a day later falls outside the match.
		call("NeedRide", "UserId", carl, "Source", "Central Station", "Destination", "Airport", "Time",
				TOMORROW.plusDays(1) + " 09:00:00", "Seat", "1", "Pickup", "Gate 1", "Drop", "Terminal");
		loginAs(newUser("ann"));

		Offer_Ride_Act empty = open(Offer_Ride_Act.class);
		click(empty, R.id.InitiateButton);
		// On an empty form, the source is checked first.
		assertEquals("Please enter the source", alertMessage());

		// Spaces and lower case around the source still match "Central Station". The Harbour need
		// and the later need don't match, leaving one row.
		Trip_View_Act matches = fillRideForm(Offer_Ride_Act.class, " central station ", 2);
		assertEquals("Driver", matches.getIntent().getStringExtra("Type"));
		assertEquals(1, rows(matches));
		assertEquals("Bob", ((CheckBox) row(matches, 0).findViewById(R.id.checkBox1)).getText().toString());
		// Two seats wanted cost 20 points.
		assertEquals("Trip Cost 20 Points", text(row(matches, 0), R.id.Point_lbl));
	}

	@Test
	public void needingARideListsTheMatchingTrips() throws Exception {
		pool("OfferRide", newUser("bob"), "Airport", 3);
		loginAs(newUser("ann"));
		Trip_View_Act matches = fillRideForm(Need_Ride_Act.class, "Central Station", 2);
		assertEquals("Passenger", matches.getIntent().getStringExtra("Type"));
		assertEquals(1, rows(matches));
		assertEquals("bob Ltd", text(row(matches, 0), R.id.Organization_lbl));
		assertEquals("Trip Cost 20 Points", text(row(matches, 0), R.id.Point_lbl));
	}

	@Test
	public void theTripViewCapsTheInvitationsAndSendsThem() throws Exception {
		String bob = newUser("bob");
		String bobRide = pool("NeedRide", bob, "Airport", 3);
		pool("NeedRide", newUser("carl"), "Airport", 3);
		loginAs(newUser("ann"));
		Trip_View_Act matches = fillRideForm(Offer_Ride_Act.class, "Central Station", 1);

		matches.inviteToCarpool(null);
		assertEquals("Please select user from above list to send invitation", alertMessage());

		CheckBox first = (CheckBox) row(matches, 0).findViewById(R.id.checkBox1);
		CheckBox second = (CheckBox) row(matches, 1).findViewById(R.id.checkBox1);
		first.setChecked(true);
		second.setChecked(true);
		// Each match needs three seats. One tick asks for 3, within 1 x 5 = 5; two ticks ask for
		// 6, so the second tick is undone.
		assertEquals("Can send request to no. of seats x 5 only", alertMessage());
		assertFalse(second.isChecked());

		matches.inviteToCarpool(null);
		// The confirm dialog must be accepted before anything is sent.
		assertEquals("Are you sure want to send invitation to selected users?", alertMessage());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(matches).peekNextStartedActivity() != null);
		follow(matches, My_Active_Pool_Act.class);
		assertEquals(1, call("getAllNotification", "UserId", bob, "TripId", "0", "RideId", bobRide)
				.getAsJsonArray("ReceivedNotificationResponse").size());

	}

	@Test
	public void untickingOneOfAUsersTwoRowsKeepsTheOtherRowsMatchTime() throws Exception {
		String bob = newUser("bob");
		// Two needs from one user at different times show as two rows.
		for (String time : new String[] { AT_NINE, TOMORROW + " 10:00:00" })
			call("NeedRide", "UserId", bob, "Source", "Central Station", "Destination", "Airport", "Time", time,
					"Seat", "1", "Pickup", "Gate 1", "Drop", "Terminal");
		loginAs(newUser("ann"));
		Trip_View_Act matches = fillRideForm(Offer_Ride_Act.class, "Central Station", 2);
		tick(matches, 0).setChecked(true);
		tick(matches, 1).setChecked(true);
		tick(matches, 1).setChecked(false);
		// Unticking the second row removes only its match time; the first row's match time stays
		// selected.
		assertEquals(java.util.List.of(((clsTripResponse) tick(matches, 0).getTag()).DefaultMatchTime), matches.SelectedDefaultMatchTime);
	}

	static CheckBox tick(Trip_View_Act list, int position) {
		return (CheckBox) row(list, position).findViewById(R.id.checkBox1);
	}

	/** Opens the map of the pool's places and goes back to the list with the map's list button. */
	void mapAndBack(Trip_View_Act list) {
		click(list, R.id.MapViewBtn);
		MapView_Act map = follow(list, MapView_Act.class);
		// The place names are URL-encoded into the map page, with each space as %20.
		assertEquals(portal.url() + "api/map.php?Source=Central%20Station&Destination=Airport",
				shadowOf((WebView) map.findViewById(R.id.mapview)).getLastLoadedUrl());
		click(map, R.id.ListViewBtn);
		// The list button finishes the map instead of starting a new list, so the ticks on the
		// list survive.
		assertTrue(map.isFinishing());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	My_Active_Pool_Act inviteTicked(Trip_View_Act list) throws Exception {
		list.inviteToCarpool(null);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		return follow(list, My_Active_Pool_Act.class);
	}

	@Test
	public void theMapGoesBackToTheListItWasOpenedFromOnBothPaths() throws Exception {
		String bob = newUser("bob"), carl = newUser("carl");
		String bobRide = pool("NeedRide", bob, "Airport", 1), carlRide = pool("NeedRide", carl, "Airport", 1);
		loginAs(newUser("ann"));
		Trip_View_Act matches = fillRideForm(Offer_Ride_Act.class, "Central Station", 2);
		tick(matches, 0).setChecked(true);
		tick(matches, 1).setChecked(true);
		mapAndBack(matches);
		assertTrue(tick(matches, 0).isChecked() && tick(matches, 1).isChecked());
		// Only the still-ticked second match is invited.
		tick(matches, 0).setChecked(false);
		My_Active_Pool_Act trip = inviteTicked(matches);
		// The unticked co-rider received nothing.
		assertNull(call("getAllNotification", "UserId", bob, "TripId", "0", "RideId", bobRide).get("ReceivedNotificationResponse"));
		assertEquals(1, call("getAllNotification", "UserId", carl, "TripId", "0", "RideId", carlRide)
				.getAsJsonArray("ReceivedNotificationResponse").size());

		trip.addMore(null);
		waitFor(() -> shadowOf(trip).peekNextStartedActivity() != null);
		// Adding more lists the matches again, including the one left out before.
		Trip_View_Act more = follow(trip, Trip_View_Act.class);
		waitForRows(more);
		// The bottom tabs show on the add-more path too.
		assertEquals(View.VISIBLE, more.findViewById(R.id.BottomTabRelativeLayout).getVisibility());
		tick(more, 0).setChecked(true);
		mapAndBack(more);
		inviteTicked(more);
		assertEquals(1, call("getAllNotification", "UserId", bob, "TripId", "0", "RideId", bobRide)
				.getAsJsonArray("ReceivedNotificationResponse").size());
	}

	@Test
	public void activePoolsListTheUsersPoolsAndOpenTheConfirmedCoRiders() throws Exception {
		String bob = newUser("bob"), ann = newUser("ann");
		String bobRide = pool("NeedRide", bob, "Airport", 1);
		String annTrip = pool("OfferRide", ann, "Airport", 2);
		pool("NeedRide", ann, "Harbour", 1);
		invite(ann, "Driver", annTrip, "[\"" + bobRide + "\"]");
		call("setInvitationResponse", "TripDetailId", "1", "Status", "Accepted");
		loginAs(ann);

		Active_Pool_Act pools = open(Active_Pool_Act.class);
		waitForRows(pools);
		// Both the driver's trip and the driver's own need to Harbour appear.
		assertEquals(2, rows(pools));
		// A two-seat trip gives a max saving of 20 points.
		assertEquals("Max trip saving 20 points", text(row(pools, 0), R.id.PointTextView));
		assertEquals("Harbour", text(row(pools, 1), R.id.Destination_lbl));

		list(pools).performItemClick(row(pools, 0), 0, 0);
		My_Active_Pool_Act pool = follow(pools, My_Active_Pool_Act.class);
		waitForRows(pool);
		// The point text is set apart from the rows, so it is awaited separately.
		waitFor(() -> text(pool.getWindow().getDecorView(), R.id.PoolPointTextView).startsWith("Max"));
		assertEquals("Max trip saving 20 points", text(pool.getWindow().getDecorView(), R.id.PoolPointTextView));
		assertEquals("Bob", text(row(pool, 0), R.id.Username_lbl));
	}

	@Test
	public void invitationsAreAcceptedOrRejectedAndTheSenderSeesTheAnswer() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob"), carl = newUser("carl");
		String[] accepted = invite(ann, bob, "Airport");
		String[] rejected = invite(ann, carl, "Harbour");

		loginAs(bob);
		ReceivedNotification_Act received = open(ReceivedNotification_Act.class, poolIntent(ReceivedNotification_Act.class, "0", accepted[1], "Passenger"));
		waitForRows(received);
		row(received, 0).findViewById(R.id.AcceptButton).performClick();
		waitForToast();
		// Accepting leads to the completed pools.
		assertEquals("Your ride is completed", toast());
		follow(received, Completed_Pool_Act.class);
		assertEquals("Accepted", call("MyActivePool", "UserId", ann, "TripId", accepted[0], "RideId", "0")
				.getAsJsonArray("TripResponse").get(0).getAsJsonObject().get("TripStatus").getAsString());

		loginAs(carl);
		ReceivedNotification_Act declined = open(ReceivedNotification_Act.class, poolIntent(ReceivedNotification_Act.class, "0", rejected[1], "Passenger"));
		waitForRows(declined);
		row(declined, 0).findViewById(R.id.RejectButton).performClick();
		// The rejected label appears only after the portal answers.
		waitFor(() -> text(row(declined, 0), R.id.txtRejected).equals("Rejected") && row(declined, 0).findViewById(R.id.txtRejected).getVisibility() == View.VISIBLE);

		loginAs(ann);
		SentNotification_Act sent = open(SentNotification_Act.class, poolIntent(SentNotification_Act.class, rejected[0], "0", "Driver"));
		waitForRows(sent);
		assertEquals(View.VISIBLE, row(sent, 0).findViewById(R.id.txtRejected).getVisibility());
	}

	@Test
	public void acceptingARideAlreadyTakenOrAFullTripIsRefused() throws Exception {
		String ann = newUser("ann"), erin = newUser("erin"), bob = newUser("bob");
		String bobRide = pool("NeedRide", bob, "Airport", 1);
		String annTrip = pool("OfferRide", ann, "Airport", 2), erinTrip = pool("OfferRide", erin, "Airport", 2);
		invite(bob, "Passenger", "[\"" + annTrip + "\",\"" + erinTrip + "\"]", bobRide);
		// Detail 1, on the first trip, is accepted, so the second driver's accept of the same ride
		// is refused.
		call("setInvitationResponse", "TripDetailId", "1", "Status", "Accepted");

		loginAs(erin);
		ReceivedNotification_Act received = open(ReceivedNotification_Act.class, poolIntent(ReceivedNotification_Act.class, erinTrip, "0", "Driver"));
		waitForRows(received);
		row(received, 0).findViewById(R.id.AcceptButton).performClick();
		waitForToast();
		assertEquals("This ride has already been taken", toast());
		follow(received, Completed_Pool_Act.class);

		// Bob's ride holds one of the trip's two seats, so Carl's two seats no longer fit.
		String carl = newUser("carl"), carlRide = pool("NeedRide", carl, "Airport", 2);
		invite(ann, "Driver", annTrip, "[\"" + carlRide + "\"]");
		loginAs(carl);
		ReceivedNotification_Act full = open(ReceivedNotification_Act.class, poolIntent(ReceivedNotification_Act.class, "0", carlRide, "Passenger"));
		waitForRows(full);
		row(full, 0).findViewById(R.id.AcceptButton).performClick();
		waitForAlert();
		assertEquals("No seats are left in this trip", alertMessage());
	}

	@Test
	public void addMoreCompleteAndCancelAPool() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		String[] pair = invite(ann, bob, "Airport");
		pool("NeedRide", newUser("carl"), "Airport", 1);
		loginAs(ann);

		My_Active_Pool_Act trip = open(My_Active_Pool_Act.class, poolIntent(My_Active_Pool_Act.class, pair[0], "0", "Driver"));
		trip.addMore(null);
		waitFor(() -> shadowOf(trip).peekNextStartedActivity() != null);
		Trip_View_Act more = follow(trip, Trip_View_Act.class);
		assertEquals(1, more.getIntent().getIntExtra("SelectedSeats", 0));
		waitForRows(more);
		assertEquals(1, rows(more));
		// Only the other need matches; the co-rider already invited is left out.
		assertEquals("Carl", ((CheckBox) row(more, 0).findViewById(R.id.checkBox1)).getText().toString());

		// Completing is refused until a co-rider has accepted.
		trip.setPoolToComplete(null);
		waitForAlert();
		assertEquals("No co-rider has accepted this pool yet", alertMessage());
		call("setInvitationResponse", "TripDetailId", "1", "Status", "Accepted");
		trip.setPoolToComplete(null);
		waitForToast();
		assertEquals("Carpool has been completed", toast());
		follow(trip, Completed_Pool_Act.class);

		loginAs(bob);
		String bobSecondRide = pool("NeedRide", bob, "Harbour", 1);
		My_Active_Pool_Act ride = open(My_Active_Pool_Act.class, poolIntent(My_Active_Pool_Act.class, "0", bobSecondRide, "Passenger"));
		clearMessages();
		// A passenger ride with no driver is cancelled instead of completed.
		ride.setPoolToComplete(null);
		waitForToast();
		assertEquals("Carpool cancelled", toast());
		assertTrue(call("ActivePool", "UserId", bob).get("ActivePoolResponse") == null);
	}

	@Test
	public void poolScreensKeepTheirPoolWhenRecreated() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		String[] pair = invite(ann, bob, "Airport");
		loginAs(bob);
		// Each screen is recreated and must still load the pool named in its intent.
		waitForRows(openRecreated(ReceivedNotification_Act.class, poolIntent(ReceivedNotification_Act.class, "0", pair[1], "Passenger")));
		loginAs(ann);
		waitForRows(openRecreated(SentNotification_Act.class, poolIntent(SentNotification_Act.class, pair[0], "0", "Driver")));
		call("setInvitationResponse", "TripDetailId", "1", "Status", "Accepted");
		My_Active_Pool_Act trip = openRecreated(My_Active_Pool_Act.class, poolIntent(My_Active_Pool_Act.class, pair[0], "0", "Driver"));
		waitForRows(trip);
		assertEquals("Bob", text(row(trip, 0), R.id.Username_lbl));
	}

	@Test
	public void emptyAnswersOnAPoolAreReportedAsFailedRequests() throws Exception {
		// Every answer is empty, so each screen and action below meets a failed request.
		replyWith("");
		loginAs("1");
		My_Active_Pool_Act trip = open(My_Active_Pool_Act.class, poolIntent(My_Active_Pool_Act.class, "1", "0", "Driver"));
		waitForAlert();
		assertEquals(FAILED, alertMessage());
		// Each action sends its own request, so each must report its own failure.
		for (Runnable action : new Runnable[] { () -> trip.addMore(null), () -> trip.setPoolToComplete(null) }) {
			clearMessages();
			action.run();
			waitForAlert();
			assertEquals(FAILED, alertMessage());
		}
		My_Active_Pool_Act ride = open(My_Active_Pool_Act.class, poolIntent(My_Active_Pool_Act.class, "0", "1", "Passenger"));
		waitForAlert();
		clearMessages();
		ride.setPoolToComplete(null);
		waitForAlert();
		assertEquals(FAILED, alertMessage());

		clearMessages();
		open(SentNotification_Act.class, poolIntent(SentNotification_Act.class, "1", "0", "Driver"));
		waitForAlert();
		assertEquals(FAILED, alertMessage());
		clearMessages();
		open(Active_Pool_Act.class);
		waitForAlert();
		assertEquals(FAILED, alertMessage());
	}
}
