/*
 * Shows the co-riders of one carpool, picked by the TripId and RideId intent extras. The user
 * confirms each rider's OTP or marks the rider not available, then submits the pool or cancels it.
 * Three worker threads each serialize the shared req with Gson, post it to Settings.ServiceURL,
 * store the parsed reply in a field and message a Handler. The Handler reads that field on the UI
 * thread and shows an error, signs out, or acts on success. Loading fills the list through
 * MyCompletedTripListAdapter, which also sets lst, and a successful OTP status update reloads the
 * list. submitPool checks every non-cancelled rider before sending the details through
 * clsMyCompletedTripDetailsRequest.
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
import android.widget.EditText;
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

public class My_Completed_Trip_Act extends Tab_Act {
	
	/**
	 * Shown while any of the three loaders runs and hidden again by each handler.
	 */
	ProgressBar myCompletedTripProgressBar;
	TextView noDataLabelTextView;
	MyCompletedTripLoader myCompletedTripLoader;
	OTPStatusLoader otpStatusLoader;
	/**
	 * Written by OTPStatusLoader on its own thread and read by OTPStatusHandler after the loader's
	 * message arrives.
	 */
	clsOTPStatusResponse otpStatusResponse;
	CancelTripLoader cancelTripLoader;
	ListView lv;
	Button submitButton;
	/**
	 * Set by each MyCompletedTripListAdapter constructor; submitPool reads it and returns early
	 * while it is still null, that is, before a reply with trips has been loaded.
	 */
	clsMyCompletedTripResponse lst;
	/**
	 * Written by MyCompletedTripLoader on its own thread; MyCompletedTripHandler reads it once the
	 * loader's message arrives.
	 */
	clsMyCompletedTripResponse myCompletedTripResponse ;
	 
	/**
	 * Both default to "0" when the activity has no extras, and both are sent with the load and
	 * cancel requests.
	 */
	String TripId;
	String RideId; 
	Button CancelButton;
	/**
	 * Number of trips in the last loaded reply, cancelled ones included; rows hide their confirm
	 * button when it is 1 or less.
	 */
	int TotalConfirmedTrips;
	
	/**
	 * Inputs to OTPStatusLoader, set on the UI thread just before it starts; IsNotAvailable is "1"
	 * with an empty OTP when a rider is marked not available, and "0" with the rider's code when
	 * an OTP is confirmed.
	 */
	String TripDetailId;
	String OTP;
	String IsNotAvailable;
	
	/**
	 * Ties a trip to the OTP field and result label of the row drawn for it, so the confirm
	 * button's click handler can take it from the button's tag, read the typed code and show the
	 * outcome.
	 */
	public class CompletedTrip {
		clsMyCompletedTrip myCompletedTrip;
		EditText otpEditText;
		TextView confirmTextView;
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_completed_trip);
		LoadControls();
		
		CompletedPoolTabButton = (Button)findViewById(R.id.CompletedPoolBtn);
		CompletedPoolTabButton.setBackgroundResource(R.drawable.tab22);
		myCompletedTripProgressBar = (ProgressBar)findViewById( R.id.ProgressBarMyCompletedTrip);
		// Tints the spinner black by multiplying its drawable's colors.
		myCompletedTripProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		noDataLabelTextView = (TextView)findViewById(R.id.NoDataLabel);
		submitButton = (Button)findViewById(R.id.SubmitButton);
		CancelButton = (Button)findViewById(R.id.CancelButton);
		
		titleRelativeLayout = (LinearLayout)findViewById(R.id.RelativeLayout02);
		
		titleRelativeLayout. setOnClickListener(new View.OnClickListener() {
			@Override
		 	    public void onClick(View v) {
		        	goToUserPreference();
		 	    }
		 	});
		
		// Without extras both ids are "0"; with extras but a missing key, getString gives null,
		// and the loaders' Hashtable.put then throws, which their catch turns into an empty reply.
		Bundle extras = getIntent().getExtras();
		if(extras == null) {
			TripId = "0";	
			RideId ="0";
		} else {
			TripId = extras.getString("TripId");
			RideId = extras.getString("RideId");
		}
		      
		
		// Without a connection nothing is requested, so the list and the no-data label keep their
		// layout state.
		if(checkInternetConnection())
		{
			myCompletedTripProgressBar.setVisibility(View.VISIBLE);
			myCompletedTripLoader = new MyCompletedTripLoader(MyCompletedTripHandler);               
			myCompletedTripLoader.start();
		}
		
		// Looking this up after the loader starts still works: the handler's message is processed
		// on this same UI thread only after onCreate returns.
		lv = (ListView) findViewById(R.id.Main_List);
		
        
	}

	/**
	 * One request object shared by all three loaders; each one replaces its arguments, Action and
	 * Controller right before serializing it.
	 */
	clsLoginRequest req = new clsLoginRequest();
	clsCarpoolCancelResponse cancelRideResponse ;
	
	/**
	 * Holds the last reply with trips that was handed to the adapter.
	 */
	clsMyCompletedTripResponse resp = new clsMyCompletedTripResponse();
	
	
	
	@Override 
	protected void onResume() { 
		shouldResume = true; 
		super.onResume(); 
	}

	/**
	 * Rows are inflated anew on every getView call. Per-rider state that must survive scrolling
	 * (typed OTP, the not-available choice, the OTP check result) therefore lives on the
	 * clsMyCompletedTrip objects in lst, not in the views.
	 */
	final class MyCompletedTripListAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyCompletedTripListAdapter(clsMyCompletedTripResponse resp, Context contxt) {
        	// Assigns the activity's lst, not a field of the adapter, so every adapter built reads
        	// the latest reply.
        	lst = resp;
        	mInflater = (LayoutInflater)contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        }

        public int getCount() {
                return lst.myCompletedTrips.length;
        }

        public Object getItem(int position) {
        	return position < lst.myCompletedTrips.length ? lst.myCompletedTrips[position] : null;
        }

        /**
         * Parses RideId as an int, so a RideId that is not numeric throws NumberFormatException
         * here.
         */
        public long getItemId(int position) {
                return Integer.parseInt(lst.myCompletedTrips[position].RideId);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
        	
        	// convertView is ignored, so no listener or state carries over from a row drawn for
        	// another position.
        	View view = mInflater.inflate(R.layout.my_completed_trip_rowitem, parent, false);
        	
        	CheckBox notAvailableCheckbox = (CheckBox)view.findViewById(R.id.NotAvailableCheckbox); 
        	// Each control's tag holds its row's trip, so the listeners act on that trip rather
        	// than on a position.
        	notAvailableCheckbox.setTag(lst.myCompletedTrips[position]);
        	
        	notAvailableCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() 
    		{             
    		    @Override
    		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
    		    {
    		    	
    		    	clsMyCompletedTrip myCompletedTrip = (clsMyCompletedTrip)buttonView.getTag();
    		    	
    		    	// Until the rider becomes markable, a check is undone with an alert; the
    		    	// setChecked(false) call re-enters this listener with isChecked false, and
    		    	// that does nothing in this branch.
    		    	if(!myCompletedTrip.shouldShowNotAvailable)
        			{
    		    		if(isChecked)
    		    		{
    		    			displayAlert("","You can mark co-rider to not available only after 15 min. of trip time");
    		    			buttonView.setChecked(false);
    		    		}
        			}
    		    	else
    		    	{
    		    		// Unchecking only clears isSelected locally; only checking sends a
    		    		// request.
    		    		myCompletedTrip.isSelected = isChecked;
    		    	
	    		        if(isChecked)
	    		        {
	    		        	// Only a rider whose OTPStatus is "Not Verified" or "Verified" is
	    		        	// reported to the server as not available, with an empty OTP and
	    		        	// IsNotAvailable "1"; the handler then reloads the list.
	    		        	if(myCompletedTrip.OTPStatus.equals("Not Verified") || myCompletedTrip.OTPStatus.equals("Verified"))
	    		        	{
	    		        		TripDetailId = myCompletedTrip.TripDetailId;
	    		    			OTP = "";
	    		    			IsNotAvailable = "1";
	    		    			myCompletedTripProgressBar.setVisibility(View.VISIBLE);
	        	                otpStatusLoader = new OTPStatusLoader(OTPStatusHandler);               
	        	                otpStatusLoader.start();  
	    		        	}
	    		        }
    		    	}
    		    }
    		});
        	
        	Button callButton = (Button)view.findViewById(R.id.CallButton); 
        	callButton.setTag(lst.myCompletedTrips[position]);
        	callButton.setOnClickListener(new View.OnClickListener() {
        		 
        		public void onClick(View v) {
        			clsMyCompletedTrip myCompletedTrip = (clsMyCompletedTrip)v.getTag();
        			// Dials directly with ACTION_CALL, which on Android needs the CALL_PHONE
        			// permission.
        			String number = "tel:" + myCompletedTrip.PhoneNumber.trim();
        			 Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        		    startActivity(callIntent);
        		}
        	});
        	
        	EditText otpEditText = (EditText)view.findViewById(R.id.OtpEditText); 
        	otpEditText.setTag(lst.myCompletedTrips[position]);
        	// Restores the code typed earlier for this rider, since the row has been rebuilt.
        	otpEditText.setText(((clsMyCompletedTrip)otpEditText.getTag()).otpString);
        	
        	TextView tripCancelLabelTextView = (TextView)view.findViewById(R.id.TripCancelLabel); 
        	// A cancelled rider cannot be edited or called, and the row shows the cancelled label
        	// instead.
        	if(lst.myCompletedTrips[position].Status.equals("Cancelled"))
        	{
        		otpEditText.setEnabled(false);
    
        		notAvailableCheckbox.setEnabled(false);
        		
        		tripCancelLabelTextView.setVisibility(View.VISIBLE);
        		
        		callButton.setVisibility(View.GONE);
        	}
        	else
        	{
        		tripCancelLabelTextView.setVisibility(View.GONE);
        		callButton.setVisibility(View.VISIBLE);
        	}
        	
        	CompletedTrip completedTrip = new CompletedTrip();
        	
            completedTrip.myCompletedTrip = lst.myCompletedTrips[position];
            completedTrip.otpEditText = otpEditText;
            completedTrip.confirmTextView = (TextView)view.findViewById(R.id.ConfirmTextView);
            
            Button confirmButton = (Button)view.findViewById(R.id.ConfirmButton);
            
            // A verified rider shows the server's OTP, and the row is greyed and locked for
            // editing; copying Otp into otpString lets submitPool's comparison pass for this
            // rider.
            if(lst.myCompletedTrips[position].OTPStatus.equals("Verified"))
            {
            	otpEditText.setText(lst.myCompletedTrips[position].Otp);
            	view.setBackgroundColor(Color.parseColor("#55696969"));
            	
            	completedTrip.confirmTextView.setVisibility(View.VISIBLE);
            	completedTrip.confirmTextView.setText("OTP Confirmed");
				completedTrip.confirmTextView.setTextColor(Color.BLUE);
				
            	confirmButton.setEnabled(false);
            	otpEditText.setEnabled(false);
            	completedTrip.myCompletedTrip.otpString = completedTrip.myCompletedTrip.Otp;
            }
            else if(lst.myCompletedTrips[position].OTPStatus.equals("Not Available")) 
            {
            	notAvailableCheckbox.setChecked(true);
            	view.setBackgroundColor(Color.parseColor("#55696969"));
            	notAvailableCheckbox.setEnabled(false);
            	completedTrip.myCompletedTrip.otpString = "";
            }
            
            
           	
            // With at most one trip loaded, the per-row confirm button is hidden.
            if(TotalConfirmedTrips <= 1)
            {
            	confirmButton.setVisibility(View.GONE);
            }
            
            // Confirmation compares the typed code with the trip's Otp locally, before any request
            // is sent.
            if(!lst.myCompletedTrips[position].Status.equals("Cancelled"))
        	{
            	confirmButton.setTag(completedTrip);
            
            	confirmButton.setOnClickListener(new View.OnClickListener() {
        		 
	        		public void onClick(View v) {
	
	        			CompletedTrip completedTrip = (CompletedTrip)v.getTag();
	        			// Example: with Otp "4821", typing "4821" marks the trip checked and
	        			// confirmed and, with a connection, sends the status with IsNotAvailable
	        			// "0"; typing "4820" shows "OTP Invalid" in red and records a failed
	        			// check.
	        			if(completedTrip.otpEditText.getText().toString().equals(completedTrip.myCompletedTrip.Otp))
	        			{
	        				// Flags are set before the request, so with no connection the row
	        				// still redraws as confirmed through the isOTPChecked block below.
	        				completedTrip.myCompletedTrip.isOTPChecked = true;
	        				completedTrip.myCompletedTrip.isOTPConfirmed = true;
	        				
	        				if(checkInternetConnection())
	        				{
	        					TripDetailId = completedTrip.myCompletedTrip.TripDetailId;
	        		    		OTP = completedTrip.myCompletedTrip.Otp;
	        		    		IsNotAvailable =  "0";
	        		    		myCompletedTripProgressBar.setVisibility(View.VISIBLE);
	    	                    otpStatusLoader = new OTPStatusLoader(OTPStatusHandler);               
	    	                    otpStatusLoader.start();      
	        				}
	        				
	        			}
	        			else
	        			{
	        				completedTrip.confirmTextView.setVisibility(View.VISIBLE);
	        				completedTrip.confirmTextView.setText("OTP Invalid");
	        				completedTrip.confirmTextView.setTextColor(Color.RED);
	        				
	        				completedTrip.myCompletedTrip.isOTPChecked = true;
	        				completedTrip.myCompletedTrip.isOTPConfirmed = false;
	        			}
	        		}
	        	});
        	}
            else
            {
            	confirmButton.setVisibility(View.GONE);
            }
            
            // Redraws the result of an earlier confirm tap, since the label set in the click
            // handler is lost when the row is rebuilt.
            if(lst.myCompletedTrips[position].isOTPChecked)
            {
            	if(lst.myCompletedTrips[position].isOTPConfirmed)
    			{
    				completedTrip.confirmTextView.setVisibility(View.VISIBLE);
    				completedTrip.confirmTextView.setText("OTP Confirmed");
    				completedTrip.confirmTextView.setTextColor(Color.BLUE);
    			}
    			else
    			{
    				completedTrip.confirmTextView.setVisibility(View.VISIBLE);
    				completedTrip.confirmTextView.setText("OTP Invalid");
    				completedTrip.confirmTextView.setTextColor(Color.RED);
    			}
    		}
            
            // The typed code is copied to otpString only when the field loses focus.
            otpEditText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
 			   
 			    public void onFocusChange(View v, boolean hasFocus) {
 			    	clsMyCompletedTrip tag = (clsMyCompletedTrip)v.getTag();
 			        if (!hasFocus)
 			        {
 			            tag.otpString = ((EditText)v).getText().toString();
 			        }
 			    }
 			});
            
        	
            ((TextView) view.findViewById(R.id.Username)).setText(lst.myCompletedTrips[position].Username);
            
            ((TextView) view.findViewById(R.id.Pickup_lbl)).setText(lst.myCompletedTrips[position].Pickup);
            ((TextView) view.findViewById(R.id.Drop_lbl)).setText(lst.myCompletedTrips[position].Drop);
			((TextView) view.findViewById(R.id.SeatTextView)).setText("Seats: " + Integer.toString((lst.myCompletedTrips[position].Seat)));
			
            // The row's tag carries UserId for the profile screen opened on tap.
            view.setTag(lst.myCompletedTrips[position].UserId);
            view.setOnClickListener(new View.OnClickListener() {
 		 
 	            public void onClick(View v) {
 	            	
 	            	Intent i = new Intent(My_Completed_Trip_Act.this,ViewProfile_Act.class);
 	    	        i.putExtra("UserId", v.getTag().toString());
 	    	        startActivity(i);
 	            }
 	        });
            

            return view;
        }
	}
	
	/**
	 * Each loader always sends total -1, so the total <= 0 branch is always taken and the reply's
	 * APIError decides the outcome. No APIError gives a generic alert; an error message gives an
	 * alert, after signing out for code 999; an APIError without a message means the cancel
	 * succeeded.
	 */
	final Handler CancelTripHandler = new Handler() {
 		@Override
		 public void handleMessage(Message msg) 
		 {
			// Skips view updates and dialogs once the activity is finishing.
			if (isFinishing()) return;
			// Re-enables the button disabled in onCancelCarpoolClicked, whatever the outcome.
			CancelButton.setEnabled(true);
 			myCompletedTripProgressBar.setVisibility(View.GONE);
 			int total = msg.getData().getInt("total");
 			if(total <= 0)
            {
 				if(cancelRideResponse.APIError == null)
 				{
 					displayAlert("","Couldn't process your request, try after sometime.");
 				}
 				else 
 				{
 					if (cancelRideResponse.APIError.ErrorMessage != null) 
 					{
 						
 						if(cancelRideResponse.APIError.ErrorCode == 999)
 						{
 							// The error alert below is still built and shown after signing out.
 							settings.signoutAndExit(My_Completed_Trip_Act.this);
 						}
 			
 						AlertDialog Alert = new AlertDialog.Builder(My_Completed_Trip_Act.this).create();
 						Alert.setMessage(cancelRideResponse.APIError.ErrorMessage);
 						Alert.setButton("OK", new DialogInterface.OnClickListener() { 
 							public void onClick(DialogInterface dialog, int which) { 
 								return;
 								} });
 						Alert.show();
 						
 					}
 					else 
 					{
 						
	 						Toast.makeText(getApplicationContext(), "Carpool cancelled", Toast.LENGTH_LONG   
							).show();
	 						
	 						// After a successful cancel the user is sent to
	 						// UserPreferenceActivity; this activity is not finished here.
	 						Intent i = new Intent(My_Completed_Trip_Act.this, UserPreferenceActivity.class);
	        	   		 
	        	   	    	startActivity(i);
 					}
 				}
 			}
 		 }
 	};
	
	/**
	 * Follows the same total -1 contract as CancelTripHandler and also runs after each successful
	 * OTP status update. On success it either shows the no-data state or builds the list.
	 */
	final Handler MyCompletedTripHandler = new Handler() {
 		@Override
		 public void handleMessage(Message msg) 
		 {
			if (isFinishing()) return;
			myCompletedTripProgressBar.setVisibility(View.GONE);
 			int total = msg.getData().getInt("total");
 			if(total <= 0)
            {
 				if(myCompletedTripResponse.APIError == null)
 				{
 					displayAlert("","Couldn't process your request, try after sometime.");
 				}
 				else 
 				{
 					// An error message takes precedence over any trips in the reply.
 					if (myCompletedTripResponse.APIError.ErrorMessage != null) 
 					{
 						if(myCompletedTripResponse.APIError.ErrorCode == 999)
 						{
 							settings.signoutAndExit(My_Completed_Trip_Act.this);
 						}
 			
 						AlertDialog Alert = new AlertDialog.Builder(My_Completed_Trip_Act.this).create();
 						Alert.setMessage(myCompletedTripResponse.APIError.ErrorMessage);
 						Alert.setButton("OK", new DialogInterface.OnClickListener() { 
 							public void onClick(DialogInterface dialog, int which) { 
 								return;
 								} });
 						Alert.show();
 						
 					}
 					else 
 					{
 						// A reply without a trips array counts as no data and leaves nothing to
 						// submit.
 						if(myCompletedTripResponse.myCompletedTrips == null)
 	 					{
 	 						noDataLabelTextView.setVisibility(View.VISIBLE);
 	 						submitButton.setVisibility(View.GONE);
 						}
 						else
     					{
	 						resp = myCompletedTripResponse;
	 						
	 						// Cancelled trips are counted too, so a pool with one active and one
	 						// cancelled rider still shows confirm buttons.
	 						TotalConfirmedTrips = resp.myCompletedTrips.length;
	 	            		// Building this adapter sets lst even when the array is empty and the
	 	            		// list stays hidden.
	 	            		MyCompletedTripListAdapter adp = new MyCompletedTripListAdapter(resp, getBaseContext());
	 	            		if(adp.getCount() > 0)
	                 		{
	 	            			lv.setVisibility(View.VISIBLE);
	 	            			noDataLabelTextView.setVisibility(View.GONE);
	 	            			lv.setAdapter(new MyCompletedTripListAdapter(resp, getBaseContext()));
	                 		}
	 	            		
	 	            		// Nothing to submit when every trip is cancelled
	 	            		int CancelCount = 0;
	
		                     	// Example: three trips that are all "Cancelled" give CancelCount
		                     	// 3, equal to the length, so the submit button is hidden; with one
		                     	// trip not cancelled it stays visible.
		                     	for (int i = 0; i < myCompletedTripResponse.myCompletedTrips.length; i++)
		                		{
		                			if(myCompletedTripResponse.myCompletedTrips[i].Status.equals("Cancelled"))
		                				CancelCount++;
		                	    }
		                     	if(myCompletedTripResponse.myCompletedTrips.length == CancelCount)
		                     	{
		                     		submitButton.setVisibility(View.GONE);
		                     	}
     					}
 					}
 				}
 			}
 		 }
 	};
 	
 	/**
 	 * Follows the same total -1 contract; on success it reloads the list so the rows show the
 	 * rider's new OTPStatus from the server.
 	 */
 	final Handler OTPStatusHandler = new Handler() {
 		@Override
		 public void handleMessage(Message msg) 
		 {
 			if (isFinishing()) return;
 			myCompletedTripProgressBar.setVisibility(View.GONE);
 			int total = msg.getData().getInt("total");
 			if(total <= 0)
            {
 				if(otpStatusResponse.APIError == null)
 				{
 					displayAlert("","Couldn't process your request, try after sometime.");
 				}
 				else 
 				{
 					if (otpStatusResponse.APIError.ErrorMessage != null) 
 					{
 						if(otpStatusResponse.APIError.ErrorCode == 999)
 						{
 							settings.signoutAndExit(My_Completed_Trip_Act.this);
 						}
 			
 						AlertDialog Alert = new AlertDialog.Builder(My_Completed_Trip_Act.this).create();
 						Alert.setMessage(otpStatusResponse.APIError.ErrorMessage);
 						Alert.setButton("OK", new DialogInterface.OnClickListener() { 
 							public void onClick(DialogInterface dialog, int which) { 
 								return;
 								} });
 						Alert.show();
 						
 					}
 					else 
 					{
	 						// Without a connection no reload happens, and the rows keep their
	 						// local state.
	 						if(checkInternetConnection())
	 						{
	 							myCompletedTripProgressBar.setVisibility(View.VISIBLE);
 			                	myCompletedTripLoader = new MyCompletedTripLoader(MyCompletedTripHandler);               
 			                	myCompletedTripLoader.start();
	 						}
 			                
 		            		
 					}
 				}
 			}
 		 }
 	};
 	
 	public void submitPool(View view) 
	{
		// A code is taken into otpString when its field loses focus, so the field being typed in
		// ends its edit first.
		if (getWindow().getDecorView().findFocus() != null)
			getWindow().getDecorView().findFocus().clearFocus();
		// Nothing is submitted until the co-riders have loaded.
		if (lst == null)
			return;
	
		// Collects pairs of TripDetailId and OTP, with an empty OTP for riders marked not
		// available, and sends them only when every active rider passes.
		clsMyCompletedTripDetailsRequest req = new clsMyCompletedTripDetailsRequest();
		req._UserId = Settings.UserId;
		// The listener re-enables submit, tells the user where to rate co-riders, and opens
		// CarpoolHistory_Act with FLAG_ACTIVITY_CLEAR_TOP before finishing this activity.
		req.setOnCarpoolTripSubmissionListner(new clsMyCompletedTripDetailsRequest.clsCarpoolTripSubmissionListner() {
            @Override
            public void onCarpoolTripSubmission(clsUserRateResponse carpoolTripSubmissionResponse) {
          
                	submitButton.setEnabled(true);
                
                	Toast.makeText(getApplicationContext(), "Carpool is completed and successful. Now You can rate the co-riders by selecting  trip from the More->Carpool History tab", Toast.LENGTH_LONG   
							).show();
                    
                	Intent i = new Intent(My_Completed_Trip_Act.this, CarpoolHistory_Act.class);
       	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	            startActivity(i);
       	            finish();
            }
        });
		
				
		// Example: rider A checked not available and rider B with typed "1234" equal to Otp give
		// the entries A -> "" and B -> "1234"; if B's field were empty or "1235", a toast would
		// show and nothing would be sent.
		for(clsMyCompletedTrip ct: lst.myCompletedTrips)
		{
			
			if(!ct.Status.equals("Cancelled"))
        	{
				
				// A not-available check overrides any code typed for the rider.
				if(ct.isSelected)
				{
					req._PoolDetail.put(ct.TripDetailId, "");
				}
				else
				{
					if(ct.otpString.equals(""))
	    			{
	    				Toast.makeText(getApplicationContext(), "All entries must either have OTP or the Not available checked" , Toast.LENGTH_LONG   ).show();
	    				return;
	    			}
					else
					{
						if(!ct.otpString.equals(ct.Otp))
						{
							Toast.makeText(getApplicationContext(), "OTP for " + ct.Username + " is not matching. Please provide correct OTP" , Toast.LENGTH_LONG   ).show();
		    				return;
						}
			
						req._PoolDetail.put(ct.TripDetailId, ct.otpString);
					}
				}
        	}
		}
		
	    // Disabled only after every check passes, so a failed check leaves submit usable; the
	    // listener re-enables it.
	    submitButton.setEnabled(false);
		req.Execute(Settings.ServiceURL);
	}
 	
 	/**
 	 * Sends the cancel request for this TripId and RideId; the button stays disabled until
 	 * CancelTripHandler runs.
 	 */
 	public void onCancelCarpoolClicked(View v)
	{
		
     	if(checkInternetConnection())
        {
     		CancelButton.setEnabled(false);
     		
     		myCompletedTripProgressBar.setVisibility(View.VISIBLE);
        	cancelTripLoader = new CancelTripLoader(CancelTripHandler);               
        	cancelTripLoader.start();        		
        }
	}
 	
 	/**
 	 * Worker thread for the cancel call; it writes cancelRideResponse before messaging the
 	 * handler, so the handler reads this run's reply.
 	 */
 	private class CancelTripLoader extends Thread 
	{
		Handler mHandler;
		
		CancelTripLoader(Handler h) 
		{
				mHandler = h;
		}
		
	
		public void run() 
		{
		
			cancelRideResponse = runJSONParser();
			
			Message msg = mHandler.obtainMessage();
	        Bundle b = new Bundle();
	        
	        // The count is always -1; each handler treats it as a signal to inspect the stored
	        // reply.
	        b.putInt("total", -1);
	        msg.setData(b);
	        mHandler.sendMessage(msg);
		}
		
		/**
		 * Any exception (a null id, a network error, a timeout, JSON it cannot parse) is caught
		 * and gives a freshly constructed reply; a response without a body also leaves the fresh
		 * one in place.
		 */
		public clsCarpoolCancelResponse runJSONParser() 
		{
			clsCarpoolCancelResponse response;
			
			try
			{	
				Gson gson = new Gson();
				
				response = new clsCarpoolCancelResponse();
				
				// Hashtable rejects null values, so a null RideId or TripId throws here and ends
				// in the catch below.
				req.arguments = new Hashtable<String,String>();
				req.arguments.put("UserId", Settings.UserId );        		        
				req.arguments.put("RideId", RideId);
				req.arguments.put("TripId", TripId);
				req.Action = "CancelPool";
				req.Controller = "User";	
			
				String postMessage = gson.toJson(req);
			
				HttpParams httpParams = new BasicHttpParams();
				
				// The connect and read timeouts both use Settings.RequestTimeOut, in milliseconds.
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				
				
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(Settings.ServiceURL);
				 
				 post.setHeader("Content-type", "application/json");
				 post.setHeader("Accept", "application/json");
				 
		         post.setEntity(new StringEntity(postMessage, "UTF-8"));
		         
		         HttpResponse httpResponse = client.execute(post);
		         
		         HttpEntity entity = httpResponse.getEntity();
		         
		         if (entity != null) 
		         {
		      
		        	InputStream instream = entity.getContent();
		        	
		        	String result  =  convertStreamToString(instream);
		      
		        	
		        	response = gson.fromJson(result, clsCarpoolCancelResponse.class);
		        	// Gson returns null for an empty body, and this line replaces that null with
		        	// an empty reply.
		        	if (response == null) response = new clsCarpoolCancelResponse();
		        	
		        	instream.close();
		      }
			}
			catch (Exception e) 
			{
				response = new clsCarpoolCancelResponse();
			}
	        return response;
		}
		
		/**
		 * Reads the body line by line with the platform default charset and ends each line with
		 * "\n". On an IOException it returns what was read so far, and it always closes the
		 * stream.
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
	 * Worker thread for setOTPStatus; it reads TripDetailId, OTP and IsNotAvailable as set by the
	 * row listeners just before start, and writes otpStatusResponse before messaging the handler.
	 */
	private class OTPStatusLoader extends Thread 
	{
		Handler mHandler;
		
		OTPStatusLoader(Handler h) 
		{
				mHandler = h;
		}
		
	
		public void run() 
		{
		
			otpStatusResponse = runJSONParser();
			
			Message msg = mHandler.obtainMessage();
	        Bundle b = new Bundle();
	        
	        b.putInt("total", -1);
	        msg.setData(b);
	        mHandler.sendMessage(msg);
		}
		
		public clsOTPStatusResponse runJSONParser() 
		{
			clsOTPStatusResponse response;
			
			try
			{	
				Gson gson = new Gson();
				
				response = new clsOTPStatusResponse();
				
				// The same shared req is reused, so its arguments are replaced in full for this
				// action.
				req.arguments = new Hashtable<String,String>();
				req.arguments.put("TripDetailId", TripDetailId);        		        
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("OTP", OTP);
				req.arguments.put("IsNotAvailable", IsNotAvailable);
				
				req.Action = "setOTPStatus";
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
		         
		         if (entity != null) 
		         {
		      
		        	InputStream instream = entity.getContent();
		        	
		        	String result  =  convertStreamToString(instream);
		      
		        	response = gson.fromJson(result, clsOTPStatusResponse.class);
		        	if (response == null) response = new clsOTPStatusResponse();
		        	
		        	instream.close();
		      }
			}
			catch (Exception e) 
			{
				response = new clsOTPStatusResponse();
			}
	        return response;
		}
		
		/**
		 * Same line reader as the one in CancelTripLoader, applied to this call's body.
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
	 * Worker thread that loads the co-riders for TripId and RideId; it writes
	 * myCompletedTripResponse before messaging MyCompletedTripHandler.
	 */
	private class MyCompletedTripLoader extends Thread 
	{
		Handler mHandler;
		
		MyCompletedTripLoader(Handler h) 
		{
				mHandler = h;
		}
		
	
		public void run() 
		{
		
			myCompletedTripResponse = runJSONParser();
			
			Message msg = mHandler.obtainMessage();
	        Bundle b = new Bundle();
	        
	        b.putInt("total", -1);
	        msg.setData(b);
	        mHandler.sendMessage(msg);
		}
		
		/**
		 * As in the other loaders, any exception yields a freshly constructed reply instead of
		 * leaving the thread.
		 */
		public clsMyCompletedTripResponse runJSONParser() 
		{
			clsMyCompletedTripResponse response;
			
			try
			{	
				Gson gson = new Gson();
				
				response = new clsMyCompletedTripResponse();
				
				req.arguments = new Hashtable<String,String>();
				req.arguments.put("UserId", Settings.UserId);        		        
				req.arguments.put("TripId", TripId);
				req.arguments.put("RideId", RideId);
				// Asks the User controller for getMyCompletedPool with UserId, TripId and RideId.
				req.Action = "getMyCompletedPool";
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
		         
		         if (entity != null) 
		         {
		      
		        	InputStream instream = entity.getContent();
		        	
		        	String result  =  convertStreamToString(instream);
		      
		        	response = gson.fromJson(result, clsMyCompletedTripResponse.class);
		        	if (response == null) response = new clsMyCompletedTripResponse();
		        	
		        	instream.close();
		      }
			}
			catch (Exception e) 
			{
				response = new clsMyCompletedTripResponse();
			}
	        return response;
		}
		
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
