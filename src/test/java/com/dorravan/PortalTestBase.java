/*
 * Shared base for the screen tests. Before each test it starts a new portal, points the app's
 * static Settings at it and resets the static login and notification fields; after each test it
 * stops the portal and any fixed-reply server. Helpers post portal calls the way the app does to
 * build users, pools and invitations, store a login, and build screens through Robolectric.
 * waitFor polls the main looper until loader threads have delivered their results. Toast and alert
 * helpers read Robolectric's shadows, which clearMessages resets between steps. List helpers read
 * rows of the screen's Main_List through its adapter.
 */
package com.dorravan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.time.LocalDate;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import portal.RidesharePortal;

/** Starts a fresh portal stand-in per test, points the app at it and drives screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {

	/**
	 * A new one is made for each test, so no portal data carries over between tests.
	 */
	protected RidesharePortal portal;

	@Before
	public void startPortal() throws Exception {
		portal = new RidesharePortal();
		portal.start();
		// Both app addresses are built from the portal's base address, so the app's own requests
		// reach this portal.
		Settings.ServiceURL = portal.url() + "api/index.php";
		Settings.MapUrl = portal.url() + "api/map.php?";
		// Statics survive between tests in the same JVM, so each is put back: logged out, one-time
		// authentication and profile marked done, and notification counters at zero.
		Settings.UserId = null;
		Settings.IsLoggedIn = Settings.KeepLoggedIn = Settings.IsRedirect = false;
		Settings.ISOTPAuthenticationDone = Settings.IsProfileCreated = true;
		Settings.notification = null;
		Settings.SentNotifications = Settings.ReceivedNotifications = Settings.CompletedPoolNotifications = 0;
		Settings.ConfirmedPoolNotification = Settings.SentPoolNotification = Settings.RejectPoolNotification = 0;
		Settings.AcceptPoolNotification = Settings.SelectedTripReceivedNotification = 0;
		Settings.SelectedConfirmedPoolNotification = Settings.SelectedSentPoolNotification = 0;
		// Clears the cached offer-ride request and response held on clsBase.
		clsBase.OfferRideRequest = null;
		clsBase.OfferRideResponse = null;
	}

	@After
	public void stopPortal() {
		portal.stop();
		// replies is set only by replyWith, so most tests have no server to stop; stop(0) closes
		// it without waiting for open exchanges.
		if (replies != null)
			replies.stop(0);
	}

	/**
	 * Set by replyWith; null otherwise.
	 */
	HttpServer replies;
	/** While a test holds its one permit, the server of replyWith keeps its answers back. */
	final Semaphore answers = new Semaphore(1);

	/** Points the app at a server that answers every call with this body, such as an empty one. */
	protected void replyWith(String body) throws Exception {
		// Port 0 lets the system pick a free port; the service address below is built from the
		// port actually bound.
		replies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		replies.createContext("/", exchange -> {
			// Taking the permit and returning it at once works as a gate: a reply passes freely,
			// but waits while a test holds the permit.
			answers.acquireUninterruptibly();
			answers.release();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// HttpServer takes -1 as no body and 0 as chunked, so an empty body is sent with -1
			// and the app reads an empty answer.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		replies.start();
		// Only the service address moves; the map address still points at the portal.
		Settings.ServiceURL = "http://127.0.0.1:" + replies.getAddress().getPort() + "/api/index.php";
	}

	/**
	 * The alert text that most screens show when a request fails; the demo screen uses different
	 * wording.
	 */
	protected static final String FAILED = "Couldn't process your request, try after sometime.";

	/** Posts one portal call as the app does and returns the answer, for setting up a case. */
	protected JsonObject call(String action, String... pairs) throws Exception {
		// The request has the shape the app posts: controller User, the action and a table of
		// arguments.
		clsLoginRequest req = new clsLoginRequest();
		req.Controller = "User";
		req.Action = action;
		req.arguments = new Hashtable<String, String>();
		// pairs alternates name and value, as in ("UserId", "1", "TripId", "2"); an odd count
		// throws on the last name.
		for (int i = 0; i < pairs.length; i += 2)
			req.arguments.put(pairs[i], pairs[i + 1]);
		HttpURLConnection connection = (HttpURLConnection) new URL(Settings.ServiceURL).openConnection();
		// Enabling output makes HttpURLConnection send the JSON body as a POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(new Gson().toJson(req).getBytes(StandardCharsets.UTF_8));
		}
		// The answer must be a JSON object; an empty body parses to JSON null, and getAsJsonObject
		// then throws.
		return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** The last mail the portal sent to this address. */
	protected String lastMail(String to) {
		// Keeps the body of the last matching mail in list order; null when none went to that
		// address.
		String body = null;
		for (RidesharePortal.Mail mail : portal.mails)
			if (mail.to.equals(to))
				body = mail.body;
		return body;
	}

	protected String mailedCode(String to) {
		// Keeps only the digits of the mail body, so a body of "code: 12-34" gives 1234.
		return lastMail(to).replaceAll("\\D", "");
	}

	/** Signs up and verifies a user with a profile; returns the user id. */
	protected String newUser(String name) throws Exception {
		// Signup answers with the new user's id. The mailed code is then sent as the one-time
		// password, and the profile gets a capitalized first name (ann becomes Ann), company
		// "<name> Ltd", mobile 5550100 and car CAR-<id>.
		String id = call("signup", "Username", name, "Email", name + "@mail.example", "Password", "secret")
				.getAsJsonArray("User").get(0).getAsJsonObject().get("UserId").getAsString();
		call("OnetimeAuthentication", "Username", name, "Password", mailedCode(name + "@mail.example"));
		call("UpdateProfile", "UserId", id, "FirstName", name.substring(0, 1).toUpperCase() + name.substring(1),
				"LastName", "Doe", "CompanyName", name + " Ltd", "Mobile", "5550100", "CarNumber", "CAR-" + id);
		return id;
	}

	/** Stores a logged-in user as the login screen does. */
	protected void loginAs(String userId) {
		// Writes the stored settings the app reads, not the static fields reset in startPortal.
		Settings stored = new Settings(RuntimeEnvironment.getApplication());
		stored.setString("UserId", userId);
		stored.setBoolean("IsLoggedIn", true);
		stored.setBoolean("KeepLoggedIn", true);
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the screen through create, start and resume and makes it visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen and recreates it, as Android does after a rotation. */
	protected <T extends Activity> T openRecreated(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().recreate().get();
	}

	protected <T extends Activity> T open(Class<T> screen) {
		// A plain intent with no extras, for screens that need none.
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Opens the screen that the given one started last, as Android would. */
	protected <T extends Activity> T follow(Activity from, Class<T> screen) {
		// Takes and removes the latest started intent, which must name the expected class. It is
		// reused as it is, so its extras reach the new screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + screen.getSimpleName() + " to start but got " + next,
				next != null && next.getComponent().getClassName().equals(screen.getName()));
		return open(screen, next);
	}

	/** Runs the main looper until the condition holds (loaders are real threads). */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second deadline. The condition is checked before each pause, so a condition that
		// already holds returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Idling runs what loader threads posted to the main looper, such as list updates,
			// toasts and alerts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	protected void clearMessages() {
		// Drops the recorded dialogs and toasts, so later checks see only new ones.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
	}

	protected AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String alertMessage() {
		AlertDialog dialog = alert();
		// null when no alert was shown since the last reset.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected String alertTitle() {
		return shadowOf(alert()).getTitle().toString();
	}

	protected void waitForAlert() throws InterruptedException {
		waitFor(() -> alert() != null);
	}

	protected void waitForToast() throws InterruptedException {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Computed once when the class loads; LocalDate prints as yyyy-MM-dd, so AT_NINE has the form
	 * yyyy-MM-dd 09:00:00.
	 */
	static final LocalDate TOMORROW = LocalDate.now().plusDays(1);
	static final String AT_NINE = TOMORROW + " 09:00:00";

	/** Opens a pool of another user through the portal; returns its id. */
	String pool(String action, String userId, String destination, int seats) throws Exception {
		// Every pool made here starts at Central Station at AT_NINE with the same pickup and drop;
		// only the action, user, destination and seats vary.
		call(action, "UserId", userId, "Source", "Central Station", "Destination", destination, "Time", AT_NINE,
				"Seat", Integer.toString(seats), "Pickup", "Gate 1", "Drop", "Terminal");
		JsonObject row = null;
		// Keeps the last row of the user's active pools and takes TripId for an offer or RideId
		// for a request; an empty list leaves row null.
		for (JsonElement e : call("ActivePool", "UserId", userId).getAsJsonArray("ActivePoolResponse"))
			row = e.getAsJsonObject();
		return row.get(action.equals("OfferRide") ? "TripId" : "RideId").getAsString();
	}

	/** Sends invitations through the portal as the trip view does: by "Driver" or "Passenger". */
	void invite(String userId, String by, String tripIds, String rideIds) throws Exception {
		// The default-user selections and match times are sent as empty JSON arrays; rideIds must
		// be a JSON array of quoted ride ids.
		call("InviteToTrip", "UserId", userId, "TripId", tripIds, "RideId", rideIds, "RequestedBy", by,
				"SelectedDefaultUserId", "[]", "DefaultMatchTime", "[]");
	}

	/** Ann's trip invites Bob's ride; returns {annTrip, bobRide}. */
	String[] invite(String ann, String bob, String destination) throws Exception {
		// The ride is opened before the trip, and the trip then invites just that ride as the
		// driver.
		String bobRide = pool("NeedRide", bob, destination, 1);
		String annTrip = pool("OfferRide", ann, destination, 2);
		invite(ann, "Driver", annTrip, "[\"" + bobRide + "\"]");
		return new String[] { annTrip, bobRide };
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.Main_List);
	}

	static View row(Activity screen, int position) {
		ListView list = list(screen);
		// Builds a fresh row through the adapter with no recycled view. It is not the view the
		// list shows, but it carries the adapter's bindings.
		return list.getAdapter().getView(position, null, list);
	}

	static int rows(Activity screen) {
		// 0 until the loader has set an adapter.
		return list(screen).getAdapter() == null ? 0 : list(screen).getAdapter().getCount();
	}

	void waitForRows(Activity screen) throws InterruptedException {
		// Done once the list has an adapter with at least one row.
		waitFor(() -> rows(screen) > 0);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	Intent poolIntent(Class<?> screen, String tripId, String rideId, String type) {
		// The pool screens are opened with TripId, RideId and a Type of Driver or Passenger as
		// extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("TripId", tripId);
		intent.putExtra("RideId", rideId);
		intent.putExtra("Type", type);
		return intent;
	}

}
