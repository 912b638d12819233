/*
 * Shows the pool requests the signed-in user has sent for one trip or ride, with the pool's
 * details in a header above the list. onCreate reads the trip and ride ids from the intent and
 * fills the header from fields inherited from My_Active_Pool_Tab. If a connection is available, it
 * starts SentNotificationLoader. That thread POSTs a JSON request to Settings.ServiceURL and
 * stores the parsed reply in sentNotificationResponse, then messages SentNotificationHandler on
 * the UI thread. The handler either shows an error alert, shows the empty label, or binds
 * SentNotificationListAdapter to the list. The three tab buttons open sibling screens and pass
 * along the same trip id, ride id and Type.
 */
package com.dorravan;

import android.app.AlertDialog;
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

//Lists the pool requests the user has sent
public class SentNotification_Act extends My_Active_Pool_Tab {
	
	/**
	 * The three notification tabs; onCreate makes the Sent tab unclickable and bold because it is
	 * the current screen.
	 */
	Button ConfirmedNotificationButton, SentNotificationButton, ReceivedNotificationButton;
	ProgressBar SentNotificationProgressBar;
	
	TextView noDataLabelTextView; 
	/**
	 * Created and started at most once per onCreate, and only when checkInternetConnection()
	 * succeeds.
	 */
	SentNotificationLoader sentNotificationLoader;
	ImageButton completePoolImageButton,addPassengerImageButton;
	
	/**
	 * Written by the loader thread and read by SentNotificationHandler; it stays null until the
	 * loader finishes.
	 */
	clsReceivedNotificationResponse sentNotificationResponse;
	/**
	 * Numeric copies of the TripId and RideId extras, where 0 means absent; they go into the
	 * request and are passed on to the sibling tabs.
	 */
	int tripid = 0, rideid = 0;
	/**
	 * Reused across loads; runJSONParser gives it a fresh argument table on each call.
	 */
	clsLoginRequest req = new clsLoginRequest();
	/**
	 * Holds the response that is bound to the list; until data arrives it is an empty response
	 * object.
	 */
	clsReceivedNotificationResponse resp = new clsReceivedNotificationResponse();
	
	@Override
    protected void onResume() {
		// Set before the inherited onResume runs, so that method already sees the flag.
		shouldResume = true;
		super.onResume();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sent_notification);
		// The selected pool's count is subtracted from SentNotifications, then zeroed.
		Settings.SentNotifications -= Settings.SelectedSentPoolNotification;
		Settings.SelectedSentPoolNotification = 0;
		
		LoadControls();
		
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
        titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                     goToUserPreference();
               }
        });
        
        // The ids are read from the intent extras on every start, a recreation too.
        Bundle extras = getIntent().getExtras(); 
        // With no extras, both ids become 0 and "0". When extras exist but an id is missing or not
        // numeric, Integer.parseInt throws NumberFormatException.
        if(extras == null) {
        	tripid = 0;
        	rideid = 0;
        	TripId = "0";
        	RideId = "0";
        }
        else {
        	tripid = Integer.parseInt(extras.getString("TripId"));
        	rideid = Integer.parseInt(extras.getString("RideId"));
        	TripId = extras.getString("TripId");
        	RideId = extras.getString("RideId");
        }
        
        driverIconImage = (ImageView)findViewById(R.id.DriverIconImage);
        passengerIconImage = (ImageView)findViewById(R.id.PassengerIconImage);
        poolPointTextView = (TextView)findViewById(R.id.PoolPointTextView);
        
        // The trip id wins when both ids are set. For example, TripId "12" with RideId "0" shows
        // the driver icon and the pool-point text. When both are "0", neither branch runs and the
        // icons keep their layout visibility.
        if(!TripId.equals("0")) {
			driverIconImage.setVisibility(View.VISIBLE);
			passengerIconImage.setVisibility(View.INVISIBLE);
			poolPointTextView.setText("Max trip saving "+Integer.toString(PoolPoint)+" points");
			poolPointTextView.setVisibility(View.VISIBLE);
		}
		else if(!RideId.equals("0")) {
        	driverIconImage.setVisibility(View.INVISIBLE);
			passengerIconImage.setVisibility(View.VISIBLE);
			poolPointTextView.setVisibility(View.GONE);
        }
        
        completePoolImageButton = (ImageButton)findViewById(R.id.CompletePoolImageButton);
    	addPassengerImageButton = (ImageButton)findViewById(R.id.AddPassengerImageButton);
        
    	// Must run after both image buttons are looked up, because it touches both of them.
    	manageDisplayCompleteTab();
        
		poolSourceTextView = (TextView)findViewById(R.id.PoolSource_lbl); 
		poolDestinationTextView = (TextView)findViewById(R.id.PoolDestination_lbl); 
		poolDateTextView = (TextView)findViewById(R.id.PoolDate_lbl); 
		poolTimeTextView = (TextView)findViewById(R.id.PoolTime_lbl);
		poolSeatTextView = (TextView)findViewById(R.id.PoolSeatTextView); 
		poolPickupTextView = (TextView)findViewById(R.id.PoolPickup_lbl);
		poolDropTextView = (TextView)findViewById(R.id.PoolDrop_lbl);

		poolSourceTextView.setText(PoolSource);
		poolDestinationTextView.setText(PoolDestination);
		poolDateTextView.setText(PoolDate);
		poolTimeTextView.setText(PoolTime);
		poolSeatTextView.setText(Integer.toString(PoolSeat)+" Seat");
		poolPickupTextView.setText(PoolPickup);
		poolDropTextView.setText(PoolDrop);

		ActivePoolTabButton = (Button) findViewById(R.id.ActivePoolBtn);
		ActivePoolTabButton.setBackgroundResource(R.drawable.tab11);
		
		noDataLabelTextView = (TextView)findViewById(R.id.NoDataLabel);
		
		ConfirmedNotificationButton = (Button)findViewById(R.id.ConfirmNotificationButton);
		SentNotificationButton = (Button)findViewById(R.id.SentNotificationButton);
		ReceivedNotificationButton = (Button)findViewById(R.id.ReceivedNotificationButton);
		
		SentNotificationButton.setClickable(false);
		SentNotificationButton.setTypeface(null, Typeface.BOLD);
		ConfirmedNotificationButton.setBackgroundResource(R.drawable.tab_1);
		SentNotificationButton.setBackgroundResource(R.drawable.tab_2sel);
		ReceivedNotificationButton.setBackgroundResource(R.drawable.tab_3hsel);
		
		SentNotificationProgressBar = (ProgressBar)findViewById(R.id.ProgressBarSentNotification);
		// Multiplies the spinner's indeterminate drawable by black, which darkens its colour.
		SentNotificationProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		
		// With no connection, this code starts no load, so it shows neither the list nor the empty
		// label.
		if(checkInternetConnection()) {
			SentNotificationProgressBar.setVisibility(View.VISIBLE);
			sentNotificationLoader = new SentNotificationLoader(SentNotificationHandler);
			sentNotificationLoader.start();
		}
	}
	
	/**
	 * A non-zero tripid makes the complete button visible. Otherwise both buttons get alternate
	 * images and the complete button keeps its layout visibility.
	 */
	public void manageDisplayCompleteTab() {
		if(tripid!=0) {
			completePoolImageButton.setVisibility(View.VISIBLE);
		}
		else {
			addPassengerImageButton.setImageResource(R.drawable.add_more2);
			completePoolImageButton.setImageResource(R.drawable.cancelcarpool_btn);
		}
	}
	
	public void setPoolToComplete(View v) {
		SentNotificationProgressBar.setVisibility(View.VISIBLE);
		setPoolToCompleteAction();
		SentNotificationProgressBar.setVisibility(View.GONE);
	}
	
	public void addMore(View v) {
		if(checkInternetConnection()) {
			SentNotificationProgressBar.setVisibility(View.VISIBLE);
			getSelectedSeat();
			SentNotificationProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the confirmed tab for the same pool by passing the ids as strings plus Type;
	 * FLAG_ACTIVITY_NO_ANIMATION suppresses the transition.
	 */
	public void displayConfirmedNotification(View v) {
		Intent i = new Intent(SentNotification_Act.this, My_Active_Pool_Act.class);
		i.putExtra("RideId", Integer.toString(rideid));
		i.putExtra("TripId", Integer.toString(tripid));
		i.putExtra("Type", Type);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
	
	/**
	 * Starts a fresh instance of this same activity with the same ids, which runs onCreate and the
	 * load again.
	 */
	public void displaySentNotification(View v) {
		Intent i = new Intent(SentNotification_Act.this, SentNotification_Act.class);
		i.putExtra("RideId", Integer.toString(rideid));
		i.putExtra("TripId", Integer.toString(tripid));
		i.putExtra("Type", Type);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
	
	public void displayReceivedNotification(View v) {
		Intent i = new Intent(SentNotification_Act.this, ReceivedNotification_Act.class);
		i.putExtra("RideId", Integer.toString(rideid));
		i.putExtra("TripId", Integer.toString(tripid));
		i.putExtra("Type", Type);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
	 
	//receiving notification data to local structure
	final Handler SentNotificationHandler = new Handler() {
		// The Handler is created as a field while the activity is built on the main thread, so
		// this runs on the UI thread. It returns early when the activity is finishing, so it
		// updates no views that are going away.
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			SentNotificationProgressBar.setVisibility(View.GONE);
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				// A null APIError means the request failed or returned nothing usable, since the
				// loader returns a bare response object in those cases. An APIError with a message
				// is shown as-is. An APIError without a message falls through to the data branch.
				if (sentNotificationResponse.APIError == null) {
					displayAlert("", "Couldn't process your request, try after sometime.");
				}
				else if(sentNotificationResponse.APIError.ErrorMessage != null) {
					if(sentNotificationResponse.APIError.ErrorCode == 999) {
				    	// Error code 999 signs the user out and finishes this activity; the alert
				    	// below is still built and shown afterwards.
				    	settings.signoutAndExit(SentNotification_Act.this);
				    }
					AlertDialog Alert = new AlertDialog.Builder(SentNotification_Act.this).create();
					Alert.setMessage(sentNotificationResponse.APIError.ErrorMessage);
				    Alert.setButton("OK", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {}
				    });
				    Alert.show();
				}
				else {
					// A null list or an empty array means the server sent no sent requests, so only
					// the empty label is shown.
					if(sentNotificationResponse.ReceivedNotificationResponse == null || sentNotificationResponse.ReceivedNotificationResponse.length == 0) {
						noDataLabelTextView.setVisibility(View.VISIBLE);
					}
					else
					{
						resp = sentNotificationResponse;
					
						SentNotificationListAdapter adp = new SentNotificationListAdapter(resp, getBaseContext());
						
						ListView lv = (ListView)findViewById(R.id.Main_List);
						// The count is the array length, which the check above has already shown
						// to be at least 1.
						if(adp.getCount() > 0) {
							noDataLabelTextView.setVisibility(View.GONE);
							lv.setVisibility(View.VISIBLE);
							lv.setAdapter(new SentNotificationListAdapter(resp, getBaseContext()));
						}
					}
				}
			}
		}
	};
		
	/**
	 * Runs the network request off the UI thread and hands control back through the Handler it was
	 * given.
	 */
	private class SentNotificationLoader extends Thread {
		Handler mHandler;

		SentNotificationLoader(Handler h) {
			mHandler = h;
		}
		
		public void run() {
			// Written on this worker thread and read on the UI thread in
			// SentNotificationHandler, only after this message is posted.
			sentNotificationResponse = runJSONParser();
			// Obtaining the message from mHandler targets it at that handler, so sendMessage
			// delivers it to handleMessage on the UI thread.
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();	
			// The loader always posts -1, so handleMessage always takes its total <= 0 branch; the
			// outcome is read from sentNotificationResponse instead.
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		/**
		 * Sends UserId, TripId, RideId, Action and Controller as JSON, with both the connect and
		 * read timeouts set to Settings.RequestTimeOut milliseconds (20000, so 20 s). A missing
		 * entity returns the empty object created first. Any exception also gives an empty object
		 * with a null APIError, which the handler answers with the generic alert.
		 */
		public clsReceivedNotificationResponse runJSONParser() {
			InputStream instream;
			clsReceivedNotificationResponse response;
			
			try {
				Gson gson = new Gson();
				response = new clsReceivedNotificationResponse();
				// Hashtable rejects null values, so a null Settings.UserId throws
				// NullPointerException here; the catch below then yields the empty response.
				req.arguments = new Hashtable<String, String>();
				
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("TripId", Integer.toString(tripid));
				req.arguments.put("RideId", Integer.toString(rideid));
				req.Action = "getAllSentNotification";
				req.Controller = "User";

				String postMessage = gson.toJson(req);

				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				HttpClient httpClient = new DefaultHttpClient(httpParams);

				HttpPost httpPost = new HttpPost(Settings.ServiceURL);
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setHeader("Accept", "application/json");
				httpPost.setEntity(new StringEntity(postMessage, "UTF-8"));
				HttpResponse httpResp = httpClient.execute(httpPost);
				HttpEntity entity = httpResp.getEntity();

				if (entity != null) {
					instream = entity.getContent();
					String result = convertStreamToString(instream);
					// Gson returns null for an empty body, which is then answered as a failed request.
					response = gson.fromJson(result, clsReceivedNotificationResponse.class);
					if (response == null) response = new clsReceivedNotificationResponse();
					instream.close();
				}
			}
			catch (Exception e) {
				response = new clsReceivedNotificationResponse();
			}
			
			return response;
		}

		/**
		 * Reads line by line and appends "\n" after each line, so the result always ends with a
		 * newline when it is not empty. On an IOException it returns whatever was read so far, and
		 * it closes the stream in every case.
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
	
	//display notification data
	final class SentNotificationListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
    	private clsReceivedNotificationResponse lst;

    	/**
    	 * Keeps a reference to the response; getCount and getView read its array directly, so the
    	 * array must be non-null.
    	 */
    	public SentNotificationListAdapter(clsReceivedNotificationResponse resp, Context contxt) {
    		lst = resp;
    		mInflater = (LayoutInflater) contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	public int getCount() {
    		return lst.ReceivedNotificationResponse.length;
    	}
    	
    	/**
    	 * Uses the row's RideId as its id, so a non-numeric RideId throws NumberFormatException.
    	 */
    	public long getItemId(int position) {
    		return Integer.parseInt(lst.ReceivedNotificationResponse[position].RideId);
    	}
    
        /**
         * Returns null for a position past the end, instead of throwing.
         */
        public Object getItem(int position) {
            return (position < lst.ReceivedNotificationResponse.length) ? lst.ReceivedNotificationResponse[position] : null;
        }

    	public View getView(int position, View convertView, ViewGroup parent) {
    		// Inflates a new row for every call; convertView is not reused.
    		View view = mInflater.inflate(R.layout.sent_notification_rowitem, parent, false);

    		((TextView)view.findViewById(R.id.Username_lbl)).setText(lst.ReceivedNotificationResponse[position].Firstname);
            TextView tvOrganization = ((TextView)view.findViewById(R.id.Organization_lbl)); 
            tvOrganization.setText(lst.ReceivedNotificationResponse[position].CompanyName);
            ((TextView)view.findViewById(R.id.Source_lbl)).setText(lst.ReceivedNotificationResponse[position].Source);
            ((TextView)view.findViewById(R.id.Destination_lbl)).setText(lst.ReceivedNotificationResponse[position].Destination);
            ((TextView)view.findViewById(R.id.Seat_lbl)).setText("Seats " + lst.ReceivedNotificationResponse[position].Seats.toString());
            ((RatingBar)view.findViewById(R.id.UserRatingBar)).setRating(lst.ReceivedNotificationResponse[position].UserRate);
            ((TextView)view.findViewById(R.id.Pickup_lbl)).setText(lst.ReceivedNotificationResponse[position].Pickup);
			((TextView)view.findViewById(R.id.Drop_lbl)).setText(lst.ReceivedNotificationResponse[position].Drop);        
			
			// Case-sensitive comparison, so only the exact status "Rejected" shows the rejected
			// marker.
			if(lst.ReceivedNotificationResponse[position].RequestStatus.equals("Rejected")) {
				view.findViewById(R.id.txtRejected).setVisibility(View.VISIBLE);
			}
			else {
				view.findViewById(R.id.txtRejected).setVisibility(View.GONE);
			}
			
			TextView pointTextView = (TextView)view.findViewById(R.id.PointTextView);
			
			// The cost line appears only when this screen was opened for a ride (rideid non-zero).
			if(rideid!=0) {
				pointTextView.setText("Trip Cost "+Integer.toString(lst.ReceivedNotificationResponse[position].RideCost)+" points");
				pointTextView.setVisibility(View.VISIBLE);
			}
			else{
				pointTextView.setVisibility(View.GONE);
			}
			
			try {
				// Splits the server's "yyyy-MM-dd HH:mm:ss" timestamp into a "dd-MM-yyyy" date
				// label and an "HH:mm" time label. If parsing fails, both labels keep their layout
				// text.
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lst.ReceivedNotificationResponse[position].Time.toString());
            	((TextView)view.findViewById(R.id.Date_lbl)).setText(new SimpleDateFormat("dd-MM-yyyy").format(date));
                ((TextView)view.findViewById(R.id.Time_lbl)).setText(new SimpleDateFormat("HH:mm").format(date));
            	
            } catch (ParseException e) {
				e.printStackTrace();
			}
			
            // The tag carries the row's UserId; a click on the row opens ViewProfile_Act with that
            // id.
            view.setTag(lst.ReceivedNotificationResponse[position].UserId);
        	view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	System.out.print(v.getTag().toString());
                	Intent i = new Intent(SentNotification_Act.this, ViewProfile_Act.class);
            		i.putExtra("UserId", v.getTag().toString());
            		startActivity(i);
                }
            });
            
            return view;
    	}
    }
}
