/*
 * Serves JSON actions posted to /api/index.php and a small HTML distance page at /api/map.php from
 * an HttpServer bound to a free loopback port, and keeps every account, pool, invitation, point
 * transaction and mail only in this object's memory. Each request body is read as an Action name
 * with string arguments and handled under this object's lock, so one request at a time changes the
 * shared maps and lists. A PortalError is answered with its own code, any other runtime error with
 * code 1, and success with code 0. start must be called before url, and stop shuts the server
 * down.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the rideshare portal web service that the app talks to (api/index.php and
 * api/map.php), which cannot be had here. It keeps accounts, pools, invitations, points and mails
 * in memory and applies the portal's rules; it listens on 127.0.0.1 on a free port. Mails are not
 * sent: they are kept in {@link #mails} and printed.
 */
public class RidesharePortal {

	/** A mail the portal would have sent. */
	public static class Mail {
		public final String to, subject, body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}
	}

	static class PortalError extends RuntimeException {
		final int code;

		PortalError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class User {
		int id;
		String name, email, password, otp;
		boolean closed;
		String first = "", last = "", company = "", mobile = "", car = "";
	}

	static class Pool {
		int id, userId, seats;
		boolean trip, unreadCompleted;
		String source, destination, pickup, drop;
		LocalDateTime time;
		String status = "Open"; // Open, Taken (ride), Completed (trip), Cancelled, Settled
	}

	static class Detail {
		int id, tripId, rideId, cancelUnreadFor;
		String requestedBy, defaultMatchTime, otp;
		String status = "Pending"; // Pending, Accepted, Rejected, Cancelled, Settled
		String otpStatus = "Not Verified";
		boolean inviteUnread = true, answerUnread;
	}

	static class Txn {
		int id, userId, points, tripId, rideId;
		String type;
		LocalDateTime date;
	}

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** The small place table behind map.php and SharedKm: positions in km on a plane. */
	static final Map<String, int[]> PLACES = new HashMap<String, int[]>();
	static {
		PLACES.put("central station", new int[] { 0, 0 });
		PLACES.put("airport", new int[] { 18, 24 });
		PLACES.put("tech park", new int[] { 12, -5 });
		PLACES.put("city mall", new int[] { 3, 4 });
		PLACES.put("university", new int[] { -6, 8 });
		PLACES.put("harbour", new int[] { -9, -12 });
	}

	public final List<Mail> mails = new ArrayList<Mail>();
	final Gson gson = new Gson();
	final Random random = new Random();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Pool> trips = new LinkedHashMap<Integer, Pool>();
	final Map<Integer, Pool> rides = new LinkedHashMap<Integer, Pool>();
	final Map<Integer, Detail> details = new LinkedHashMap<Integer, Detail>();
	final List<Txn> txns = new ArrayList<Txn>();
	final List<Object[]> payments = new ArrayList<Object[]>(); // {id, userId, date, amount}
	final Map<String, Integer> ratings = new HashMap<String, Integer>(); // rater/rated/detail -> rate
	final Set<String> favourites = new HashSet<String>(), blocks = new HashSet<String>(); // "user/other"
	final Map<String, Integer> referrals = new HashMap<String, Integer>(); // email -> referrer
	HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/index.php", this::serveApi);
		server.createContext("/api/map.php", this::serveMap);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Stands in for the recharge web page: books a payment and as many "Purchase" points. */
	public synchronized void recharge(String userId, int amount) {
		int id = Integer.parseInt(userId);
		payments.add(new Object[] { payments.size() + 1, id, LocalDateTime.now(), amount });
		txn(id, "Purchase", amount, 0, 0);
	}

	void serveApi(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, Object> response;
		try {
			JsonObject request = JsonParser.parseString(body).getAsJsonObject();
			Map<String, String> args = new HashMap<String, String>();
			if (request.has("arguments") && request.get("arguments").isJsonObject())
				for (Map.Entry<String, JsonElement> e : request.getAsJsonObject("arguments").entrySet())
					args.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
			synchronized (this) {
				response = handle(request.get("Action").getAsString(), args);
			}
		} catch (PortalError e) {
			response = error(e.code, e.getMessage());
		} catch (RuntimeException e) {
			response = error(1, "Invalid request: " + e.getMessage());
		}
		send(exchange, "application/json", gson.toJson(response));
	}

	void serveMap(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String part : (raw == null ? "" : raw).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String source = query.getOrDefault("Source", ""), destination = query.getOrDefault("Destination", "");
		send(exchange, "text/html", "<html><body><h3>" + escape(source) + " to " + escape(destination)
				+ "</h3><p>Distance: " + distance(source, destination) + " km</p></body></html>");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void send(HttpExchange exchange, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static int distance(String source, String destination) {
		int[] a = PLACES.get(source.trim().toLowerCase()), b = PLACES.get(destination.trim().toLowerCase());
		return a == null || b == null ? 0 : (int) Math.round(Math.hypot(a[0] - b[0], a[1] - b[1]));
	}

	static Map<String, Object> error(int code, String message) {
		Map<String, Object> apiError = new LinkedHashMap<String, Object>();
		apiError.put("ErrorCode", code);
		apiError.put("ErrorMessage", message);
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("APIError", apiError);
		return response;
	}

	static Map<String, Object> ok(Object... pairs) {
		Map<String, Object> response = error(0, null);
		for (int i = 0; i < pairs.length; i += 2)
			response.put((String) pairs[i], pairs[i + 1]);
		return response;
	}

	static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put((String) pairs[i], pairs[i + 1]);
		return row;
	}

	/** An empty list is sent as null, as the app expects. */
	static List<Object> list(List<Object> rows) {
		return rows.isEmpty() ? null : rows;
	}

	static PortalError fail(String message) {
		return new PortalError(1, message);
	}

	static String required(Map<String, String> args, String name, String what) {
		String value = args.get(name);
		if (value == null || value.trim().isEmpty())
			throw fail("Please enter " + what);
		return value;
	}

	Map<String, Object> handle(String action, Map<String, String> args) {
		User me = null;
		if (args.containsKey("UserId") && !action.equals("ViewProfile") && !action.equals("setUserRate")) {
			me = users.get(toInt(args.get("UserId")));
			if (me == null || me.closed)
				throw new PortalError(999, "Your account is no longer active, please log in again");
		}
		switch (action) {
		case "signup": return signup(args);
		case "login": return login(args);
		case "OnetimeAuthentication": return onetimeAuthentication(args);
		case "ResendOTP": return resendOTP(me);
		case "ForgotPassword": return forgotPassword(args);
		case "ViewProfile": return viewProfile(args);
		case "UpdateProfile": return updateProfile(me, args);
		case "CloseAccount": return closeAccount(me);
		case "OfferRide": return newPool(me, args, true);
		case "NeedRide": return newPool(me, args, false);
		case "AddMore": return ok("TripResponse", list(matches(ownPool(me, args))));
		case "InviteToTrip": return inviteToTrip(me, args);
		case "ActivePool": return activePool(me);
		case "MyActivePool": return myActivePool(me, args);
		case "maxEarning": return ok("MaxEarning", trip(args.get("TripId")).seats * 10);
		case "getSelectedSeat": return selectedSeat(me, args);
		case "getAllNotification": return invitations(me, args, false);
		case "getAllSentNotification": return invitations(me, args, true);
		case "setInvitationResponse": return invitationResponse(args);
		case "setPoolToComplete": return poolToComplete(me, args);
		case "CancelPool": return cancelPool(me, args);
		case "CompletedPool": return completedPools(me);
		case "getMyCompletedPool": return myCompletedPool(me, args);
		case "setOTPStatus": return otpStatus(args);
		case "SubmitPool": return submitPool(me, args);
		case "setDriverNotAvailable": return driverNotAvailable(me, args);
		case "CarpoolHistory": return carpoolHistory(me);
		case "CarpoolHistoryDetail": return carpoolHistoryDetail(me, args);
		case "setUserRate": return userRate(args);
		case "setUserFavourite":
			favourites.add(me.id + "/" + user(args.get("FavouriteUserId")).id);
			return ok();
		case "setUserBlock":
			blocks.add(me.id + "/" + user(args.get("BlockUserId")).id);
			return ok();
		case "UserBalancePoint": return ok("balancePoint", row("Points", balance(me.id, null)));
		case "BalanceCredit": return balanceCredit(me);
		case "RecentTransaction": return recentTransactions(me);
		case "PointHistory": return pointHistory(me);
		case "PaymentHistory": return paymentHistory(me);
		case "sharedInfo": return sharedInfo(me);
		case "ReferFriend": return referFriend(me, args);
		case "getDemo": return ok("Response", DEMO);
		case "SendUserQuery":
			mail("support@dorravan.example", "Query from " + me.name, required(args, "QueryContent", "your query"));
			return ok();
		case "getNotification": return notification(me);
		default: throw fail("Unknown action " + action);
		}
	}

	static int toInt(String value) {
		try {
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	User user(String id) {
		User user = users.get(toInt(id));
		if (user == null)
			throw fail("No such user");
		return user;
	}

	Pool trip(String id) {
		Pool trip = trips.get(toInt(id));
		if (trip == null)
			throw fail("No such trip");
		return trip;
	}

	Pool ride(String id) {
		Pool ride = rides.get(toInt(id));
		if (ride == null)
			throw fail("No such ride");
		return ride;
	}

	/** The pool named by TripId, or by RideId when TripId is "0"; it must be the user's. */
	Pool ownPool(User me, Map<String, String> args) {
		Pool pool = "0".equals(args.get("TripId")) ? ride(args.get("RideId")) : trip(args.get("TripId"));
		if (pool.userId != me.id)
			throw fail("This pool is not yours");
		return pool;
	}

	String otp() {
		return Integer.toString(1000 + random.nextInt(9000));
	}

	void mail(String to, String subject, String body) {
		mails.add(new Mail(to, subject, body));
		System.out.println("[portal mail] to " + to + ": " + subject + " - " + body);
	}

	void txn(int userId, String type, int points, int tripId, int rideId) {
		Txn txn = new Txn();
		txn.id = txns.size() + 1;
		txn.userId = userId;
		txn.type = type;
		txn.points = points;
		txn.tripId = tripId;
		txn.rideId = rideId;
		txn.date = LocalDateTime.now();
		txns.add(txn);
	}

	int balance(int userId, String type) {
		int sum = 0;
		for (Txn txn : txns)
			if (txn.userId == userId && (type == null || type.equals(txn.type)))
				sum += txn.points;
		return sum;
	}

	float rating(int userId) {
		int sum = 0, count = 0;
		for (Map.Entry<String, Integer> e : ratings.entrySet())
			if (e.getKey().split("/")[1].equals(Integer.toString(userId))) {
				sum += e.getValue();
				count++;
			}
		return count == 0 ? 0 : (float) sum / count;
	}

	// ---- accounts ----

	Map<String, Object> userResponse(User user) {
		Map<String, Object> profile = row("FirstName", user.first, "LastName", user.last, "CompanyName", user.company,
				"Mobile", user.mobile, "CarNumber", user.car, "Rating", rating(user.id));
		List<Object> profiles = new ArrayList<Object>();
		profiles.add(profile);
		List<Object> found = new ArrayList<Object>();
		found.add(row("UserId", Integer.toString(user.id), "UserName", user.name,
				"OnetimePassword", user.otp == null ? null : "Not Verified", "UserProfiles", profiles));
		return ok("User", found);
	}

	User byName(String name) {
		for (User user : users.values())
			if (user.name.equalsIgnoreCase(name.trim()))
				return user;
		return null;
	}

	User byEmail(String email) {
		for (User user : users.values())
			if (user.email.equalsIgnoreCase(email.trim()))
				return user;
		return null;
	}

	Map<String, Object> signup(Map<String, String> args) {
		String name = required(args, "Username", "your username"), email = required(args, "Email", "your email");
		String password = required(args, "Password", "your password");
		if (byName(name) != null)
			throw fail("This username is already taken");
		if (byEmail(email) != null)
			throw fail("This email is already registered");
		User user = new User();
		user.id = users.size() + 1;
		user.name = name.trim();
		user.email = email.trim();
		user.password = password;
		user.otp = otp();
		users.put(user.id, user);
		mail(user.email, "Your DorraVan one-time password", "Your one-time password is " + user.otp);
		txn(user.id, "Promo", 50, 0, 0);
		Integer referrer = referrals.remove(user.email.toLowerCase());
		if (referrer != null)
			txn(referrer, "Referral", 10, 0, 0);
		return userResponse(user);
	}

	Map<String, Object> login(Map<String, String> args) {
		User user = byName(args.getOrDefault("Username", ""));
		if (user == null || user.closed || !user.password.equals(args.get("Password")))
			throw fail("Invalid username or password");
		return userResponse(user);
	}

	Map<String, Object> onetimeAuthentication(Map<String, String> args) {
		User user = byName(args.getOrDefault("Username", ""));
		if (user == null || user.closed || user.otp == null || !user.otp.equals(args.getOrDefault("Password", "").trim()))
			throw fail("Invalid one-time password");
		user.otp = null;
		return userResponse(user);
	}

	Map<String, Object> resendOTP(User me) {
		if (me.otp == null)
			throw fail("Your account is already verified");
		me.otp = otp();
		mail(me.email, "Your DorraVan one-time password", "Your one-time password is " + me.otp);
		return ok();
	}

	Map<String, Object> forgotPassword(Map<String, String> args) {
		User user = byEmail(required(args, "Email", "your email"));
		if (user == null || user.closed)
			throw fail("No account is registered with this email address");
		mail(user.email, "Your DorraVan password", "Your password is " + user.password);
		return ok();
	}

	Map<String, Object> viewProfile(Map<String, String> args) {
		return userResponse(user(args.get("UserId")));
	}

	Map<String, Object> updateProfile(User me, Map<String, String> args) {
		me.first = required(args, "FirstName", "your first name").trim();
		me.last = args.getOrDefault("LastName", "");
		me.company = args.getOrDefault("CompanyName", "");
		me.mobile = args.getOrDefault("Mobile", "");
		me.car = args.getOrDefault("CarNumber", "");
		return userResponse(me);
	}

	Map<String, Object> closeAccount(User me) {
		for (Pool pool : allPools())
			if (pool.userId == me.id && pool.status.equals("Open"))
				cancel(pool, me.id, false);
		me.closed = true;
		return ok();
	}

	// ---- pools ----

	List<Pool> allPools() {
		List<Pool> pools = new ArrayList<Pool>(trips.values());
		pools.addAll(rides.values());
		return pools;
	}

	Map<String, Object> newPool(User me, Map<String, String> args, boolean trip) {
		Pool pool = new Pool();
		pool.trip = trip;
		pool.userId = me.id;
		pool.source = required(args, "Source", "the source").trim();
		pool.destination = required(args, "Destination", "the destination").trim();
		pool.pickup = required(args, "Pickup", "the pickup point").trim();
		pool.drop = required(args, "Drop", "the drop point").trim();
		pool.seats = toInt(args.get("Seat"));
		if (pool.seats < 1)
			throw fail("Please enter a valid number of seats");
		try {
			pool.time = LocalDateTime.parse(args.getOrDefault("Time", ""), TIME);
		} catch (RuntimeException e) {
			throw fail("Please enter a valid date and time");
		}
		Map<Integer, Pool> pools = trip ? trips : rides;
		pool.id = pools.size() + 1;
		pools.put(pool.id, pool);
		return ok("TripResponse", list(matches(pool)));
	}

	boolean blocked(int a, int b) {
		return blocks.contains(a + "/" + b) || blocks.contains(b + "/" + a);
	}

	Detail detail(int tripId, int rideId) {
		for (Detail d : details.values())
			if (d.tripId == tripId && d.rideId == rideId)
				return d;
		return null;
	}

	/** Open pools of the other kind that match this pool's route and day and are not yet paired. */
	List<Object> matches(Pool pool) {
		List<Object> rows = new ArrayList<Object>();
		for (Pool other : (pool.trip ? rides : trips).values()) {
			User owner = users.get(other.userId);
			if (!other.status.equals("Open") || other.userId == pool.userId || owner.closed || blocked(pool.userId, other.userId)
					|| !other.source.equalsIgnoreCase(pool.source) || !other.destination.equalsIgnoreCase(pool.destination)
					|| !other.time.toLocalDate().equals(pool.time.toLocalDate()))
				continue;
			Pool trip = pool.trip ? pool : other, ride = pool.trip ? other : pool;
			if (detail(trip.id, ride.id) != null)
				continue;
			rows.add(row("TripId", Integer.toString(trip.id), "RideId", Integer.toString(ride.id),
					"UserId", Integer.toString(owner.id), "Firstname", owner.first.isEmpty() ? owner.name : owner.first,
					"CompanyName", owner.company, "Source", other.source, "Destination", other.destination,
					"Time", other.time.format(TIME), "Seats", Integer.toString(other.seats), "Pickup", other.pickup,
					"Drop", other.drop, "DefaultMatchTime", other.time.format(TIME), "TripStatus", other.status,
					"RideCost", ride.seats * 10, "UserRate", rating(owner.id)));
		}
		return rows;
	}

	List<String> ids(String json) {
		List<String> ids = new ArrayList<String>();
		for (JsonElement e : JsonParser.parseString(json).getAsJsonArray())
			ids.add(e.getAsString());
		return ids;
	}

	Map<String, Object> inviteToTrip(User me, Map<String, String> args) {
		boolean driver = "Driver".equals(args.get("RequestedBy"));
		List<String> others = ids(driver ? args.get("RideId") : args.get("TripId"));
		if (others.isEmpty())
			throw fail("Please select user from the list to send invitation");
		Pool own = driver ? trip(args.get("TripId")) : ride(args.get("RideId"));
		if (own.userId != me.id)
			throw fail("This pool is not yours");
		for (String other : others) {
			Pool trip = driver ? own : trip(other), ride = driver ? ride(other) : own;
			if (detail(trip.id, ride.id) != null)
				continue;
			Detail d = new Detail();
			d.id = details.size() + 1;
			d.tripId = trip.id;
			d.rideId = ride.id;
			d.requestedBy = driver ? "Driver" : "Passenger";
			d.defaultMatchTime = (driver ? ride : trip).time.format(TIME);
			details.put(d.id, d);
		}
		return ok();
	}

	/** The pool of this invitation that belongs to the given user, or null. */
	Pool side(Detail d, int userId) {
		Pool trip = trips.get(d.tripId), ride = rides.get(d.rideId);
		return trip.userId == userId ? trip : ride.userId == userId ? ride : null;
	}

	boolean inviter(Detail d, Pool pool) {
		return pool.trip == d.requestedBy.equals("Driver");
	}

	List<Detail> detailsOf(Pool pool) {
		List<Detail> found = new ArrayList<Detail>();
		for (Detail d : details.values())
			if (pool.trip ? d.tripId == pool.id : d.rideId == pool.id)
				found.add(d);
		return found;
	}

	/** Unread counts of a pool: received invitations, cancellations, accepted and rejected answers. */
	int[] unread(Pool pool) {
		int[] counts = new int[4];
		for (Detail d : detailsOf(pool)) {
			if (d.inviteUnread && !inviter(d, pool) && d.status.equals("Pending"))
				counts[0]++;
			if (d.cancelUnreadFor == pool.userId)
				counts[1]++;
			if (answer(d, pool) > 0)
				counts[answer(d, pool)]++;
		}
		return counts;
	}

	/**
	 * An unseen answer to the pool's own invitation: 3 rejected, 2 accepted, else 0. An accepted
	 * answer that takes the pool's own ride is news as that ride's completed pool only.
	 */
	int answer(Detail d, Pool pool) {
		if (!d.answerUnread || !inviter(d, pool))
			return 0;
		return d.status.equals("Rejected") ? 3 : d.status.equals("Accepted") && pool.trip ? 2 : 0;
	}

	Map<String, Object> poolRow(Pool pool, Object... more) {
		Map<String, Object> row = row("TripId", pool.trip ? Integer.toString(pool.id) : "0",
				"RideId", pool.trip ? "0" : Integer.toString(pool.id), "Source", pool.source,
				"Destination", pool.destination, "Time", pool.time.format(TIME), "Pickup", pool.pickup,
				"Drop", pool.drop, "Seat", pool.seats);
		for (int i = 0; i < more.length; i += 2)
			row.put((String) more[i], more[i + 1]);
		return row;
	}

	Map<String, Object> activePool(User me) {
		List<Object> rows = new ArrayList<Object>();
		for (Pool pool : allPools())
			if (pool.userId == me.id && pool.status.equals("Open")) {
				int[] unread = unread(pool);
				rows.add(poolRow(pool, "MaxEarning", pool.trip ? pool.seats * 10 : 0, "UnreadReceivedCount", unread[0],
						"UnreadCancelCount", unread[1], "UnreadAcceptCount", unread[2], "UnreadRejectCount", unread[3]));
			}
		return ok("ActivePoolResponse", list(rows));
	}

	/** A row about the other side of an invitation, as the given pool's owner sees it. */
	Map<String, Object> otherSide(Detail d, Pool pool) {
		Pool other = pool.trip ? rides.get(d.rideId) : trips.get(d.tripId);
		User owner = users.get(other.userId);
		return row("TripDetailId", Integer.toString(d.id), "TripId", Integer.toString(d.tripId),
				"RideId", Integer.toString(d.rideId), "UserId", Integer.toString(owner.id),
				"Firstname", owner.first.isEmpty() ? owner.name : owner.first, "CompanyName", owner.company,
				"Source", other.source, "Destination", other.destination, "Time", other.time.format(TIME),
				"Seats", Integer.toString(other.seats), "Pickup", other.pickup, "Drop", other.drop,
				"RideCost", rides.get(d.rideId).seats * 10, "UserRate", rating(owner.id));
	}

	Map<String, Object> myActivePool(User me, Map<String, String> args) {
		Pool pool = ownPool(me, args);
		List<Object> rows = new ArrayList<Object>();
		for (Detail d : detailsOf(pool))
			if (d.status.equals("Accepted") || d.status.equals("Cancelled")) {
				Map<String, Object> row = otherSide(d, pool);
				row.put("TripStatus", d.status);
				rows.add(row);
				if (d.cancelUnreadFor == me.id)
					d.cancelUnreadFor = 0;
				if (inviter(d, pool) && d.status.equals("Accepted"))
					d.answerUnread = false;
			}
		return ok("TripResponse", list(rows));
	}

	Map<String, Object> selectedSeat(User me, Map<String, String> args) {
		Pool pool = ownPool(me, args);
		int selected = 0;
		for (Detail d : detailsOf(pool))
			if (d.status.equals("Pending") || d.status.equals("Accepted"))
				selected += pool.trip ? rides.get(d.rideId).seats : 1;
		return ok("Response", row("SelectedSeats", Integer.toString(selected), "RequestedSeats", Integer.toString(pool.seats)));
	}

	Map<String, Object> invitations(User me, Map<String, String> args, boolean sent) {
		Pool pool = ownPool(me, args);
		List<Object> rows = new ArrayList<Object>();
		for (Detail d : detailsOf(pool)) {
			if (inviter(d, pool) != sent)
				continue;
			if (d.status.equals("Pending") || d.status.equals("Rejected")) {
				Map<String, Object> row = otherSide(d, pool);
				row.put("RequestStatus", d.status);
				rows.add(row);
			}
			if (!sent)
				d.inviteUnread = false;
			else if (d.status.equals("Rejected"))
				d.answerUnread = false;
		}
		return ok("ReceivedNotificationResponse", list(rows));
	}

	Map<String, Object> invitationResponse(Map<String, String> args) {
		Detail d = details.get(toInt(args.get("TripDetailId")));
		if (d == null || !d.status.equals("Pending"))
			throw fail("This invitation is no longer open");
		Pool trip = trips.get(d.tripId), ride = rides.get(d.rideId);
		if ("Accepted".equals(args.get("Status"))) {
			if (!ride.status.equals("Open"))
				throw new PortalError(101, "This ride has already been taken");
			if (!trip.status.equals("Open"))
				throw fail("This trip is no longer open");
			if (acceptedSeats(trip) + ride.seats > trip.seats)
				throw fail("No seats are left in this trip");
			d.status = "Accepted";
			d.otp = otp();
			ride.status = "Taken";
			ride.unreadCompleted = true;
		} else if ("Rejected".equals(args.get("Status"))) {
			d.status = "Rejected";
		} else
			throw fail("Invalid status");
		d.answerUnread = true;
		return ok();
	}

	Map<String, Object> poolToComplete(User me, Map<String, String> args) {
		Pool trip = ownPool(me, args);
		boolean accepted = false;
		for (Detail d : detailsOf(trip))
			accepted |= d.status.equals("Accepted");
		if (!trip.trip || !trip.status.equals("Open") || !accepted)
			throw fail("No co-rider has accepted this pool yet");
		trip.status = "Completed";
		trip.unreadCompleted = true;
		return ok();
	}

	/** Cancels a pool and its pairs; a charged canceller pays 5 points per accepted pair. */
	void cancel(Pool pool, int cancelledBy, boolean charge) {
		pool.status = "Cancelled";
		for (Detail d : detailsOf(pool)) {
			if (d.status.equals("Accepted")) {
				Pool other = pool.trip ? rides.get(d.rideId) : trips.get(d.tripId);
				d.cancelUnreadFor = other.userId;
				if (!other.trip && other.status.equals("Taken"))
					other.status = "Open";
				if (charge)
					txn(cancelledBy, "Cancelled Trip", -5, pool.trip ? pool.id : 0, pool.trip ? 0 : pool.id);
			}
			if (d.status.equals("Accepted") || d.status.equals("Pending"))
				d.status = "Cancelled";
		}
	}

	Map<String, Object> cancelPool(User me, Map<String, String> args) {
		Pool pool = ownPool(me, args);
		if (pool.status.equals("Cancelled") || pool.status.equals("Settled"))
			throw fail("This pool can no longer be cancelled");
		cancel(pool, me.id, true);
		return ok();
	}

	// ---- after the journey ----

	Map<String, Object> completedPools(User me) {
		List<Object> rows = new ArrayList<Object>();
		for (Pool pool : allPools())
			if (pool.userId == me.id && (pool.status.equals("Completed") || pool.status.equals("Taken")))
				rows.add(poolRow(pool, "RideCost", pool.trip ? 0 : pool.seats * 10, "MaxEarning", pool.trip ? acceptedSeats(pool) * 10 : 0,
						"UnreadCompletedCount", pool.unreadCompleted ? 1 : 0));
		return ok("CompletedPoolResponse", list(rows));
	}

	int acceptedSeats(Pool trip) {
		int seats = 0;
		for (Detail d : detailsOf(trip))
			if (d.status.equals("Accepted"))
				seats += rides.get(d.rideId).seats;
		return seats;
	}

	boolean pastNotAvailableTime(Pool trip) {
		return LocalDateTime.now().isAfter(trip.time.plusMinutes(15));
	}

	Map<String, Object> myCompletedPool(User me, Map<String, String> args) {
		Pool pool = ownPool(me, args);
		pool.unreadCompleted = false;
		List<Object> rows = new ArrayList<Object>();
		if (pool.trip) {
			for (Detail d : detailsOf(pool))
				if (d.status.equals("Accepted") || d.status.equals("Cancelled") || d.status.equals("Settled")) {
					Pool ride = rides.get(d.rideId);
					User passenger = users.get(ride.userId);
					rows.add(row("TripDetailId", Integer.toString(d.id), "RideId", Integer.toString(ride.id),
							"UserId", Integer.toString(passenger.id), "Username", passenger.first.isEmpty() ? passenger.name : passenger.first,
							"PhoneNumber", passenger.mobile, "Pickup", ride.pickup, "Drop", ride.drop, "Otp", d.otp,
							"OTPStatus", d.otpStatus, "Status", d.status, "Seat", ride.seats,
							"shouldShowNotAvailable", pastNotAvailableTime(pool)));
				}
			return ok("myCompletedTrips", list(rows));
		}
		Detail mine = null;
		for (Detail d : detailsOf(pool))
			if (!d.status.equals("Pending") && !d.status.equals("Rejected"))
				mine = d;
		if (mine != null) {
			Pool trip = trips.get(mine.tripId);
			User driver = users.get(trip.userId);
			rows.add(row("TripDetailId", Integer.toString(mine.id), "RideId", Integer.toString(pool.id),
					"UserId", Integer.toString(driver.id), "Username", driver.first.isEmpty() ? driver.name : driver.first,
					"CarNumber", driver.car, "PhoneNumber", driver.mobile, "Pickup", trip.pickup, "Drop", trip.drop,
					"Otp", mine.otp, "Status", mine.status, "shouldShowNotAvailable", pastNotAvailableTime(trip)));
			for (Detail d : detailsOf(trip))
				if (d != mine && d.status.equals("Accepted")) {
					Pool ride = rides.get(d.rideId);
					User rider = users.get(ride.userId);
					rows.add(row("TripDetailId", Integer.toString(d.id), "RideId", Integer.toString(ride.id),
							"UserId", Integer.toString(rider.id), "Username", rider.first.isEmpty() ? rider.name : rider.first,
							"PhoneNumber", rider.mobile, "Pickup", ride.pickup, "Drop", ride.drop, "Status", d.status,
							"shouldShowNotAvailable", false));
				}
		}
		return ok("myCompletedRide", list(rows));
	}

	Map<String, Object> otpStatus(Map<String, String> args) {
		Detail d = details.get(toInt(args.get("TripDetailId")));
		if (d == null || !d.status.equals("Accepted"))
			throw fail("This co-rider is no longer in the pool");
		if ("1".equals(args.get("IsNotAvailable"))) {
			if (!pastNotAvailableTime(trips.get(d.tripId)))
				throw fail("A co-rider can be marked not available only 15 minutes after the trip time");
			d.otpStatus = "Not Available";
		} else if (d.otp.equals(args.getOrDefault("OTP", "").trim()))
			d.otpStatus = "Verified";
		else
			throw fail("OTP Invalid");
		return ok();
	}

	/** Moves a ride's cost from one user to another, booked under the given type for both. */
	void pay(int from, int to, int points, String type, Pool trip, Pool ride) {
		txn(from, type, -points, from == trip.userId ? trip.id : 0, from == trip.userId ? 0 : ride.id);
		txn(to, type, points, to == trip.userId ? trip.id : 0, to == trip.userId ? 0 : ride.id);
	}

	Map<String, Object> submitPool(User me, Map<String, String> args) {
		JsonObject poolDetail = JsonParser.parseString(required(args, "PoolDetail", "the pool detail")).getAsJsonObject();
		Pool trip = null;
		for (Map.Entry<String, JsonElement> e : poolDetail.entrySet()) {
			Detail d = details.get(toInt(e.getKey()));
			if (d == null || trips.get(d.tripId).userId != me.id)
				throw fail("This co-rider is not in your pool");
			if (!e.getValue().getAsString().isEmpty() && !e.getValue().getAsString().equals(d.otp))
				throw fail("OTP Invalid");
			trip = trips.get(d.tripId);
		}
		if (trip == null)
			throw fail("No co-rider to settle");
		for (Map.Entry<String, JsonElement> e : poolDetail.entrySet()) {
			Detail d = details.get(toInt(e.getKey()));
			if (!d.status.equals("Accepted"))
				continue;
			Pool ride = rides.get(d.rideId);
			boolean noShow = e.getValue().getAsString().isEmpty();
			pay(ride.userId, trip.userId, ride.seats * 10, noShow ? "Not Available" : "Successful Trip", trip, ride);
			d.status = "Settled";
			d.otpStatus = noShow ? "Not Available" : "Verified";
			ride.status = "Settled";
		}
		trip.status = "Settled";
		return ok();
	}

	Map<String, Object> driverNotAvailable(User me, Map<String, String> args) {
		Pool ride = ride(args.get("RideId"));
		Detail accepted = null;
		for (Detail d : detailsOf(ride))
			if (d.status.equals("Accepted"))
				accepted = d;
		if (ride.userId != me.id || accepted == null)
			throw fail("This ride has no driver to report");
		Pool trip = trips.get(accepted.tripId);
		pay(trip.userId, ride.userId, ride.seats * 10, "Not Available", trip, ride);
		accepted.status = "Settled";
		accepted.otpStatus = "Not Available";
		ride.status = "Settled";
		return ok();
	}

	Map<String, Object> carpoolHistory(User me) {
		List<Object> rows = new ArrayList<Object>();
		for (Pool pool : allPools())
			if (pool.userId == me.id && pool.status.equals("Settled"))
				rows.add(poolRow(pool, "RideCost", pool.trip ? 0 : pool.seats * 10, "MaxEarning", pool.trip ? pool.seats * 10 : 0));
		return ok("carpoolHistory", list(rows));
	}

	Map<String, Object> historyRow(User me, Detail d, User other) {
		return row("TripDetailId", Integer.toString(d.id), "RideId", Integer.toString(d.rideId),
				"UserId", Integer.toString(other.id), "Firstname", other.first.isEmpty() ? other.name : other.first,
				"Lastname", other.last, "UserRate", Float.toString(rating(other.id)),
				"IsRated", ratings.containsKey(me.id + "/" + other.id + "/" + d.id),
				"IsFavourite", favourites.contains(me.id + "/" + other.id), "IsBlocked", blocks.contains(me.id + "/" + other.id));
	}

	Map<String, Object> carpoolHistoryDetail(User me, Map<String, String> args) {
		Pool pool = ownPool(me, args);
		List<Object> rows = new ArrayList<Object>();
		Pool trip = pool;
		if (!pool.trip) {
			for (Detail d : detailsOf(pool))
				if (d.status.equals("Settled")) {
					trip = trips.get(d.tripId);
					rows.add(historyRow(me, d, users.get(trip.userId)));
				}
			if (trip == pool)
				return ok("carpoolHistoryDetail", null);
		}
		for (Detail d : detailsOf(trip))
			if (d.status.equals("Settled") && d.rideId != (pool.trip ? 0 : pool.id))
				rows.add(historyRow(me, d, users.get(rides.get(d.rideId).userId)));
		return ok("carpoolHistoryDetail", list(rows));
	}

	Map<String, Object> userRate(Map<String, String> args) {
		User rated = user(args.get("UserId")), rater = user(args.get("RatedBy"));
		int rate = toInt(args.get("Rate"));
		if (rate < 1 || rate > 5)
			throw fail("Please give a rating from 1 to 5");
		String key = rater.id + "/" + rated.id + "/" + toInt(args.get("TripDetailId"));
		if (ratings.containsKey(key))
			throw fail("You have already rated this co-rider for this pool");
		ratings.put(key, rate);
		return ok();
	}

	// ---- points ----

	Map<String, Object> balanceCredit(User me) {
		return ok("balanceCredit", row("PromoPoint", balance(me.id, "Promo"), "PurchasedPoint", balance(me.id, "Purchase"),
				"CancelledTrip", balance(me.id, "Cancelled Trip"), "SuccessfulTrip", balance(me.id, "Successful Trip"),
				"NotAvailable", balance(me.id, "Not Available"), "ReferralPoint", balance(me.id, "Referral"),
				"RedeemPoint", balance(me.id, "Redeem"), "Total", balance(me.id, null)));
	}

	Map<String, Object> recentTransactions(User me) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = txns.size() - 1; i >= 0; i--)
			if (txns.get(i).userId == me.id)
				rows.add(row("PointId", Integer.toString(txns.get(i).id), "Date", txns.get(i).date.format(TIME),
						"TransactionType", txns.get(i).type, "Points", txns.get(i).points));
		return ok("transaction", list(rows));
	}

	Map<String, Object> pointHistory(User me) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = txns.size() - 1; i >= 0; i--) {
			Txn txn = txns.get(i);
			Pool pool = txn.tripId != 0 ? trips.get(txn.tripId) : rides.get(txn.rideId);
			if (txn.userId == me.id && pool != null)
				rows.add(poolRow(pool, "TransactionType", txn.type, "Point", txn.points));
		}
		return ok("pointHistory", list(rows));
	}

	Map<String, Object> paymentHistory(User me) {
		List<Object> rows = new ArrayList<Object>();
		for (Object[] payment : payments)
			if ((Integer) payment[1] == me.id)
				rows.add(row("PaymentId", payment[0].toString(), "Date", ((LocalDateTime) payment[2]).format(TIME), "Amount", payment[3]));
		return ok("paymentHistory", list(rows));
	}

	Map<String, Object> sharedInfo(User me) {
		int rides = 0, km = 0;
		for (Pool pool : allPools())
			if (pool.userId == me.id && pool.status.equals("Settled")) {
				rides++;
				km += distance(pool.source, pool.destination);
			}
		return ok("sharedInfo", row("SharedRide", rides, "SharedKm", km));
	}

	Map<String, Object> referFriend(User me, Map<String, String> args) {
		String email = required(args, "Email", "the email address").trim();
		if (byEmail(email) != null)
			throw fail("This email is already registered with DorraVan");
		referrals.put(email.toLowerCase(), me.id);
		mail(email, me.name + " invites you to DorraVan", "Sign up with this email address to join " + me.name + " on DorraVan.");
		return ok();
	}

	static final String DEMO = "<h3>How DorraVan works</h3>"
			+ "<p>1. Offer a ride as a driver, or ask for one as a passenger.</p>"
			+ "<p>2. Invite the people whose pools match yours, or accept their invitations.</p>"
			+ "<p>3. After the journey the driver confirms each co-rider with the one-time code, and the points move.</p>"
			+ "<p>4. Rate your co-riders from Carpool History.</p>";

	Map<String, Object> notification(User me) {
		int received = 0, cancelled = 0, accepted = 0, rejected = 0, completed = 0;
		Pool newest = null;
		int newestKey = -1;
		for (Detail d : details.values()) {
			Pool pool = side(d, me.id);
			if (pool == null)
				continue;
			boolean news = false;
			if (d.inviteUnread && !inviter(d, pool) && d.status.equals("Pending")) {
				received++;
				news = true;
			}
			if (d.cancelUnreadFor == me.id) {
				cancelled++;
				news = true;
			}
			if (answer(d, pool) == 3)
				rejected++;
			else if (answer(d, pool) == 2)
				accepted++;
			news |= answer(d, pool) > 0;
			if (news && d.id > newestKey) {
				newestKey = d.id;
				newest = pool;
			}
		}
		for (Pool pool : allPools())
			if (pool.userId == me.id && pool.unreadCompleted) {
				completed++;
				newest = newest == null ? pool : newest;
			}
		int total = received + cancelled + accepted + rejected + completed;
		return ok("Response", row("Message", total == 0 ? "" : "You have " + total + " unread notifications.",
				"TripId", newest == null ? "0" : newest.trip ? Integer.toString(newest.id) : "0",
				"RideId", newest == null ? "0" : newest.trip ? "0" : Integer.toString(newest.id),
				"SentNotification", rejected, "ReceivedNotification", received,
				"CompletedPoolNotification", completed, "CancelledPoolNotification", cancelled,
				"AcceptedPoolNotification", accepted));
	}
}
