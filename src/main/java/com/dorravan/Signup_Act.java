/*
 * Registers a new account. signup checks the connection and the form, then disables the button,
 * shows the progress bar and starts SignupLoader. The loader posts a "signup" request with the
 * username, email and password on its own thread. It stores the parsed clsLoginResponse in
 * SignupResponse and messages the handler, which re-enables the button and either shows an error
 * or confirms with a toast and closes the screen.
 */
package com.dorravan;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * Sign-up screen opened from the login screen: creates the account with the "signup" action; the
 * portal mails the one-time password, and the screen goes back to login.
 */
public class Signup_Act extends clsBase {

	EditText EditTextUsername, EditTextEmail, EditTextPassword, EditTextConfirmPassword;
	Button ButtonSignUp;
	ProgressBar ProgressBarRegistration;
	SignupLoader ldr;
	/**
	 * Written by the loader thread before its message and read only by the handler.
	 */
	clsLoginResponse SignupResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		EditTextUsername = (EditText) findViewById(R.id.EditTextUsername);
		EditTextEmail = (EditText) findViewById(R.id.EditTextEmail);
		EditTextPassword = (EditText) findViewById(R.id.EditTextPassword);
		EditTextConfirmPassword = (EditText) findViewById(R.id.EditTextConfirmPassword);
		ProgressBarRegistration = (ProgressBar) findViewById(R.id.ProgressBarRegistration);
		ProgressBarRegistration.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		ButtonSignUp = (Button) findViewById(R.id.ButtonSignUp);
		ButtonSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signup();
			}
		});
	}

	@Override
	protected void onResume() {
		// False here, as on the forgot-password screen, while the tab screens set it true.
		shouldResume = false;
		super.onResume();
	}

	void signup() {
		if (checkInternetConnection()) {
			// Checks run in order and stop at the first failure. An empty confirm field needs no
			// check of its own: the password is non-empty by then, so "abc" against an empty
			// confirm fails the match test. Only emptiness and equality are checked.
			if (EditTextUsername.getText().length() == 0)
				displayAlert("Invalid", "Please enter your username");
			else if (EditTextEmail.getText().length() == 0)
				displayAlert("Invalid", "Please enter your email");
			else if (EditTextPassword.getText().length() == 0)
				displayAlert("Invalid", "Please enter your password");
			else if (!EditTextPassword.getText().toString().equals(EditTextConfirmPassword.getText().toString()))
				displayAlert("Invalid", "Password and confirm password do not match");
			else {
				// The button stays disabled until the handler runs, so one sign-up request is in
				// flight at a time.
				ButtonSignUp.setEnabled(false);
				ProgressBarRegistration.setVisibility(View.VISIBLE);
				ldr = new SignupLoader(handler);
				ldr.start();
			}
		}
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A closed screen gets no dialog or toast.
			if (isFinishing()) return;
			ProgressBarRegistration.setVisibility(View.GONE);
			ButtonSignUp.setEnabled(true);
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				// A null APIError means the loader fell back to an empty response after a missing
				// body, an unparsable reply or an exception.
				if (SignupResponse.APIError == null)
					displayAlert("", "Couldn't process your request, try after sometime.");
				else if (SignupResponse.APIError.ErrorMessage != null)
					displayAlert("Registration Failed", SignupResponse.APIError.ErrorMessage);
				else {
					// Success is an APIError object with no message.
					Toast.makeText(getApplicationContext(), "Registered successfully. Onetime password has been sent to your email address", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	};

	private class SignupLoader extends Thread {
		Handler mHandler;

		SignupLoader(Handler h) {
			mHandler = h;
		}

		public void run() {
			// The field is set before the message, so the handler reads this reply.
			SignupResponse = runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public clsLoginResponse runJSONParser() {
			// Starts empty and is replaced only by a non-null parse; any exception also yields an
			// empty response, so null is never returned.
			clsLoginResponse response = new clsLoginResponse();
			try {
				Gson gson = new Gson();
				clsLoginRequest req = new clsLoginRequest();
				req.arguments = new Hashtable<String, String>();
				// Values are read here on the loader thread, when the request is built; the
				// password goes untrimmed.
				req.arguments.put("Username", EditTextUsername.getText().toString());
				req.arguments.put("Email", EditTextEmail.getText().toString());
				req.arguments.put("Password", EditTextPassword.getText().toString());
				req.Action = "signup";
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
				response = new clsLoginResponse();
			}
			return response;
		}

		/**
		 * Joins the reply's lines, each followed by a newline, and closes the stream; a read error
		 * returns the text read so far.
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
