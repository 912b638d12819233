/*
 * Robolectric tests that drive the account screens through their widgets: sign-up, login, one-time
 * password, forgot password, profile editing, home and sign-out. They check alerts, toasts,
 * started activities, saved preferences and mailed text. The helpers come from PortalTestBase, and
 * call posts a portal action directly to set up or read back state. Checks made on the screen
 * alone read the alert at once, while answers from a request thread are awaited first.
 */
package com.dorravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountsTest extends PortalTestBase {

	@Test
	public void signUpFromTheLoginScreenMailsTheOneTimePassword() throws Exception {
		Login_Act login = open(Login_Act.class);
		click(login, R.id.textView3);
		Signup_Act signup = follow(login, Signup_Act.class);

		// With every field empty, the username check fails first, and the alert appears without
		// waiting, so no request is involved.
		click(signup, R.id.ButtonSignUp);
		assertEquals("Please enter your username", alertMessage());
		type(signup, R.id.EditTextUsername, "ann");
		type(signup, R.id.EditTextEmail, "ann@mail.example");
		type(signup, R.id.EditTextPassword, "secret");
		type(signup, R.id.EditTextConfirmPassword, "other");
		click(signup, R.id.ButtonSignUp);
		assertEquals("Password and confirm password do not match", alertMessage());

		clearMessages();
		type(signup, R.id.EditTextConfirmPassword, "secret");
		click(signup, R.id.ButtonSignUp);
		// A successful sign-up shows a toast, finishes the screen and mails a four-character code.
		waitForToast();
		assertTrue(signup.isFinishing());
		assertEquals(4, mailedCode("ann@mail.example").length());

		// The portal refuses the same username with another email, and the form stays open.
		Signup_Act again = open(Signup_Act.class);
		type(again, R.id.EditTextUsername, "ann");
		type(again, R.id.EditTextEmail, "other@mail.example");
		type(again, R.id.EditTextPassword, "secret");
		type(again, R.id.EditTextConfirmPassword, "secret");
		click(again, R.id.ButtonSignUp);
		waitForAlert();
		assertEquals("This username is already taken", alertMessage());
		assertFalse(again.isFinishing());
	}

	@Test
	public void logInOpensTheOneTimePasswordScreenOrHome() throws Exception {
		// ann, made by a plain signup call, is sent to the one-time password screen; bob, made by
		// newUser, goes straight to home.
		call("signup", "Username", "ann", "Email", "ann@mail.example", "Password", "secret");
		Login_Act login = open(Login_Act.class);
		click(login, R.id.LoginButton);
		assertEquals("Please enter your username", alertMessage());

		clearMessages();
		type(login, R.id.username, "ann");
		type(login, R.id.password, "wrong");
		click(login, R.id.LoginButton);
		waitForAlert();
		// A wrong password yields an alert titled Login Failed.
		assertEquals("Login Failed", alertTitle());

		type(login, R.id.password, "secret");
		click(login, R.id.LoginButton);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		OTPActivity otp = follow(login, OTPActivity.class);
		assertEquals("ann", otp.getIntent().getStringExtra("Username"));

		String bob = newUser("bob");
		Login_Act second = open(Login_Act.class);
		type(second, R.id.username, "bob");
		type(second, R.id.password, "secret");
		((CheckBox) second.findViewById(R.id.CheckBoxLoggedMe)).setChecked(true);
		// With keep-me-logged-in checked, the login screen finishes and stores UserId and
		// KeepLoggedIn in the default preferences.
		click(second, R.id.LoginButton);
		waitFor(second::isFinishing);
		follow(second, UserPreferenceActivity.class);
		assertEquals(bob, PreferenceManager.getDefaultSharedPreferences(second).getString("UserId", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(second).getBoolean("KeepLoggedIn", false));
	}

	@Test
	public void theMailedOneTimePasswordVerifiesTheAccount() throws Exception {
		call("signup", "Username", "ann", "Email", "ann@mail.example", "Password", "secret");
		Login_Act login = open(Login_Act.class);
		type(login, R.id.username, "ann");
		type(login, R.id.password, "secret");
		click(login, R.id.LoginButton);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		OTPActivity otp = follow(login, OTPActivity.class);

		// A wrong code gives an alert titled Authentication Failed.
		type(otp, R.id.One_Time_Pwd, "0000");
		click(otp, R.id.AuthenticationButton);
		waitForAlert();
		assertEquals("Authentication Failed", alertTitle());

		String first = mailedCode("ann@mail.example");
		// Resending mails a new code that differs from the first; the test then signs in with the
		// newer one.
		otp.ResendOTP(null);
		waitForToast();
		String second = mailedCode("ann@mail.example");
		assertNotEquals(first, second);

		type(otp, R.id.One_Time_Pwd, second);
		click(otp, R.id.AuthenticationButton);
		waitFor(() -> shadowOf(otp).peekNextStartedActivity() != null);
		// A correct code opens Change_Profile_Act and sets Settings.ISOTPAuthenticationDone.
		follow(otp, Change_Profile_Act.class);
		assertTrue(Settings.ISOTPAuthenticationDone);

		// Home is reachable now: it no longer sends the verified user back to login.
		Settings.IsProfileCreated = true;
		UserPreferenceActivity home = open(UserPreferenceActivity.class);
		assertFalse(home.isFinishing());
	}

	@Test
	public void emptyAnswersToLogInAndTheOneTimePasswordAreReportedAsFailedRequests() throws Exception {
		// With every reply empty, each of the three requests must show the generic FAILED message.
		replyWith("");
		Login_Act login = open(Login_Act.class);
		type(login, R.id.username, "ann");
		type(login, R.id.password, "secret");
		click(login, R.id.LoginButton);
		waitForAlert();
		assertEquals(FAILED, alertMessage());

		// Opened directly with the Username extra that login would pass.
		OTPActivity otp = open(OTPActivity.class, new android.content.Intent(RuntimeEnvironment.getApplication(), OTPActivity.class).putExtra("Username", "ann"));
		type(otp, R.id.One_Time_Pwd, "1234");
		clearMessages();
		click(otp, R.id.AuthenticationButton);
		waitForAlert();
		assertEquals(FAILED, alertMessage());
		clearMessages();
		otp.ResendOTP(null);
		waitForAlert();
		assertEquals(FAILED, alertMessage());
	}

	@Test
	public void forgotPasswordMailsThePassword() throws Exception {
		// Only ann exists, so an unknown address is refused, and her address gets a mail with her
		// password.
		newUser("ann");
		Login_Act login = open(Login_Act.class);
		click(login, R.id.Forgot_Password);
		ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);

		type(forgot, R.id.EditTextEmail, "nobody@mail.example");
		click(forgot, R.id.ButtonRetrievePassword);
		waitForAlert();
		assertEquals("No account is registered with this email address", alertMessage());

		type(forgot, R.id.EditTextEmail, "ann@mail.example");
		click(forgot, R.id.ButtonRetrievePassword);
		waitFor(forgot::isFinishing);
		assertEquals("Your password is secret", lastMail("ann@mail.example"));
	}

	@Test
	public void theProfileFormOpensFilledAndSaves() throws Exception {
		String ann = newUser("ann");
		loginAs(ann);
		More_Act more = open(More_Act.class);
		// The navigation handler is called with the view tagged ChangeProfile instead of a real
		// click.
		more.onNavButtonClick(more.getWindow().getDecorView().findViewWithTag("ChangeProfile"));
		Change_Profile_Act profile = follow(more, Change_Profile_Act.class);
		// Waits for the loaded profile to fill the form; newUser gives the company the user name
		// plus " Ltd".
		waitFor(() -> ((EditText) profile.findViewById(R.id.FirstnameEditText)).length() > 0);
		assertEquals("ann Ltd", ((EditText) profile.findViewById(R.id.CompanyNameEditText)).getText().toString());

		type(profile, R.id.FirstnameEditText, "");
		click(profile, R.id.ButtonSave);
		assertEquals("Please enter your first name", alertMessage());

		// Cleared so the test can see that saving sets it again.
		Settings.IsProfileCreated = false;
		type(profile, R.id.FirstnameEditText, "Annie");
		click(profile, R.id.ButtonSave);
		waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
		follow(profile, UserPreferenceActivity.class);
		assertTrue(Settings.IsProfileCreated);
		// Reads the profile back through the ViewProfile action to confirm the portal stored the
		// new first name.
		assertEquals("Annie", call("ViewProfile", "UserId", ann).getAsJsonArray("User").get(0).getAsJsonObject()
				.getAsJsonArray("UserProfiles").get(0).getAsJsonObject().get("FirstName").getAsString());
	}

	@Test
	public void homeShowsTheBalanceAndOpensTheRideForms() throws Exception {
		loginAs(newUser("ann"));
		UserPreferenceActivity home = open(UserPreferenceActivity.class);
		TextView balance = (TextView) home.findViewById(R.id.BalancePointTextView);
		// The balance arrives by request; a user made by newUser starts with 50 points.
		waitFor(() -> balance.getText().toString().startsWith("Balance "));
		assertEquals("Balance 50 Points", balance.getText().toString());

		click(home, R.id.Offer_A_Ride);
		follow(home, Offer_Ride_Act.class);
		click(home, R.id.Need_A_Ride);
		follow(home, Need_Ride_Act.class);
		// loadCurrentRide and gotoRecharge are called directly with a null View.
		home.loadCurrentRide(null);
		follow(home, Active_Pool_Act.class);
		click(home, R.id.CompletedPoolBtn);
		follow(home, Completed_Pool_Act.class);
		click(home, R.id.MoreBtn);
		More_Act more = follow(home, More_Act.class);
		click(more, R.id.RelativeLayout02);
		follow(more, UserPreferenceActivity.class);
		home.gotoRecharge(null);
		// Recharge starts an intent whose data is an https address.
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://"));
	}

	/**
	 * Sends key-down then key-up, as a real key press does, so a handler on either event fires.
	 */
	void pressBack(UserPreferenceActivity home) {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backOnHomeAsksAndKeepMeLoggedInDecidesTheNextStart() throws Exception {
		newUser("ann");
		// Runs once without and once with keep-me-logged-in.
		for (boolean keep : new boolean[] { false, true }) {
			Login_Act login = open(Login_Act.class);
			assertFalse(login.isFinishing());
			type(login, R.id.username, "ann");
			type(login, R.id.password, "secret");
			((CheckBox) login.findViewById(R.id.CheckBoxLoggedMe)).setChecked(keep);
			click(login, R.id.LoginButton);
			waitFor(login::isFinishing);
			UserPreferenceActivity home = follow(login, UserPreferenceActivity.class);

			pressBack(home);
			assertEquals("Are you sure want to close RideShareHub?", alertMessage());
			// The negative button dismisses the question and keeps home open.
			alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertFalse(home.isFinishing());
			pressBack(home);
			alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> !alert().isShowing());
			// Confirming closes home only when the user isn't kept logged in: keep false gives
			// finishing true.
			assertEquals(!keep, home.isFinishing());

			Login_Act next = open(Login_Act.class);
			// With keep set, the next login screen finishes at once; without it the form stays.
			assertEquals(keep, next.isFinishing());
		}
	}

	@Test
	public void aClosedAccountAnswer999SignsTheUserOut() throws Exception {
		String ann = newUser("ann");
		loginAs(ann);
		// Closing the account directly makes home's next request fail with code 999, which signs
		// out and removes UserId.
		call("CloseAccount", "UserId", ann);
		UserPreferenceActivity home = open(UserPreferenceActivity.class);
		waitFor(home::isFinishing);
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("UserId", null));
	}

	@Test
	public void aScreenThatNeedsALoggedInUserSendsOthersToLogin() {
		// Opened with nobody logged in, this screen finishes and starts Login_Act.
		Change_Profile_Act profile = open(Change_Profile_Act.class);
		assertTrue(profile.isFinishing());
		follow(profile, Login_Act.class);
	}
}
