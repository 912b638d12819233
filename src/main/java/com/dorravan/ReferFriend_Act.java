/*
 * Lets the user invite a friend by email through the service. InviteUser rejects an empty field.
 * When a connection is available it disables the invite button, shows the progress bar and starts
 * a ReferFriendLoader thread. The loader posts a User/ReferFriend JSON request with the user id
 * and email, stores the parsed reply in referFriendResponse and messages ReferFriendHandler. On
 * the main thread the handler restores the button and progress bar, then shows an error alert, or
 * a success toast before opening UserPreferenceActivity.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class ReferFriend_Act extends Tab_Act {

	/**
	 * Created with the activity, so it is bound to the main thread's looper. The loader always
	 * sends total -1, so the response checks below always run. The button is re-enabled first so
	 * the user can try again after an error.
	 */
	final Handler ReferFriendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			InviteButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				// A null APIError gives a generic alert, and an APIError with a message gives an
				// error alert, preceded by signoutAndExit for code 999. An APIError with a null
				// message counts as success.
				if (referFriendResponse.APIError == null)
					displayAlert("",
							"Couldn't process your request, try after sometime.");
				else if (referFriendResponse.APIError.ErrorMessage != null) {
					if (referFriendResponse.APIError.ErrorCode == 999)
						settings.signoutAndExit(ReferFriend_Act.this);
					AlertDialog Alert = new AlertDialog.Builder(
							ReferFriend_Act.this).create();
					Alert
							.setMessage(referFriendResponse.APIError.ErrorMessage);
					Alert.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					Alert.show();
				} else {
					Toast.makeText(getApplicationContext(),
							"Invitation has been sent successfully",
							Toast.LENGTH_LONG).show();
					Intent myIntent = new Intent(ReferFriend_Act.this,
							UserPreferenceActivity.class);
					startActivity(myIntent);

				}
			}
		}
	};
	Button InviteButton;
	EditText EmailEditText;
	/**
	 * Holds the field's text at tap time and is used only for the empty check.
	 */
	String EmailString;
	clsLoginRequest req = new clsLoginRequest();
	ProgressBar progressBar;

	ReferFriendLoader referFriendLoader;
	/**
	 * Written by the loader thread before it messages the handler, which then reads it.
	 */
	clsReferFriendResponse referFriendResponse;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refer_friend);
		LoadControls();
		MoreTabButton = (Button) findViewById(R.id.MoreBtn);
		MoreTabButton.setBackgroundResource(R.drawable.tab44);
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToUserPreference();
			}
		});

		InviteButton = (Button) findViewById(R.id.InviteButton);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		EmailEditText = (EditText) findViewById(R.id.EmailEditText);

	}

	public void InviteUser(View view) {
		EmailString = EmailEditText.getText().toString();
		// Only an empty field is rejected; any other text, spaces included, is sent as it is.
		// Without a connection the button stays enabled and no request starts.
		if (EmailString.length() == 0) {
			displayAlert("Invalid",
					"Please enter email address to whom you want to invite");
		} else {
			if (checkInternetConnection()) {
				// Disabling the button keeps a second request from starting while one runs.
				InviteButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				referFriendLoader = new ReferFriendLoader(ReferFriendHandler);
				referFriendLoader.start();
			}
		}

	}

	private class ReferFriendLoader extends Thread {
		Handler mHandler;

		ReferFriendLoader(Handler handler) {
			mHandler = handler;
		}

		public void run() {
			referFriendResponse = runJSONParser();

			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public clsReferFriendResponse runJSONParser() {
			// Never returns null. A body that parses to null, or any exception, yields a fresh
			// clsReferFriendResponse.
			clsReferFriendResponse reply = null;
			try {

				Gson gson = new Gson();
				reply = new clsReferFriendResponse();
				req.arguments = new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				// The email is read from the edit field again here, on the loader thread, not
				// taken from EmailString.
				req.arguments.put("Email", EmailEditText.getText()
						.toString());
				req.Action = "ReferFriend";
				req.Controller = "User";
				String postMessage = gson.toJson(req);
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams,
						Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost request = new HttpPost(Settings.ServiceURL);
				request.setHeader("Content-type", "application/json");
				request.setHeader("Accept", "application/json");
				request.setEntity(new StringEntity(postMessage, "UTF-8"));
				HttpResponse response = client.execute(request);

				HttpEntity entity = response.getEntity();
				String result = null;

				if (entity != null) {

					InputStream instream = entity.getContent();
					result = convertStreamToString(instream);

					reply = gson.fromJson(result,
							clsReferFriendResponse.class);
					if (reply == null) reply = new clsReferFriendResponse();
					instream.close();
				}
			} catch (Exception e) {
				reply = new clsReferFriendResponse();
			}
			return reply;

		}

		/**
		 * Joins the body's lines, each followed by "\n", and closes the stream even after a read
		 * error, returning the text read so far.
		 */
		public String convertStreamToString(InputStream is) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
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
