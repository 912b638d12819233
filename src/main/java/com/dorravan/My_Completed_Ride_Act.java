/*
 * Shows one carpool ride to the signed-in user, who can call its members, rate the car owner,
 * report the owner as not available, or cancel the pool. Each server action follows one pattern. A
 * Thread subclass posts a JSON request to Settings.ServiceURL, naming an Action and a Controller.
 * It stores the decoded reply in an activity field and sends a message to a Handler created on the
 * main thread. That Handler hides the progress bar, then shows a generic alert, the server's error
 * text (signing out on code 999), or the success result.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class My_Completed_Ride_Act extends Tab_Act {
	/**
	 * Shared by all three loaders. The ride and cancel loaders overwrite its arguments table,
	 * Action and Controller in place. The not-available loader replaces it with a new object.
	 */
	clsLoginRequest req=new clsLoginRequest();
	ProgressBar myCompletedRideProgressBar;
	DriverNotAvailableLoader driverNotAvailableLoader;
	CancelRideLoader cancelRideLoader;
	MyCompletedRideLoader myCompletedRideLoader;
	/**
	 * Starts as an empty response and is replaced only when a load returns a ride array.
	 */
	clsMyCompletedRideResponse resp=new clsMyCompletedRideResponse();
	String RideId;
	/**
	 * Each adapter's constructor assigns this activity field, and every adapter method reads rows
	 * from it, so the most recently built adapter decides what all of them show.
	 */
	clsMyCompletedRideResponse lst;
	/**
	 * Written by the loader thread and read by the handler and by rateDriver. It stays null until
	 * the first load finishes.
	 */
	clsMyCompletedRideResponse myCompletedRideResponse;
	clsDriverNotAvailableResponse driverNotAvailableResponse;
	clsCarpoolCancelResponse cancelRideResponse;
	ListView lv;
	TextView noDataLabelTextView;
	String TripId;
	Button CancelPoolButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_completed_ride);
		LoadControls();
		CompletedPoolTabButton=(Button)findViewById(R.id.CompletedPoolBtn);
		CompletedPoolTabButton.setBackgroundResource(R.drawable.tab22);
		myCompletedRideProgressBar=(ProgressBar)findViewById(R.id.ProgressBarMyCompletedTrip);
		myCompletedRideProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		noDataLabelTextView=(TextView)findViewById(R.id.NoDataLabel);
		CancelPoolButton=(Button)findViewById(R.id.CancelPoolButton);
		titleRelativeLayout=(LinearLayout)findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToUserPreference();
			}
		});
		// TripId and RideId are read from the launching intent on every start; without
		// extras both default to "0" and are sent to the server as is.
		Bundle extras=getIntent().getExtras();
		if(extras==null){
			this.TripId="0";
			this.RideId="0";
		}
		else{
			this.TripId=extras.getString("TripId");
			this.RideId=extras.getString("RideId");
		}
		// Without a connection no loader starts and the progress bar stays hidden, so the screen
		// keeps its layout defaults.
		if(checkInternetConnection()){
			myCompletedRideProgressBar.setVisibility(View.VISIBLE);
			// The handler runs on the main looper only after onCreate returns, so lv, assigned a
			// few lines below, is already set when the reply is shown.
			myCompletedRideLoader=new MyCompletedRideLoader(MyCompletedRideHandler);
			myCompletedRideLoader.start();
		}
		this.lv=(ListView)findViewById(R.id.Main_List);
	}
	@Override
	protected void onResume() {
		shouldResume=true;
		super.onResume();
	}
	/**
	 * Builds one row per ride entry. Entry 0 is shown as the car owner with the trip's pickup and
	 * drop points, and every later entry is shown as a co-rider.
	 */
	final class MyCompletedRideListAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		public MyCompletedRideListAdapter(clsMyCompletedRideResponse resp,Context contxt){
			lst=resp;
			mInflater=(LayoutInflater)contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
			// Has no null check. The handler builds an adapter only after confirming that
			// myCompletedRide is non-null.
			return lst.myCompletedRide.length;
		}
		public Object getItem(int position) {
			return position<lst.myCompletedRide.length?lst.myCompletedRide[position]:null;
		}
		public long getItemId(int position) {
			// The row id is the entry's RideId parsed as an int, so it must be a decimal integer
			// string.
			return Integer.parseInt(lst.myCompletedRide[position].RideId);
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on every call and convertView is ignored. The car number below
			// is appended to the view's current text, so a recycled row would collect it twice.
			convertView=mInflater.inflate(R.layout.my_completed_ride_rowitem, parent,false);
			CheckBox notAvailableCheckbox=((CheckBox)convertView.findViewById(R.id.NotAvailableCheckbox));
			// The ride entry rides on the checkbox tag, so the listener writes the checked state
			// back into the entry and a re-inflated row restores it.
			notAvailableCheckbox.setTag(lst.myCompletedRide[position]);
			notAvailableCheckbox.setChecked(((clsMyCompletedRide)notAvailableCheckbox.getTag()).isSelected);
			notAvailableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					((clsMyCompletedRide)buttonView.getTag()).isSelected=isChecked;
				}
			});
			TextView carNumberTextView=((TextView)convertView.findViewById(R.id.CarNumber));
			TextView userTypeTextView=((TextView)convertView.findViewById(R.id.textView1));
			TextView tripCancelLabelTextView=(TextView)convertView.findViewById(R.id.TripCancelLabel);
			if(lst.myCompletedRide[position].Status.equals("Cancelled")) 
				tripCancelLabelTextView.setVisibility(View.VISIBLE);
			else
				tripCancelLabelTextView.setVisibility(View.GONE);
			if(position==0){
				// The car number is appended after the label text already in the layout, joined by
				// one space. If the layout reads "Car No:" and CarNumber is "AB12", the view shows
				// "Car No: AB12".
				if(lst.myCompletedRide[position].CarNumber!=null) carNumberTextView.setText(carNumberTextView.getText().toString()+" "+lst.myCompletedRide[position].CarNumber);
				userTypeTextView.setText("Car Owner: ");
			}
			else{
				// For co-riders only the OTP label is hidden. The OTP value further down is still
				// filled in for every row.
				carNumberTextView.setVisibility(View.GONE);
				userTypeTextView.setText("Co-Rider: ");
				TextView otpLabelTextView=(TextView)convertView.findViewById(R.id.OtpLabel);
				otpLabelTextView.setVisibility(View.GONE);
			}
			TextView notAvailableTextView=(TextView)convertView.findViewById(R.id.NotAvailableLabel);
			// The not-available label and checkbox are hidden on every row, whatever the entry's
			// isSelected holds.
			notAvailableTextView.setVisibility(View.GONE);
			notAvailableCheckbox.setVisibility(View.GONE);
			TextView otpTextView=(TextView)convertView.findViewById(R.id.OtpTextView);
			otpTextView.setText(lst.myCompletedRide[position].Otp);
			Button callButton=(Button)convertView.findViewById(R.id.CallButton);
			callButton.setTag(lst.myCompletedRide[position]);
			callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clsMyCompletedRide myCompletedRide=(clsMyCompletedRide)v.getTag();
					// The number is trimmed and wrapped in a tel: URI. ACTION_CALL places the call
					// directly rather than opening the dialer, which on Android needs the
					// CALL_PHONE permission.
					String number="tel:"+myCompletedRide.PhoneNumber.trim();
					Intent callIntent=new Intent(Intent.ACTION_CALL,Uri.parse(number));
					startActivity(callIntent);
				}
			});
			if(lst.myCompletedRide[position].Status.equals("Cancelled"))
				callButton.setVisibility(View.GONE);
			else
				callButton.setVisibility(View.VISIBLE);
			Button notAvailableButton=(Button)convertView.findViewById(R.id.NotAvailableButton);
			// Whether the not-available button appears comes from the server's per-entry flag.
			if(lst.myCompletedRide[position].shouldShowNotAvailable)
				notAvailableButton.setVisibility(View.VISIBLE);
			else
				notAvailableButton.setVisibility(View.GONE);
			// The request sends the activity's RideId, not the tapped entry, so every row's button
			// reports the same ride.
			notAvailableButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(checkInternetConnection()){
						myCompletedRideProgressBar.setVisibility(View.VISIBLE);
						driverNotAvailableLoader=new DriverNotAvailableLoader(DriverNotAvailableHandler);
						driverNotAvailableLoader.start();
					}
				}
			});
			TextView UsernameTextView=(TextView)convertView.findViewById(R.id.Username);
			UsernameTextView.setText(lst.myCompletedRide[position].Username);
			LinearLayout TripDetailLayout=(LinearLayout)convertView.findViewById(R.id.TripDetailRelativeLayout);
			
			// Trip details appear on the owner row only and are hidden on co-rider rows.
			if(position==0){
				TripDetailLayout.setVisibility(View.VISIBLE);
				TextView PickupTextView=(TextView)convertView.findViewById(R.id.Pickup_lbl);
				PickupTextView.setText(lst.myCompletedRide[position].Pickup);
				TextView DropTextView=(TextView)convertView.findViewById(R.id.Drop_lbl);
				DropTextView.setText(lst.myCompletedRide[position].Drop);
			}
			else
				TripDetailLayout.setVisibility(View.GONE);
			// The row tag holds the entry's UserId, which the click listener passes to the profile
			// screen as a string.
			convertView.setTag(lst.myCompletedRide[position].UserId);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i=new Intent(My_Completed_Ride_Act.this,ViewProfile_Act.class);
					i.putExtra("UserId", v.getTag().toString());
					startActivity(i);
				}
			});
			return convertView;
		}
	}
	/**
	 * Fetches the ride for TripId and RideId off the main thread, then notifies
	 * MyCompletedRideHandler.
	 */
	private class MyCompletedRideLoader extends Thread				//MyCompletedRideLoader Thread Class------------------------------------------------
	{
		Handler mHandler;
		MyCompletedRideLoader(Handler h)
		{
			mHandler=h;
		}
		public void run()
		{
			myCompletedRideResponse=runJSONParser();
			// Message lets the handler know that were done & to update UI
			Message msg=mHandler.obtainMessage();
			Bundle b=new Bundle();
			// Every loader sends total as -1, so the handler's total <= 0 branch always runs and
			// the outcome is read from the stored response.
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		/**
		 * Any exception, such as a timeout or malformed JSON, yields a freshly built response. If
		 * the reply has no entity, the fresh object created before the request is returned
		 * unchanged.
		 */
		public clsMyCompletedRideResponse runJSONParser(){
			clsMyCompletedRideResponse response=null;
			try
			{
				Gson gson=new Gson();
				response=new clsMyCompletedRideResponse();
				req.arguments=new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("TripId", TripId);
				req.arguments.put("RideId", RideId);
				req.Action="getMyCompletedPool";
				req.Controller="User";
				String postMessage=gson.toJson(req);					//Serializing the login req Object
				HttpParams httpParameters=new BasicHttpParams();
				// The same limit applies to opening the connection and to waiting for data on the
				// socket.
				HttpConnectionParams.setConnectionTimeout(httpParameters,Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParameters,Settings.RequestTimeOut);
				HttpClient httpclient=new DefaultHttpClient(httpParameters);
				HttpPost httppost=new HttpPost(Settings.ServiceURL);
				httppost.setHeader("Content-type", "application/json");						//Passing the headers to the HTTP request
				httppost.setHeader("Accept", "application/json");
				httppost.setEntity(new StringEntity(postMessage,"UTF-8"));					//Posting the Serialized Data
				HttpResponse httpResponse=httpclient.execute(httppost);
				HttpEntity resEntity=httpResponse.getEntity();
				if(resEntity!=null)
				{
					InputStream instream = resEntity.getContent();
					String jsonResponseString = convertStreamToString(instream);		//Converting the response object to the String

					// Gson returns null for an empty body, which is then answered as a failed request.
					response=gson.fromJson(jsonResponseString,clsMyCompletedRideResponse.class);				//Deserializing the Server Response
					if (response == null) response = new clsMyCompletedRideResponse();

					instream.close();
				}
			}
			catch(Exception e){
				response=new clsMyCompletedRideResponse();
			}
			return response;
		}
		/**
		 * Every line gets a trailing "\n", and readLine drops the original line endings. A body of
		 * "a\r\nb" becomes "a\nb\n".
		 */
		public String convertStreamToString(InputStream is) {
			/*
			 * To convert the InputStream to String we use the
			 * BufferedReader.readLine() method. We iterate until the BufferedReader
			 * return null which means theres no more data to read. Each line will
			 * appended to a StringBuilder and returned as String.
			 */
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();

			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				// If reading fails partway, the text read so far is still returned. The caller
				// then parses it, and a parse failure there is caught as a failed request.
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
	 * Built in a field initializer while the activity is constructed on the main thread, so the
	 * no-argument Handler binds to the main looper and may touch views.
	 */
	final Handler MyCompletedRideHandler =new Handler()				//MyCompletedRideHandler------------------------------------------------
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A reply that arrives after the activity has begun finishing is dropped without
			// touching its views.
			if (isFinishing()) return;
			myCompletedRideProgressBar.setVisibility(View.GONE);
			int total=msg.getData().getInt("total");
			if(total<=0){
				// A reply without an APIError object, including the empty response built on
				// failure, is treated as a failed request.
				if(myCompletedRideResponse.APIError==null){
					displayAlert("", "Couldn't process your request, try after sometime.");
				}
				else
					if(myCompletedRideResponse.APIError.ErrorMessage!=null){
						// Code 999 signs the user out and exits, and the error alert below is
						// still shown afterwards.
						if(myCompletedRideResponse.APIError.ErrorCode==999){
							settings.signoutAndExit(My_Completed_Ride_Act.this);
						}
						AlertDialog Alert=new AlertDialog.Builder(My_Completed_Ride_Act.this).create();
						Alert.setMessage(myCompletedRideResponse.APIError.ErrorMessage);
						Alert.setButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
						Alert.show();
					}
					else{
						// A successful reply with no ride array shows the no-data label instead of
						// the list.
						if(myCompletedRideResponse.myCompletedRide==null){
							noDataLabelTextView.setVisibility(View.VISIBLE);
						}
						else{
							resp=myCompletedRideResponse;
							// This adapter is used only to count rows. A second adapter over the
							// same response is attached to the list. With zero rows, neither the
							// list nor the label changes.
							MyCompletedRideListAdapter adp=new MyCompletedRideListAdapter(resp,getBaseContext());
							if(adp.getCount()>0){
								lv.setVisibility(View.VISIBLE);
								noDataLabelTextView.setVisibility(View.GONE);
								lv.setAdapter(new MyCompletedRideListAdapter(resp,getBaseContext()));
							}
						}
					}
			}
		}
	};
	/**
	 * Opens the profile screen for the car owner, with the current user as RatedBy and the owner's
	 * TripDetailId.
	 */
	public void rateDriver(View v){
		
		Intent i=new Intent(My_Completed_Ride_Act.this,ViewProfile_Act.class);
		// Entry 0 is the car owner, so the rating is for the owner. Until the completed ride has
		// loaded there is no one to rate.
		if(myCompletedRideResponse==null || myCompletedRideResponse.myCompletedRide==null)
			return;
		i.putExtra("UserId",myCompletedRideResponse.myCompletedRide[0].UserId);
		i.putExtra("RatedBy", Settings.UserId);
		i.putExtra("TripDetailId", myCompletedRideResponse.myCompletedRide[0].TripDetailId);
		startActivity(i);
	}

	//	BACKGROUND PROCESS TO CALL DRIVERNOTAVAILABLE------------------------------------
    	private class DriverNotAvailableLoader extends Thread
	{
		/**
		 * Reports the car owner of this ride as not available, then notifies
		 * DriverNotAvailableHandler.
		 */
		Handler mHandler;
		DriverNotAvailableLoader(Handler h)
		{
			mHandler=h;
		}
		public void run()
		{
			driverNotAvailableResponse=runJSONParser();
			// Message lets the handler know that were done & to update UI
			Message msg=mHandler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		public clsDriverNotAvailableResponse runJSONParser(){
			clsDriverNotAvailableResponse response=null;
			try
			{
				Gson gson=new Gson();
				// Replaces the shared req, so later ride or cancel requests build on this new
				// object.
				req=new clsLoginRequest();
				response=new clsDriverNotAvailableResponse();
				req.arguments=new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				// Only UserId and RideId are sent; TripId is not part of this request.
				req.arguments.put("RideId", RideId);
				req.Action="setDriverNotAvailable";
				req.Controller="User";
				String postMessage=gson.toJson(req);					//Serializing the login req Object
				HttpParams httpParameters=new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParameters,Settings.RequestTimeOut);
				HttpClient httpclient=new DefaultHttpClient(httpParameters);
				HttpPost httppost=new HttpPost(Settings.ServiceURL);
				httppost.setHeader("Content-type", "application/json");						//Passing the headers to the HTTP request
				httppost.setHeader("Accept", "application/json");
				httppost.setEntity(new StringEntity(postMessage,"UTF-8"));					//Posting the Serialized Data
				HttpResponse httpResponse=httpclient.execute(httppost);
				HttpEntity resEntity=httpResponse.getEntity();
				if(resEntity!=null)
				{
					InputStream instream = resEntity.getContent();
					String jsonResponseString = convertStreamToString(instream);		//Converting the response object to the String

					response=gson.fromJson(jsonResponseString,clsDriverNotAvailableResponse.class);				//Deserializing the Server Response
					if (response == null) response = new clsDriverNotAvailableResponse();

					instream.close();
				}
			}
			catch(Exception e){
				response=new clsDriverNotAvailableResponse();
			}
			return response;
		}
		public String convertStreamToString(InputStream is) {
			/*
			 * To convert the InputStream to String we use the
			 * BufferedReader.readLine() method. We iterate until the BufferedReader
			 * return null which means theres no more data to read. Each line will
			 * appended to a StringBuilder and returned as String.
			 */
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
	 * Unlike the other handlers, this one leaves the screen on success.
	 */
	final Handler DriverNotAvailableHandler =new Handler()		//DriverNotAvailableHandler-------------------------
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isFinishing()) return;
			myCompletedRideProgressBar.setVisibility(View.GONE);
			int total=msg.getData().getInt("total");
			if(total<=0){
				if(driverNotAvailableResponse.APIError==null){
					displayAlert("", "Couldn't process your request, try after sometime.");
				}
				else
					if(driverNotAvailableResponse.APIError.ErrorMessage!=null){
						if(driverNotAvailableResponse.APIError.ErrorCode==999){
							settings.signoutAndExit(My_Completed_Ride_Act.this);
						}
						AlertDialog Alert=new AlertDialog.Builder(My_Completed_Ride_Act.this).create();
						Alert.setMessage(driverNotAvailableResponse.APIError.ErrorMessage);
						Alert.setButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
						Alert.show();
					}
					else{
						Toast.makeText(getApplicationContext(), "Car Owner marked as not available", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(My_Completed_Ride_Act.this, CarpoolHistory_Act.class);
						// CLEAR_TOP removes the activities above an existing CarpoolHistory_Act,
						// and finish closes this screen too, so back navigation does not return
						// here.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						My_Completed_Ride_Act.this.finish();
					}
			}
		}
	};

	/**
	 * The cancel button stays disabled while the request is running, which keeps repeated taps
	 * from starting more cancel threads.
	 */
	public void onCancelCarpoolClicked(View v){
		if(checkInternetConnection()){
			CancelPoolButton.setEnabled(false);
			myCompletedRideProgressBar.setVisibility(View.VISIBLE);
			cancelRideLoader=new CancelRideLoader(CancelRideHandler);
			cancelRideLoader.start();
		}	
	}
	//	BACKGROUND PROCESS TO CALL CancelRide------------------------------------
    	private class CancelRideLoader extends Thread
	{
		/**
		 * Cancels the pool for this ride and trip, then notifies CancelRideHandler.
		 */
		Handler mHandler;
		CancelRideLoader(Handler h)
		{
			mHandler=h;
		}
		public void run()
		{
			cancelRideResponse=runJSONParser();
			// Message lets the handler know that were done & to update UI
			Message msg= mHandler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		public clsCarpoolCancelResponse runJSONParser(){
			clsCarpoolCancelResponse response=null;
			try
			{
				Gson gson=new Gson();
				response=new clsCarpoolCancelResponse();
				req.arguments=new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("RideId", RideId);
				// The cancel request sends both RideId and TripId as they were read from the
				// launching intent.
				req.arguments.put("TripId", TripId);
				req.Action="CancelPool";
				req.Controller="User";
				String postMessage=gson.toJson(req);					//Serializing the login req Object
				HttpParams httpParameters=new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParameters,Settings.RequestTimeOut);
				HttpClient httpclient=new DefaultHttpClient(httpParameters);
				HttpPost httppost=new HttpPost(Settings.ServiceURL);
				httppost.setHeader("Content-type", "application/json");						//Passing the headers to the HTTP request
				httppost.setHeader("Accept", "application/json");
				httppost.setEntity(new StringEntity(postMessage,"UTF-8"));					//Posting the Serialized Data
				HttpResponse httpResponse=httpclient.execute(httppost);
				HttpEntity resEntity=httpResponse.getEntity();
				if(resEntity!=null)
				{
					InputStream instream = resEntity.getContent();
					String jsonResponseString = convertStreamToString(instream);		//Converting the response object to the String

					response=gson.fromJson(jsonResponseString,clsCarpoolCancelResponse.class);				//Deserializing the Server Response
					if (response == null) response = new clsCarpoolCancelResponse();

					instream.close();
				}
			}
			catch(Exception e){
				response=new clsCarpoolCancelResponse();
			}
			return response;
		}
		public String convertStreamToString(InputStream is) {
			/*
			 * To convert the InputStream to String we use the
			 * BufferedReader.readLine() method. We iterate until the BufferedReader
			 * return null which means theres no more data to read. Each line will
			 * appended to a StringBuilder and returned as String.
			 */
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
	final Handler CancelRideHandler =new Handler()		//CancelRideHandler-------------------------
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (isFinishing()) return;
			// Re-enabled for every reply that reaches this point, success or failure. A reply
			// arriving while the activity is finishing returns above and leaves it disabled.
			CancelPoolButton.setEnabled(true);
			myCompletedRideProgressBar.setVisibility(View.GONE);
			int total=msg.getData().getInt("total");
			if(total<=0){
				if(cancelRideResponse.APIError==null){
					displayAlert("", "Couldn't process your request, try after sometime.");
				}
				else
					if(cancelRideResponse.APIError.ErrorMessage!=null){
						if(cancelRideResponse.APIError.ErrorCode==999){
							settings.signoutAndExit(My_Completed_Ride_Act.this);
						}
						AlertDialog Alert=new AlertDialog.Builder(My_Completed_Ride_Act.this).create();
						Alert.setMessage(cancelRideResponse.APIError.ErrorMessage);
						Alert.setButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
						Alert.show();
					}
					else{
						// Opens UserPreferenceActivity without finishing this screen, so back
						// navigation can still return to the cancelled ride.
						Toast.makeText(getApplicationContext(), "Carpool cancelled", Toast.LENGTH_LONG).show();
						Intent i=new Intent(My_Completed_Ride_Act.this,UserPreferenceActivity.class);
						startActivity(i);
					}
			}
		}
	};
}
