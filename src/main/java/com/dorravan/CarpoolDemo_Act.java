/*
 * Shows a demo text fetched from the web service at Settings.ServiceURL and lets the user send a
 * free-text query to the same service. Each action runs on its own worker thread that POSTs a JSON
 * request built from the shared req object. The worker stores the parsed reply in an activity
 * field, then messages its Handler, which runs on the UI thread and reads that field. A reply
 * whose APIError carries a message is shown as an alert, a reply with no APIError gets a generic
 * alert, and an APIError without a message counts as success.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class CarpoolDemo_Act extends Tab_Act {

	ProgressBar progressBar;
	TextView demoContentTextView;
	Button submitButton;
	EditText queryEditText;
	
	/**
	 * Written by CarpoolDemoLoader on its worker thread and read by CarpoolDemoHandler once the
	 * message arrives; sending the message orders that read after the write.
	 */
	clsCarpoolDemoResponse carpoolDemoResponse;
	CarpoolDemoLoader carpoolDemoLoader;
	/**
	 * Both loaders share this object. Each runJSONParser replaces arguments and sets Action and
	 * Controller before serializing, so the request holds whatever the latest call put into it.
	 */
	clsLoginRequest req = new clsLoginRequest();
	
	clsSubmitQueryResponse submitQueryResponse;
	SubmitQueryLoader submitQueryLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.carpool_demo);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		demoContentTextView = (TextView) findViewById(R.id.DemoContentTextView);
		queryEditText = (EditText) findViewById(R.id.QueryEditText);
		submitButton = (Button) findViewById(R.id.SubmitButton);	
		
		
		// Without a connection nothing is fetched, and the demo text stays as the layout set it.
		if(checkInternetConnection())
		{
			// The handler hides it again.
			progressBar.setVisibility(View.VISIBLE);
			carpoolDemoLoader = new CarpoolDemoLoader(CarpoolDemoHandler);
			carpoolDemoLoader.start();
			
		}
		
		// Go back to the user preference screen.
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				goToUserPreference();				
				
			}
		});
		
	}
	
	public void submitQuery(View view)
	{				
		if(checkInternetConnection())
		{
			progressBar.setVisibility(View.VISIBLE);
			// Disabling the button stops a second query from starting while one is in flight;
			// SubmitQueryHandler enables it again when the reply arrives.
			submitButton.setEnabled(false);
			submitQueryLoader = new SubmitQueryLoader(SubmitQueryHandler);
			submitQueryLoader.start();			
		}
	}
	
	/**
	 * Created while the activity's fields are initialized on the UI thread, so handleMessage runs
	 * there and may touch views.
	 */
	final Handler SubmitQueryHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Once the activity is finishing, the reply is dropped so that no view or dialog is
			// touched.
			if (isFinishing()) return;

			progressBar.setVisibility(View.GONE);
			submitButton.setEnabled(true);		
			/* Getting the total from the bundle */

			int total = msg.getData().getInt("total");

			// The loader always puts -1 in "total", so this branch is always taken; keep both
			// sides in step if that value changes.
			if (total <= 0) {

				if (submitQueryResponse.APIError == null) {

					displayAlert(
							"",
							"Couldn't process your request, please try after sometime");
					return;

				}

				else if (submitQueryResponse.APIError.ErrorMessage != null) {
					
					// Error code 999 signs the user out through settings.signoutAndExit, and the
					// server's message is still shown afterwards.
					if(submitQueryResponse.APIError.ErrorCode == 999)
					{
						settings.signoutAndExit(CarpoolDemo_Act.this);
					}

					AlertDialog Alert = new AlertDialog.Builder(
							CarpoolDemo_Act.this).create();

					Alert.setMessage(submitQueryResponse.APIError.ErrorMessage);

					// The OK listener is empty, so the button only dismisses the dialog.
					Alert.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					Alert.show();

				}
				else
				{
					
					// Reached when APIError exists but has no ErrorMessage, which this code treats
					// as success: the user is told, then sent to UserPreferenceActivity.
					Toast.makeText(getApplicationContext(),		
						   	   "Your query has been submitted successfully",
						   	   Toast.LENGTH_LONG).show();
					
					Intent intent = new Intent(CarpoolDemo_Act.this,
							UserPreferenceActivity.class);

					startActivity(intent);
					
					
				}

			} // if(total<=0) ends.

		}// handler message ends.
	};
	
	/**
	 * Same flow as SubmitQueryHandler but for the demo fetch; on success it renders
	 * carpoolDemoResponse.Response as HTML into demoContentTextView and stays on this screen.
	 */
	final Handler CarpoolDemoHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (isFinishing()) return;

			progressBar.setVisibility(View.GONE);
			/* Getting the total from the bundle */

			int total = msg.getData().getInt("total");

			if (total <= 0) {

				if (carpoolDemoResponse.APIError == null) {

					displayAlert(
							"",
							"Couldn't process your request, please try after sometime");
					return;

				}

				else if (carpoolDemoResponse.APIError.ErrorMessage != null) {
					
					if(carpoolDemoResponse.APIError.ErrorCode == 999)
					{
						settings.signoutAndExit(CarpoolDemo_Act.this);
					}

					AlertDialog Alert = new AlertDialog.Builder(
							CarpoolDemo_Act.this).create();

					Alert.setMessage(carpoolDemoResponse.APIError.ErrorMessage);

					Alert.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					Alert.show();

				}
				else
				{
					//Fill the carpooldemo content.
					demoContentTextView.setText(Html.fromHtml(carpoolDemoResponse.Response));
					
				}

			} // if(total<=0) ends.

		}// handler message ends.
	};
	
	
	/**
	 * Does the blocking HTTP call off the UI thread, then hands control back through mHandler.
	 */
	private class CarpoolDemoLoader extends Thread {
		Handler mHandler;

		CarpoolDemoLoader(Handler h) {
			mHandler = h;
		}

		public void run() {

			carpoolDemoResponse = runJSONParser();

			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			// -1 marks completion; the handlers test total <= 0.
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);

		}// run Ends

		/**
		 * Sends UserId with Action "getDemo" and Controller "User", serialized by Gson and POSTed
		 * as UTF-8 JSON. A null entity leaves the fresh object made at the start, and any
		 * exception is swallowed and answered with a fresh clsCarpoolDemoResponse, so run always
		 * has a non-null reply to store.
		 */
		public clsCarpoolDemoResponse runJSONParser() {
			clsCarpoolDemoResponse reply;
			try {
				Gson gson = new Gson();
				reply = new clsCarpoolDemoResponse();

				req.arguments = new Hashtable<String, String>();

				req.arguments.put("UserId",Settings.UserId);

				req.Action = "getDemo";
				req.Controller = "User";
				String postMessage = gson.toJson(req);

				// Setting the TimeOut Parameters For HttpClient

				HttpParams my_httpParams = new BasicHttpParams();
				// Both the connect timeout and the socket read timeout take
				// Settings.RequestTimeOut in milliseconds, so a stalled server ends in an
				// exception caught below.
				HttpConnectionParams.setConnectionTimeout(my_httpParams,
						Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(my_httpParams,
						Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(my_httpParams);

				HttpPost request = new HttpPost(Settings.ServiceURL);
				request.setHeader("Content-type", "application/json");
				request.setHeader("Accept", "application/json");
				StringEntity se = new StringEntity(postMessage, "UTF-8");
				request.setEntity(se);
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// Read the content stream
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);

					reply = gson.fromJson(result,
							clsCarpoolDemoResponse.class);
					// Gson returns null for an empty body; replacing it keeps the handler from
					// dereferencing null.
					if (reply == null) reply = new clsCarpoolDemoResponse();
					// Close the content stream
					instream.close();
				}

			} catch (Exception e) {

				reply = new clsCarpoolDemoResponse();

			}
			return reply;

		}

		/**
		 * Reads line by line and appends "\n" after each, so "a\r\nb" becomes "a\nb\n". It decodes
		 * with the platform default charset and closes the stream in finally. On a read error it
		 * prints the trace and returns the text read so far.
		 */
		public String convertStreamToString(InputStream is) {
			/*
			 * To convert the InputStream to String we use the
			 * BufferedReader.readLine() method. We iterate until the
			 * BufferedReader return null which means there's no more data to
			 * read. Each line will appended to a StringBuilder and returned as
			 * String.
			 */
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
		
	}// classends
	
	
	
	/**
	 * Sends the user's query; same request and reply flow as CarpoolDemoLoader, with Action
	 * "SendUserQuery".
	 */
	private class SubmitQueryLoader extends Thread {
		Handler mHandler;

		SubmitQueryLoader(Handler h) {
			mHandler = h;
		}

		public void run() {

			submitQueryResponse = runJSONParser();

			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);

		}// run Ends

		public clsSubmitQueryResponse runJSONParser() {
			clsSubmitQueryResponse reply;
			try {
				Gson gson = new Gson();
				reply = new clsSubmitQueryResponse();

				req.arguments = new Hashtable<String, String>();

				req.arguments.put("UserId",Settings.UserId);

				// The field's text is read when this thread runs, and an empty field is sent as an
				// empty QueryContent.
				req.arguments.put("QueryContent",queryEditText.getText().toString());
				
				req.Action = "SendUserQuery";
				req.Controller = "User";
				String postMessage = gson.toJson(req);

				// Setting the TimeOut Parameters For HttpClient

				HttpParams my_httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(my_httpParams,
						Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(my_httpParams,
						Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(my_httpParams);

				HttpPost request = new HttpPost(Settings.ServiceURL);
				request.setHeader("Content-type", "application/json");
				request.setHeader("Accept", "application/json");
				StringEntity se = new StringEntity(postMessage, "UTF-8");
				request.setEntity(se);
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// Read the content stream
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);

					// Gson returns null for an empty body, which is then answered as a failed request.
					reply = gson.fromJson(result,
							clsSubmitQueryResponse.class);
					if (reply == null) reply = new clsSubmitQueryResponse();
					// Close the content stream
					instream.close();
				}

			} catch (Exception e) {

				// A timeout or any other exception still yields a reply, so run always messages
				// the handler and the submit button gets enabled again.
				reply = new clsSubmitQueryResponse();

			}
			return reply;

		}

		/**
		 * Same as CarpoolDemoLoader's copy; a change to one is not seen by the other.
		 */
		public String convertStreamToString(InputStream is) {
			/*
			 * To convert the InputStream to String we use the
			 * BufferedReader.readLine() method. We iterate until the
			 * BufferedReader return null which means there's no more data to
			 * read. Each line will appended to a StringBuilder and returned as
			 * String.
			 */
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
		
	}// classends
	
	
	
}
