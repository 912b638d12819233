/*
 * Shows one active carpool and the people confirmed on it. The pool's source, destination, date,
 * time, seat count, pickup and drop come from the launching intent's extras and are stored in
 * fields inherited from My_Active_Pool_Tab. onCreate reads TripId and RideId, then starts two
 * worker threads: MaxEarningLoader runs only for a nonzero trip, and ConfirmedPassengerLoader runs
 * for every start with a connection. Each thread posts a JSON request, stores the parsed reply in
 * a field, and sends a message to a Handler on the UI thread. That Handler shows an alert, the
 * points label, or fills the ListView through ConfirmPassengerListAdapter.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class My_Active_Pool_Act extends My_Active_Pool_Tab {

	Button ConfirmedNotificationButton, SentNotificationButton, ReceivedNotificationButton;
	Date date;
	/**
	 * Numeric copy of TripId. It is 0 when no extras were given, and that 0 is sent to the service
	 * and forwarded to the notification screens.
	 */
	int tripid = 0;
	int rideid = 0;
	/**
	 * Written by ConfirmedPassengerLoader before it sends its message, so
	 * ConfirmedPassengerHandler reads the finished value.
	 */
	clsOfferRideResponse offerRideResponse;
	clsMaxEarningResponse maxEarningResponse;
	/**
	 * Shared request object that ConfirmedPassengerLoader fills each time it runs; its arguments
	 * table is replaced on every call.
	 */
	clsLoginRequest req;
	ListView lvMain;
	ProgressBar ProgressBarTrip;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_active_pool);
		
		LoadControls();
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToUserPreference();
			}
		});

		// The selected count is subtracted from ReceivedNotifications, then zeroed.
		Settings.ReceivedNotifications -= Settings.SelectedConfirmedPoolNotification;
		Settings.SelectedConfirmedPoolNotification = 0;
		// Pool extras are read only on a fresh start, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				
				// NotificationID must be a numeric string, otherwise parseInt throws before
				// anything else is read.
				if(extras.getString("NotificationID") != null){
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				    nm.cancel(Integer.parseInt(extras.getString("NotificationID")));			    
				}			    
				
				// "Source" acts as the gate for reading every other pool extra, and "Time" must
				// then be present because toString is called on it.
				if(extras.getString("Source") != null){
					PoolSource = extras.getString("Source");
					PoolDestination = extras.getString("Destination");
					PoolSeat = extras.getInt("Seat");								
					PoolPickup = extras.getString("Pickup");
					PoolDrop = extras.getString("Drop");
					PoolPoint = extras.getInt("MaxEarning");
					PoolUnformattedTime = extras.getString("Time").toString();
					try {
						// The server format "yyyy-MM-dd HH:mm:ss" is split into a "dd-MM-yyyy"
						// date string and an "HH:mm" time string for the two labels.
						date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(extras.getString("Time").toString());
						PoolDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
						PoolTime = new SimpleDateFormat("HH:mm").format(date);
					} catch (ParseException e) {					
						e.printStackTrace();
					}	
				}
			}
			OfferRideRequest = null;
		}
		
		poolSourceTextView = (TextView) findViewById(R.id.PoolSource_lbl);
		poolDestinationTextView = (TextView) findViewById(R.id.PoolDestination_lbl);
		poolDateTextView= (TextView) findViewById(R.id.PoolDate_lbl);
		poolTimeTextView= (TextView) findViewById(R.id.PoolTime_lbl);
		poolSeatTextView = (TextView) findViewById(R.id.PoolSeatTextView);
		poolPickupTextView= (TextView) findViewById(R.id.PoolPickup_lbl);
		poolDropTextView= (TextView) findViewById(R.id.PoolDrop_lbl);
		
		poolSourceTextView.setText(PoolSource);
		poolDestinationTextView.setText(PoolDestination);
		poolDateTextView.setText(PoolDate);
		poolTimeTextView.setText(PoolTime);		
		// For example, a seat count of 2 is shown as "2 Seat".
		poolSeatTextView.setText(Integer.toString(PoolSeat) + " Seat");
		poolPickupTextView.setText(PoolPickup);
		poolDropTextView.setText(PoolDrop);
		
		ActivePoolTabButton = (Button) findViewById(R.id.ActivePoolBtn);
		ActivePoolTabButton.setBackgroundResource(R.drawable.tab11);		
		
		ConfirmedNotificationButton = (Button) findViewById(R.id.ConfirmNotificationButton);
		SentNotificationButton = (Button) findViewById(R.id.SentNotificationButton);
		ReceivedNotificationButton = (Button) findViewById(R.id.ReceivedNotificationButton);		
		ConfirmedNotificationButton.setTypeface(null, Typeface.BOLD);
		// The confirmed tab is drawn as the selected one and made unclickable, because this screen
		// already shows that tab.
		ConfirmedNotificationButton.setBackgroundResource(R.drawable.tab_1sel);		
		SentNotificationButton.setBackgroundResource(R.drawable.tab_2hsel);
		ReceivedNotificationButton.setBackgroundResource(R.drawable.tab_3);
				
		ConfirmedNotificationButton.setClickable(false);
		completePoolImageButton = (ImageButton)findViewById(R.id.CompletePoolImageButton);
		addPassengerImageButton= (ImageButton)findViewById(R.id.AddPassengerImageButton);
		req = new clsLoginRequest();
		lvMain = (ListView) findViewById(R.id.Main_List);

		ProgressBarTrip = (ProgressBar) findViewById(R.id.ProgressBarTrip);
		ProgressBarTrip.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

		// The trip and ride IDs are read on every start, a recreation too. When extras are present,
		// both "TripId" and "RideId" must be numeric strings, otherwise parseInt throws.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			tripid = 0;
			rideid = 0;
			TripId = "0";
			RideId = "0";
		} else {

			tripid = Integer.parseInt(extras.getString("TripId"));
			rideid = Integer.parseInt(extras.getString("RideId"));
			
			TripId = extras.getString("TripId");
			RideId = extras.getString("RideId");
		}
	
		driverIconImage = (ImageView)findViewById(R.id.DriverIconImage);
		passengerIconImage = (ImageView)findViewById(R.id.PassengerIconImage);
		poolPointTextView = (TextView)findViewById(R.id.PoolPointTextView);
		
		// TripId is checked first, so when both IDs are nonzero the driver icon and max-earning
		// request win over the passenger branch.
		if(!TripId.equals("0")){
			driverIconImage.setVisibility(View.VISIBLE);
			passengerIconImage.setVisibility(View.INVISIBLE);
			
			if(checkInternetConnection()){    		
				MaxEarningLoader maxEarningLoader = new MaxEarningLoader(MaxEarningHandler);
				maxEarningLoader.start();
			}			
		}else if(!RideId.equals("0")){
			driverIconImage.setVisibility(View.INVISIBLE);
			passengerIconImage.setVisibility(View.VISIBLE);
			// A ride on its own has no points to show, so the points label is removed from the
			// layout.
			poolPointTextView.setVisibility(View.GONE);
		}
		
		// This must follow the ID parsing above, because it decides the buttons from tripid.
		manageDisplayCompleteTab();
		
		// Without a connection no loader runs, and the list and NoDataLabel stay as the layout
		// defines them.
		if(checkInternetConnection()){    		
			ConfirmedPassengerLoader confirmedPassengerLoader = new ConfirmedPassengerLoader(ConfirmedPassengerHandler);
			confirmedPassengerLoader.start();
		}

	}
	
	public void addMore(View view) {		
		
		if(checkInternetConnection()){	
			
			// Because getSelectedSeat runs on this same thread, the bar does not get a frame to
			// draw between the two calls.
			ProgressBarTrip.setVisibility(View.VISIBLE);

			getSelectedSeat();			
			
			ProgressBarTrip.setVisibility(View.GONE);
		}
	}

	public void setPoolToComplete(View view) {
		
		ProgressBarTrip.setVisibility(View.VISIBLE);
		setPoolToCompleteAction();
		ProgressBarTrip.setVisibility(View.GONE);
	}

	/**
	 * With a trip, the complete button is shown. Otherwise only the two button images are swapped
	 * to the add-more and cancel variants, and their visibility is left as the layout sets it.
	 */
	public void manageDisplayCompleteTab(){
		if(tripid != 0){
			completePoolImageButton.setVisibility(View.VISIBLE);			
		}else{
			addPassengerImageButton.setImageResource(R.drawable.add_more2);
			completePoolImageButton.setImageResource(R.drawable.cancelcarpool_btn);
		}
	}
	
	/**
	 * Both IDs are passed as strings, so a missing trip or ride arrives as "0" on the notification
	 * screen.
	 */
	public void displaySentNotification(View view) {		

		Intent intent = new Intent(this, SentNotification_Act.class);

		intent.putExtra("RideId", Integer.toString(rideid));
		intent.putExtra("TripId", Integer.toString(tripid));
		intent.putExtra("Type", Type);

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);    		
	}

	public void displayReceivedNotification(View view) {		

		Intent intent = new Intent(this, ReceivedNotification_Act.class);

		intent.putExtra("RideId", Integer.toString(rideid));
		intent.putExtra("TripId", Integer.toString(tripid));
		intent.putExtra("Type", Type);

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);    		
	}

	/**
	 * Opened for a result with request code 0 and no extras.
	 */
	public void gotoReceivedInvitation(View view) {	

		Intent intent = new Intent(this, ReceivedNotification_Act.class); 

		startActivityForResult(intent, 0);        	
	}

	@Override
	protected void onResume() {
		// The flag is set before super.onResume() runs.
		shouldResume = true;
		super.onResume();
	}
	
	private class MaxEarningLoader extends Thread {
        Handler mHandler;
        MaxEarningLoader(Handler h) {
            mHandler = h;
        }
        public void run() {
        	maxEarningResponse = runJSONParser();
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            // As with ConfirmedPassengerLoader, total is always -1, so MaxEarningHandler always
            // inspects maxEarningResponse.
            b.putInt("total", -1);     
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
        
        /**
         * Sends only TripId with the maxEarning action. It never returns null: a network or parse
         * exception, a missing entity, or an empty body each yield a new empty
         * clsMaxEarningResponse.
         */
        public clsMaxEarningResponse runJSONParser()
    	{    
    		clsMaxEarningResponse response;
    		try {
    			Gson gson = new Gson();

    			response = new clsMaxEarningResponse();
    			clsLoginRequest request = new clsLoginRequest();
    			request.arguments = new Hashtable<String, String>();
    			request.arguments.put("TripId", Integer.toString(tripid));

    			request.Action = "maxEarning";
    			request.Controller = "User";

    			String postMessage = gson.toJson(request);
    			HttpParams httpParams = new BasicHttpParams();
    			HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
    			HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
    			HttpClient client = new DefaultHttpClient(httpParams);
    			HttpPost post = new HttpPost(Settings.ServiceURL);
    			post.setHeader("Content-type", "application/json");
    			post.setHeader("Accept", "application/json");
    			post.setEntity(new StringEntity(postMessage, "UTF-8"));
    			HttpResponse httpResponse = client.execute(post);
    			HttpEntity entity = httpResponse.getEntity();
    			if (entity != null) {  
    				InputStream instream = entity.getContent();
    				String result = convertStreamToString(instream);
    				response = gson.fromJson(result,clsMaxEarningResponse.class);  
    				// Gson returns null for an empty body, so an empty response object is put in
    				// its place.
    				if (response == null) response = new clsMaxEarningResponse();
    				instream.close();
    			}
    		} catch (Exception e) {

    			response = new clsMaxEarningResponse();
    		}
    		return response;
    	}
    	
    	/**
    	 * Appends "\n" after each line, so the result always ends with a newline when anything was
    	 * read. On a read error the partial text is returned, and the stream is closed in finally.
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
	
	
	final Handler ConfirmedPassengerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops the reply if the activity is already closing, so no dialog is shown on a
			// finishing window.
			if (isFinishing()) return;

			ProgressBarTrip.setVisibility(View.GONE);
			int total = msg.getData().getInt("total");

			if (total <= 0) {

				// runJSONParser never returns null, so offerRideResponse is always set here. A
				// reply without any APIError object is treated as a failure.
				if (offerRideResponse.APIError == null){
					displayAlert("", "Couldn't process your request, try after sometime.");
				}else if(offerRideResponse.APIError.ErrorMessage != null){

					// Error code 999 signs the user out, and the alert below is still built and
					// shown afterwards.
					if(offerRideResponse.APIError.ErrorCode == 999){
						settings.signoutAndExit(My_Active_Pool_Act.this);
					}

					AlertDialog Alert = new AlertDialog.Builder(My_Active_Pool_Act.this).create();
					Alert.setMessage(offerRideResponse.APIError.ErrorMessage);
					Alert.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {                  	
							
						}
					});
					Alert.show();
				}else if (offerRideResponse.TripResponse == null){
					findViewById(R.id.NoDataLabel).setVisibility(View.VISIBLE);                    
				}else{
					// The inflater comes from the base context, not from the activity itself.
					ConfirmPassengerListAdapter adp = new ConfirmPassengerListAdapter(offerRideResponse,My_Active_Pool_Act.this.getBaseContext());
					lvMain.setAdapter(adp);
					findViewById(R.id.NoDataLabel).setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	/**
	 * Nothing is shown when APIError is absent. The points appear only when APIError is present
	 * with a null message.
	 */
	final Handler MaxEarningHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			
			ProgressBarTrip.setVisibility(View.GONE);
			int total = msg.getData().getInt("total");

			if (total <= 0) {
				if (maxEarningResponse.APIError != null) {

					if (maxEarningResponse.APIError.ErrorMessage != null) {                           

						if (maxEarningResponse.APIError.ErrorCode == 999) {
							settings.signoutAndExit(My_Active_Pool_Act.this);
						}

						AlertDialog Alert = new AlertDialog.Builder(My_Active_Pool_Act.this).create();
						Alert.setMessage(maxEarningResponse.APIError.ErrorMessage);
						Alert.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						Alert.show();
					} else {
						
						// PoolPoint from the extras is overwritten by the server value. For
						// example, a MaxEarning of 40 shows "Max trip saving 40 points".
						PoolPoint = maxEarningResponse.MaxEarning;
						poolPointTextView.setText("Max trip saving " + Integer.toString(maxEarningResponse.MaxEarning) + " points");						
						poolPointTextView.setVisibility(View.VISIBLE);
						
					}	                	
				} 
			}
		}
	};
	
	private class ConfirmedPassengerLoader extends Thread {
        Handler mHandler;
        ConfirmedPassengerLoader(Handler h) {
            mHandler = h;
        }
        public void run() {
        			
        	// This runs on the worker thread, so the progress bar is touched off the UI thread
        	// here. ConfirmedPassengerHandler hides it again once the response arrives.
        	ProgressBarTrip.setVisibility(View.VISIBLE);
        	offerRideResponse = runJSONParser();
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("total", -1);        
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
        
        /**
         * Sends TripId, RideId and UserId with the MyActivePool action. Like the max-earning
         * parser, it falls back to an empty response on any exception or empty body.
         */
        public clsOfferRideResponse runJSONParser()
    	{    
    		clsOfferRideResponse response;
    		try {
    			Gson gson = new Gson();

    			response = new clsOfferRideResponse();

    			// A new table replaces the arguments from any earlier run, so stale keys are not
    			// sent.
    			req.arguments = new Hashtable<String, String>();
    			req.arguments.put("TripId", Integer.toString(tripid));
    			req.arguments.put("RideId", Integer.toString(rideid));

    			req.arguments.put("UserId", Settings.UserId);
    			req.Action = "MyActivePool";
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
    			HttpResponse httpResponse = client.execute(post);
    			HttpEntity entity = httpResponse.getEntity();
    			if (entity != null) {  	
    				InputStream instream = entity.getContent();
    				String result = convertStreamToString(instream);
    				response = gson.fromJson(result,clsOfferRideResponse.class);  
    				if (response == null) response = new clsOfferRideResponse();
    				instream.close();
    			}
    		} catch (Exception e) {

    			response = new clsOfferRideResponse();
    		}
    		return response;
    	}
    	
    	/**
    	 * Same reading as in MaxEarningLoader: lines are joined with "\n", and the stream is
    	 * closed in finally.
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
	
	/**
	 * Wraps the TripResponse array of one reply. It is built only after TripResponse was checked
	 * to be non-null, so getCount can read its length directly.
	 */
	final class ConfirmPassengerListAdapter extends BaseAdapter {

		private clsOfferRideResponse lst;
		LayoutInflater mInflater;

		public ConfirmPassengerListAdapter(clsOfferRideResponse offerRideResponse,Context contxt) {
			lst = offerRideResponse;
			mInflater = (LayoutInflater) contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);              
		}
 
		public int getCount() {             
			return lst.TripResponse.length;
		}
		
		public Object getItem(int position) {
			return lst.TripResponse[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row for every position and ignores convertView, so rows are never reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = mInflater.inflate(R.layout.my_active_pool_rowitem,parent, false);

			TextView tUserName = (TextView) view.findViewById(R.id.Username_lbl);
			TextView tOrganization = (TextView) view.findViewById(R.id.Organization_lbl);
			TextView tSourceLabel = (TextView) view.findViewById(R.id.Source_lbl);
			TextView tDestinationLabel = (TextView) view.findViewById(R.id.Destination_lbl);
			TextView tDate = (TextView) view.findViewById(R.id.Date_lbl);
			TextView tTime = (TextView) view.findViewById(R.id.Time_lbl);
			RatingBar rBar = (RatingBar) view.findViewById(R.id.UserRatingBar);
			TextView tSeats = (TextView) view.findViewById(R.id.Seat_lbl);
			TextView pickupTextView = (TextView) view.findViewById(R.id.Pickup_lbl);
			TextView dropTextView = (TextView) view.findViewById(R.id.Drop_lbl);

			clsTripResponse response = lst.TripResponse[position];
			TextView tripCancelLabelTextView = (TextView) view.findViewById(R.id.TripCancelLabel);
			
			// TripStatus must be non-null here. Only the exact value "Cancelled" shows the label.
			if(response.TripStatus.equals("Cancelled")){
				tripCancelLabelTextView.setVisibility(View.VISIBLE);				
			}else{
				tripCancelLabelTextView.setVisibility(View.GONE);
			}
			
			Date date;

			// The tag and every text label are set only after the time parses, so a bad Time
			// leaves the row at its layout defaults.
			try {
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(response.Time.toString());

				tUserName.setText(response.Firstname);
				view.setTag(response);

				tOrganization.setText(response.CompanyName);
				tSourceLabel.setText(response.Source);
				tDestinationLabel.setText(response.Destination);
				tDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(date));				
				tTime.setText(new SimpleDateFormat("HH:mm").format(date));
				rBar.setRating(response.UserRate);
				// For example, Seats 3 is shown as "Seats: 3".
				tSeats.setText("Seats: " + response.Seats);			
				pickupTextView.setText(response.Pickup);
				dropTextView.setText(response.Drop);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Reads the row's clsTripResponse from the tag set above and opens ViewProfile_Act
			// with that user's UserId.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clsTripResponse re = (clsTripResponse) v.getTag();                                  
					Intent intent = new Intent(My_Active_Pool_Act.this, ViewProfile_Act.class);
					intent.putExtra("UserId", re.UserId.toString());

					startActivity(intent);
				}
			});

			return view;
		}
	}
}
