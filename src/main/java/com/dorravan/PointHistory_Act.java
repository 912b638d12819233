/*
 * Shows the signed-in user's point history in a list, fetched from the service on a background
 * thread. onCreate starts a PointHistoryLoader when a connection is available. Its run posts a
 * User/PointHistory JSON request, stores the parsed reply in pointHistoryResponse, then messages
 * PointHistoryHandler. The handler runs on the main thread, hides the progress bar and uses the
 * reply's APIError to pick an error alert, the no-data label or the list. PointHistoryListAdapter
 * draws each entry as a row with places, date, time, points, seats and a driver or passenger icon.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class PointHistory_Act extends Tab_Act {

	/**
	 * Created in a field initializer, so it is bound to the main thread's looper and handleMessage
	 * can update views. The loader always sends total -1, so only the total <= 0 branch runs; it
	 * reads pointHistoryResponse, which the loader assigns before sending. Returning early while
	 * the activity is finishing keeps dialogs off a closing window.
	 */
	final Handler PointHistoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			progressBar.setVisibility(View.GONE);
			int total = msg.getData().getInt("total");
			if (total <= 0) {
				// A null APIError gives a generic alert and an APIError with a message gives an
				// error alert. An APIError with a null message counts as success and leads to the
				// list or the no-data label.
				if (pointHistoryResponse.APIError == null)
					displayAlert("", "Couldn't process your request, try after sometime.");
				else if (pointHistoryResponse.APIError.ErrorMessage != null) {
					// Error code 999 calls signoutAndExit before the alert is built and shown.
					if (pointHistoryResponse.APIError.ErrorCode == 999)
						settings.signoutAndExit(PointHistory_Act.this);
					AlertDialog Alert = new AlertDialog.Builder(PointHistory_Act.this).create();
					Alert.setMessage(pointHistoryResponse.APIError.ErrorMessage);
					Alert.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					Alert.show();
				} else {
					// With no history array only the no-data label is shown; the list keeps its
					// layout visibility.
					if (pointHistoryResponse.pointHistory == null) {
						noDataLabelTextView.setVisibility(View.VISIBLE);
					}
					else {

						resp = pointHistoryResponse;
						// This adapter only supplies the count, and its constructor also points
						// lst at resp, the data the attached adapter reads. With an empty array
						// neither the list nor the label changes.
						PointHistoryListAdapter adp=new PointHistoryListAdapter(resp, getBaseContext());
						if(adp.getCount()>0)
						{
							lv.setVisibility(View.VISIBLE);
							noDataLabelTextView.setVisibility(View.GONE);
							lv.setAdapter(new PointHistoryListAdapter(resp, getBaseContext()));
						}
					}
				}
			}

		}
	};

	ListView lv;
	ImageView  DriverIconImage,PassengerIconImage;
	TextView noDataLabelTextView;
	ProgressBar progressBar;
	/**
	 * Reused for every request; runJSONParser replaces its arguments each time.
	 */
	clsLoginRequest req = new clsLoginRequest();
	/**
	 * Set by the adapter constructor and read by every adapter method, so all adapters read the
	 * latest response given to one.
	 */
	clsPointHistoryResponse lst; 
	PointHistoryLoader pointHistoryLoader;
	clsPointHistoryResponse pointHistoryResponse;
	/**
	 * Holds the reply once the handler has treated it as a success.
	 */
	clsPointHistoryResponse resp = new clsPointHistoryResponse();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_history);
		
		MoreTabButton = (Button) findViewById(R.id.MoreBtn);	
		MoreTabButton.setBackgroundResource(R.drawable.tab44);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		noDataLabelTextView = (TextView) findViewById(R.id.NoDataLabel);
	    lv=(ListView) findViewById(R.id.Main_List);
		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToUserPreference();
			}
		});
		// Without a connection no loader starts, so the progress bar is hidden here.
		if (checkInternetConnection()) {
			pointHistoryLoader = new PointHistoryLoader(PointHistoryHandler);
			pointHistoryLoader.start();
		}
		else
			progressBar.setVisibility(View.GONE);
		// LoadControls runs after the loader starts, but the handler still cannot run before
		// onCreate returns, since both use the main thread.
		LoadControls();
	}
//////////////Custom List View Adapter For PointHistory//////////////////////	
	final class PointHistoryListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		/**
		 * Keeps the response in the outer lst field, not in the adapter, and takes the inflater
		 * from the given context.
		 */
		public PointHistoryListAdapter(clsPointHistoryResponse resp, Context contxt) {
			lst = resp;
			mInflater = (LayoutInflater) contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Requires pointHistory to be non-null; the handler checks this before it builds an
		 * adapter.
		 */
		public int getCount() {
			return lst.pointHistory.length;
		}

		public Object getItem(int position) {
			// A position past the end gives null instead of an exception.
			return position < lst.pointHistory.length ? lst.pointHistory[position] : null;
		}

		public long getItemId(int position) {

			// Item ids come from parsing RideId as an integer.
			return Integer.parseInt(lst.pointHistory[position].RideId);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			convertView = mInflater.inflate(R.layout.point_history_rowitem, parent, false);
			
			((TextView) convertView.findViewById(R.id.Source_lbl)).setText(lst.pointHistory[position].Source);
			((TextView) convertView.findViewById(R.id.Destination_lbl)).setText(lst.pointHistory[position].Destination);
			((TextView) convertView.findViewById(R.id.Pickup_lbl)).setText(lst.pointHistory[position].Pickup);
			((TextView) convertView.findViewById(R.id.Drop_lbl)).setText(lst.pointHistory[position].Drop);
			try {
				  
				// Time is parsed as yyyy-MM-dd HH:mm:ss and shown as two labels, dd-MM-yyyy and
				// HH:mm, so a time part of 13:45:10 shows as 13:45. If parsing fails, both labels
				// keep their layout text.
				SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = formatdate.parse(lst.pointHistory[position].Time.toString());
				formatdate = new SimpleDateFormat("dd-MM-yyyy");
				((TextView) convertView.findViewById(R.id.Date_lbl)).setText(formatdate.format(date));
				formatdate = new SimpleDateFormat("HH:mm");
				((TextView) convertView.findViewById(R.id.Time_lbl)).setText(formatdate.format(date));

			}

			catch (ParseException e) {
				e.printStackTrace();
			}
			// The icon views go into activity fields that are overwritten for each row drawn.
			DriverIconImage = (ImageView) convertView.findViewById(R.id.DriverIconImage);
			PassengerIconImage = (ImageView) convertView.findViewById(R.id.PassengerIconImage);
			// A TripId of "0" marks a passenger row tagged with its RideId, and a RideId of "0"
			// marks a driver row tagged with its TripId. If neither is "0", the row gets no tag
			// and both icons keep their layout visibility.
			if (lst.pointHistory[position].TripId.equals("0")) {
				convertView.setTag(lst.pointHistory[position].RideId);
				DriverIconImage.setVisibility(View.INVISIBLE);
				PassengerIconImage.setVisibility(View.VISIBLE);
			} else if (lst.pointHistory[position].RideId.equals("0")) {
				convertView.setTag(lst.pointHistory[position].TripId);
				DriverIconImage.setVisibility(View.VISIBLE);
				PassengerIconImage.setVisibility(View.INVISIBLE);
			}
			((TextView) convertView.findViewById(R.id.Point)).setText("Points "+lst.pointHistory[position].Point);
			((TextView) convertView.findViewById(R.id.TransactionType)).setText(lst.pointHistory[position].TransactionType);
			TextView seatTextView = (TextView) convertView.findViewById(R.id.SeatTextView);
			// A Seat of 2 shows as "2 Seat", just as the points label above reads "Points 10" for
			// 10 points.
			seatTextView.setText(Integer.toString(lst.pointHistory[position].Seat)+" Seat");
			return convertView;
		}

	}
	//////////PointHistory Loader//////////
	private class PointHistoryLoader extends Thread {
		Handler mHandler;

		PointHistoryLoader(Handler handler) {
			mHandler = handler;
		}

		public void run() {
			// The field is assigned before the message is sent, so the handler sees this reply.
			pointHistoryResponse = runJSONParser();

			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public clsPointHistoryResponse runJSONParser() {
			// Never returns null. A body that parses to null, or any exception while building,
			// sending or reading, yields a fresh clsPointHistoryResponse whose fields then decide
			// the handler's branch.
			clsPointHistoryResponse reply = null;
			try {

				Gson gson = new Gson();
				reply = new clsPointHistoryResponse();
				req.arguments = new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				req.Action = "PointHistory";
				req.Controller = "User";
				String postMessage = gson.toJson(req);
				HttpParams httpParams = new BasicHttpParams();
				// The same timeout covers connecting and waiting for data.
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost request = new HttpPost(Settings.ServiceURL);
				request.setHeader("Content-type", "application/json");
				request.setHeader("Accept", "application/json");
				request.setEntity(new StringEntity(postMessage, "UTF-8"));
				HttpResponse response = client.execute(request);

				HttpEntity entity = response.getEntity();
				String result = null;

				if (entity != null) {

					InputStream instream = entity.getContent();
					result = convertStreamToString(instream);

					reply = gson.fromJson(result, clsPointHistoryResponse.class);
					if (reply == null) reply = new clsPointHistoryResponse();
					instream.close();
				}
			} catch (Exception e) {
				reply = new clsPointHistoryResponse();
			}
			return reply;

		}

		/**
		 * Joins the body's lines, each followed by "\n", and closes the stream in every case;
		 * after a read error it returns the text read before it.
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

/////////////////PointHistory Logic End////////////////////
	@Override
	protected void onResume() {
		shouldResume = true;
		super.onResume();

	}

}
