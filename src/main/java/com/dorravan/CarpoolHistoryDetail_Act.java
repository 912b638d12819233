/*
 * Shows the people who shared one carpool trip and lets the user rate, favourite or block each of
 * them. onCreate reads TripId and RideId from the launching intent and starts a background thread,
 * which posts a JSON request, stores the parsed reply in a field and then messages a handler on
 * the UI thread; that handler either reports an error or fills the list through the adapter. Each
 * row's favourite and block buttons start their own thread in the same way, and each thread writes
 * its reply to its own field and messages its own handler. All three threads build their request
 * in the shared req object.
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

public class CarpoolHistoryDetail_Act extends Tab_Act {
	
	/**
	 * Request envelope reused by all three loader threads; each one replaces its arguments table
	 * and sets Action and Controller before serializing it with Gson.
	 */
	clsLoginRequest req = new clsLoginRequest();

	CarpoolHistoryDetailLoader carpoolHistoryDetailLoader;
	
	TextView noDataLabelTextView;
	
	ProgressBar progressBar;
	
	ListView lv;


	/**
	 * Written by the detail loader thread and read by carpoolHistoryDetailHandler once that
	 * thread's message arrives.
	 */
	clsCarpoolHistoryDetailResponse carpoolHistoryDetailResponse;

	clsCarpoolHistoryDetailResponse resp = new clsCarpoolHistoryDetailResponse();
	
	/**
	 * Set by the adapter constructor; every adapter method reads from this field, so all adapter
	 * instances read the data given to the one built last.
	 */
	clsCarpoolHistoryDetailResponse lst;
	
	/**
	 * Reassigned for each row in getView, so these fields hold only the last row built; the click
	 * listeners work from the clicked view instead.
	 */
	Button rateButton;
	Button favouriteButton;
	Button blockButton;

	/**
	 * Replaced by the matching loader thread and read by its handler; these initial empty objects
	 * have no APIError.
	 */
	clsBlockUserResponse blockUserResponse = new clsBlockUserResponse();
	clsFavouriteUserResponse favouriteUserResponse = new clsFavouriteUserResponse();

	/**
	 * Set from the clicked row just before a favourite or block loader starts, and read by that
	 * loader when it builds its request.
	 */
	public String FavouriteUserId;
	public String BlockUserId;
	
	public String TripId;
	public String RideId;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.carpool_history_detail);


		MoreTabButton = (Button) findViewById(R.id.MoreBtn);
		MoreTabButton.setBackgroundResource(R.drawable.tab44);

		progressBar = (ProgressBar)findViewById(R.id.progressBar); 
		// Tints the spinner black by multiplying its drawable's colours.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

		noDataLabelTextView = (TextView)findViewById(R.id.NoDataLabel);

		titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goToUserPreference();
			}
		});

		lv = (ListView)findViewById(R.id.Main_List);

		// getExtras() must be non-null, so the launching intent has to carry extras. Both ids are
		// stored before the loader starts because the loader's request reads these fields.
		TripId = getIntent().getExtras().getString("TripId");
		RideId = getIntent().getExtras().getString("RideId");
		
		// Without a connection no request is made and the spinner stays hidden, so the list keeps
		// its layout state.
		if(checkInternetConnection()){
			progressBar.setVisibility(View.VISIBLE);
			carpoolHistoryDetailLoader=new CarpoolHistoryDetailLoader(carpoolHistoryDetailHandler);
			carpoolHistoryDetailLoader.start();
		}

		LoadControls();

	}
	
	@Override
	protected void onResume() {
		// Set before the base onResume runs, so that call already sees true.
		shouldResume = true;
		super.onResume();
	}

	/**
	 * Runs the detail request off the UI thread and hands control back through the handler it is
	 * given.
	 */
	private class CarpoolHistoryDetailLoader extends Thread {

		Handler mHandler;

		CarpoolHistoryDetailLoader(Handler h){
			mHandler=h;
		}

		public void run() {
			// The reply is stored in the activity field before the message is sent, so the handler
			// reads the finished result.
			carpoolHistoryDetailResponse =runJSONParser();
			Message msg=mHandler.obtainMessage();
			Bundle b=new Bundle();
			// Every loader sends total -1, so the total <= 0 branch in each handler is always
			// taken.
			b.putInt("total",-1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		
		/**
		 * Never returns null. A thrown exception yields an empty response, a missing entity
		 * returns the empty response built first, and a null Gson result, as for an empty body, is
		 * replaced as well.
		 */
		public clsCarpoolHistoryDetailResponse runJSONParser() {
			
			try {
				Gson gson = new Gson();
				clsCarpoolHistoryDetailResponse response = new clsCarpoolHistoryDetailResponse();				
				// A fresh table each time, so arguments left by an earlier block or favourite
				// request are not sent.
				req.arguments = new Hashtable<String, String> ();
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("TripId", TripId);
				req.arguments.put("RideId", RideId);

				req.Action ="CarpoolHistoryDetail";
				req.Controller = "User";
				String postMessage=gson.toJson(req);
				HttpParams httpParameters = new BasicHttpParams();

				// The same timeout bounds both connecting and each wait for socket data.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParameters, Settings.RequestTimeOut);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(Settings.ServiceURL);

				httppost.setHeader( "Content-type", "application/json" );
				httppost.setHeader("Accept", "application/json");

				StringEntity se = new StringEntity(postMessage, "UTF-8");

				// Post Data
				httppost.setEntity(se);

				//Execute HTTP Post Request
				HttpResponse httpResponse = httpclient.execute(httppost);

				//Get Response
				HttpEntity entity = httpResponse.getEntity();

				//If response not null
				if (entity != null) {

					// A Simple JSON Response Read
					InputStream instream = entity.getContent();
					String result= convertStreamToString(instream);

					response = gson.fromJson(result, clsCarpoolHistoryDetailResponse.class);		        			
					if (response == null) response = new clsCarpoolHistoryDetailResponse();

					instream.close();				        
				}
				return response;
			} catch(Exception e) {
				return new clsCarpoolHistoryDetailResponse();
			}
		}

		/**
		 * Reads the body line by line in the platform default charset and appends a newline after
		 * each line, so two lines separated by CRLF come back joined by a single newline, with one
		 * more at the end. On a read error it prints the trace and returns what was read so far.
		 * The stream is closed in finally.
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
	 * Builds one row per entry of lst.carpoolHistoryDetail.
	 */
	final class CarpoolHistoryDetailListAdapter extends BaseAdapter {
		LayoutInflater mInflater; // Holds the layout inflater

		public CarpoolHistoryDetailListAdapter(clsCarpoolHistoryDetailResponse resp,Context contxt) {
			lst = resp;
			mInflater = (LayoutInflater)contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// The handler builds an adapter only when carpoolHistoryDetail is non-null, so the
			// array is present here.
			return lst.carpoolHistoryDetail.length;
		}

		public Object getItem(int position) {
			// Positions at or past the end give null instead of throwing.
			return (position<lst.carpoolHistoryDetail.length) ? lst.carpoolHistoryDetail[position] : null;
		}

		public long getItemId(int position) {
			// Each entry's RideId has to parse as an int, and that number becomes the row id.
			return Integer.parseInt(lst.carpoolHistoryDetail[position].RideId);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each row is inflated anew and tagged with its history entry.
			convertView = mInflater.inflate(R.layout.carpool_history_detail_rowitem, parent, false);
			// The listeners below recover the entry from this tag and do not use position.
			convertView.setTag(lst.carpoolHistoryDetail[position]);

			TextView username =(TextView) convertView.findViewById(R.id.Username_lbl);    
			username.setText(lst.carpoolHistoryDetail[position].Firstname + " " + lst.carpoolHistoryDetail[position].Lastname);

			rateButton = (Button) convertView.findViewById(R.id.RateButton);	
			favouriteButton = (Button) convertView.findViewById(R.id.FavouriteButton);	
			blockButton = (Button) convertView.findViewById(R.id.BlockButton);	
			
			// A button hides when its action is already recorded for that person. Rows are
			// inflated fresh, so hidden buttons never carry over to another row.
			if(lst.carpoolHistoryDetail[position].IsRated == true)
			{
				rateButton.setVisibility(View.GONE);
			}
			
			if(lst.carpoolHistoryDetail[position].IsFavourite == true)
			{
				favouriteButton.setVisibility(View.GONE);
			}
			
			if(lst.carpoolHistoryDetail[position].IsBlocked == true)
			{
				blockButton.setVisibility(View.GONE);
			}
			
			rateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Takes the tag from the button's parent, so the button must be a direct child
					// of the row's root view.
					clsCarpoolHistoryDetail historyDetail = (clsCarpoolHistoryDetail)((View) v.getParent()).getTag();

					Intent i = new Intent(CarpoolHistoryDetail_Act.this, ViewProfile_Act.class);
					i.putExtra("UserId",historyDetail.UserId );
					i.putExtra("RatedBy",Settings.UserId);
					i.putExtra("TripDetailId",historyDetail.TripDetailId);
					startActivity(i);	
					// The button is hidden as soon as the profile screen is launched, before
					// anything reports back.
					v.setVisibility(View.GONE);
				}
			});
			
			favouriteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// With no connection the click does nothing and the button stays visible.
					if(checkInternetConnection()){
						progressBar.setVisibility(View.VISIBLE);

						clsCarpoolHistoryDetail historyDetail = (clsCarpoolHistoryDetail)((View) v.getParent()).getTag();
						// Kept on the activity because the loader reads FavouriteUserId when it
						// runs.
						FavouriteUserId = historyDetail.UserId;
						FavouriteUserLoader favouriteUserLoader = new FavouriteUserLoader(FavouriteUserHandler);
						favouriteUserLoader.start();
						// Hidden at once. If the reply reports an error, the button stays hidden
						// until the list is rebuilt.
						v.setVisibility(View.GONE);
					}
				}
			});
			
			blockButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if(checkInternetConnection()){
						progressBar.setVisibility(View.VISIBLE);

						clsCarpoolHistoryDetail historyDetail = (clsCarpoolHistoryDetail)((View) v.getParent()).getTag();
						// Kept on the activity because the loader reads BlockUserId when it runs.
						BlockUserId = historyDetail.UserId;
						BlockUserLoader blockUserLoader = new BlockUserLoader(BlockUserHandler);
						blockUserLoader.start();
						v.setVisibility(View.GONE);
					}
				}
			});
			
			// A tap elsewhere on the row opens the profile with only UserId, while the rate button
			// also passes the rater and TripDetailId.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){

					clsCarpoolHistoryDetail historyDetail = (clsCarpoolHistoryDetail)v.getTag();
					Intent i = new Intent(CarpoolHistoryDetail_Act.this, ViewProfile_Act.class);
					i.putExtra("UserId",historyDetail.UserId);
					startActivity(i);

				}
			});

			RatingBar rb =(RatingBar) convertView.findViewById(R.id.UserRatingBar);    
			// A missing or non-numeric UserRate shows no stars.
			try {
				// For example, a UserRate of "3.5" shows three and a half stars, within the range
				// the bar allows.
				rb.setRating(Float.parseFloat(lst.carpoolHistoryDetail[position].UserRate));
			} catch (NullPointerException | NumberFormatException e) {
				rb.setRating(0);
			}

			return convertView;
		}
	}




	/**
	 * Created while the activity is constructed on the main thread, so its messages run there and
	 * may touch views.
	 */
	final Handler carpoolHistoryDetailHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply that arrives after the activity has begun finishing is dropped.
			if (isFinishing()) return;

			progressBar.setVisibility(View.GONE);

			int total = msg.getData().getInt("total");
			if (total <= 0) {			

				// A null APIError counts as failure, and this includes the empty objects returned
				// when the request throws or has no body. Only an APIError whose ErrorMessage is
				// null reaches the data branches.
				if(carpoolHistoryDetailResponse.APIError == null)
				{
					displayAlert("","Couldn't process your request, try after sometime.");	
				}else if(carpoolHistoryDetailResponse.APIError.ErrorMessage != null){		
					// Code 999 signs the user out through settings, and the alert is still built
					// and shown after that call.
					if(carpoolHistoryDetailResponse.APIError.ErrorCode == 999)
					{
						settings.signoutAndExit(CarpoolHistoryDetail_Act.this);	
					}
					AlertDialog Alert = new AlertDialog.Builder(CarpoolHistoryDetail_Act.this).create();
					Alert.setMessage(carpoolHistoryDetailResponse.APIError.ErrorMessage);
					Alert.setButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which){}
					});
					Alert.show();
				}else if(carpoolHistoryDetailResponse.carpoolHistoryDetail ==null){
					noDataLabelTextView.setVisibility(View.VISIBLE);

				}else{

					resp = carpoolHistoryDetailResponse;

					// This adapter is used only to test the count, and a second one is attached
					// below. An empty array leaves the list and the label as they were.
					CarpoolHistoryDetailListAdapter adp = new CarpoolHistoryDetailListAdapter(resp,getBaseContext());

					if(adp.getCount() > 0){
						lv.setVisibility(View.VISIBLE);
						noDataLabelTextView.setVisibility(View.GONE);
						lv.setAdapter(new CarpoolHistoryDetailListAdapter(resp,getBaseContext()));
					}
				}


			}
		}
	};

	/**
	 * Same checks as the detail handler, except that a non-null APIError with a null ErrorMessage
	 * is reported as a successful favourite.
	 */
	final Handler FavouriteUserHandler = new Handler() {
		public void handleMessage(Message msg) { 
			if (isFinishing()) return;

			progressBar.setVisibility(View.GONE);

			int total = msg.getData().getInt("total");
			if (total <= 0) {			

				if(favouriteUserResponse.APIError == null)
				{
					displayAlert("","Couldn't process your request, try after sometime.");	
				}else if(favouriteUserResponse.APIError.ErrorMessage != null){		
					if(favouriteUserResponse.APIError.ErrorCode == 999)
					{
						settings.signoutAndExit(CarpoolHistoryDetail_Act.this);	
					}
					AlertDialog Alert = new AlertDialog.Builder(CarpoolHistoryDetail_Act.this).create();
					Alert.setMessage(favouriteUserResponse.APIError.ErrorMessage);
					Alert.setButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which){}
					});
					Alert.show();
				}else{
					Toast.makeText(getApplicationContext(), "User has been set as favourite successfully", Toast.LENGTH_LONG).show();					
				}		

			}
		}
	};

	/**
	 * Same checks again for blocking, where a non-null APIError with a null ErrorMessage is
	 * reported as a successful block.
	 */
	final Handler BlockUserHandler = new Handler() {
		public void handleMessage(Message msg) { 
			if (isFinishing()) return;

			progressBar.setVisibility(View.GONE);

			int total = msg.getData().getInt("total");
			if (total <= 0) {			

				if(blockUserResponse.APIError == null)
				{
					displayAlert("","Couldn't process your request, try after sometime.");	
				}else if(blockUserResponse.APIError.ErrorMessage != null){		
					if(blockUserResponse.APIError.ErrorCode == 999)
					{
						settings.signoutAndExit(CarpoolHistoryDetail_Act.this);	
					}
					AlertDialog Alert = new AlertDialog.Builder(CarpoolHistoryDetail_Act.this).create();
					Alert.setMessage(blockUserResponse.APIError.ErrorMessage);
					Alert.setButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which){}
					});
					Alert.show();
				}else{
					Toast.makeText(getApplicationContext(), "User hass been blocked successfully", Toast.LENGTH_LONG).show();					
				}		

			}
		}
	};


	//blockUser Loader
	private class BlockUserLoader extends Thread {

		/**
		 * Receives only the completion message; the reply itself travels through
		 * blockUserResponse.
		 */
		Handler mHandler;

		BlockUserLoader(Handler h){
			mHandler=h;
		}

		public void run() {
			// Stored before the message is sent, so BlockUserHandler reads this reply.
			blockUserResponse = runJSONParser();
			Message msg=mHandler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("total",-1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		/**
		 * Posts the setUserBlock action with the current user and BlockUserId. Errors are handled
		 * as in the detail request, so the result is never null.
		 */
		public clsBlockUserResponse runJSONParser() {

			try {
				Gson gson = new Gson();
				clsBlockUserResponse response = new clsBlockUserResponse();				

				req.arguments = new Hashtable<String, String> ();
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("BlockUserId", BlockUserId);

				req.Action ="setUserBlock";
				req.Controller = "User";
				String postMessage=gson.toJson(req);
				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParameters, Settings.RequestTimeOut);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(Settings.ServiceURL);

				httppost.setHeader( "Content-type", "application/json" );
				httppost.setHeader("Accept", "application/json");

				StringEntity se = new StringEntity(postMessage, "UTF-8");

				// Post Data
				httppost.setEntity(se);

				//Execute HTTP Post Request
				HttpResponse httpResponse = httpclient.execute(httppost);

				//Get Response
				HttpEntity entity = httpResponse.getEntity();

				//If response not null
				if (entity != null) {

					// A Simple JSON Response Read
					InputStream instream = entity.getContent();
					String result= convertStreamToString(instream);

					response = gson.fromJson(result, clsBlockUserResponse.class);		        			
					if (response == null) response = new clsBlockUserResponse();

					instream.close();				        
				}
				return response;
			} catch(Exception e) {
				return new clsBlockUserResponse();
			}
		}

		/**
		 * Reads the body the same way as the detail loader, with a newline after every line and
		 * the stream closed in finally.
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

	//favourite User Loader
	private class FavouriteUserLoader extends Thread {

		/**
		 * Receives only the completion message; the reply itself travels through
		 * favouriteUserResponse.
		 */
		Handler mHandler;

		FavouriteUserLoader(Handler h){
			mHandler=h;
		}

		public void run() {
			// Stored before the message is sent, so FavouriteUserHandler reads this reply.
			favouriteUserResponse = runJSONParser();
			Message msg=mHandler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("total",-1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		/**
		 * Posts the setUserFavourite action with the current user and FavouriteUserId. Any
		 * exception, missing entity or null parse result gives an empty response.
		 */
		public clsFavouriteUserResponse runJSONParser() {

			try {
				Gson gson = new Gson();
				clsFavouriteUserResponse response = new clsFavouriteUserResponse();				

				req.arguments = new Hashtable<String, String> ();
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("FavouriteUserId", FavouriteUserId);

				req.Action ="setUserFavourite";
				req.Controller = "User";
				String postMessage=gson.toJson(req);
				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParameters, Settings.RequestTimeOut);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(Settings.ServiceURL);

				httppost.setHeader( "Content-type", "application/json" );
				httppost.setHeader("Accept", "application/json");

				StringEntity se = new StringEntity(postMessage, "UTF-8");

				// Post Data
				httppost.setEntity(se);

				//Execute HTTP Post Request
				HttpResponse httpResponse = httpclient.execute(httppost);

				//Get Response
				HttpEntity entity = httpResponse.getEntity();

				//If response not null
				if (entity != null) {

					// A Simple JSON Response Read
					InputStream instream = entity.getContent();
					String result= convertStreamToString(instream);

					response = gson.fromJson(result, clsFavouriteUserResponse.class);		        			
					if (response == null) response = new clsFavouriteUserResponse();

					instream.close();				        
				}
				return response;
			} catch(Exception e) {
				return new clsFavouriteUserResponse();
			}
		}

		/**
		 * Same line-by-line read as the other loaders, returning partial text if a read fails.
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
