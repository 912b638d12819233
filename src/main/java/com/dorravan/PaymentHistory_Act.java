/*
 * Shows the user's payment records in a list. onCreate starts a PaymentHistoryLoader thread, which
 * posts a "PaymentHistory" request for Settings.UserId and stores the Gson-parsed reply in
 * paymentHistoryResponse. The thread then messages PaymentHistoryHandler on the main thread. The
 * handler shows an alert for errors, the no-data label for an empty list, or otherwise binds a
 * PaymentHistoryListAdapter to the ListView. The adapter reads its rows through the activity's lst
 * field, which its constructor sets.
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

/** Activity - to display payment history records */
public class PaymentHistory_Act extends Tab_Act {

	/**
	 * Visible while the request runs and hidden when the reply message arrives.
	 */
	ProgressBar progressBar;
	TextView noDataLabelTextView;
	ListView lv;

	//request member
	clsLoginRequest req = new clsLoginRequest();

	//client reference
	PaymentHistoryLoader paymentHistoryLoader;
	/**
	 * Written by the loader thread before its message is sent and read by PaymentHistoryHandler.
	 */
	clsPaymentHistoryResponse paymentHistoryResponse;
	/**
	 * Set by each adapter constructor, and every adapter method reads rows from here, so the most
	 * recently built adapter decides what is shown.
	 */
	clsPaymentHistoryResponse lst;
	/**
	 * Holds the last non-empty reply given to the adapter; until then it is an empty response.
	 */
	clsPaymentHistoryResponse resp = new clsPaymentHistoryResponse();

	/**
	 * initializes the activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_history);

		// MoreTabButton and titleRelativeLayout are inherited from Tab_Act; this screen gives the
		// More tab the tab44 background.
		MoreTabButton = (Button) findViewById(R.id.MoreBtn);
		MoreTabButton.setBackgroundResource(R.drawable.tab44);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		noDataLabelTextView = (TextView) findViewById(R.id.NoDataLabel);

		lv = (ListView) findViewById(R.id.Main_List);

		titleRelativeLayout = (LinearLayout)findViewById(R.id.RelativeLayout02);

		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToUserPreference();
			}
		});

		// Without a connection no request is made and the spinner stays hidden.
		if (checkInternetConnection()) {
			progressBar.setVisibility(View.VISIBLE);
			paymentHistoryLoader = new PaymentHistoryLoader(PaymentHistoryHandler);
			paymentHistoryLoader.start();
		}

		// Runs right after the thread starts; the reply is handled on this same main thread only
		// after onCreate returns.
		LoadControls();
	}

	/**
	 * adapter for main ListView display
	 */
	final class PaymentHistoryListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		/** constructor */
		public PaymentHistoryListAdapter(clsPaymentHistoryResponse resp,
				Context contxt) {
			// Sets the activity's lst rather than a field of the adapter.
			PaymentHistory_Act.this .lst = resp;
			mInflater = (LayoutInflater) contxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/** overriding - for getting total size */
		@Override
		public int getCount() {
			// Row count is the array length; the handler builds adapters only for a non-null,
			// non-empty array.
			return PaymentHistory_Act.this.lst.paymentHistory.length;
		}

		@Override
		public long getItemId(int position) {
			// The row id is PaymentId parsed as a decimal int, so "42" gives 42.
			return Integer.parseInt(PaymentHistory_Act.this.lst.paymentHistory[position].PaymentId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			View view = mInflater.inflate(R.layout.payment_history_rowitem, parent, false);
			((TextView) view.findViewById(R.id.AmountTextView)).setText("Rs. " +	PaymentHistory_Act.this.lst.paymentHistory[position].Amount);

			try {
				// Server dates are parsed as "yyyy-MM-dd HH:mm:ss" and shown as the "dd-MM-yyyy"
				// date above the "HH:mm:ss" time; if parsing fails the date view keeps its layout
				// text.
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(PaymentHistory_Act.this.lst.paymentHistory[position].Date.toString());
				((TextView) view.findViewById(R.id.DateTextView)).setText(new SimpleDateFormat(
						"dd-MM-yyyy").format(date) + "\n" + new SimpleDateFormat("HH:mm:ss").format(date));
			}
			catch(ParseException ex)
			{
				ex.printStackTrace();
			}
			return view;
		}
		/** overriding - for getting listview item */
		@Override
		public Object getItem(int position) {
			// Positions past the end give null instead of throwing.
			return position < PaymentHistory_Act.this.lst.paymentHistory.length ? PaymentHistory_Act.this.lst.paymentHistory[position]: null;
		}
	}

	final Handler PaymentHistoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			progressBar.setVisibility(View.GONE);
			int total = msg.getData().getInt("total");

			// The loader always sends -1, so this branch always runs.
			if (total <= 0) {
				if (paymentHistoryResponse.APIError == null) {
					displayAlert("", "Couldn't process your request, try after sometime.");
				}
				else if (paymentHistoryResponse.APIError.ErrorMessage != null) {
					// For ErrorCode 999 signoutAndExit runs first, and the alert is still shown.
					if (paymentHistoryResponse.APIError.ErrorCode == 999) {
						settings.signoutAndExit(PaymentHistory_Act.this);
					}
					AlertDialog Alert = new AlertDialog.Builder(
							PaymentHistory_Act.this).create();
					Alert.setMessage(paymentHistoryResponse.APIError.ErrorMessage);
					Alert.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					Alert.show();
				} else {
					// A null list or an empty array shows the no-data label.
					if (paymentHistoryResponse.paymentHistory == null || paymentHistoryResponse.paymentHistory.length == 0) {
						noDataLabelTextView.setVisibility(View.VISIBLE);
					} else {
						// The check adapter adp sets lst, and the adapter attached to the list
						// sets it again to this same reply.
						resp = paymentHistoryResponse;
						PaymentHistoryListAdapter adp = new PaymentHistoryListAdapter(resp, getBaseContext());
						// Always true here, since the array was just found non-empty.
						if (adp.getCount() > 0) {
							lv.setVisibility(View.VISIBLE);
							noDataLabelTextView.setVisibility(View.GONE);
							lv.setAdapter(new PaymentHistoryListAdapter(resp, getBaseContext()));
						}
					}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		// This screen sets the inherited shouldResume to true before the base onResume runs.
		shouldResume = true;
		super.onResume();
	}
	/**
	 * client's loader , for getting result
	 */
	private class PaymentHistoryLoader extends Thread {
		Handler mHandler;

		/** constructor #1 */
		PaymentHistoryLoader(Handler h) {
			mHandler = h;
		}

		public void run() {
			// Assigned before sendMessage, so the handler reads this reply.
			paymentHistoryResponse = runJSONParser();

			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		/**
		 * convert input stream to string
		 */
		public String convertStreamToString(InputStream is) {
			/*
			 * To convert the InputStream to String we use the
			 * BufferedReader.readLine() method. We iterate until the
			 * BufferedReader return null which means there's no more data to
			 * read. Each line will appended to a StringBuilder and returned as
			 * String.
			 */

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();

			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					// Each line gets "\n" appended, so a one-line body "{}" becomes "{}\n"; the
					// stream is closed in finally whether or not reading fails.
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

		/**
		 * main calling method to get data from jsonparser
		 */
		public clsPaymentHistoryResponse runJSONParser() {
			clsPaymentHistoryResponse response;
			try {
				Gson gson = new Gson();
				response = new clsPaymentHistoryResponse();

				//set arguments and other details
				req.arguments = new Hashtable<String, String>();
				// req is the activity's shared request object; each run replaces its arguments map
				// and sets Action and Controller again.
				req.arguments.put("UserId", Settings.UserId);
				req.Action = "PaymentHistory";
				req.Controller = "User";
				String postMessage = gson.toJson(req);

				HttpParams httpParams = new BasicHttpParams();

				// Settings.RequestTimeOut, in milliseconds, bounds both connecting and each read.
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);

				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(Settings.ServiceURL);
				post.setHeader("Content-type", "application/json");
				post.setHeader("Accept", "application/json");
				post.setEntity(new StringEntity(postMessage, "UTF-8"));
				HttpResponse resp = client.execute(post);
				HttpEntity entity = resp.getEntity();

				// With no entity the fresh empty response stays, and the handler reports a failed
				// request because APIError is null.
				if (entity != null) {
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);
					response = gson.fromJson(result,
							clsPaymentHistoryResponse.class);
					// Gson gives null for an empty body; the fresh object keeps the handler from
					// reading fields of null.
					if (response == null) response = new clsPaymentHistoryResponse();
					instream.close();
				}
			} catch (Exception e) {
				//in case of exception initialize the response object
				response = new clsPaymentHistoryResponse();
			}

			return response;
		}
	}
}
