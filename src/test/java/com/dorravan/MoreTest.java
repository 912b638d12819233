/*
 * Covers the More screen and the screens it opens: shared-ride totals, navigation by tag, account
 * closing, the points, payment, transaction and point-history lists, referral, the demo query
 * screen and the cart list adapter. Cases that need data settle one pool through direct portal
 * calls with settledPool, then log in and open screens. They wait for loader threads before
 * reading texts and started intents. One case points the app at an empty-answer server to check
 * the failure messages.
 */
package com.dorravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MoreTest extends PortalTestBase {

	/** Ann drives Bob from Central Station to Airport and settles the pool. */
	void settledPool(String ann, String bob) throws Exception {
		// The ride is opened before the trip. The fixed id 1 for trip, ride and invitation detail
		// below expects this to be the first pool in this test's portal.
		pool("NeedRide", bob, "Airport", 1);
		pool("OfferRide", ann, "Airport", 2);
		// The invite, the passenger's acceptance of detail 1 and the driver's completion (ride 0)
		// come in this order, before the code can be read.
		invite(ann, "Driver", "1", "[\"1\"]");
		call("setInvitationResponse", "TripDetailId", "1", "Status", "Accepted");
		call("setPoolToComplete", "UserId", ann, "TripId", "1", "RideId", "0");
		// The passenger's completed-pool answer holds the code the driver submits for detail 1.
		String otp = call("getMyCompletedPool", "UserId", bob, "TripId", "0", "RideId", "1").getAsJsonArray("myCompletedRide")
				.get(0).getAsJsonObject().get("Otp").getAsString();
		call("SubmitPool", "UserId", ann, "PoolDetail", "{\"1\":\"" + otp + "\"}");
	}

	/**
	 * Reads a screen's text view by id, next to the base class's version that reads a row view.
	 */
	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void tap(More_Act more, String tag) {
		// Finds the navigation view by its tag anywhere in the window and hands it straight to the
		// click handler, as a tap on it would.
		more.onNavButtonClick(more.getWindow().getDecorView().findViewWithTag(tag));
	}

	/**
	 * With one settled pool, the More screen shows the shared totals. Each entry starts its own
	 * screen or web page, and closing the account finishes the screen and stops later logins.
	 */
	@Test
	public void moreShowsTheSharedRidesOpensEachEntryAndClosesTheAccount() throws Exception {
		String ann = newUser("ann");
		settledPool(ann, newUser("bob"));
		loginAs(ann);
		More_Act more = open(More_Act.class);
		waitFor(() -> text(more, R.id.SharedRideTextView).length() > 0);
		assertEquals("Ride Shared: 1", text(more, R.id.SharedRideTextView));
		assertEquals("KMs Shared: 30", text(more, R.id.SharedKmTextView));

		// Each row pairs a navigation tag with the activity class it must start. The check
		// compares the class name of the started intent.
		Object[][] entries = { { "BalanceInquiry", BalanceCredit_Act.class }, { "PaymentHistory", PaymentHistory_Act.class },
				{ "RecentTransactions", Transaction_Act.class }, { "SuccessfulTrips", CarpoolHistory_Act.class },
				{ "PointsHistory", PointHistory_Act.class }, { "ReferFriend", ReferFriend_Act.class },
				{ "ChangeProfile", Change_Profile_Act.class }, { "CarpoolDemo", CarpoolDemo_Act.class } };
		for (Object[] entry : entries) {
			tap(more, (String) entry[0]);
			// getNextStartedActivity removes the intent it returns, so each check sees only the
			// latest tap.
			assertEquals(((Class<?>) entry[1]).getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		}
		// These two open a web page rather than a screen: a view intent on an https address.
		for (String tag : new String[] { "RechargeAccount", "RedeemPoint" }) {
			tap(more, tag);
			Intent browser = shadowOf(more).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertTrue(browser.getDataString().startsWith("https://"));
		}

		tap(more, "CloseAccount");
		waitForToast();
		assertEquals("Your account has been closed successfully", toast());
		assertTrue(more.isFinishing());
		// After closing, logging in with the original password is refused.
		assertEquals("Invalid username or password", call("login", "Username", "ann", "Password", "secret")
				.getAsJsonObject("APIError").get("ErrorMessage").getAsString());
	}

	/**
	 * The balance screen splits points by source: 50 promo, 100 bought by the recharge and 10 from
	 * the settled trip, which add up to the 160 total.
	 */
	@Test
	public void pointsAreListedByTypeByPaymentByTransactionAndByPool() throws Exception {
		String ann = newUser("ann");
		settledPool(ann, newUser("bob"));
		// Recharges through the portal object directly, not through a call.
		portal.recharge(ann, 100);
		loginAs(ann);

		BalanceCredit_Act balance = open(BalanceCredit_Act.class);
		waitFor(() -> text(balance, R.id.TotalTextView).length() > 0);
		assertEquals("50 Points", text(balance, R.id.PromoPointTextView));
		assertEquals("100 Points", text(balance, R.id.PurchasedPointTextView));
		assertEquals("10 Points", text(balance, R.id.SuccessfulTripTextView));
		assertEquals("160 Points", text(balance, R.id.TotalTextView));

		PaymentHistory_Act payments = open(PaymentHistory_Act.class);
		waitForRows(payments);
		assertEquals("Rs. 100", text(row(payments, 0), R.id.AmountTextView));

		Transaction_Act transactions = open(Transaction_Act.class);
		waitForRows(transactions);
		assertEquals(3, rows(transactions));
		assertEquals("Purchase", text(row(transactions, 0), R.id.TransactionTypeTextView));
		assertEquals("100 Points", text(row(transactions, 0), R.id.PointTextView));

		PointHistory_Act points = open(PointHistory_Act.class);
		waitForRows(points);
		// Only the settled trip is in the point history; the purchase shows under payments and
		// transactions.
		assertEquals(1, rows(points));
		assertEquals("Successful Trip", text(row(points, 0), R.id.TransactionType));
		assertEquals("Points 10", text(row(points, 0), R.id.Point));
	}

	/**
	 * Referral is tried with an empty address, an already registered one and a new one that gets
	 * mailed an invitation. When that address signs up, the referrer's balance is checked.
	 */
	@Test
	public void referringAFriendMailsAnInvitationAndPaysOnSignUp() throws Exception {
		String ann = newUser("ann");
		newUser("bob");
		loginAs(ann);
		ReferFriend_Act refer = open(ReferFriend_Act.class);
		refer.InviteUser(null);
		assertEquals("Please enter email address to whom you want to invite", alertMessage());

		type(refer, R.id.EmailEditText, "bob@mail.example");
		refer.InviteUser(null);
		// The registered-address alert comes after a portal round trip, so the test polls for that
		// exact message.
		waitFor(() -> "This email is already registered with DorraVan".equals(alertMessage()));

		type(refer, R.id.EmailEditText, "dave@mail.example");
		refer.InviteUser(null);
		waitForToast();
		assertEquals("Invitation has been sent successfully", toast());
		assertTrue(lastMail("dave@mail.example").startsWith("Sign up with this email address"));

		call("signup", "Username", "dave", "Email", "dave@mail.example", "Password", "x");
		assertEquals(60, call("UserBalancePoint", "UserId", ann).getAsJsonObject("balancePoint").get("Points").getAsInt());
	}

	/**
	 * The demo content loads from the portal. An empty query is refused with an alert; a typed one
	 * is mailed to the support address and confirmed by a toast.
	 */
	@Test
	public void theDemoScreenExplainsTheAppAndSendsAQuery() throws Exception {
		loginAs(newUser("ann"));
		CarpoolDemo_Act demo = open(CarpoolDemo_Act.class);
		waitFor(() -> text(demo, R.id.DemoContentTextView).length() > 0);
		assertTrue(text(demo, R.id.DemoContentTextView).startsWith("How DorraVan works"));

		demo.submitQuery(null);
		waitForAlert();
		assertEquals("Please enter your query", alertMessage());

		type(demo, R.id.QueryEditText, "Can I take my dog?");
		demo.submitQuery(null);
		waitForToast();
		assertEquals("Your query has been submitted successfully", toast());
		assertEquals("Can I take my dog?", lastMail("support@dorravan.example"));
	}

	/**
	 * With every answer empty, the More screen finishes its load, then the two list screens,
	 * referral and the demo screen each report failure. The demo screen uses its own wording, not
	 * FAILED.
	 */
	@Test
	public void emptyAnswersAreReportedAsFailedRequests() throws Exception {
		replyWith("");
		loginAs("1");
		More_Act more = open(More_Act.class);
		// Waits until the More screen's load has ended; clearMessages before each screen then
		// drops any alert it raised.
		waitFor(() -> more.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		for (Class<? extends android.app.Activity> screen : java.util.List.of(PointHistory_Act.class, Transaction_Act.class)) {
			clearMessages();
			open(screen);
			waitForAlert();
			assertEquals(FAILED, alertMessage());
		}
		ReferFriend_Act refer = open(ReferFriend_Act.class);
		type(refer, R.id.EmailEditText, "dave@mail.example");
		clearMessages();
		refer.InviteUser(null);
		waitForAlert();
		assertEquals(FAILED, alertMessage());

		clearMessages();
		CarpoolDemo_Act demo = open(CarpoolDemo_Act.class);
		waitForAlert();
		assertEquals("Couldn't process your request, please try after sometime", alertMessage());
		type(demo, R.id.QueryEditText, "Can I take my dog?");
		clearMessages();
		demo.submitQuery(null);
		waitForAlert();
		assertEquals("Couldn't process your request, please try after sometime", alertMessage());
	}

	/**
	 * Fills one record and checks that the adapter counts it and binds name, destination town and
	 * time into a row built with no recycled view.
	 */
	@Test
	public void theCartAdapterFillsARecordRow() {
		Cart_Record_Detail record = new Cart_Record_Detail();
		record.setName("Ann");
		record.setCompanyName("Acme");
		record.setSeats("2");
		record.setSourceCity("Pune");
		record.setSourceTown("Aundh");
		record.setJourneyDate("01-02-2027");
		record.setJourneyTime("09:00");
		record.setDestinationCity("Mumbai");
		record.setDestinationTown("Andheri");
		ArrayList<Cart_Record_Detail> records = new ArrayList<Cart_Record_Detail>();
		records.add(record);
		CartListBaseAdapter adapter = new CartListBaseAdapter(RuntimeEnvironment.getApplication(), records);
		new CartListBaseAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Cart_Record_Detail>());
		assertEquals(1, adapter.getCount());
		View row = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
		assertEquals("Ann", ((TextView) row.findViewById(R.id.User_TextView)).getText().toString());
		assertEquals("Andheri", ((TextView) row.findViewById(R.id.DestinationTown_TextView)).getText().toString());
		assertEquals("09:00", ((TextView) row.findViewById(R.id.TimeTextView)).getText().toString());
	}
}
