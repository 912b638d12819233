/*
 * Shows the requests received for one carpool trip or ride and lets the user accept or reject each
 * one. onCreate reads the TripId and RideId extras, fills the pool header and starts
 * ReceivedNotificationLoader, a background thread that posts a getAllNotification JSON request and
 * stores the parsed reply in receivedNotificationResponse before messaging
 * ReceivedNotificationHandler on the UI thread. That handler fills the list with a
 * ReceivedNotificationListAdapter, whose Accept and Reject buttons start an
 * AcceptRejectNotification thread. That thread's reply reaches acceptRejectNotificationHandler,
 * which reloads the list, opens the completed pool screen or shows an error. The three tab buttons
 * switch screens by starting activities with the same ids.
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
import android.widget.Toast;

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

/**
 * The Class ReceivedNotification_Act.
 */
public class ReceivedNotification_Act extends My_Active_Pool_Tab{
	
	/** The complete pool image button. */
    ImageButton completePoolImageButton, 
				addPassengerImageButton;
    
	/** The no data label text view. */
	TextView noDataLabelTextView;

	/** The received invitation progress bar. */
	ProgressBar receivedInvitationProgressBar;

	/** The received notification loader. */
	ReceivedNotificationLoader receivedNotificationLoader;

	/** The accept reject notification response. */
	public clsAcceptRejectNotificationResponse acceptRejectNotificationResponse;

	/** The confirmed notification button. */
	Button ConfirmedNotificationButton,
		   
		   /** The sent notification button. */
	       SentNotificationButton,
		   
		   /** The received notification button. */
	       ReceivedNotificationButton;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.received_notification);
		// The selected trip's received count is subtracted from the global received total, then
		// reset.
		Settings.ReceivedNotifications = Settings.ReceivedNotifications - Settings.SelectedTripReceivedNotification;
		// Zeroing right after the subtraction keeps a later onCreate from subtracting the same
		// count twice: a total of 5 with 2 for this trip becomes 3, and a rerun still leaves 3.
		Settings.SelectedTripReceivedNotification = 0;
		
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				goToUserPreference();
			}
		});
		LoadControls();
		completePoolImageButton = (ImageButton) findViewById(R.id.CompletePoolImageButton);
		addPassengerImageButton = (ImageButton) findViewById(R.id.AddPassengerImageButton);
		
		Bundle extras = getIntent().getExtras(); 
		if(extras == null) {
			// With no extras both ids stay 0, so neither the driver nor the passenger branch below
			// runs and both icons keep their layout visibility.
			this.tripid = 0;
			this.rideid = 0;
			TripId = "0";
			RideId = "0";

		} else {
			// When a bundle is present, TripId and RideId must both be numeric strings; a missing
			// or non-numeric value makes parseInt throw here. The int copies drive requests and
			// the complete tab, and the string copies drive the icon choice below.
			this.tripid=Integer.parseInt(extras.getString("TripId"));
			this.rideid=Integer.parseInt(extras.getString("RideId"));
			TripId = extras.getString("TripId");
			RideId = extras.getString("RideId");
			
			// A NotificationID extra means the screen was opened from a status-bar
			// notification, so that notification is dismissed here on a fresh start.
			if (savedInstanceState == null && extras.getString("NotificationID")!=null){
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The NotificationID extra must also be numeric. The savedInstanceState check
				// skips the cancel when the activity is recreated, for example after rotation.
				nm.cancel(Integer.parseInt(extras.getString("NotificationID")));
			}
		}
		
		driverIconImage = (ImageView) findViewById(R.id.DriverIconImage);
		 passengerIconImage = (ImageView) findViewById(R.id.PassengerIconImage);
		poolPointTextView = (TextView)findViewById(R.id.PoolPointTextView);
		
		// A non-zero TripId selects the driver view with the points line. Only when TripId is "0"
		// does a non-zero RideId select the passenger view, which hides the points line.
		if(!TripId.equals("0"))
		     {
             driverIconImage.setVisibility(View.VISIBLE);
		     passengerIconImage.setVisibility(View.INVISIBLE);
		     poolPointTextView.setText("Max trip saving "+Integer.toString(PoolPoint)+ " points");
		     poolPointTextView.setVisibility(View.VISIBLE);
		     }
		 else  
		 if(!RideId.equals("0"))
         {
         driverIconImage.setVisibility(View.INVISIBLE);
         passengerIconImage.setVisibility(View.VISIBLE);
         poolPointTextView.setVisibility(View.GONE);
         }
		 // Must run after tripid is set from the extras, because it chooses the buttons from that
		 // value.
		 manageDisplayCompleteTab();
		 poolSourceTextView = (TextView)findViewById(R.id.PoolSource_lbl);
		 poolDestinationTextView = (TextView)findViewById(R.id.PoolDestination_lbl);
		 poolDateTextView = (TextView)findViewById(R.id.PoolDate_lbl);
		 poolTimeTextView= (TextView) findViewById(R.id.PoolTime_lbl);
		 poolSeatTextView= (TextView)findViewById(R.id.PoolSeatTextView);
		 poolPickupTextView= (TextView) findViewById(R.id.PoolPickup_lbl);
		 poolDropTextView= (TextView)findViewById(R.id.PoolDrop_lbl);
		
		// The header labels are filled from pool fields that this class never assigns; they are
		// only read here.
		poolSourceTextView.setText(PoolSource);
		poolDestinationTextView.setText(PoolDestination);
		poolDateTextView.setText(PoolDate);
		poolTimeTextView.setText(PoolTime);
		poolSeatTextView.setText(Integer.toString(PoolSeat)+" Seat");
		poolPickupTextView.setText(PoolPickup);
		poolDropTextView.setText(PoolDrop);
		
		
		ActivePoolTabButton=(Button) findViewById(R.id.ActivePoolBtn);
		ActivePoolTabButton.setBackgroundResource(R.drawable.tab11);
		
		 noDataLabelTextView = (TextView)findViewById(R.id.NoDataLabel);
		 ConfirmedNotificationButton = (Button)findViewById(R.id.ConfirmNotificationButton);
		 SentNotificationButton  = (Button)findViewById(R.id.SentNotificationButton);
		 ReceivedNotificationButton  = (Button)findViewById(R.id.ReceivedNotificationButton);
		 // The received tab is the current screen, so its button is made unclickable and bold, and
		 // only the other two tabs can switch screens.
		 ReceivedNotificationButton.setClickable(false);
		 ReceivedNotificationButton.setTypeface(null, Typeface.BOLD);
		 ConfirmedNotificationButton.setBackgroundResource(R.drawable.tab_1);
		 SentNotificationButton.setBackgroundResource(R.drawable.tab_2);
		 ReceivedNotificationButton.setBackgroundResource(R.drawable.tab_3sel);
		 
		 receivedInvitationProgressBar = (ProgressBar)findViewById(R.id.ProgressBarReceivedInvitation);
		 // The MULTIPLY filter tints the spinning drawable black.
		 receivedInvitationProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);		 
		 // Without a connection no loader starts, the progress bar stays in its layout state and
		 // the list stays empty.
		 if (checkInternetConnection()){
			 receivedInvitationProgressBar.setVisibility(View.VISIBLE);
			  
			  receivedNotificationLoader = new ReceivedNotificationLoader(ReceivedNotificationHandler);
			  // The loader runs off the UI thread; its result comes back only through
			  // ReceivedNotificationHandler.
			  receivedNotificationLoader.start();
		 }	
    }

    protected void onResume(){    	
		// The flag is set before super.onResume() so that it already reads true during that call.
		shouldResume = true;		
    	super.onResume();
    }
	
	/**
	 * Manage display complete tab.
	 */
	public void manageDisplayCompleteTab(){
		// A non-zero tripid shows the complete button. Otherwise the add and complete buttons only
		// get other images, and their visibility is left as the layout sets it.
		if(tripid != 0)
		{
			completePoolImageButton.setVisibility(View.VISIBLE);
		}else{
			addPassengerImageButton.setImageResource(R.drawable.add_more2);
			completePoolImageButton.setImageResource(R.drawable.cancelcarpool_btn);
		}
	}
	
	/**
	 * Sets the pool to complete.
	 * 
	 * @param view
	 *            the new pool to complete
	 */
	public void setPoolToComplete(View view) {
		 // Shows the progress bar around the call to setPoolToCompleteAction and hides it when
		 // that call returns.
		 receivedInvitationProgressBar.setVisibility(View.VISIBLE);
		setPoolToCompleteAction();
		receivedInvitationProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Adds the more.
	 * 
	 * @param view
	 *            the view
	 */
	public void addMore(View view){
		// Nothing happens without a connection; otherwise the progress bar wraps the call to
		// getSelectedSeat.
		if (checkInternetConnection()){
			 receivedInvitationProgressBar.setVisibility(View.VISIBLE);
			getSelectedSeat();
			 receivedInvitationProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Display confirmed notification.
	 * 
	 * @param view
	 *            the view
	 */
	public void displayConfirmedNotification(View view){
		Intent intent = new Intent(this, My_Active_Pool_Act.class);
		// Ids are passed as strings because onCreate reads them with getString and parseInt.
		// NO_ANIMATION makes the tab switch look like a change of content rather than a new
		// screen.
		intent.putExtra("RideId", Integer.toString(rideid));
		intent.putExtra("TripId", Integer.toString(tripid));		
		intent.putExtra("Type", Type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	/**
	 * Display sent notification.
	 * 
	 * @param view
	 *            the view
	 */
	public void displaySentNotification(View view){		
		Intent intent = new Intent(this, SentNotification_Act.class);
		intent.putExtra("RideId", Integer.toString(rideid));
		intent.putExtra("TripId", Integer.toString(tripid));
		intent.putExtra("Type", Type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	/**
	 * Display received notification.
	 * 
	 * @param view
	 *            the view
	 */
	public void displayReceivedNotification(View view){
		// Restarts this same activity with the current ids, which reloads the received list.
		Intent intent = new Intent(this, ReceivedNotification_Act.class);
		intent.putExtra("RideId", Integer.toString(rideid));
		intent.putExtra("TripId", Integer.toString(tripid));
		intent.putExtra("Type", Type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/** The tripid. */
	int tripid = 0, 
	
	/** The rideid. */
	rideid = 0;
	
	/** The is ride accepted. */
	boolean isRideAccepted = false;
	
	/** The req. */
	clsLoginRequest req = new clsLoginRequest();
	
	/** The resp. */
	clsReceivedNotificationResponse resp = new clsReceivedNotificationResponse();	

	/** The received notification response. */
	clsReceivedNotificationResponse receivedNotificationResponse;

	/** The received notification handler. */
	final Handler ReceivedNotificationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {			
			// Once the activity is finishing, the reply is dropped so that no views are touched
			// and no dialog is shown on a closing window.
			if (isFinishing()) return;
			receivedInvitationProgressBar.setVisibility(View.GONE);
			// ReceivedNotificationLoader always sends -1, so this branch is always taken, and the
			// outcome is decided by the fields of receivedNotificationResponse. The loader assigns
			// that field before sending the message.
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				// A reply with no APIError object gets only the generic retry alert; nothing in
				// the list changes.
				if (receivedNotificationResponse.APIError == null) {
					displayAlert("","Couldn't process your request, try after sometime.");
				} else {
					if (receivedNotificationResponse.APIError.ErrorMessage != null) {
						if (receivedNotificationResponse.APIError.ErrorCode == 999){
							// Error code 999 signs the user out, and the error alert below is
							// still built and shown afterwards.
							settings.signoutAndExit(ReceivedNotification_Act.this);	
						}
						
						AlertDialog Alert = new AlertDialog.Builder(ReceivedNotification_Act.this).create();
						Alert.setMessage(receivedNotificationResponse.APIError.ErrorMessage);
						Alert.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						Alert.show();
					} else {
						// A null list or an empty array with no error message means there are no
						// received notifications. Any rows left from an earlier load are cleared so
						// stale invitations disappear.
						if (receivedNotificationResponse.ReceivedNotificationResponse == null || receivedNotificationResponse.ReceivedNotificationResponse.length == 0) {
							ListView lv = (ListView) findViewById(R.id.Main_List);
							noDataLabelTextView.setVisibility(View.VISIBLE);
							// The old adapter shares its response object with the previous load,
							// so Clear nulls that array and getCount drops to 0 before the
							// refresh.
							if (lv.getAdapter() != null) {
								((ReceivedNotificationListAdapter) lv.getAdapter())
										.Clear();
								((ReceivedNotificationListAdapter) lv.getAdapter())
										.notifyDataSetChanged();
							}
						} else {
							// The newest reply replaces resp, and a new adapter is built over it.
							resp = receivedNotificationResponse;
							ReceivedNotificationListAdapter adp = new ReceivedNotificationListAdapter(
									resp, getBaseContext());
							ListView lv = (ListView) findViewById(R.id.Main_List);
							// adp is used only to count the rows; the adapter actually installed
							// is a second one built over the same resp.
							if (adp.getCount() > 0) {
								noDataLabelTextView.setVisibility(View.GONE);
								lv.setVisibility(View.VISIBLE);
								lv.setAdapter(new ReceivedNotificationListAdapter(resp,
										getBaseContext()));
								((ReceivedNotificationListAdapter) lv.getAdapter())
										.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * The Class ReceivedNotificationListAdapter.
	 */
	final class ReceivedNotificationListAdapter extends BaseAdapter {

		/** The lst. */
		private clsReceivedNotificationResponse lst;
		
		/** The accept reject response. */
		clsAcceptRejectNotificationResponse acceptRejectResponse;
		
		/** The m inflater. */
		LayoutInflater mInflater;		
		
		/** The acceptreject notification. */
		AcceptRejectNotification acceptreject_notification;
		
		/**
		 * Instantiates a new ride offer list adapter.
		 * 
		 * @param resp
		 *            the resp
		 * @param contxt
		 *            the contxt
		 */
		public ReceivedNotificationListAdapter(clsReceivedNotificationResponse resp,
				Context contxt) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			lst = resp;
			// The inflater is taken once from the context given at construction and reused for
			// every row.
			mInflater = (LayoutInflater) contxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Clear.
		 */
		public void Clear() {
			// Nulls the array inside the shared response object, so every holder of that object,
			// including resp, sees no rows.
			lst.ReceivedNotificationResponse = null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			// A null array counts as 0 rows instead of throwing.
			return (lst.ReceivedNotificationResponse != null) ? lst.ReceivedNotificationResponse.length : 0;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Positions past the end return null, but a null array is not checked; this holds
			// because ListView asks only for positions below getCount.
			return ((position < lst.ReceivedNotificationResponse.length) ? lst.ReceivedNotificationResponse[position]
					: null);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// The row id is the record's RideId parsed as an int, so a non-numeric RideId makes
			// this throw NumberFormatException.
			return Integer.parseInt(lst.ReceivedNotificationResponse[position].RideId);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call and convertView is never reused, so each
			// returned row gets new listeners and starts with enabled buttons.
			View view = mInflater.inflate(R.layout.received_invitation_rowitem, parent, false);
			TextView txtDriverName = ((TextView) view
					.findViewById(R.id.Username_lbl));
			txtDriverName.setText(lst.ReceivedNotificationResponse[position].Firstname);
			
			TextView txtCompanyName = ((TextView) view
					.findViewById(R.id.Organization_lbl));
			txtCompanyName.setText(lst.ReceivedNotificationResponse[position].CompanyName);
			((TextView) view
					.findViewById(R.id.Source_lbl)).setText(lst.ReceivedNotificationResponse[position].Source);
			((TextView) view
					.findViewById(R.id.Destination_lbl)).setText(lst.ReceivedNotificationResponse[position].Destination);
			((TextView) view.findViewById(R.id.Seat_lbl)).setText("Seats " + lst.ReceivedNotificationResponse[position].Seats.toString());

			((RatingBar) view.findViewById(R.id.UserRatingBar)).setRating(lst.ReceivedNotificationResponse[position].UserRate);
			// The row's tag holds its notification record; the Accept, Reject and row click
			// listeners read it back.
			view.setTag(lst.ReceivedNotificationResponse[position]);
			((TextView) view.findViewById(R.id.Pickup_lbl)).setText(lst.ReceivedNotificationResponse[position].Pickup);
			((TextView) view.findViewById(R.id.Drop_lbl)).setText(lst.ReceivedNotificationResponse[position].Drop);
					
			TextView pointTextView = ((TextView) view.findViewById(R.id.PointTextView));
			// The trip cost line appears only in the ride (passenger) context, where rideid is
			// non-zero.
			if(rideid != 0)
			{		
				pointTextView.setText("Trip Cost " + Integer.toString(lst.ReceivedNotificationResponse[position].RideCost) + " points");
				pointTextView.setVisibility(View.VISIBLE);
			}else{
				pointTextView.setVisibility(View.GONE);
			}
			
			String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat( DATE_FORMAT );
            Date date;
			try {
				// Time must match yyyy-MM-dd HH:mm:ss. It is shown as two labels, the date
				// reordered to day-month-year and the time cut to hours and minutes, so 17:30:45
				// shows as 17:30.
				date = sdf.parse(lst.ReceivedNotificationResponse[position].Time.toString());
				((TextView) view.findViewById(R.id.Date_lbl)).setText(new SimpleDateFormat("dd-MM-yyyy").format(date));
				((TextView) view.findViewById(R.id.Time_lbl)).setText(new SimpleDateFormat("HH:mm").format(date));
			} catch (ParseException e) {
				// If parsing fails, the date and time labels keep their layout text and the row
				// still renders.
				e.printStackTrace();
			}
			
			Button accButton = (Button) view.findViewById(R.id.AcceptButton);
			Button rejButton = (Button) view.findViewById(R.id.RejectButton);
			
			TextView txtRejected = (TextView) view.findViewById(R.id.txtRejected);			
			// A Rejected request shows only the rejected label. Any other status, including a
			// pending one, shows both buttons.
			if (lst.ReceivedNotificationResponse[position].RequestStatus.equals("Rejected")) {
				txtRejected.setVisibility(View.VISIBLE);
				accButton.setVisibility(View.GONE);
				rejButton.setVisibility(View.GONE);				
			} else {
				txtRejected.setVisibility(View.GONE);
				accButton.setVisibility(View.VISIBLE);
				rejButton.setVisibility(View.VISIBLE);
			}

			view.setTag(lst.ReceivedNotificationResponse[position]);
			accButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if (checkInternetConnection()) {
						// Disabling the button stops a second tap from starting another request
						// for the same invitation. It stays disabled until a reload inflates new
						// rows.
						v.setEnabled(false);
						// The record is found through the button's direct parent, so the buttons
						// must be direct children of the tagged row root. If they were nested
						// deeper, getTag would return null here.
						View row = (View) v.getParent();
						clsReceivedNotification recNotification = (clsReceivedNotification) row
								.getTag();
						// TripDetailId must be numeric. true asks the thread to send status
						// Accepted.
						acceptreject_notification = new AcceptRejectNotification(
								acceptRejectNotificationHandler,
								Integer.parseInt(recNotification.TripDetailId),
								true);
						acceptreject_notification.start();
					}
				}
			});

			rejButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (checkInternetConnection()) {
						v.setEnabled(false);
						View row = (View) v.getParent();
						clsReceivedNotification recNotification = (clsReceivedNotification) row
								.getTag();
						// Same flow as Accept, but false makes the thread send status Rejected.
						acceptreject_notification = new AcceptRejectNotification(
								acceptRejectNotificationHandler,
								Integer.parseInt(recNotification.TripDetailId),
								false);
						acceptreject_notification.start();
					}
				}
			});

			// Tapping the row, outside the buttons, opens the sender's profile with the UserId
			// taken from the tagged record.
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent i = new Intent(ReceivedNotification_Act.this,
							ViewProfile_Act.class);
					i.putExtra("UserId", ((clsReceivedNotification) v.getTag()).UserId.toString());
					startActivity(i);
				}
			});

			return view;
		}
		
		/** The accept reject notification handler. */
		private final Handler acceptRejectNotificationHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				// Same finishing guard as the list handler, and this reply also arrives as total
				// -1. It is read from the activity field acceptRejectNotificationResponse, which
				// the worker thread sets before sending.
				if (isFinishing()) return;
				int total = msg.getData().getInt("total");
				if (total <= 0) {
					if (acceptRejectNotificationResponse.APIError == null) {
						displayAlert("","Couldn't process your request, try after sometime.");
					} else {
						if (acceptRejectNotificationResponse.APIError.ErrorMessage != null) {
							// Code 999 signs out first. Without a return, the 101 check and the
							// alert still run afterwards.
							if (acceptRejectNotificationResponse.APIError.ErrorCode == 999){
								settings.signoutAndExit(ReceivedNotification_Act.this);	
							}	
							// Code 101 shows its message as a toast and moves to the completed
							// pool screen instead of showing a dialog.
							if (acceptRejectNotificationResponse.APIError.ErrorCode == 101){	
								Toast.makeText(getApplicationContext(),acceptRejectNotificationResponse.APIError.ErrorMessage, Toast.LENGTH_LONG).show();
								Intent intent = new Intent(ReceivedNotification_Act.this, Completed_Pool_Act.class);								
		    					startActivity(intent);
							}else{
							AlertDialog Alert = new AlertDialog.Builder(ReceivedNotification_Act.this)
									.create();
							Alert.setMessage(acceptRejectNotificationResponse.APIError.ErrorMessage);
							Alert.setButton("OK",new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											});
							Alert.show();
							}
						} else {
							// On success, accepting in the ride context (rideid non-zero) ends the
							// flow on the completed pool screen. isRideAccepted was recorded by
							// the worker before it sent the request.
							if((rideid != 0)  && isRideAccepted){
								Toast.makeText(getApplicationContext(), "Your ride is completed", Toast.LENGTH_LONG).show();
								Intent intent = new Intent(ReceivedNotification_Act.this, Completed_Pool_Act.class);								
		    					startActivity(intent);
							}else{
							// All other successes reload the list, so the rows, their statuses and
							// the re-enabled buttons come from the server again.
							if (checkInternetConnection()){
								 receivedInvitationProgressBar.setVisibility(View.VISIBLE);								  
								  receivedNotificationLoader = new ReceivedNotificationLoader(ReceivedNotificationHandler);
								  receivedNotificationLoader.start();
							}
							}
						}
					}
				}
			}
		};

		/**
		 * The Class AcceptRejectNotification.
		 */
		private class AcceptRejectNotification extends Thread {
			
			/** The m_handler. */
			private Handler m_handler;
			
			/** The _ notification detail id. */
			private int _NotificationDetailID = 0;
			
			/** The _bln accept or reject. */
			private boolean _blnAcceptOrReject = false;

			/**
			 * Instantiates a new accept reject notification.
			 * 
			 * @param h
			 *            the h
			 * @param NotificationDetailID
			 *            the notification detail id
			 * @param blnAcceptReject
			 *            the bln accept reject
			 */
			public AcceptRejectNotification(Handler h, int NotificationDetailID,
					Boolean blnAcceptReject) {
				// The Boolean argument is unboxed into the field, so passing null would throw
				// here; both callers pass literals.
				m_handler = h;
				_NotificationDetailID = NotificationDetailID;
				_blnAcceptOrReject = blnAcceptReject;
			}

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			public void run() {
				// The reply is stored in both the adapter field and the activity field before the
				// message is sent, so the handler never reads a stale reply.
				acceptRejectResponse = runJSONParser();
				acceptRejectNotificationResponse = acceptRejectResponse;
				Message msg = m_handler.obtainMessage();
				Bundle b = new Bundle();
				// total is always -1; the handler decides the outcome from the reply object alone.
				b.putInt("total", -1);
				msg.setData(b);
				m_handler.sendMessage(msg);
			}

			/**
			 * Run json parser.
			 * 
			 * @return the cls accept reject notification response
			 */
			public clsAcceptRejectNotificationResponse runJSONParser() {
				// reply starts as an empty response and is replaced only by a successful parse.
				// Every failure path leaves an empty object, never null.
				clsAcceptRejectNotificationResponse reply = new clsAcceptRejectNotificationResponse();
				try {
					// Instantiate a JSON parser
					Gson gson = new Gson();
					reply = new clsAcceptRejectNotificationResponse();
					// req is one object shared with ReceivedNotificationLoader. Each request
					// replaces its arguments table and action before serializing, so the fields
					// reflect whichever thread set them last.
					req.arguments = new Hashtable<String, String>();
					req.arguments.put("TripDetailId", Integer.toString(_NotificationDetailID));
					// The flag is sent as the literal status Accepted or Rejected.
					req.arguments.put("Status", _blnAcceptOrReject ? "Accepted"	: "Rejected");
					req.Action = "setInvitationResponse";
					req.Controller = "User";
					// isRideAccepted is written on this worker thread and read later on the UI
					// thread by acceptRejectNotificationHandler.
					isRideAccepted = _blnAcceptOrReject;

					String postMessage = gson.toJson(req);
					// Create the http parameters
					HttpParams httpParams = new BasicHttpParams();
					// The same Settings.RequestTimeOut value bounds both the connection setup and
					// each socket read.
					HttpConnectionParams.setConnectionTimeout(httpParams,
							Settings.RequestTimeOut); // Timeout Limit
					HttpConnectionParams.setSoTimeout(httpParams,
							Settings.RequestTimeOut);
					HttpClient httpClient = new DefaultHttpClient(httpParams);

					// The request is a JSON POST to Settings.ServiceURL, with action and
					// controller naming the server operation.
					HttpPost httpPost = new HttpPost(Settings.ServiceURL);
					httpPost.setHeader("Content-type", "application/json");
					httpPost.setHeader("Accept", "application/json");
					httpPost.setEntity(new StringEntity(postMessage, "UTF-8"));

					// Execute the service
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();

					// With no response entity, reply stays the empty object created above.
					if (entity != null) {
						// Retrieve the service call response
						InputStream instream = entity.getContent();
						// Retrieve the results of the service
						String result = convertStreamToString(instream);
						// parse the response to the accept/reject response object
						reply = gson.fromJson(result,
								clsAcceptRejectNotificationResponse.class);
						// Gson returns null for an empty body, so null is replaced with an empty
						// response and the handler always gets an object to inspect.
						if (reply == null) reply = new clsAcceptRejectNotificationResponse();
						instream.close();
					}
				} catch (Exception e) {
					// return an empty response object on failure
					reply = new clsAcceptRejectNotificationResponse();
					
				}

				return reply;
			}

			/**
			 * Convert stream to string.
			 * 
			 * @param is
			 *            the is
			 * @return the string
			 */
			public String convertStreamToString(InputStream is) {
				// InputStreamReader without a charset decodes with the platform default. Each line
				// gets a trailing newline, so a body of a and b on two lines becomes "a\nb\n",
				// which Gson still parses.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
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
						// The stream is closed here even when reading fails. The caller closes it
						// again afterwards.
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// If an IOException stops the reading partway, the lines read so far are returned.
				return sb.toString();
			}

		}

	}

	/**
	 * Received Invitation Loader
	 */
	private class ReceivedNotificationLoader extends Thread {
		
		/** The m handler. */
		Handler mHandler;

		/**
		 * Instantiates a new received notification loader.
		 * 
		 * @param h
		 *            the h
		 */
		ReceivedNotificationLoader(Handler h) {
			// The handler passed here gets one message when the load finishes, whatever its
			// result.
			mHandler = h;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			// The reply is written to the activity field before the message is sent, because
			// ReceivedNotificationHandler reads it from there.
			receivedNotificationResponse = runJSONParser();

			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			// As with accept and reject, -1 is the only value sent, so the handler always takes
			// its reply-inspection branch.
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		/**
		 * Builds a getAllNotification request for this user and these ids and returns the parsed
		 * reply. Any failure yields an empty response, never null.
		 */
		public clsReceivedNotificationResponse runJSONParser() {
			clsReceivedNotificationResponse reply = new clsReceivedNotificationResponse();
			try {
				// Instantiate a JSON parser
				Gson gson = new Gson();
				reply = new clsReceivedNotificationResponse();
				req.arguments = new Hashtable<String, String>();
				// Ids are sent as strings; a missing trip or ride is sent as "0", matching the
				// values onCreate sets when no extras are given.
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("TripId", Integer.toString(tripid));
				req.arguments.put("RideId", Integer.toString(rideid));
				req.Action = "getAllNotification";
				req.Controller = "User";
				String postMessage = gson.toJson(req);

				// Create the http parameters
				HttpParams httpParams = new BasicHttpParams();
				// Both the connection and socket timeouts use Settings.RequestTimeOut.
				HttpConnectionParams.setConnectionTimeout(httpParams,
						Settings.RequestTimeOut); // Timeout Limit
				HttpConnectionParams.setSoTimeout(httpParams,
						Settings.RequestTimeOut);
				HttpClient httpClient = new DefaultHttpClient(httpParams);

				HttpPost httpPost = new HttpPost(Settings.ServiceURL);
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setHeader("Accept", "application/json");
				httpPost.setEntity(new StringEntity(postMessage, "UTF-8"));

				// Execute the service
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();

				// With no entity, the empty reply created above is returned.
				if (entity != null) {
					// Retrieve the service call response
					InputStream instream = entity.getContent();
					// Retrieve the results of the service
					String result = convertStreamToString(instream);
					// parse the response to the received notification response object
					reply = gson.fromJson(result,
							clsReceivedNotificationResponse.class);
					// An empty body makes Gson return null, which is replaced with an empty
					// object.
					if (reply == null) reply = new clsReceivedNotificationResponse();
					instream.close();
				}
			} catch (Exception e) {
				// return an empty response object on failure
				reply = new clsReceivedNotificationResponse();
			}
			return reply;
		}

		/**
		 * Reads the whole stream into one string with the platform default charset, adding a
		 * newline after each line. It closes the stream in finally and returns any text read
		 * before an IOException.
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
