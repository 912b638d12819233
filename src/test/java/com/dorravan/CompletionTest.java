/*
 * Drives the screens that follow a finished pool against a new portal in each test: the driver's
 * and passenger's completed lists, the driver confirming each co-rider's code and settling, the
 * passenger reporting the car owner, cancelling, the settled-pool history and profile rating. Each
 * case first builds its pool through direct portal calls with completedTrip or settled. It then
 * logs in and opens screens, waits for their loader threads with waitForRows or waitFor, and
 * checks texts, toasts, alerts, started activities and the balances the portal reports. The last
 * cases point the app at a server that answers with a fixed body, to check how screens handle
 * empty or partial answers.
 */
package com.dorravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CompletionTest extends PortalTestBase {

	/**
	 * Same tomorrow-at-nine time as the base class. Trips this far ahead are too early for the
	 * not-available mark, and the code-check case relies on that.
	 */
	static final String TOMORROW_AT_NINE = AT_NINE;
	/**
	 * Computed once when the class loads, in the same yyyy-MM-dd HH:mm:ss shape as AT_NINE. It
	 * gives a trip that started an hour ago, for the case where the passenger marks the car owner
	 * not available.
	 */
	static final String AN_HOUR_AGO = LocalDateTime.now().minusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

	/** The driver's trip takes each passenger's accepted ride and is completed; returns trip then rides. */
	String[] completedTrip(String time, String driver, String... passengers) throws Exception {
		// Slot 0 holds the trip id and slot i+1 the ride of passenger i, so two passengers give a
		// three-element array {trip, ride1, ride2}.
		String[] ids = new String[passengers.length + 1];
		call("OfferRide", "UserId", driver, "Source", "Central Station", "Destination", "Airport", "Time", time,
				"Seat", "4", "Pickup", "Gate 1", "Drop", "Terminal");
		// The id is read as the number of trips the portal holds right after the offer, so this
		// relies on the newest trip's id equalling that count. The same holds for rides and
		// invitation details below.
		ids[0] = Integer.toString(portalCount("trips"));
		for (int i = 0; i < passengers.length; i++) {
			// Each passenger asks for one seat on the same route and time, with its own pickup
			// gate (Gate 2, Gate 3 and so on).
			call("NeedRide", "UserId", passengers[i], "Source", "Central Station", "Destination", "Airport", "Time", time,
					"Seat", "1", "Pickup", "Gate " + (i + 2), "Drop", "Terminal");
			ids[i + 1] = Integer.toString(portalCount("rides"));
			// The driver invites just this ride, passing a JSON array with one quoted id, such as
			// ["2"].
			invite(driver, "Driver", ids[0], "[\"" + ids[i + 1] + "\"]");
			// The invitation just sent is the newest detail, so the detail count names it.
			// Accepting it before the next passenger is invited keeps each detail id paired with
			// its own ride.
			call("setInvitationResponse", "TripDetailId", Integer.toString(portalCount("details")), "Status", "Accepted");
		}
		// RideId 0 marks the driver's side of the pool. Completion comes after every acceptance,
		// so each passenger is part of the completed pool.
		call("setPoolToComplete", "UserId", driver, "TripId", ids[0], "RideId", "0");
		return ids;
	}

	/** The driver opens the completed trip, as from the completed list. */
	My_Completed_Trip_Act openTrip(String driver, String tripId) throws InterruptedException {
		// Logs in first so the screen loads as the driver.
		loginAs(driver);
		// Ride id 0 and type Driver match the driver's side, as completedTrip marked the pool
		// complete.
		My_Completed_Trip_Act trip = open(My_Completed_Trip_Act.class, poolIntent(My_Completed_Trip_Act.class, tripId, "0", "Driver"));
		waitForRows(trip);
		return trip;
	}

	/**
	 * Reads the size of a private map field of the portal by reflection. The argument names the
	 * field, such as trips, rides or details; a name with no such field throws
	 * NoSuchFieldException.
	 */
	int portalCount(String what) throws Exception {
		java.lang.reflect.Field field = portal.getClass().getDeclaredField(what);
		field.setAccessible(true);
		return ((java.util.Map<?, ?>) field.get(portal)).size();
	}

	int balance(String userId) throws Exception {
		return call("UserBalancePoint", "UserId", userId).getAsJsonObject("balancePoint").get("Points").getAsInt();
	}

	String otpOf(String passenger, String rideId) throws Exception {
		// Asks the portal for the passenger's side of the completed pool (trip 0, the given ride)
		// and takes the Otp of the first entry. That is the code the driver must type for this
		// passenger.
		return call("getMyCompletedPool", "UserId", passenger, "TripId", "0", "RideId", rideId)
				.getAsJsonArray("myCompletedRide").get(0).getAsJsonObject().get("Otp").getAsString();
	}

	/**
	 * Checks both sides of one completed pool. The driver's row shows the saving text and opens
	 * the trip screen; the passenger's row shows the passenger icon and opens the ride screen.
	 */
	@Test
	public void completedPoolsListTheDriversTripAndThePassengersRide() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		completedTrip(TOMORROW_AT_NINE, ann, bob);

		loginAs(ann);
		Completed_Pool_Act driver = open(Completed_Pool_Act.class);
		waitForRows(driver);
		assertEquals("Actual trip saving 10 points", text(row(driver, 0), R.id.PointTextView));
		list(driver).performItemClick(row(driver, 0), 0, 0);
		follow(driver, My_Completed_Trip_Act.class);

		loginAs(bob);
		Completed_Pool_Act passenger = open(Completed_Pool_Act.class);
		waitForRows(passenger);
		assertEquals(View.VISIBLE, row(passenger, 0).findViewById(R.id.PassengerIconImage).getVisibility());
		list(passenger).performItemClick(row(passenger, 0), 0, 0);
		follow(passenger, My_Completed_Ride_Act.class);
	}

	/**
	 * Walks the driver through two co-riders. A wrong code is rejected, the not-available mark is
	 * refused because the trip is still ahead, and submitting is refused until every row is
	 * settled. Once both codes are confirmed, submitting opens the history and the portal settles
	 * the balances.
	 */
	@Test
	public void theDriverChecksEachCodeAndSettlesThePool() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob"), carl = newUser("carl");
		String[] ids = completedTrip(TOMORROW_AT_NINE, ann, bob, carl);
		My_Completed_Trip_Act trip = openTrip(ann, ids[0]);

		View bobRow = row(trip, 0);
		type(bobRow, "0000");
		bobRow.findViewById(R.id.ConfirmButton).performClick();
		// The result is read from this same row view, so the confirm button writes its answer into
		// the row it sits in.
		assertEquals("OTP Invalid", text(bobRow, R.id.ConfirmTextView));

		((CheckBox) bobRow.findViewById(R.id.NotAvailableCheckbox)).setChecked(true);
		// The trip is tomorrow, so checking the box only brings up the 15-minute alert.
		assertEquals("You can mark co-rider to not available only after 15 min. of trip time", alertMessage());

		type(bobRow, otpOf(bob, ids[1]));
		bobRow.findViewById(R.id.ConfirmButton).performClick();
		// A confirmed code makes the screen reload its list, so later checks fetch rows again
		// through row.
		waitForReload(trip);
		assertEquals("OTP Confirmed", text(row(trip, 0), R.id.ConfirmTextView));

		// The handler is called directly with no view. With one row still unconfirmed, submitting
		// stops at the toast.
		trip.submitPool(null);
		assertEquals("All entries must either have OTP or the Not available checked", toast());

		View carlRow = row(trip, 1);
		type(carlRow, otpOf(carl, ids[2]));
		carlRow.findViewById(R.id.ConfirmButton).performClick();
		waitForReload(trip);
		assertEquals("OTP Confirmed", text(row(trip, 0), R.id.ConfirmTextView)); // the list draws both rows again
		assertEquals("OTP Confirmed", text(row(trip, 1), R.id.ConfirmTextView));
		trip.submitPool(null);
		// Submitting goes through the portal on a loader thread, so the test waits until the
		// screen has started its next activity.
		waitFor(() -> shadowOf(trip).peekNextStartedActivity() != null);
		follow(trip, CarpoolHistory_Act.class);
		assertEquals(70, balance(ann));
		assertEquals(40, balance(bob));
	}

	/**
	 * With a single co-rider, the row hides its confirm button. A code typed into the focused
	 * field is taken up when submit is tapped.
	 */
	@Test
	public void aSingleCoRidersCodeTypedCountsWhenSubmitIsTapped() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		String[] ids = completedTrip(TOMORROW_AT_NINE, ann, bob);
		My_Completed_Trip_Act trip = openTrip(ann, ids[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out: its row can take focus

		// getChildAt takes the row the list itself laid out, unlike row, which builds a detached
		// copy; only an attached view can take focus.
		View bobRow = list(trip).getChildAt(0);
		assertEquals(View.GONE, bobRow.findViewById(R.id.ConfirmButton).getVisibility());
		EditText code = (EditText) bobRow.findViewById(R.id.OtpEditText);
		assertTrue(code.requestFocus());
		code.setText(otpOf(bob, ids[1]));
		// Submit is tapped without confirming the code first.
		click(trip, R.id.SubmitButton);
		waitFor(() -> shadowOf(trip).peekNextStartedActivity() != null);
		follow(trip, CarpoolHistory_Act.class);
		assertEquals(60, balance(ann));
		assertEquals(40, balance(bob));
	}

	/** The screen checks a code with the portal, then loads its list again. */
	void waitForReload(My_Completed_Trip_Act trip) throws InterruptedException {
		// Done when the screen's progress bar is hidden; if it is already hidden, the wait ends at
		// once.
		View progress = trip.findViewById(R.id.ProgressBarMyCompletedTrip);
		waitFor(() -> progress.getVisibility() == View.GONE);
	}

	/**
	 * Writes a code into the row's OTP field without confirming it.
	 */
	void type(View row, String otp) {
		((EditText) row.findViewById(R.id.OtpEditText)).setText(otp);
	}

	/**
	 * Runs as the passenger on a pool that started an hour ago. The owner row shows the car number
	 * and the passenger's own code, call dials the owner's mobile, and rating opens the profile
	 * with a rate button. Reporting the owner not available shows a toast and opens the history.
	 */
	@Test
	public void thePassengerSeesTheCarOwnerAndReportsHimNotAvailable() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		String[] ids = completedTrip(AN_HOUR_AGO, ann, bob);
		loginAs(bob);
		// The passenger's side uses trip 0 and the ride id, the mirror of the driver's trip id and
		// ride 0.
		My_Completed_Ride_Act ride = open(My_Completed_Ride_Act.class, poolIntent(My_Completed_Ride_Act.class, "0", ids[1], "Passenger"));
		waitForRows(ride);
		View owner = row(ride, 0);
		assertEquals("Car Owner: ", text(owner, R.id.textView1));
		// newUser gives each user car CAR-<id> and mobile 5550100, so CAR-1 expects the driver to
		// be user 1, and the call below dials that mobile.
		assertEquals("Car No.: CAR-1", text(owner, R.id.CarNumber));
		assertEquals(otpOf(bob, ids[1]), text(owner, R.id.OtpTextView));

		owner.findViewById(R.id.CallButton).performClick();
		// getNextStartedActivity also removes the intent, so follow then finds the rating screen
		// as the next one.
		Intent call = shadowOf(ride).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());

		ride.rateDriver(null);
		ViewProfile_Act rate = follow(ride, ViewProfile_Act.class);
		assertEquals(View.VISIBLE, rate.findViewById(R.id.RateButton).getVisibility());

		// The same row view is still used after other screens were started.
		owner.findViewById(R.id.NotAvailableButton).performClick();
		waitForToast();
		assertEquals("Car Owner marked as not available", toast());
		follow(ride, CarpoolHistory_Act.class);
		assertEquals(60, balance(bob));
		assertEquals(40, balance(ann));
	}

	/**
	 * Cancelling from the driver's completed screen empties the portal's completed-pool answer (no
	 * CompletedPoolResponse) and changes the driver's balance.
	 */
	@Test
	public void cancellingFromTheCompletedScreenCancelsThePoolAndCharges() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		String[] ids = completedTrip(TOMORROW_AT_NINE, ann, bob);
		My_Completed_Trip_Act trip = openTrip(ann, ids[0]);
		trip.onCancelCarpoolClicked(null);
		waitForToast();
		assertEquals("Carpool cancelled", toast());
		assertNull(call("CompletedPool", "UserId", ann).get("CompletedPoolResponse"));
		assertEquals(45, balance(ann));
	}

	/** Settles a pool of Ann (driver) and Bob (passenger) through the portal; returns the trip id. */
	String settled(String ann, String bob) throws Exception {
		String[] ids = completedTrip(TOMORROW_AT_NINE, ann, bob);
		// The detail the passenger accepted is the newest, so the detail count is its id.
		// PoolDetail is a one-entry JSON object that maps that id to the passenger's code.
		call("SubmitPool", "UserId", ann, "PoolDetail", "{\"" + portalCount("details") + "\":\"" + otpOf(bob, ids[1]) + "\"}");
		return ids[0];
	}

	/**
	 * Checks the history list and detail of a settled pool: the destination, the co-rider's name,
	 * rating, favouring and blocking.
	 */
	@Test
	public void carpoolHistoryListsSettledPoolsAndTheirCoRiders() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		String trip = settled(ann, bob);
		loginAs(ann);
		CarpoolHistory_Act history = open(CarpoolHistory_Act.class);
		waitForRows(history);
		assertEquals("Airport", text(row(history, 0), R.id.Destination_lbl));
		list(history).performItemClick(row(history, 0), 0, 0);
		CarpoolHistoryDetail_Act detail = follow(history, CarpoolHistoryDetail_Act.class);
		// The history passes the trip id it was opened for on to the detail screen.
		assertEquals(trip, detail.getIntent().getStringExtra("TripId"));
		waitForRows(detail);
		View bobRow = row(detail, 0);
		assertEquals("Bob Doe", text(bobRow, R.id.Username_lbl));

		bobRow.findViewById(R.id.RateButton).performClick();
		ViewProfile_Act rate = follow(detail, ViewProfile_Act.class);
		// Rating from the history passes the rating user as RatedBy.
		assertEquals(ann, rate.getIntent().getStringExtra("RatedBy"));

		bobRow.findViewById(R.id.FavouriteButton).performClick();
		waitForToast();
		assertEquals("User has been set as favourite successfully", toast());
		bobRow.findViewById(R.id.BlockButton).performClick();
		// Blocking answers on a loader thread, so the test polls for its toast by prefix.
		waitFor(() -> toast().startsWith("User hass been blocked"));
		// After blocking, the favourite button is hidden, while the portal still reports the
		// earlier favourite flag.
		assertEquals(View.GONE, bobRow.findViewById(R.id.FavouriteButton).getVisibility());
		assertTrue(call("CarpoolHistoryDetail", "UserId", ann, "TripId", trip, "RideId", "0").getAsJsonArray("carpoolHistoryDetail")
				.get(0).getAsJsonObject().get("IsFavourite").getAsBoolean());

		// After blocking, the passenger requests a ride and the driver offers one on the same
		// route and time; the driver's offer gets no TripResponse.
		call("NeedRide", "UserId", bob, "Source", "Central Station", "Destination", "Airport", "Time", TOMORROW_AT_NINE,
				"Seat", "1", "Pickup", "A", "Drop", "B");
		assertNull(call("OfferRide", "UserId", ann, "Source", "Central Station", "Destination", "Airport",
				"Time", TOMORROW_AT_NINE, "Seat", "1", "Pickup", "A", "Drop", "B").get("TripResponse"));
	}

	/**
	 * The profile's rating is the mean of all its rates: another user's 2 and this 4 give (2+4)/2
	 * = 3.0. A second rate by the same user for the same pool detail is refused with an alert, and
	 * the screen stays open.
	 */
	@Test
	public void aProfileShowsTheMeanRatingAndIsRatedOncePerPool() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		settled(ann, bob);
		// TripDetailId 1 names the invitation detail settled just above, the first detail in this
		// test's portal.
		call("setUserRate", "UserId", bob, "RatedBy", newUser("carl"), "TripDetailId", "1", "Rate", "2");
		loginAs(ann);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewProfile_Act.class);
		intent.putExtra("UserId", bob);
		intent.putExtra("RatedBy", ann);
		intent.putExtra("TripDetailId", "1");
		ViewProfile_Act profile = open(ViewProfile_Act.class, intent);
		waitFor(() -> ((TextView) profile.findViewById(R.id.UsernameTextView)).length() > 0);
		assertEquals("Bob Doe", ((TextView) profile.findViewById(R.id.UsernameTextView)).getText().toString());
		assertEquals("bob Ltd", ((TextView) profile.findViewById(R.id.CompanyTextView)).getText().toString());

		((RatingBar) profile.findViewById(R.id.SetUserRatingBar)).setRating(4);
		click(profile, R.id.RateButton);
		// Waiting until the screen is finishing means the rate was sent before the check below.
		waitFor(profile::isFinishing);
		assertEquals(3.0, call("ViewProfile", "UserId", bob).getAsJsonArray("User").get(0).getAsJsonObject()
				.getAsJsonArray("UserProfiles").get(0).getAsJsonObject().get("Rating").getAsDouble(), 0.01);

		ViewProfile_Act twice = open(ViewProfile_Act.class, intent);
		// The reopened profile shows the mean of 3 before the second rate.
		waitFor(() -> ((RatingBar) twice.findViewById(R.id.MyRatingBar)).getRating() == 3f);
		((RatingBar) twice.findViewById(R.id.SetUserRatingBar)).setRating(5);
		click(twice, R.id.RateButton);
		waitForAlert();
		assertEquals("You have already rated this co-rider for this pool", alertMessage());
		assertTrue(!twice.isFinishing());
	}

	/**
	 * Each completed screen is recreated as after a rotation and must still load its rows for the
	 * same pool.
	 */
	@Test
	public void completedPoolScreensKeepTheirPoolWhenRecreated() throws Exception {
		String ann = newUser("ann"), bob = newUser("bob");
		String[] ids = completedTrip(TOMORROW_AT_NINE, ann, bob);
		loginAs(ann);
		waitForRows(openRecreated(My_Completed_Trip_Act.class, poolIntent(My_Completed_Trip_Act.class, ids[0], "0", "Driver")));
		loginAs(bob);
		waitForRows(openRecreated(My_Completed_Ride_Act.class, poolIntent(My_Completed_Ride_Act.class, "0", ids[1], "Passenger")));
	}

	/**
	 * With every answer empty, the ride screen shows the failure alert on load, rating starts
	 * nothing and cancelling fails the same way. The trip screen, which has no rows, submits
	 * without a toast.
	 */
	@Test
	public void emptyAnswersAfterTheJourneyAreReportedAsFailedRequests() throws Exception {
		replyWith("");
		loginAs("1");
		My_Completed_Ride_Act ride = open(My_Completed_Ride_Act.class, poolIntent(My_Completed_Ride_Act.class, "0", "1", "Passenger"));
		waitForAlert();
		assertEquals(FAILED, alertMessage());
		ride.rateDriver(null);
		assertNull(shadowOf(ride).getNextStartedActivity());
		clearMessages();
		ride.onCancelCarpoolClicked(null);
		waitForAlert();
		assertEquals(FAILED, alertMessage());

		clearMessages();
		My_Completed_Trip_Act trip = open(My_Completed_Trip_Act.class, poolIntent(My_Completed_Trip_Act.class, "1", "0", "Driver"));
		waitForAlert();
		trip.submitPool(null);
		assertNull(toast());

		// Holding the only permit keeps the reply server from answering, so the list's loader
		// stays blocked while back leaves the screen.
		answers.acquire();
		Completed_Pool_Act completed = open(Completed_Pool_Act.class);
		completed.onBackPressed();
		// Alerts from earlier steps are cleared, so only what the left screen does after release
		// counts.
		clearMessages();
		answers.release();
		((Thread) completed.completedPoolLoader).join();
		shadowOf(Looper.getMainLooper()).idle();
		// A screen that was left shows no failure alert when its late empty answer arrives.
		assertNull(alert());
	}

	/**
	 * The reply lists a co-rider with no Rating field; the row must show an empty rating bar.
	 */
	@Test
	public void aCoRiderWithNoRatingIsListedWithNoStars() throws Exception {
		replyWith("{\"APIError\":{\"ErrorCode\":0},\"carpoolHistoryDetail\":[{\"TripDetailId\":\"1\",\"RideId\":\"1\",\"UserId\":\"2\",\"Firstname\":\"Bob\",\"Lastname\":\"Doe\"}]}");
		loginAs("1");
		CarpoolHistoryDetail_Act detail = open(CarpoolHistoryDetail_Act.class, poolIntent(CarpoolHistoryDetail_Act.class, "1", "0", "Driver"));
		waitForRows(detail);
		assertEquals(0f, ((RatingBar) row(detail, 0).findViewById(R.id.UserRatingBar)).getRating(), 0f);
	}
}
