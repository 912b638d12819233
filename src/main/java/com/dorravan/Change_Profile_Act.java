/*
 * Lets the signed-in user view and edit the profile held by the portal. On opening, a
 * ProfileLoader thread posts "ViewProfile" when online and a UserId is known, and Save checks the
 * first name and posts "UpdateProfile" with the five form fields. Each loader stores its reply in
 * the shared profileResponse field, then messages a handler on the main thread, which passes the
 * reply through isSuccess and either fills the form or marks the profile saved and opens the
 * preference screen.
 */
package com.dorravan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
 * Screen for changing the profile; controls and tab wiring come from the Tab_Act base through
 * LoadControls. The form opens with the user's profile ("ViewProfile") and saves it with
 * "UpdateProfile".
 */
public class Change_Profile_Act extends Tab_Act {

	EditText FirstnameEditText, LastnameEditText, CompanyNameEditText, MobileEditText, CarNoEditText;
	Button ButtonSave;
	ProgressBar ProgressBarProfile;
	/**
	 * One field serves both requests: whichever loader finished last wrote it, and its handler
	 * reads it.
	 */
	clsLoginResponse profileResponse;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_profile);
		
		titleRelativeLayout = (LinearLayout)findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				goToUserPreference();
			}
		});
		
		LoadControls();

		FirstnameEditText = (EditText) findViewById(R.id.FirstnameEditText);
		LastnameEditText = (EditText) findViewById(R.id.LastnameEditText);
		CompanyNameEditText = (EditText) findViewById(R.id.CompanyNameEditText);
		MobileEditText = (EditText) findViewById(R.id.MobileEditText);
		CarNoEditText = (EditText) findViewById(R.id.CarNoEditText);
		ProgressBarProfile = (ProgressBar) findViewById(R.id.ProgressBarProfile);
		ProgressBarProfile.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		ButtonSave = (Button) findViewById(R.id.ButtonSave);
		ButtonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the first name is required; other empty fields are sent as empty strings.
				if (FirstnameEditText.getText().length() == 0)
					displayAlert("Invalid", "Please enter your first name");
				else if (checkInternetConnection()) {
					// Disabling Save blocks a second update while one is in flight; isSuccess
					// enables it again on any reply.
					ButtonSave.setEnabled(false);
					ProgressBarProfile.setVisibility(View.VISIBLE);
					new ProfileLoader(UpdateProfileHandler, "UpdateProfile").start();
				}
			}
		});

		// Without a connection or a UserId the form opens empty and no request is made.
		if (checkInternetConnection() && Settings.UserId != null) {
			ProgressBarProfile.setVisibility(View.VISIBLE);
			new ProfileLoader(ViewProfileHandler, "ViewProfile").start();
		}
	}

	/**
	 * Returns true when the portal answered with success; otherwise shows why (999 signs out).
	 */
	boolean isSuccess(clsDorraVanResponse response) {
		// These two resets run before any check, so every reply, failed or not, hides the spinner
		// and unlocks Save.
		ProgressBarProfile.setVisibility(View.GONE);
		ButtonSave.setEnabled(true);
		if (response.APIError == null) {
			displayAlert("", "Couldn't process your request, try after sometime.");
			return false;
		}
		if (response.APIError.ErrorMessage != null) {
			// Code 999 starts sign-out but does not return, so the error message is still shown.
			if (response.APIError.ErrorCode == 999)
				settings.signoutAndExit(Change_Profile_Act.this);
			displayAlert("", response.APIError.ErrorMessage);
			return false;
		}
		return true;
	}

	/**
	 * Created as a field while the activity is built on the main thread, so its messages are
	 * handled there and may touch the views.
	 */
	final Handler ViewProfileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			// The loader always sends total -1, so the first test passes; the form is filled only
			// on success, and only from the first profile of the first user.
			if (msg.getData().getInt("total") <= 0 && isSuccess(profileResponse)
					&& profileResponse.User != null && profileResponse.User[0].UserProfiles != null) {
				clsUserProfile profile = profileResponse.User[0].UserProfiles[0];
				FirstnameEditText.setText(profile.FirstName);
				LastnameEditText.setText(profile.LastName);
				CompanyNameEditText.setText(profile.CompanyName);
				MobileEditText.setText(profile.Mobile);
				CarNoEditText.setText(profile.CarNumber);
			}
		}
	};

	final Handler UpdateProfileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			if (msg.getData().getInt("total") <= 0 && isSuccess(profileResponse)) {
				Settings.IsProfileCreated = true;
				Toast.makeText(getApplicationContext(), "Your profile has been saved", Toast.LENGTH_LONG).show();
				goToUserPreference();
			}
		}
	};

	private class ProfileLoader extends Thread {
		Handler mHandler;
		String mAction;

		ProfileLoader(Handler h, String action) {
			mHandler = h;
			mAction = action;
		}

		public void run() {
			// The reply is stored before the message is sent, so the handler reads this request's
			// answer.
			profileResponse = runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		/**
		 * Builds a request with Controller "User", the action and an arguments table: UserId alone
		 * for ViewProfile, or UserId plus five form fields for UpdateProfile. Hashtable refuses
		 * null values, so a null UserId throws here and ends as an empty response.
		 */
		public clsLoginResponse runJSONParser() {
			clsLoginResponse response = new clsLoginResponse();
			try {
				Gson gson = new Gson();
				clsLoginRequest req = new clsLoginRequest();
				req.arguments = new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				if (mAction.equals("UpdateProfile")) {
					req.arguments.put("FirstName", FirstnameEditText.getText().toString());
					req.arguments.put("LastName", LastnameEditText.getText().toString());
					req.arguments.put("CompanyName", CompanyNameEditText.getText().toString());
					req.arguments.put("Mobile", MobileEditText.getText().toString());
					req.arguments.put("CarNumber", CarNoEditText.getText().toString());
				}
				req.Action = mAction;
				req.Controller = "User";

				String postMessage = gson.toJson(req);
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(Settings.ServiceURL);
				post.setHeader("Content-type", "application/json");
				post.setHeader("Accept", "application/json");
				post.setEntity(new StringEntity(postMessage, "UTF-8"));

				HttpResponse resp = client.execute(post);
				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);
					response = gson.fromJson(result, clsLoginResponse.class);
					if (response == null) response = new clsLoginResponse();
					instream.close();
				}
			} catch (Exception e) {
				// Any failure, such as no network, a timeout or malformed JSON, yields an empty
				// response instead of an exception, and the handler then judges it by its
				// APIError.
				response = new clsLoginResponse();
			}
			return response;
		}

		/**
		 * Reads the body line by line with the default charset, adding a newline after each line,
		 * and closes the stream in finally; on a read error the text gathered so far is returned.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  	// Back opens the preference screen without animation, then the key still goes to the
	  	// default handling rather than being consumed.
	  	if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			
	  		Intent i = new Intent(Change_Profile_Act.this, UserPreferenceActivity.class);
	  		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	  		startActivity(i);	
	  	} 
	    return super.onKeyDown(keyCode, event);
	}
		
}
