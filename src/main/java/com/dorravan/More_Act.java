/*
 * Shows the More tab: a menu of entries, told apart by view tag, that open other screens or web
 * pages, plus a shared-rides summary loaded at start and a close-account action. Each network call
 * runs on its own Thread. The thread fills the shared req, POSTs it as JSON to
 * Settings.ServiceURL, parses the reply with Gson into an outer field, then posts a message whose
 * "total" is always -1. The matching Handler runs on the main thread, hides the progress bar and
 * reads that field. An APIError with no ErrorMessage counts as success, an ErrorMessage is shown
 * in a dialog, and code 999 also signs the user out.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

public class More_Act extends Tab_Act {
	
	/**
	 * A new loader thread is created each time onCreate finds a connection.
	 */
	SharedInfoLoader sharedInfoLoader;
	/**
	 * Assigned on the loader thread before its message is sent, then read by SharedInfoHandler; it
	 * is not null there, because runJSONParser returns an empty response instead of null.
	 */
	clsSharedInfoResponse sharedInfoResponse;
	
	CloseAccountLoader closeAccountLoader;
	/**
	 * Set by CloseAccountLoader before it notifies CloseAccountHandler, on the same pattern as
	 * sharedInfoResponse.
	 */
	clsCloseAccountResponse closeAccountResponse;
		
	TextView sharedRideTextView;
	TextView sharedKmTextView;
	
	/**
	 * One request object is shared by both loaders; each one sets arguments, Action and Controller
	 * right before serializing it.
	 */
	clsLoginRequest req = new clsLoginRequest();
	
	ProgressBar progressBar;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
	    super.onCreate(savedInstanceState);
	    
	    setContentView( R.layout.more);
	    
	    
	    LoadControls();
	    
	    MoreTabButton = (Button)findViewById(R.id.MoreBtn);
		MoreTabButton.setBackgroundResource(R.drawable.tab44);
	    
		sharedRideTextView = (TextView)findViewById(R.id.SharedRideTextView);
		sharedKmTextView = (TextView)findViewById(R.id.SharedKmTextView);
	    
	    progressBar = (ProgressBar)findViewById(R.id.progressBar);

		titleRelativeLayout =  (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToUserPreference();
			}
		});
		
		// With no connection no loader starts, and the progress bar and counters keep their layout
		// state.
		if (checkInternetConnection()) {
			progressBar.setVisibility(View.VISIBLE);
			// The handler is passed in so the thread can post its result back to the main thread.
			sharedInfoLoader = new SharedInfoLoader(SharedInfoHandler);
			sharedInfoLoader.start();
		}
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
	    // Back opens the user preference screen with no transition, and the key event still goes
	    // to the superclass afterwards.
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        Intent i = new Intent(More_Act.this, UserPreferenceActivity.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
	    }

		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * Built during activity construction with the no-argument constructor, so it uses the main
	 * thread's looper and handleMessage runs where views and dialogs may be touched.
	 */
	final Handler CloseAccountHandler = new Handler() {
		public void handleMessage(Message msg) {
			// If the activity is finishing when the message arrives, no view update or dialog is
			// attempted.
			if (isFinishing()) return;
			progressBar.setVisibility(View.GONE);
			// The loaders only ever send -1, so the branch below always runs.
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				// A reply with no APIError object is treated as a failed request.
				if (closeAccountResponse.APIError == null) {
					displayAlert("", "Couldn't process your request, try after sometime.");
				}
				else if (closeAccountResponse.APIError.ErrorMessage != null) {
					// Code 999 signs the user out, and the error dialog is still built and shown
					// afterwards.
					if (closeAccountResponse.APIError.ErrorCode == 999)
						settings.signoutAndExit(More_Act.this);
					
				    AlertDialog Alert = new AlertDialog.Builder(More_Act.this).create();

						Alert.setMessage(closeAccountResponse.APIError.ErrorMessage);
						// The OK button does nothing beyond the dialog's own dismissal.
						Alert.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							} }); 
						Alert.show();
				}
				else {					
					// This is the success case: APIError is present but has no ErrorMessage.
					Toast.makeText(getApplicationContext(), "Your account has been closed successfully", Toast.LENGTH_LONG).show();
					settings.signoutAndExit(More_Act.this);
				}
			}
		}
	};
	
	public void onNavButtonClick(View view) {
		// The tag must be a non-null String that matches one of these names; a null tag throws
		// here, and an unmatched tag does nothing.
		if (view.getTag().equals("BalanceInquiry"))
		{
			Intent intent = new Intent(More_Act.this, BalanceCredit_Act.class);
			startActivity(intent);
		}
		else if (view.getTag().equals("MoneySaved"))
		{
			// Nothing is opened for this entry
		}
		else if (view.getTag().equals("PaymentHistory"))
		{
			Intent intent = new Intent(More_Act.this, PaymentHistory_Act.class);
			startActivity(intent);
		}
		else if (view.getTag().equals("RecentTransactions"))
		{
			Intent intent = new Intent(More_Act.this, Transaction_Act.class);
			startActivity(intent);
		}
		else if (view.getTag().equals("SuccessfulTrips"))
		{
			Intent intent = new Intent(More_Act.this, CarpoolHistory_Act.class);
			startActivity(intent);
		}
		else if (view.getTag().equals("PointsHistory"))
		{
			Intent intent = new Intent(More_Act.this, PointHistory_Act.class);
			startActivity(intent);
		}
		else if (view.getTag().equals("RechargeAccount"))
		{
			// Recharge and redeem open web pages in whichever app handles ACTION_VIEW for the URL.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.rides.example/recharge_account.php"));
			startActivity(browserIntent);
		}
		else if (view.getTag().equals("RedeemPoint"))
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.rides.example/redeem_points.php"));
			startActivity(browserIntent);
		}
		else if (view.getTag().equals("ReferFriend"))
		{
			Intent intent = new Intent(More_Act.this, ReferFriend_Act.class);
			startActivity(intent);
		}
		else if (view.getTag().equals("ChangeProfile"))
		{
			Intent intent = new Intent(More_Act.this, Change_Profile_Act.class);
			// Unlike the other entries, this screen is started for a result, with request code 0.
			startActivityForResult(intent, 0);
		}
		else if (view.getTag().equals("CarpoolDemo"))
		{
			Intent intent = new Intent(More_Act.this, CarpoolDemo_Act.class);
			startActivity(intent);
		}
		else if (view.getTag().equals("CloseAccount") && checkInternetConnection())
		{
			progressBar.setVisibility(View.VISIBLE);
			closeAccountLoader = new CloseAccountLoader(CloseAccountHandler);
			closeAccountLoader.start();
		}
	}
	
	/**
	 * Follows the same pattern as CloseAccountHandler, but on success it fills the two counters
	 * instead of signing out.
	 */
	final Handler SharedInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			progressBar.setVisibility(View.GONE);
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				// If APIError is null, nothing is shown and the counters keep their layout text.
				if (sharedInfoResponse.APIError != null) {
					if (sharedInfoResponse.APIError.ErrorMessage != null) {
						if (sharedInfoResponse.APIError.ErrorCode == 999)
							settings.signoutAndExit(More_Act.this);
					    AlertDialog Alert = new AlertDialog.Builder(More_Act.this).create();

							Alert.setMessage(sharedInfoResponse.APIError.ErrorMessage);
							Alert.setButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								} }); 
							Alert.show();
					}
					else {
						// Example: SharedRide 12 and SharedKm 340 display as "Ride Shared: 12" and
						// "KMs Shared: 340".
						sharedRideTextView.setText("Ride Shared: " + Integer.toString(sharedInfoResponse.sharedInfo.SharedRide));
						sharedKmTextView.setText("KMs Shared: " + Integer.toString(sharedInfoResponse.sharedInfo.SharedKm));
					}
				}
			}
		}
	};

	protected void onResume() {
		// Set before super.onResume(), so the flag is already true while the superclass resumes.
		shouldResume = true;
		super.onResume();
	}
	
   // Fetches the shared ride info in the background and notifies the handler
	private class SharedInfoLoader extends Thread {
		/**
		 * The handler on the main thread that receives the completion message.
		 */
		Handler mHandler;
	    SharedInfoLoader(Handler h) {
	        mHandler = h;
	      }
	    
	    @Override
	    public void run() {
	      // The outer field is written before sendMessage, so the handler reads the new response
	      // when the message is delivered.
	      sharedInfoResponse = runJSONParser();
	      Message msg = mHandler.obtainMessage();
	      Bundle b = new Bundle();
	      b.putInt("total", -1);
	      msg.setData(b);
	      mHandler.sendMessage(msg);
	    }
	    
	 
		public clsSharedInfoResponse runJSONParser() 
		{
			try {  
				Gson gson = new Gson();             
				clsSharedInfoResponse output = new clsSharedInfoResponse();
				
				// A fresh table replaces any arguments left on the shared request by an earlier
				// call.
				req.arguments = new Hashtable();
				req.arguments.put("UserId", Settings.UserId);			
				req.Action = "sharedInfo";
				req.Controller = "User";
				
				
				String Data = gson.toJson(req);

				HttpParams httpParams = new BasicHttpParams();
		        // Settings.RequestTimeOut, in milliseconds, is used for both the connect timeout
		        // and the read timeout.
		        HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
		        HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
		        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams); 

		        HttpPost httppost = new HttpPost(Settings.ServiceURL);
				httppost.setHeader("Content-type", "application/json");
				httppost.setHeader("Accept", "application/json");
				
				// The JSON is sent as UTF-8, so non-ASCII values are encoded correctly.
				StringEntity stringEntity = new StringEntity(Data, "UTF-8");
				
				httppost.setEntity(stringEntity);
				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();
				//Make sure we've got a response
				if ( entity != null ) 
				{
					InputStream instream = entity.getContent();
		  			String result = convertStreamToString(instream);
		  						
					// Gson returns null for an empty body, which is then answered as a failed request.
					output = gson.fromJson(result, clsSharedInfoResponse.class);
					if (output == null) output = new clsSharedInfoResponse();
					//Close the connection;
					instream.close();
				}
				
				// If the response had no entity, the empty instance created above is returned.
				return output;									
				
			} //try
			catch (Exception e)
			{
				// Any failure, such as a network error, a timeout or malformed JSON that Gson
				// rejects, gives an empty response instead of an exception, so the handler always
				// has an object to inspect.
				return new clsSharedInfoResponse();
			}
			
		}
		
		/**
		 * Reads the body line by line using the platform default charset and adds a newline after
		 * every line. A body {"a":1} with no trailing newline comes back as {"a":1} plus a
		 * newline, which Gson ignores. On an IOException partway through, the text read so far is
		 * returned. The stream is closed in finally in either case.
		 */
		public String convertStreamToString(InputStream is) {

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();

		    String line = null;
		    try {
		        while ((line = reader.readLine()) != null)
		        {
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
	
	
   // Sends the close-account request in the background and notifies the handler
	private class CloseAccountLoader extends Thread {
		Handler mHandler;
	    CloseAccountLoader(Handler h) {
	        mHandler = h;
	      }
	    
	    @Override
	    public void run() {
	      // The field is written before the message is sent, so CloseAccountHandler reads this
	      // response.
	      closeAccountResponse = runJSONParser();
	      Message msg = mHandler.obtainMessage();
	      Bundle b = new Bundle();
	      b.putInt("total", -1);
	      msg.setData(b);
	      mHandler.sendMessage(msg);
	    }
	    
	 
		public clsCloseAccountResponse runJSONParser() 
		{
			try {  
				Gson gson = new Gson();             
				clsCloseAccountResponse output = new clsCloseAccountResponse();
				
				// Replaces whatever arguments the shared-info loader left on the shared request.
				req.arguments = new Hashtable();
				req.arguments.put("UserId", Settings.UserId);			
				// The Action and Controller values select the close-account operation on the same
				// service URL.
				req.Action = "CloseAccount";
				req.Controller = "User";				
				
				String Data = gson.toJson(req);

				HttpParams httpParams = new BasicHttpParams();
		        HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
		        HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
		        HttpClient httpclient = new DefaultHttpClient(httpParams); 
		        
		        HttpPost httppost = new HttpPost(Settings.ServiceURL);
				httppost.setHeader("Content-type", "application/json");
				httppost.setHeader("Accept", "application/json");
				StringEntity stringEntity = new StringEntity(Data, "UTF-8");
				
				httppost.setEntity(stringEntity);
				HttpResponse response = httpclient.execute(httppost);
				
				HttpEntity entity = response.getEntity();
				//Make sure we've got a response
				if ( entity != null ) 
				{
					InputStream instream = entity.getContent();
		  			String result = convertStreamToString(instream);
		  						
					output = gson.fromJson(result, clsCloseAccountResponse.class);
					// An empty body parses to null and is replaced by an empty response, which the
					// handler treats according to its APIError.
					if (output == null) output = new clsCloseAccountResponse();
					//Close the connection;				
					instream.close();
				}
				
				return output;									
				
			} //try
			catch (Exception e)
			{
				// Failures give an empty response, so the handler always has a non-null object.
				return new clsCloseAccountResponse();
			}
			
		}
		
		/**
		 * Works like the shared-info loader's copy: default charset, a newline after each line,
		 * partial text on an IOException, and the stream closed in finally.
		 */
		public String convertStreamToString(InputStream is) {

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();

		    String line = null;
		    try {
		        while ((line = reader.readLine()) != null)
		        {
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
