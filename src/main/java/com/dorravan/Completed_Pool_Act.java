/*
 * Lists the user's completed pool entries and opens the matching trip or ride screen on tap.
 * onCreate clears the completed-pool notification count, cancels the notification named in the
 * intent and, when online, starts a CompletedPoolLoader thread. That thread posts "CompletedPool",
 * stores the reply in completedPoolResponse and messages CompletedPoolHandler on the main thread,
 * which shows an error, the no-data label or the list. The list adapter assigns the reply to lst,
 * and the click listener reads lst, so both work on the same array.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class Completed_Pool_Act extends Tab_Act {
	
	CompletedPoolLoader completedPoolLoader;
	clsLoginRequest req = new clsLoginRequest();
	/**
	 * Assigned only by the adapter constructor, and read by both the adapter and the item click
	 * listener.
	 */
	clsCompletedPoolResponse lst;
	ListView lv;
	clsCompletedPoolResponse resp = new clsCompletedPoolResponse();
	ProgressBar completedPoolProgressBar;
	clsCompletedPoolResponse completedPoolResponse;
	TextView noDataLabelTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.completed_pool);
		
		// Opening this screen clears the shared count of completed-pool notifications.
		Settings.CompletedPoolNotifications = 0;
	
		LoadControls();
		
		// Runs only on first creation, so a screen rebuilt from saved state does not repeat it.
		if (savedInstanceState == null) {
			
			Bundle extras = getIntent().getExtras();
			if(extras !=null && extras.getString("NotificationID")!= null){
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The id arrives as a string extra and is parsed here; a non-numeric value throws
				// NumberFormatException.
				nm.cancel(Integer.parseInt(extras.getString("NotificationID")));
			}
		}
		
		titleRelativeLayout = (LinearLayout)findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				goToUserPreference();
			}
		});
		
		CompletedPoolTabButton = (Button) findViewById(R.id.CompletedPoolBtn);
		CompletedPoolTabButton.setBackgroundResource(R.drawable.tab22);
		
		completedPoolProgressBar = (ProgressBar)findViewById(R.id.ProgressBarCompletedPool);
		completedPoolProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		
		noDataLabelTextView = (TextView)findViewById(R.id.NoDataLabel);
	
		//request to platform
		if (checkInternetConnection()) {
		
			completedPoolProgressBar.setVisibility(View.VISIBLE);
		
			completedPoolLoader = new CompletedPoolLoader(CompletedPoolHandler);
			completedPoolLoader.start();
		}
		
		//open the trip or ride details
		lv = (ListView) findViewById(R.id.Main_List);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {

				// A TripId other than "0" opens the completed-trip screen; otherwise a RideId
				// other than "0" opens the completed-ride screen; with both "0" the tap does
				// nothing. Both ids go along as extras in either case.
				if(!lst.CompletedPoolResponse[i].TripId.equals("0")){
					Intent objAct = new Intent(Completed_Pool_Act.this, My_Completed_Trip_Act.class);
					objAct.putExtra("TripId", lst.CompletedPoolResponse[i].TripId);
					objAct.putExtra("RideId", lst.CompletedPoolResponse[i].RideId);
					startActivity(objAct);
				}
				else if(!lst.CompletedPoolResponse[i].RideId.equals("0")){
					Intent objAct = new Intent(Completed_Pool_Act.this, My_Completed_Ride_Act.class);
					objAct.putExtra("TripId", lst.CompletedPoolResponse[i].TripId);
					objAct.putExtra("RideId", lst.CompletedPoolResponse[i].RideId);
					startActivity(objAct);
				}
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			
			Intent i = new Intent(Completed_Pool_Act.this, UserPreferenceActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);	
		} 
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		
		// Set before super.onResume, so the base class sees it as true when its own resume code
		// runs.
		shouldResume = true;
		
		super.onResume();
	}
	
	//Web Service call
	private class CompletedPoolLoader extends Thread {

		Handler mHandler;

			CompletedPoolLoader(Handler h) {
				mHandler = h;
		}

		public void run() {
			completedPoolResponse = runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			// The loader always sends -1, so the handler's total <= 0 branch always runs.
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public clsCompletedPoolResponse runJSONParser() {

			clsCompletedPoolResponse rsp = null;

			try {

				Gson g = new Gson();

				rsp = new clsCompletedPoolResponse();
				
				// The request object is shared at activity level; its arguments table is replaced
				// on each run, so no key from an earlier request stays.
				req.arguments = new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				req.Action = "CompletedPool";
				req.Controller = "User";
				String message = g.toJson(req);

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParameters, Settings.RequestTimeOut);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(Settings.ServiceURL);

				httppost.setHeader("Content-type", "application/json");
				httppost.setHeader("Accept", "application/json");

				httppost.setEntity(new StringEntity(message, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();

				if (entity != null) {

					InputStream instream = entity.getContent();

					String jsonData = convertStreamToString(instream);

					rsp = g.fromJson(jsonData, clsCompletedPoolResponse.class);
					if (rsp == null) rsp = new clsCompletedPoolResponse();

					instream.close();
				}
				return rsp;

			} catch (Exception ex) {

				// Network errors, timeouts and malformed JSON all end here as an empty response,
				// which the handler judges by its APIError; an empty body, for which Gson gives
				// null, is likewise replaced above.
				return new clsCompletedPoolResponse();
			}
		}

		/**
		 * Joins the body lines with a newline after each and closes the stream in finally; on a
		 * read error the text gathered so far is returned.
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

	final Handler CompletedPoolHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			// A screen left with back while the request ran shows no answer.
			if (isFinishing()) return;
			completedPoolProgressBar.setVisibility(View.GONE);

			int total = msg.getData().getInt("total");

			if (total <= 0) {
				
				// Checked in order: no APIError gives a generic alert, an error message gives an
				// alert (after sign-out on 999), a missing list shows the no-data label, and only
				// then is the list built.
				if (completedPoolResponse.APIError == null) {

					displayAlert("", "Couldn't process your request, try after sometime.");

				} else if (completedPoolResponse.APIError.ErrorMessage != null) {

					if(completedPoolResponse.APIError.ErrorCode == 999){
						
						settings.signoutAndExit(Completed_Pool_Act.this);
					}
			        
					AlertDialog Alert = new AlertDialog.Builder(Completed_Pool_Act.this).create();
					Alert.setMessage(completedPoolResponse.APIError.ErrorMessage);
					Alert.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					Alert.show();

				} else if(completedPoolResponse.CompletedPoolResponse == null) {
					
			    	noDataLabelTextView.setVisibility(View.VISIBLE);
				}
				else {

					resp = completedPoolResponse;
					
					// Building the adapter assigns lst, so lst points at this reply even when the
					// count is zero; with zero rows the list and the label keep their current
					// visibility.
					CompletedPoolListAdapter adp = new CompletedPoolListAdapter(resp, getBaseContext());
			    	
			    	if(adp.getCount() > 0){
						
			    		lv.setVisibility(View.VISIBLE);
			    		noDataLabelTextView.setVisibility(View.GONE);
			    		// A second adapter over the same reply is what the list shows, and it
			    		// assigns lst again to the same object.
			    		lv.setAdapter(new CompletedPoolListAdapter(resp, getBaseContext()));
			    	}
				}
			}
		}
	};

	/**
	 * Reads the outer lst rather than a field of its own, so lst must stay the shown reply while
	 * the list is on screen.
	 */
	final class CompletedPoolListAdapter extends BaseAdapter {
		
		LayoutInflater mInflater;

		public CompletedPoolListAdapter(clsCompletedPoolResponse resp, Context contxt) {
			lst = resp;
			mInflater = (LayoutInflater) contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return lst.CompletedPoolResponse.length;
		}

		public Object getItem(int position) {
			// Past the end this returns null instead of throwing.
			return  (position < lst.CompletedPoolResponse.length) ? lst.CompletedPoolResponse[position] : null;
		}

		public long getItemId(int position) {
			// The id is RideId as a number, so every trip row, whose RideId is "0", gets id 0.
			return Integer.parseInt(lst.CompletedPoolResponse[position].RideId);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A fresh row is inflated on each call and convertView is ignored, so the background
			// and icon settings made only in some branches below never carry over from another
			// row.
			View view = mInflater.inflate(R.layout.completed_pool_rowitem, parent, false);
			
			// Rows with unread items get a highlight colour; the others keep the layout
			// background.
			if(lst.CompletedPoolResponse[position].UnreadCompletedCount > 0)
				view.setBackgroundColor(0x8895E810);
			
			((TextView) view.findViewById(R.id.Source_lbl)).setText(lst.CompletedPoolResponse[position].Source);
			((TextView) view.findViewById(R.id.Destination_lbl)).setText(lst.CompletedPoolResponse[position].Destination);
			((TextView) view.findViewById(R.id.Pickup_lbl)).setText(lst.CompletedPoolResponse[position].Pickup);
			((TextView) view.findViewById(R.id.Drop_lbl)).setText(lst.CompletedPoolResponse[position].Drop);
			
			// Time is parsed as year-month-day with 24-hour time and seconds, then shown as
			// day-month-year and hours:minutes; if it does not parse, both labels keep their
			// layout text.
			SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date;
			try {
				date = (Date)objSimpleDateFormat.parse(lst.CompletedPoolResponse[position].Time.toString()); 
				((TextView) view.findViewById(R.id.Date_lbl)).setText(new SimpleDateFormat("dd-MM-yyyy").format(date));
				((TextView) view.findViewById(R.id.Time_lbl)).setText(new SimpleDateFormat("HH:mm").format(date));
			} catch (ParseException e) {
				e.printStackTrace();				
			} 		
					
			ImageView DriverIconImage = (ImageView)view.findViewById(R.id.DriverIconImage);
			ImageView PassengerIconImage = (ImageView)view.findViewById(R.id.PassengerIconImage);
			TextView pointTextView = (TextView)view.findViewById(R.id.PointTextView);
			
			// TripId "0" marks a ride row: the tag is the RideId, the passenger icon shows and the
			// text uses RideCost, so a RideCost of 40 gives "Trip Cost 40 points".
			if(lst.CompletedPoolResponse[position].TripId.equals("0")){
				
				view.setTag(lst.CompletedPoolResponse[position].RideId);
				
				DriverIconImage.setVisibility(View.INVISIBLE);
				PassengerIconImage.setVisibility(View.VISIBLE);
				
				pointTextView.setText("Trip Cost "
						+ Integer.toString(lst.CompletedPoolResponse[position].RideCost) + " points");
				
				pointTextView.setVisibility(View.VISIBLE);
			}
			else if(lst.CompletedPoolResponse[position].RideId.equals("0")){
				
				// RideId "0" marks a trip row: the tag is the TripId, the driver icon shows and
				// the text uses MaxEarning. With neither id "0", no tag is set and the icons and
				// text stay as inflated.
				view.setTag(lst.CompletedPoolResponse[position].TripId);
				
				DriverIconImage.setVisibility(View.VISIBLE);
				PassengerIconImage.setVisibility(View.INVISIBLE);
				
				pointTextView.setText("Actual trip saving "
						+ lst.CompletedPoolResponse[position].MaxEarning + " points");
				
				pointTextView.setVisibility(View.VISIBLE);
			}
			
			TextView seatTextView = (TextView)view.findViewById(R.id.SeatTextView);
			seatTextView.setText(Integer.toString(lst.CompletedPoolResponse[position].Seat) + " Seat");
			
			return view;
		}
	}

	
}
