/*
 * Shows one user's profile and, when the screen is given a rater and a trip, sends a rating for
 * that user. onCreate reads the intent extras and starts a ViewProfileLoader thread, and the Rate
 * button starts another one. Each thread posts a JSON request to Settings.ServiceURL and stores
 * the parsed answer in viewProfileResponse or userRateResponse. It then messages the matching
 * Handler, which runs on the main thread, checks the answer with isSuccess and either fills the
 * screen or closes it.
 */
package com.dorravan;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Shows another user's name, company and mean rating ("ViewProfile" for the UserId extra). When
 * opened with RatedBy and TripDetailId the user can also rate that person once ("setUserRate").
 */
public class ViewProfile_Act extends Tab_Act {

	TextView UsernameTextView, CompanyTextView;
	RatingBar MyRatingBar, SetUserRatingBar;
	Button RateButton;
	ProgressBar ProgressBarViewProfile;
	/**
	 * UserId is the profile shown and is sent with both actions; RatedBy and TripDetailId are sent
	 * only with setUserRate.
	 */
	String UserId, RatedBy, TripDetailId;
	/**
	 * Written by ViewProfileLoader on its own thread just before it sends its message, and read by
	 * the matching handler when that message arrives.
	 */
	clsDorraVanResponse viewProfileResponse, userRateResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_profile);

		LoadControls();
		// titleRelativeLayout and goToUserPreference are inherited; the whole title bar acts as
		// one button.
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToUserPreference();
			}
		});

		UsernameTextView = (TextView) findViewById(R.id.UsernameTextView);
		CompanyTextView = (TextView) findViewById(R.id.CompanyTextView);
		MyRatingBar = (RatingBar) findViewById(R.id.MyRatingBar);
		SetUserRatingBar = (RatingBar) findViewById(R.id.SetUserRatingBar);
		RateButton = (Button) findViewById(R.id.RateButton);
		ProgressBarViewProfile = (ProgressBar) findViewById(R.id.ProgressBarViewProfile);
		// MULTIPLY with black darkens every colour of the indeterminate spinner drawable to black.
		ProgressBarViewProfile.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

		// A missing UserId extra is null, so Hashtable.put throws in runJSONParser; the catch
		// turns that into an empty response, and the user sees the generic alert.
		UserId = getIntent().getStringExtra("UserId");
		RatedBy = getIntent().getStringExtra("RatedBy");
		TripDetailId = getIntent().getStringExtra("TripDetailId");

		// Rating is offered only when the screen is opened to rate a co-rider of a pool.
		if (RatedBy != null) {
			SetUserRatingBar.setVisibility(View.VISIBLE);
			RateButton.setVisibility(View.VISIBLE);
		}
		RateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkInternetConnection()) {
					// Disabled so that a second tap can't start a parallel rating call; isSuccess
					// enables the button again when any answer arrives.
					RateButton.setEnabled(false);
					ProgressBarViewProfile.setVisibility(View.VISIBLE);
					// The setUserRate result goes to UserRateHandler, which closes the screen on
					// success.
					new ViewProfileLoader(UserRateHandler, "setUserRate").start();
				}
			}
		});

		// Without a connection no request is made, and the name, company and rating stay empty.
		if (checkInternetConnection()) {
			ProgressBarViewProfile.setVisibility(View.VISIBLE);
			new ViewProfileLoader(ViewProfileHandler, "ViewProfile").start();
		}
	}

	@Override
	protected void onResume() {
		// Set before super.onResume because clsBase.onResume reads it to decide whether to call
		// settings.resume.
		shouldResume = true;
		super.onResume();
	}

	/**
	 * Returns true when the portal answered with success; otherwise shows why (999 signs out).
	 */
	boolean isSuccess(clsDorraVanResponse response) {
		// Runs first on every answer, success or failure, so the spinner is hidden and the button
		// usable again before any alert.
		ProgressBarViewProfile.setVisibility(View.GONE);
		RateButton.setEnabled(true);
		// A null APIError covers every failed request: a timeout, an empty body or a body that
		// isn't JSON all leave runJSONParser's bare response.
		if (response.APIError == null) {
			displayAlert("", "Couldn't process your request, try after sometime.");
			return false;
		}
		// Any error text counts as failure; error code 999 also signs the user out before the text
		// is shown.
		if (response.APIError.ErrorMessage != null) {
			if (response.APIError.ErrorCode == 999)
				settings.signoutAndExit(ViewProfile_Act.this);
			displayAlert("", response.APIError.ErrorMessage);
			return false;
		}
		return true;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so handleMessage may touch views.
	 */
	final Handler ViewProfileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The loader may finish after the user has left; a finishing screen is not updated.
			if (isFinishing()) return;
			// The loader always sends -1, so this reduces to isSuccess, which runs only after the
			// total test.
			if (msg.getData().getInt("total") <= 0 && isSuccess(viewProfileResponse)) {
				// Reached only when APIError was parsed, which happens only through gson.fromJson
				// into clsLoginResponse, so the cast holds; the bare fallback always fails
				// isSuccess first.
				clsUser[] user = ((clsLoginResponse) viewProfileResponse).User;
				// Only the first user and that user's first profile are shown.
				if (user != null && user[0].UserProfiles != null) {
					clsUserProfile profile = user[0].UserProfiles[0];
					UsernameTextView.setText(profile.FirstName + " " + profile.LastName);
					CompanyTextView.setText(profile.CompanyName);
					MyRatingBar.setRating(profile.Rating);
				}
			}
		}
	};

	final Handler UserRateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			// On failure the screen stays open with the button enabled again, so the user can
			// retry.
			if (msg.getData().getInt("total") <= 0 && isSuccess(userRateResponse)) {
				Toast.makeText(getApplicationContext(), "Your rating has been saved", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	/**
	 * One thread per request; mAction chooses the portal Action, the response class and the field
	 * that receives the result.
	 */
	private class ViewProfileLoader extends Thread {
		Handler mHandler;
		String mAction;

		ViewProfileLoader(Handler h, String action) {
			mHandler = h;
			mAction = action;
		}

		public void run() {
			// setUserRate is parsed as clsUserRateResponse, every other action as
			// clsLoginResponse.
			if (mAction.equals("setUserRate"))
				userRateResponse = runJSONParser(clsUserRateResponse.class);
			else
				viewProfileResponse = runJSONParser(clsLoginResponse.class);
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			// -1 is the only value sent; the handlers treat total <= 0 as a finished request.
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		/**
		 * Never returns null and never throws: any exception, including from building the
		 * arguments, gives a response whose APIError is null.
		 */
		public clsDorraVanResponse runJSONParser(Class<? extends clsDorraVanResponse> responseClass) {
			clsDorraVanResponse response = new clsDorraVanResponse();
			try {
				Gson gson = new Gson();
				clsLoginRequest req = new clsLoginRequest();
				req.arguments = new Hashtable<String, String>();
				req.arguments.put("UserId", UserId);
				if (mAction.equals("setUserRate")) {
					req.arguments.put("RatedBy", RatedBy);
					req.arguments.put("TripDetailId", TripDetailId);
					// The float rating is cut to a whole number, e.g. 3.5 stars is sent as "3".
					req.arguments.put("Rate", Integer.toString((int) SetUserRatingBar.getRating()));
				}
				req.Action = mAction;
				req.Controller = "User";

				String postMessage = gson.toJson(req);
				HttpParams httpParams = new BasicHttpParams();
				// Both the connect and read timeouts use Settings.RequestTimeOut; exceeding either
				// throws into the catch.
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(Settings.ServiceURL);
				post.setHeader("Content-type", "application/json");
				post.setHeader("Accept", "application/json");
				// The body is UTF-8 JSON, e.g.
				// {"Controller":"User","Action":"ViewProfile","arguments":{"UserId":"42"}}.
				post.setEntity(new StringEntity(postMessage, "UTF-8"));

				// The body is parsed whatever the HTTP status; a body that isn't JSON throws into
				// the catch.
				HttpResponse resp = client.execute(post);
				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);
					response = gson.fromJson(result, responseClass);
					// Gson returns null for an empty body; the bare replacement then fails
					// isSuccess instead of causing a null dereference.
					if (response == null) response = new clsDorraVanResponse();
					instream.close();
				}
			} catch (Exception e) {
				response = new clsDorraVanResponse();
			}
			return response;
		}

		/**
		 * Joins the lines with "\n" after each one, so the result always ends in a newline; on a
		 * read error it returns what was read so far, and it closes the stream in every case.
		 */
		public String convertStreamToString(InputStream is) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		}
	}
}
