/*
 * Asks the portal to mail the password for an entered email address. The button's listener checks
 * the connection and that the field is not empty, disables itself, shows the progress bar and
 * starts ForgotPasswordLoader. The loader posts a "ForgotPassword" request on its own thread,
 * stores the parsed reply in forgotPasswordResponse and messages the handler. The handler restores
 * the button and either shows an error or confirms with a toast and closes the screen.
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
 * Forgot-password screen opened from the login screen: the "ForgotPassword" action mails the
 * password to the given email address.
 */
public class ForgotPasswordActivity extends clsBase {

	EditText EditTextEmail;
	Button ButtonRetrievePassword;
	ProgressBar ProgressBarForgotPassword;
	ForgotPasswordLoader ldr;
	clsForgotPasswordResponse forgotPasswordResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		EditTextEmail = (EditText) findViewById(R.id.EditTextEmail);
		ProgressBarForgotPassword = (ProgressBar) findViewById(R.id.ProgressBarForgotPassword);
		ProgressBarForgotPassword.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		ButtonRetrievePassword = (Button) findViewById(R.id.ButtonRetrievePassword);
		ButtonRetrievePassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkInternetConnection()) {
					// Only emptiness is checked, and without a connection nothing is started.
					if (EditTextEmail.getText().length() == 0)
						displayAlert("Invalid", "Please enter your email");
					else {
						// The button stays disabled until the handler runs, so this screen has at
						// most one request in flight.
						ButtonRetrievePassword.setEnabled(false);
						ProgressBarForgotPassword.setVisibility(View.VISIBLE);
						ldr = new ForgotPasswordLoader(handler);
						ldr.start();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// False here, as on the sign-up screen; the tab screens set it true.
		shouldResume = false;
		super.onResume();
	}

	/**
	 * Created with the activity, so it is bound to the main thread's looper and can update views.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A closed screen gets no dialog or toast.
			if (isFinishing()) return;
			ProgressBarForgotPassword.setVisibility(View.GONE);
			ButtonRetrievePassword.setEnabled(true);
			int total = msg.getData().getInt("total");
			// Always true, since the loader sends -1.
			if (total <= 0) {
				// A null APIError means the loader fell back to an empty response after a missing
				// body, an unparsable reply or an exception.
				if (forgotPasswordResponse.APIError == null)
					displayAlert("", "Couldn't process your request, try after sometime.");
				else if (forgotPasswordResponse.APIError.ErrorMessage != null)
					displayAlert("", forgotPasswordResponse.APIError.ErrorMessage);
				else {
					// Success is an APIError object with no message; the toast uses the
					// application context because this activity finishes right after.
					Toast.makeText(getApplicationContext(), "Password has been sent to your email address", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	};

	private class ForgotPasswordLoader extends Thread {
		Handler mHandler;

		ForgotPasswordLoader(Handler h) {
			mHandler = h;
		}

		public void run() {
			// The field is set before the message, so the handler reads this reply.
			forgotPasswordResponse = runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public clsForgotPasswordResponse runJSONParser() {
			// Starts empty and is replaced only by a non-null parse; any exception also yields an
			// empty response, so null is never returned.
			clsForgotPasswordResponse response = new clsForgotPasswordResponse();
			try {
				Gson gson = new Gson();
				clsLoginRequest req = new clsLoginRequest();
				req.arguments = new Hashtable<String, String>();
				// The email is read here on the loader thread, when the request is built, not at
				// click time.
				req.arguments.put("Email", EditTextEmail.getText().toString());
				req.Action = "ForgotPassword";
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
					response = gson.fromJson(result, clsForgotPasswordResponse.class);
					if (response == null) response = new clsForgotPasswordResponse();
					instream.close();
				}
			} catch (Exception e) {
				response = new clsForgotPasswordResponse();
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
