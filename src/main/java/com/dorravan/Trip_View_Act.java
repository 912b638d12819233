/*
 * Lists carpool matches for a trip, lets the user tick rows, and sends invitations to the ticked
 * users. On create it either shows the offer-ride response already held in the inherited
 * OfferRideResponse, or, when TripId or RideId extras arrive, fetches a list with an "AddMore"
 * request on a background thread. The result comes back to the UI thread through addMoreHandler.
 * Checkbox listeners in RideOfferListAdapter keep three parallel selection lists and a seat tally,
 * capped at RequestedSeats times Settings.AllowedPassengersAgainstSeat. inviteToCarpool asks for
 * confirmation, TripNotificationLoader posts the lists as "InviteToTrip", and
 * TripNotificationHandler either shows the server's error or opens My_Active_Pool_Act.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Trip_View_Act extends Tab_Act  {
	
	/**
	 * Shared request object used only by AddMoreLoader; its arguments table is replaced on every
	 * run, so values from an earlier call never carry over.
	 */
	clsLoginRequest req= new clsLoginRequest();
	ImageButton ListViewTab,MakeMyCarpoolButton,MapViewTab;
	ListView lv;
	clsOfferRideResponse resp,offerRideResponse;
	clsSendTripNotificationResponse sendTripNotificationResponse;
	ProgressBar tripProgressBar;
	AddMoreLoader addMoreLoader;
	TripNotificationLoader tripNotificationLoader;
	RelativeLayout rlv,bottomTabRelativeLayout;
	/**
	 * SelectedSeats is the running total of ticked seats and RequestedSeats is the user's own seat
	 * count; the product of RequestedSeats and the allowed multiplier caps the tally.
	 */
	int SelectedSeats=0,RequestedSeats=0;
	/**
	 * While both stay empty the screen shows the cached response; a TripId extra switches it to
	 * fetching from the server.
	 */
	String RideId="",TripId="";
	/**
	 * These three lists are parallel, one entry per ticked row at the same index. SelectedTrip
	 * holds RideIds for a driver and TripIds for a passenger.
	 */
	List<String> SelectedTrip = new ArrayList<String>();
	List<String> SelectedDefaultUser = new ArrayList<String>();
	List<String> SelectedDefaultMatchTime = new ArrayList<String>();
	/**
	 * Holds "Driver" or "Passenger" from the "Type" extra. Every branch below that does not match
	 * "Driver" follows the passenger path.
	 */
	String Type;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_view);
		
		LoadControls();
		
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goToUserPreference();
			}
		});
		
		ActivePoolTabButton= (Button)findViewById(R.id.ActivePoolBtn);  
		ActivePoolTabButton.setBackgroundResource(R.drawable.tab11);
		
		ListViewTab= (ImageButton)findViewById(R.id.ListViewBtn);
		ListViewTab.setBackgroundResource(R.drawable.list_view_btn_sel);
		
		bottomTabRelativeLayout=(RelativeLayout) findViewById(R.id.BottomTabRelativeLayout);
		tripProgressBar=(ProgressBar)findViewById(R.id.ProgressBarTrip);
		tripProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		
		MakeMyCarpoolButton=(ImageButton)findViewById(R.id.MakeMyCarpoolButton);  //Change button image according to trip type
		// The launching intent must carry a "Type" extra, because it is read before the extras
		// null check further down.
		Type=getIntent().getExtras().getString("Type");
		if(Type.equals("Driver"))
			MakeMyCarpoolButton.setImageResource(R.drawable.request_carpool_btn);
		else if(Type.equals("Passenger"))
			MakeMyCarpoolButton.setImageResource(R.drawable.joincarpool_btn);
		
		Bundle extras = getIntent().getExtras(); 
 		// The presence of TripId gates all four reads; the two int extras fall back to 0 when they
 		// are absent.
 		if(extras!=null && extras.getString("TripId")!=null)
 		{
 			TripId=extras.getString("TripId");
 			RideId=extras.getString("RideId");
 			SelectedSeats=extras.getInt("SelectedSeats");
 			RequestedSeats=extras.getInt("RequestedSeats");
 		}
		
		resp = OfferRideResponse; 
		lv = (ListView) findViewById(R.id.Main_List); 
		rlv = (RelativeLayout) findViewById(R.id.lytNoData);

		// With no ids the cached search result is shown without any network call. Otherwise the
		// list is fetched only when a connection is available; without one the list stays empty.
		if(TripId.equals("") && RideId.equals(""))
		{
			// A null TripResponse shows the no-data layout and hides the invite button, since
			// there is nobody to invite.
			if(resp.TripResponse==null)
			{
				lv.setVisibility(View.GONE);
				rlv.setVisibility(View.VISIBLE);
				MakeMyCarpoolButton.setEnabled(false);
				MakeMyCarpoolButton.setVisibility(View.GONE);
			}					
			else
			{
				// This first adapter only tests the row count; a second adapter over the same
				// response is attached. With zero rows, the visibility of both layouts is left as
				// the layout file set it.
				RideOfferListAdapter adp = new RideOfferListAdapter(resp,getBaseContext()); 
				if(adp.getCount()>0){
					lv.setVisibility(View.VISIBLE);
					rlv.setVisibility(View.GONE);
					lv.setAdapter(new RideOfferListAdapter(resp,getBaseContext())); 
				}
				// On the cached path the seat cap comes from the "Seat" argument of the search
				// request, and it overrides any value from extras. parseInt throws if that
				// argument is not numeric.
				RequestedSeats=Integer.parseInt(OfferRideRequest.arguments.get("Seat"));
			}
		}
		else if (checkInternetConnection())
		{
			// The bottom tabs stay hidden and the spinner stays visible until addMoreHandler
			// restores both.
			bottomTabRelativeLayout.setVisibility(View.GONE);
			tripProgressBar.setVisibility(ProgressBar.VISIBLE);
			addMoreLoader = new AddMoreLoader(addMoreHandler);
			addMoreLoader.start();
		}
		
		ImageButton  btnMapView =(ImageButton)findViewById(R.id.MapViewBtn);
		btnMapView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The map screen receives only Type and opens without a transition animation.
				Intent i =new Intent(Trip_View_Act.this,MapView_Act.class);
				i.putExtra("Type",Type);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				Trip_View_Act.this.startActivity(i);
				
			}

							
		});
	}
	protected void onResume() {
        // The flag is set before super.onResume() so the superclass sees the new value during its
        // own resume.
        shouldResume = true;  
        super.onResume();
    }
	
	
	
/**
 * Background fetch of the match list. It stores the parsed reply in offerRideResponse before
 * posting, so the handler can read that field. The message's "total" is always -1, which sends
 * addMoreHandler into its total <= 0 branch every time.
 */
private class AddMoreLoader extends Thread {		
    Handler mHandler;
    AddMoreLoader(Handler h) {
         mHandler = h;
    }

    public void run(){
    	offerRideResponse=runJSONParser();
         Message msg = mHandler.obtainMessage();
         Bundle b = new Bundle();
         b.putInt("total", -1);
         msg.setData(b);
         mHandler.sendMessage(msg);
    }
    
    /**
     * Never returns null: a thrown exception, a missing entity or a null parse each yield a fresh
     * clsOfferRideResponse.
     */
    public clsOfferRideResponse runJSONParser(){
      	  
    	clsOfferRideResponse response;
      	  
        try {
            Gson gson = new Gson();

    		response=new clsOfferRideResponse();
    		req.arguments = new Hashtable<String, String>(); 
    		req.arguments.put("UserId", Settings.UserId);
    		req.arguments.put("TripId", TripId);
    		req.arguments.put("RideId", RideId);
    		req.arguments.put("DeviceType", "android");
    		req.Action="AddMore";
    		req.Controller="User";
    		
    		// Gson serialises the whole request, with Action, Controller and the arguments table,
    		// into a single JSON body.
    		String postMessage=gson.toJson(req);
    		
    		// Writes the outgoing JSON to standard output.
    		System.out.print(postMessage);
      	  
            HttpParams httpParams = new BasicHttpParams();
            // The same timeout applies to opening the connection and to each socket read.
            HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
            HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
            HttpClient client = new DefaultHttpClient(httpParams);
            HttpPost post = new HttpPost(Settings.ServiceURL);
            
            post.setHeader("Content-type", "application/json");
            post.setHeader("Accept", "application/json");
            post.setEntity(new StringEntity(postMessage, "UTF-8"));
            HttpResponse execute = client.execute(post);
            HttpEntity entity = execute.getEntity();
            String result="";
            // With no entity, response stays the empty object created above.
            if (entity != null) {
                InputStream instream = entity.getContent();
                result= convertStreamToString(instream);
                
                // Gson returns null for an empty body, which is why the null check follows.
                response = gson.fromJson(result, clsOfferRideResponse.class);
                if (response == null) response = new clsOfferRideResponse();
                
                // convertStreamToString has already closed this stream in its finally block, so
                // this is a second close.
                instream.close();
            }
        } catch (Exception e) {
        	response=new clsOfferRideResponse();
        }
        return response;
    }

    
    /**
     * Reads line by line and appends "\n" after each line, so the result always ends with a
     * newline and any CR LF endings become LF. A read error prints its stack trace and returns
     * whatever was read so far. The stream is closed in every case.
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
//////////////////Send Trip Invitation/////////////////////////
public void inviteToCarpool(View view){				
	// SelectedTrip and SelectedDefaultUser grow and shrink together, so this test is true only
	// when no row is ticked.
	if (SelectedTrip.isEmpty() && SelectedDefaultUser.isEmpty())
	{
		displayAlert("", "Please select user from above list to send invitation");
	}
	else
	{
		// Choosing Yes starts the send only when a connection exists. Disabling the button stops a
		// second send until TripNotificationHandler re-enables it. Cancel does nothing.
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Trip_View_Act.this);   
		myAlertDialog.setTitle("Confirm"); 
		myAlertDialog.setMessage("Are you sure want to send invitation to selected users?"); 
		myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface arg0, int arg1) { 
				if (checkInternetConnection()){
					MakeMyCarpoolButton.setEnabled(false);
					tripProgressBar.setVisibility(ProgressBar.VISIBLE);
					tripNotificationLoader = new TripNotificationLoader(TripNotificationHandler);
					tripNotificationLoader.start();
				}
			}  
		});		
		myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface arg0, int arg1) {  

			}
		});		
		myAlertDialog.show();
	}
	
}

/**
 * Builds one row per entry in TripResponse. getView inflates a fresh row on every call without
 * reusing convertView, so each row gets new listeners. The tick state lives in each row object's
 * isSelected flag.
 */
final class RideOfferListAdapter extends BaseAdapter{
    private clsOfferRideResponse lst; 
    LayoutInflater mInflater;
  

    public int getCount() { 
        // Assumes TripResponse is non-null; both callers check that before they build an adapter.
        return lst.TripResponse.length; 
    } 
    public long getItemId(int position) {
        // Parses RideId as the item id, so rows whose RideId is "0" all report id 0.
        return Integer.parseInt(lst.TripResponse[position].RideId);
    }
    public Object getItem(int position) { 
    	// Returns null for positions past the end instead of throwing.
    	if(position<lst.TripResponse.length)
    		return lst.TripResponse[position];
    	else
    		return null;
    } 
    
    public RideOfferListAdapter(clsOfferRideResponse list,Context contxt) { 
        lst = list;
        mInflater =(LayoutInflater)contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }
    
    public View getView(int position, View convertView,ViewGroup parent) {
       
        
        CheckBox userCheckBox=null;
        TextView tvOrganization=null;
        TextView tvSource=null;
        TextView tvDestination=null;
        TextView tvTime=null;
        TextView tvDate=null;
        TextView tvSeats=null;
        TextView tvPickup=null;
        TextView tvDrop=null;
        RatingBar ratingBar = null;
        TextView tvPoint = null;   
        convertView = mInflater.inflate(R.layout.riderequest_rowitem, parent,false);
        	
        
		userCheckBox=(CheckBox)convertView.findViewById(R.id.checkBox1);
		userCheckBox.setText(lst.TripResponse[position].Firstname.toString());
        // The tag carries the row object, so the listener reads and updates the row through the
        // view it fires on.
        userCheckBox.setTag(lst.TripResponse[position]);
        // The saved tick is restored before the listener is attached, so rebuilding a row never
        // changes the tally or the lists.
        userCheckBox.setChecked(((clsTripResponse)userCheckBox.getTag()).isSelected);
        
    				userCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {    
                            // Example of the cap: RequestedSeats 2 and three seats already ticked;
                            // a passenger row adds 1, giving 4. If AllowedPassengersAgainstSeat
                            // were 2, the limit would be 4, so the row is accepted; one more tick
                            // would give 5 and be refused.
                            clsTripResponse tripResponse = (clsTripResponse) buttonView.getTag();
                            if(isChecked)
                            {
                            	int validateSelectedSeat;
                            	// A driver counts the row's Seats value, while a passenger counts
                            	// each ticked row as one seat.
                            	if(Type.equals("Driver"))
                            		validateSelectedSeat = SelectedSeats + Integer.parseInt(tripResponse.Seats);
                            	else
                            		validateSelectedSeat = SelectedSeats + 1;
                                
                            	if (validateSelectedSeat > (RequestedSeats * Settings.AllowedPassengersAgainstSeat))
                            	{
                            		displayAlert("Invalid", "Can send request to no. of seats x 5 only");
                            		// Unticks the box again; nothing was added to the tally or to
                            		// the lists for this row.
                            		buttonView.setChecked(false);
                            	}
                            	else
                            	{
                            		if(Type.equals("Driver"))
                            		{
                            			SelectedSeats = SelectedSeats + Integer.parseInt(tripResponse.Seats);
                            			// A driver collects RideIds and a passenger collects
                            			// TripIds. This matches which argument carries the list in
                            			// the InviteToTrip request.
                            			SelectedTrip.add(tripResponse.RideId);
                            			SelectedDefaultUser.add(tripResponse.UserId);
                            			SelectedDefaultMatchTime.add(tripResponse.DefaultMatchTime);
                            		}
                                	else
                                	{
                                		SelectedSeats = SelectedSeats +1;
                                		SelectedTrip.add(tripResponse.TripId);		
                                		SelectedDefaultUser.add(tripResponse.UserId);
                                		SelectedDefaultMatchTime.add(tripResponse.DefaultMatchTime);
                                	}
                            		  
                                   // Marking the row object keeps the tick when the row is
                                   // inflated again after scrolling.
                                   tripResponse.isSelected=true;
                            	}
                            }
                            else
                            {
                            	if(Type.equals("Driver"))
                            	{
                            		// Subtracts exactly the amount the tick added, so the tally
                            		// returns to its earlier value.
                            		SelectedSeats = SelectedSeats - Integer.parseInt(tripResponse.Seats);
                            		// The three Selected lists are parallel, kept in step by
                            		// appending to all three together, so this row's entries are
                            		// removed at its index in SelectedTrip: a user may have two rows.
                            		int index = SelectedTrip.indexOf(tripResponse.RideId);
                            		SelectedTrip.remove(index);
                            		SelectedDefaultMatchTime.remove(index);
                            		SelectedDefaultUser.remove(index);
                            		
                            	}
                            	else
                            	{
                            		SelectedSeats = SelectedSeats -1;
                            		// Same rule as the driver branch: this row's index in SelectedTrip.
                            		int index = SelectedTrip.indexOf(tripResponse.TripId);
                            		SelectedTrip.remove(index);
                            		SelectedDefaultMatchTime.remove(index);
                            		SelectedDefaultUser.remove(index);
                            	}
                              
                                tripResponse.isSelected=false;                                 
                            } 
                        
                           }  
                    }); 
 	
		tvOrganization=(TextView) convertView.findViewById(R.id.Organization_lbl);
		tvOrganization.setText(lst.TripResponse[position].CompanyName);
		
		
		tvSource=(TextView) convertView.findViewById(R.id.Source_lbl);
		tvSource.setText(lst.TripResponse[position].Source);
		
		 tvDestination = (TextView) convertView.findViewById(R.id.Destination_lbl);
	     tvDestination.setText(lst.TripResponse[position].Destination);
	     
	    tvSeats = (TextView) convertView.findViewById(R.id.Seat_lbl);
	     // The Seats text is shown as "Seats " followed by the row's seat count.
	     tvSeats.setText("Seats " + lst.TripResponse[position].Seats.toString());
	     
	     // The cost label is only filled and shown when the cost is non-zero; otherwise it keeps
	     // the visibility set in the layout.
	     if (lst.TripResponse[position].RideCost != 0)
	     {
	    	 	tvPoint = (TextView)convertView.findViewById(R.id.Point_lbl);
	    	 	tvPoint.setText("Trip Cost " + Integer.toString(lst.TripResponse[position].RideCost) + " Points");
	    	 	tvPoint.setVisibility(View.VISIBLE);
	     }
	    
	     ratingBar = (RatingBar)convertView.findViewById(R.id.UserRatingBar);
	     ratingBar.setRating(lst.TripResponse[position].UserRate);
	    
	     try {
			// Time must match "yyyy-MM-dd HH:mm:ss". If parsing fails, the date and time labels
			// keep their layout text and the rest of the row still fills in.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lst.TripResponse[position].Time.toString());
			// A row whose TripId or RideId is "0" is labelled "Default Pro." in blue in place of a
			// date; its time is still shown.
			if (lst.TripResponse[position].TripId.equals("0") || lst.TripResponse[position].RideId.equals("0"))
			{
				tvDate = (TextView) convertView.findViewById(R.id.Date_lbl);
				tvDate.setText("Default Pro.");
				tvDate.setTextColor(Color.BLUE);
			}
			else
			{
				tvDate = (TextView) convertView.findViewById(R.id.Date_lbl);
				tvDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(date));
			}
			tvTime = (TextView) convertView.findViewById(R.id.Time_lbl);
			tvTime.setText(new SimpleDateFormat("HH:mm").format(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}

	    // The row's own tag holds the UserId, separate from the checkbox tag, so tapping the row
	    // outside the checkbox opens that user's profile.
	    convertView.setTag(lst.TripResponse[position].UserId);
        convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i =new Intent(Trip_View_Act.this,ViewProfile_Act.class);
				
				i.putExtra("UserId", v.getTag().toString());
				Trip_View_Act.this.startActivity(i);
			}
		});	         
	     
	        
	     tvPickup = (TextView) convertView.findViewById(R.id.Pickup_lbl);
	     tvPickup.setText(lst.TripResponse[position].Pickup);
	     
	     tvDrop = (TextView) convertView.findViewById(R.id.Drop_lbl);
	     tvDrop.setText(lst.TripResponse[position].Drop);
	     
        return convertView;
        
    }  
 }



/**
 * Runs on the UI thread after TripNotificationLoader finishes. It returns at once if the activity
 * is finishing; otherwise it restores the button and spinner before checking the reply.
 */
final Handler TripNotificationHandler = new Handler() {            
    public void handleMessage(Message msg) {
    	if (isFinishing()) return;
    	MakeMyCarpoolButton.setEnabled(true);
    	tripProgressBar.setVisibility(ProgressBar.GONE);
        int total = msg.getData().getInt("total");
        
        // Both loaders always send -1, so this branch always runs. The outcome depends only on
        // APIError: when it is null a generic failure is shown, when ErrorMessage is set that
        // message is shown, and when ErrorMessage is null the invitation counts as sent.
        if (total <= 0){
			 if(sendTripNotificationResponse.APIError==null) {
			 	displayAlert("","Couldn't process your request, try after sometime.");
			 } else { 
	        	if(sendTripNotificationResponse.APIError.ErrorMessage!=null){
	 				if(sendTripNotificationResponse.APIError.ErrorCode==999)
	 				{
	 					// Error code 999 triggers sign-out, and the error alert is still built and
	 					// shown afterwards.
	 					settings.signoutAndExit(Trip_View_Act.this);
	 				}
	 			     AlertDialog Alert = new AlertDialog.Builder(Trip_View_Act.this).create();
	 			     Alert.setMessage(sendTripNotificationResponse.APIError.ErrorMessage);
	 			     Alert.setButton("OK", new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int which) {
					         return; 
						    } }); 
	 			     Alert.show(); 	 
	 			}else{
	 				Toast.makeText(getApplicationContext(), "Invitation sent successfully,  you will receive notification once co-rider accept/reject your invitation", Toast.LENGTH_LONG).show();

	        			// For a driver, the TripId is taken from the first row of the shared
	        			// response and RideId is "0". For a passenger it is the other way round.
	        			// Both cases need at least one row in TripResponse.
	        			Intent tripIntent = new Intent(Trip_View_Act.this, My_Active_Pool_Act.class);
	        			if(Type.equals("Driver"))
	    				{
	    					tripIntent.putExtra("TripId", clsBase.OfferRideResponse.TripResponse[0].TripId);
	    					tripIntent.putExtra("RideId", "0");
	    				}
	    				else
	    				{
	    					tripIntent.putExtra("TripId", "0");
	    					tripIntent.putExtra("RideId", clsBase.OfferRideResponse.TripResponse[0].RideId);
	    				}
	            	
	    				tripIntent.putExtra("Type", Type);
	    				// When a search request exists, the trip details come from its arguments,
	    				// and "Seat" is parsed to an int. Otherwise they come from the static
	    				// fields of My_Active_Pool_Tab.
	    				if (clsBase.OfferRideRequest != null)
		        		{
		    				tripIntent.putExtra("Source", clsBase.OfferRideRequest.arguments.get("Source"));
		    				tripIntent.putExtra("Destination", clsBase.OfferRideRequest.arguments.get("Destination"));
		    				tripIntent.putExtra("Time", clsBase.OfferRideRequest.arguments.get("Time"));
		    				tripIntent.putExtra("Seat", Integer.parseInt(clsBase.OfferRideRequest.arguments.get("Seat")));
		    				tripIntent.putExtra("Pickup", clsBase.OfferRideRequest.arguments.get("Pickup"));
		    				tripIntent.putExtra("Drop", clsBase.OfferRideRequest.arguments.get("Drop"));
		        		}
		        		else
		        		{
		    				tripIntent.putExtra("Source", My_Active_Pool_Tab.PoolSource);
		    				tripIntent.putExtra("Destination", My_Active_Pool_Tab.PoolDestination);
		    				tripIntent.putExtra("Time", My_Active_Pool_Tab.PoolUnformattedTime);
		    				tripIntent.putExtra("Seat", My_Active_Pool_Tab.PoolSeat);
		    				tripIntent.putExtra("Pickup", My_Active_Pool_Tab.PoolPickup);
		    				tripIntent.putExtra("Drop", My_Active_Pool_Tab.PoolDrop);
		        		}
	            	
	    				startActivity(tripIntent);
	            	
	     	            
	 				}
	        	} 
     }
    }
    
    
};


/**
 * Runs on the UI thread after AddMoreLoader finishes. It first undoes the loading state set in
 * onCreate, then sorts the reply the same way TripNotificationHandler does.
 */
final Handler addMoreHandler = new Handler() {            
       public void handleMessage(Message msg) {
       	if (isFinishing()) return;
       	tripProgressBar.setVisibility(ProgressBar.GONE);
       	bottomTabRelativeLayout.setVisibility(View.VISIBLE);
           int total = msg.getData().getInt("total");
           
           if (total <= 0){
				 if(offerRideResponse.APIError==null) {
				 	displayAlert("","Couldn't process your request, try after sometime.");
				 } else { 
		        	if(offerRideResponse.APIError.ErrorMessage!=null){
		 				if(offerRideResponse.APIError.ErrorCode==999)
		 				{
		 					settings.signoutAndExit(Trip_View_Act.this);
		 				}
		 			     AlertDialog Alert = new AlertDialog.Builder(Trip_View_Act.this).create();
		 			     Alert.setMessage(offerRideResponse.APIError.ErrorMessage);
		 			     Alert.setButton("OK", new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface dialog, int which) {
						     return; 
							    } }); 
		 			     Alert.show(); 	 
		 			} else if(offerRideResponse.TripResponse==null) { 	
		 				lv.setVisibility(View.GONE);
		 				rlv.setVisibility(View.VISIBLE); 
		 				MakeMyCarpoolButton.setEnabled(false);
		 				MakeMyCarpoolButton.setVisibility(View.GONE);
		            } else {
		            	resp = offerRideResponse;
		            	// The reply is also stored in clsBase.OfferRideResponse because
		            	// TripNotificationLoader and the success path read the first row from
		            	// there.
		            	clsBase.OfferRideResponse = offerRideResponse;
		            	RideOfferListAdapter adp = new RideOfferListAdapter(resp,getBaseContext()); 
		     	        // As in onCreate, an empty array leaves the list without an adapter.
		     	        if(adp.getCount()>0){
		     	        	lv.setVisibility(View.VISIBLE);
		     	        	rlv.setVisibility(View.GONE);
		     	        	lv.setAdapter(new RideOfferListAdapter(resp,getBaseContext())); 
		     	        }
		            } 
         }
       }
       }
 };
 
 /**
  * Background sender of invitations. It stores the reply in sendTripNotificationResponse before
  * posting to TripNotificationHandler. It uses a local request object rather than the shared req
  * field.
  */
 private class TripNotificationLoader extends Thread {		
     Handler mHandler;
     TripNotificationLoader(Handler h) {
          mHandler = h;
     }

     public void run(){
     	sendTripNotificationResponse=runJSONParser();
          Message msg = mHandler.obtainMessage();
          Bundle b = new Bundle();
          b.putInt("total", -1);
          msg.setData(b);
          mHandler.sendMessage(msg);
     }
     
     public clsSendTripNotificationResponse runJSONParser(){
     	  
      	clsSendTripNotificationResponse response;
       	  
         try {
             Gson gson = new Gson();
             clsLoginRequest req= new clsLoginRequest();

             response=new clsSendTripNotificationResponse();
             req.arguments = new Hashtable<String, String>(); 
             // One id goes in as a plain string, and the ticked list goes in as a JSON array
             // string inside the outer JSON. For example, SelectedTrip ["12","15"] becomes the
             // argument text ["12","15"], which is then escaped again when req is serialised.
             if(Type.equals("Driver"))
             {
	     		req.arguments.put("TripId", clsBase.OfferRideResponse.TripResponse[0].TripId);
	    		req.arguments.put("RideId", gson.toJson(SelectedTrip));
	    		req.arguments.put("RequestedBy", "Driver");
             }
             else
             {
	     		req.arguments.put("TripId", gson.toJson(SelectedTrip));
	    		req.arguments.put("RideId", clsBase.OfferRideResponse.TripResponse[0].RideId);
	    		req.arguments.put("RequestedBy", "Passenger");
             }
     		// Sent in the same order as SelectedTrip, so the server can pair each user and match
     		// time with its id by position.
     		req.arguments.put("SelectedDefaultUserId", gson.toJson(SelectedDefaultUser));
     		req.arguments.put("DefaultMatchTime", gson.toJson(SelectedDefaultMatchTime));
     		req.arguments.put("UserId", Settings.UserId);
     		req.Action="InviteToTrip";
     		req.Controller="User";
     		
     		String postMessage=gson.toJson(req);
       	  
             HttpParams httpParams = new BasicHttpParams();
             HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
             HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
             HttpClient client = new DefaultHttpClient(httpParams);
             HttpPost post = new HttpPost(Settings.ServiceURL);
             post.setHeader("Content-type", "application/json");
             post.setHeader("Accept", "application/json");
             post.setEntity(new StringEntity(postMessage, "UTF-8"));
             HttpResponse execute = client.execute(post);
             HttpEntity entity = execute.getEntity();
             String result="";
             if (entity != null) {
                 InputStream instream = entity.getContent();
                 result= convertStreamToString(instream);
                 
                 // As with the AddMore fetch, a null parse or any exception leaves an empty
                 // response object, never null.
                 response = gson.fromJson(result, clsSendTripNotificationResponse.class);
                 if (response == null) response = new clsSendTripNotificationResponse();
                 
                 instream.close();
             }
         } catch (Exception e) {
         	response=new clsSendTripNotificationResponse();
         }
         return response;
     }

     
     /**
      * Same line-by-line reader as in AddMoreLoader: each line gets a trailing "\n" and the stream
      * is always closed.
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
