/*
 * Collects a ride's source, destination, date, time, seats, pickup and drop, and sends them under
 * the action in Action. initiate checks the fields, converts the date and time, builds req and,
 * when connected, starts OfferRideLoader. The loader posts req and stores the reply in
 * offerRideResponse before messaging OfferRideHandler. On success the handler caches req and the
 * reply in clsBase and opens Trip_View_Act with Type. Need_Ride_Act swaps Layout, Action and Type
 * in an instance initializer, which runs after these field initializers and before onCreate.
 */
package com.dorravan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
 * Form for offering a ride as driver ("OfferRide"); the matching passengers are then shown by
 * Trip_View_Act. Need_Ride_Act uses the same form with its own layout, action and type.
 */
public class Offer_Ride_Act extends Tab_Act {

	/**
	 * onCreate passes this to setContentView, so a subclass must set it during construction, not
	 * later.
	 */
	int Layout = R.layout.offer_ride_layout;
	/**
	 * Action goes into the request; Type is passed to Trip_View_Act as the "Type" extra.
	 */
	String Action = "OfferRide", Type = "Driver";
	EditText SourceEditText, DestinationEditText, DateEditText, TimeEditText, SeatEditText, PickupEditText, DropEditText;
	Button InitiateButton;
	ProgressBar ProgressBarOfferRide;
	/**
	 * Built by initiate, serialized by the loader thread and, on success, cached by the handler.
	 */
	clsLoginRequest req;
	clsOfferRideResponse offerRideResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layout);

		// Only needs the tab buttons and badges of the layout just set, so it can run before the
		// form views are looked up.
		LoadControls();
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToUserPreference();
			}
		});

		SourceEditText = (EditText) findViewById(R.id.SourceEditText);
		DestinationEditText = (EditText) findViewById(R.id.DestinationEditText);
		DateEditText = (EditText) findViewById(R.id.DateEditText);
		TimeEditText = (EditText) findViewById(R.id.TimeEditText);
		SeatEditText = (EditText) findViewById(R.id.No_Of_Seat1);
		PickupEditText = (EditText) findViewById(R.id.PickupEditText);
		DropEditText = (EditText) findViewById(R.id.DropEditText);
		ProgressBarOfferRide = (ProgressBar) findViewById(R.id.ProgressBarOfferRide);
		ProgressBarOfferRide.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		InitiateButton = (Button) findViewById(R.id.InitiateButton);
		InitiateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initiate();
			}
		});
	}

	@Override
	protected void onResume() {
		shouldResume = true;
		super.onResume();
	}

	void initiate() {
		// Fields are checked in this order and only the first blank one is reported; with source
		// and destination filled and date blank, the alert reads "Please enter the date".
		// Whitespace-only input counts as blank.
		EditText[] fields = { SourceEditText, DestinationEditText, DateEditText, TimeEditText, SeatEditText, PickupEditText, DropEditText };
		String[] names = { "source", "destination", "date", "time", "number of seats", "pickup point", "drop point" };
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getText().toString().trim().length() == 0) {
				displayAlert("Invalid", "Please enter the " + names[i]);
				return;
			}
		}
		String Time;
		// The parse is lenient, so a time of 9:5 is accepted and sent as 09:05:00, while 9.30
		// fails on the missing colon.
		try {
			// The form takes dd-MM-yyyy and HH:mm; the portal takes yyyy-MM-dd HH:mm:ss.
			Time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("dd-MM-yyyy HH:mm")
					.parse(DateEditText.getText().toString().trim() + " " + TimeEditText.getText().toString().trim()));
		} catch (ParseException e) {
			displayAlert("Invalid", "Please enter the date as dd-mm-yyyy and the time as hh:mm");
			return;
		}
		req = new clsLoginRequest();
		req.arguments = new Hashtable<String, String>();
		req.arguments.put("UserId", Settings.UserId);
		// Seat is trimmed but sent as typed text; source, destination, pickup and drop are sent
		// untrimmed.
		req.arguments.put("Source", SourceEditText.getText().toString());
		req.arguments.put("Destination", DestinationEditText.getText().toString());
		req.arguments.put("Time", Time);
		req.arguments.put("Seat", SeatEditText.getText().toString().trim());
		req.arguments.put("Pickup", PickupEditText.getText().toString());
		req.arguments.put("Drop", DropEditText.getText().toString());
		req.Action = Action;
		req.Controller = "User";
		// req is built even without a connection, but then no loader starts and the button stays
		// enabled.
		if (checkInternetConnection()) {
			// Re-enabled by the handler, so a second tap cannot start another request while one
			// runs.
			InitiateButton.setEnabled(false);
			ProgressBarOfferRide.setVisibility(View.VISIBLE);
			new OfferRideLoader(OfferRideHandler).start();
		}
	}

	final Handler OfferRideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A closed screen gets no alert and opens no further screen.
			if (isFinishing()) return;
			ProgressBarOfferRide.setVisibility(View.GONE);
			InitiateButton.setEnabled(true);
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				if (offerRideResponse.APIError == null)
					displayAlert("", "Couldn't process your request, try after sometime.");
				else if (offerRideResponse.APIError.ErrorMessage != null) {
					// Code 999 signs the user out, and the error message is still shown after that
					// call.
					if (offerRideResponse.APIError.ErrorCode == 999)
						settings.signoutAndExit(Offer_Ride_Act.this);
					displayAlert("", offerRideResponse.APIError.ErrorMessage);
				} else {
					// Trip_View_Act lists the matches of this request from the cached pair.
					clsBase.OfferRideRequest = req;
					clsBase.OfferRideResponse = offerRideResponse;
					// Type holds whatever this class or a subclass set: "Driver" here, "Passenger"
					// in Need_Ride_Act.
					Intent i = new Intent(Offer_Ride_Act.this, Trip_View_Act.class);
					i.putExtra("Type", Type);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
				}
			}
		}
	};

	private class OfferRideLoader extends Thread {
		Handler mHandler;

		OfferRideLoader(Handler h) {
			mHandler = h;
		}

		public void run() {
			// The field is set before the message is sent, so the handler reads this reply.
			offerRideResponse = runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public clsOfferRideResponse runJSONParser() {
			// Never returns null: an empty response stands for a missing body, a null parse or any
			// exception, and the handler reports it as a generic failure.
			clsOfferRideResponse response = new clsOfferRideResponse();
			try {
				Gson gson = new Gson();
				// Serializes the req that initiate built before starting this thread.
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
					response = gson.fromJson(result, clsOfferRideResponse.class);
					if (response == null) response = new clsOfferRideResponse();
					instream.close();
				}
			} catch (Exception e) {
				response = new clsOfferRideResponse();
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
