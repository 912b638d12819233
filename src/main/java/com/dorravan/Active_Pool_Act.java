/*
 * Lists the signed-in user's active pools fetched from the service, and opens a pool's detail
 * screen on tap. When the connection check passes, onCreate starts an ActivePoolLoader thread.
 * That thread posts a JSON request, parses the reply into activePoolResponse, then messages
 * ActivePoolHandler on the main thread. The handler hides the progress bar and then does one of
 * three things: shows an alert, shows the no-data label, or binds an ActivePoolListAdapter.
 * Building that adapter also stores the response in lst, which the item-click listener reads to
 * fill the detail intent.
 */
package com.dorravan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

public class Active_Pool_Act extends Tab_Act 
{
	ListView lv;
	/**
	 * Request object shared by every load on this screen; runJSONParser replaces its arguments
	 * table before each serialization.
	 */
	clsLoginRequest req=new clsLoginRequest();
	/**
	 * Written by the loader thread before it sends its message, so ActivePoolHandler reads the
	 * finished response.
	 */
	clsActivePoolResponse activePoolResponse;
	/**
	 * Set only by the ActivePoolListAdapter constructor; the click listener and the adapter index
	 * into its ActivePoolResponse array.
	 */
	clsActivePoolResponse lst;
	ActivePoolLoader activePoolLoader;
	/**
	 * Starts as an empty response and is replaced by activePoolResponse when the handler binds the
	 * list.
	 */
	clsActivePoolResponse resp=new clsActivePoolResponse();
	ProgressBar activePoolProgressBar;
	TextView noDataLabelTextView;
	/** Called when the activity is first created. */
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_pool);          
      
        LoadControls();
        
        ActivePoolTabButton=(Button)(findViewById(R.id.ActivePoolBtn));
        ActivePoolTabButton.setBackgroundResource(R.drawable.tab11);
    	
        activePoolProgressBar=(ProgressBar)findViewById(R.id.ProgressBarActivePool);
        activePoolProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		noDataLabelTextView=(TextView)findViewById(R.id.NoDataLabel);
             
        titleRelativeLayout=(LinearLayout)findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() 
	    {
	      @Override
	      public void onClick(View v) 
	      {
	    	  goToUserPreference();
	      }
	    });
		
		// Without a connection no loader starts, so the list is never bound on this visit.
		if (checkInternetConnection()==true) 
		{
			activePoolProgressBar.setVisibility(ProgressBar.VISIBLE);
			// The handler was created on the main thread, so its message is queued there and
			// cannot run before onCreate returns; that is why lv can still be looked up below
			// after the thread has started.
			activePoolLoader=new ActivePoolLoader(ActivePoolHandler);
			activePoolLoader.start();
		}
        
        lv = (ListView) findViewById(R.id.Main_List);
		
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
   			@Override
   			public void onItemClick(AdapterView<?> arg, View view, int pos,long id)
			{
   				
   				// The tapped pool's unread counts go into Settings before the detail screen opens;
   				// the confirmed count sums cancels and accepts, so 2 cancels and 1 accept give 3.
   				Settings.SelectedTripReceivedNotification=lst.ActivePoolResponse[pos].UnreadReceivedCount;
   				Settings.SelectedConfirmedPoolNotification=lst.ActivePoolResponse[pos].UnreadCancelCount+lst.ActivePoolResponse[pos].UnreadAcceptCount;
   				Settings.SelectedSentPoolNotification=lst.ActivePoolResponse[pos].UnreadRejectCount;
   					
   				Intent i=new Intent(Active_Pool_Act.this,My_Active_Pool_Act.class);
   				i.putExtra("TripId",lst.ActivePoolResponse[pos].TripId);
   				i.putExtra("RideId", lst.ActivePoolResponse[pos].RideId);
   				i.putExtra("Source", lst.ActivePoolResponse[pos].Source);
   				i.putExtra("Destination", lst.ActivePoolResponse[pos].Destination);
   				i.putExtra("Time", lst.ActivePoolResponse[pos].Time);
   				i.putExtra("Seat", lst.ActivePoolResponse[pos].Seat);
   				i.putExtra("Pickup", lst.ActivePoolResponse[pos].Pickup);
   				i.putExtra("Drop", lst.ActivePoolResponse[pos].Drop);
   					
   				// A TripId other than "0" opens the screen as Driver; a TripId of "0" opens it as
   				// Passenger, matching the icon choice in getView.
   				if(!lst.ActivePoolResponse[pos].TripId.equals("0"))
   					i.putExtra("Type","Driver");
   				else
   					i.putExtra("Type","Passenger");
   					
   				startActivity(i);
			}
		});   
    
        LoadControls();
    }   
	
	/**
	 * Back opens the user preference screen without a transition animation, then still falls
	 * through to the default key handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)    
    { 
    	if (keyCode == KeyEvent.KEYCODE_BACK)        
    	{ 
    		Intent i=new Intent(this, UserPreferenceActivity.class);
        	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
        	startActivity(i);
    	} 
    	return super.onKeyDown(keyCode, event);  
    }
    
	/**
	 * The inherited flag is raised before the superclass onResume runs, so that code sees it set.
	 */
	protected void onResume(){
		shouldResume=true;
		super.onResume();
		
	}
    
    final class ActivePoolListAdapter extends BaseAdapter 
    {
	    LayoutInflater mInflater;
	  
	    public ActivePoolListAdapter(clsActivePoolResponse resp,Context contxt)
	    {	
	    	// Assigns the activity's lst field rather than an adapter field, so constructing an
	    	// adapter also changes what item clicks read.
	    	lst=resp;	    	
	    	mInflater=(LayoutInflater)contxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	  
	    public int getCount() 
	    {	    				
	    	return lst.ActivePoolResponse.length;		
			
		}				
	  
	    public Object getItem(int position) 
	    {
	    	// A position at or past the array length gives null instead of throwing.
	    	if(position < lst.ActivePoolResponse.length)					       	 
	    		return lst.ActivePoolResponse[position];      	
	    else
			return null;
	    }
	  
	    public long getItemId(int position) 
	    {	    	
	    	// Integer.parseInt needs RideId to be a decimal string; every entry whose RideId is
	    	// "0" reports id 0.
	    	return Integer.parseInt(lst.ActivePoolResponse[position].RideId);			
	    }
	  
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {	  
	    	// A fresh row is inflated on every call and convertView is not reused. Each row
	    	// therefore starts from the layout defaults, and a highlight or visibility set for one
	    	// position cannot carry over to another.
	    	View view = mInflater.inflate(R.layout.active_pool_rowitem, parent, false);
			TextView lb=(TextView)view.findViewById(R.id.Source_lbl);
			lb.setText(lst.ActivePoolResponse[position].Source);
			
			lb=(TextView)view.findViewById(R.id.Destination_lbl);
			lb.setText(lst.ActivePoolResponse[position].Destination);
			
			// An unread received, cancel, reject or accept count above zero highlights the row
			// with a fixed background color.
			if(lst.ActivePoolResponse[position].UnreadReceivedCount > 0 || lst.ActivePoolResponse[position].UnreadCancelCount > 0 || lst.ActivePoolResponse[position].UnreadRejectCount > 0 || lst.ActivePoolResponse[position].UnreadAcceptCount > 0)
				view.setBackgroundColor(0x8895E810);	 
			
			try 
			{
				// Time must match yyyy-MM-dd HH:mm:ss; it is split into a dd-MM-yyyy date label
				// and an HH:mm time label. On ParseException both labels keep their layout text
				// and the row is still returned.
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date=format.parse(lst.ActivePoolResponse[position].Time.toString());
				lb=(TextView)view.findViewById(R.id.Date_lbl);
				String str= new SimpleDateFormat("dd-MM-yyyy").format(date);
				lb.setText(str);
				
				lb=(TextView)view.findViewById(R.id.Time_lbl);
				str= new SimpleDateFormat("HH:mm").format(date);
				lb.setText(str);
				
			} 
			catch (ParseException e) {
			e.printStackTrace();
			}
			
			ImageView DriverIconImage=(ImageView)view.findViewById(R.id.DriverIconImage);
			ImageView PassengerIconImage=(ImageView)view.findViewById(R.id.PassengerIconImage);
			TextView pointTextView=(TextView)view.findViewById(R.id.PointTextView);
			
			// A TripId of "0" is a passenger entry, tagged with its RideId. Otherwise a RideId of
			// "0" is a driver entry, tagged with its TripId and showing the point line, e.g. a
			// MaxEarning of 40 gives "Max trip saving 40 points". If neither id is "0", the tag,
			// icons and point line keep their layout defaults.
			if(lst.ActivePoolResponse[position].TripId.equals("0"))
			{
				view.setTag(lst.ActivePoolResponse[position].RideId);
				DriverIconImage.setVisibility(View.INVISIBLE);
				PassengerIconImage.setVisibility(View.VISIBLE);
				pointTextView.setVisibility(View.GONE);
			}
			else if(lst.ActivePoolResponse[position].RideId.equals("0"))
			{
				view.setTag(lst.ActivePoolResponse[position].TripId);
				DriverIconImage.setVisibility(View.VISIBLE);
				PassengerIconImage.setVisibility(View.INVISIBLE);
				pointTextView.setText("Max trip saving "+lst.ActivePoolResponse[position].MaxEarning+" points");
				pointTextView.setVisibility(View.VISIBLE);
			}
			
			TextView seatTextView=(TextView)view.findViewById(R.id.SeatTextView);
			// A Seat of 2 shows as "2 Seat".
			seatTextView.setText(Integer.toString(lst.ActivePoolResponse[position].Seat)+" Seat");
		
					
			lb=(TextView)view.findViewById(R.id.Pickup_lbl);
			lb.setText(lst.ActivePoolResponse[position].Pickup);	
			
			lb=(TextView)view.findViewById(R.id.Drop_lbl);
			lb.setText(lst.ActivePoolResponse[position].Drop);
					
			return view;
		}
	}

    /**
     * Runs one request off the main thread; the result travels in the activePoolResponse field,
     * and the message carries only a "total" of -1.
     */
    private class ActivePoolLoader extends Thread 
    {
		Handler mHandler;
	
		ActivePoolLoader(Handler h){
			 mHandler=h;
		}
	
		public void run(){
			
			activePoolResponse=runJSONParser();
			Message msg=mHandler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("total", -1); 
			msg.setData(b);
			mHandler.sendMessage(msg);
	
		}
	
		/**
		 * Posts an ActivePool action for Settings.UserId as UTF-8 JSON to Settings.ServiceURL and
		 * parses the reply with Gson. A missing entity, a body that Gson parses to null, or any
		 * exception all yield a freshly constructed response, so this never returns null.
		 */
		public clsActivePoolResponse runJSONParser()
		{
			clsActivePoolResponse loadResp = null;
			try
			{		// Create the JSON Object here
				Gson gson=new Gson();
				loadResp=new clsActivePoolResponse();
				
				req.arguments=new Hashtable<>();
				req.arguments.put("UserId", Settings.UserId);	
				req.Action="ActivePool";
				req.Controller="User";
				String postMessage=gson.toJson(req);		 
			
				HttpParams httpParams = new BasicHttpParams();
				// Both the connect timeout and the read timeout use Settings.RequestTimeOut, in
				// milliseconds.
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpPost httppost = new HttpPost(Settings.ServiceURL);		    
				httppost.setHeader("Content-type", "application/json");
				httppost.setHeader("Accept", "application/json");
				httppost.setEntity(new StringEntity(postMessage, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
			
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					InputStream instream = entity.getContent();
					String result= convertStreamToString(instream);
		        	loadResp = gson.fromJson(result, clsActivePoolResponse.class); 
		        	if (loadResp == null) loadResp = new clsActivePoolResponse();
					instream.close();
				}
			   
			}
			catch (Exception e){ 	
				loadResp=new clsActivePoolResponse();
			}
			return loadResp;
		}
		    
		/**
		 * Appends "\n" after each line read, so lines "a" and "b" become "a\nb\n". It decodes with
		 * the platform default charset, returns the partial text on an IOException, and closes the
		 * stream in the finally block.
		 */
		public String convertStreamToString(InputStream is) 
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try 
			{
				while ((line = reader.readLine()) != null) 
				{
					sb.append(line + "\n");
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			finally 
			{
				try 
				{
					is.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}					
			return sb.toString();	
		}	
	}
	
	@SuppressLint("HandlerLeak")
	final Handler ActivePoolHandler = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	// The loader can finish after the activity starts finishing; returning early avoids
	    	// updating views or showing a dialog for a screen that is going away.
	    	if (isFinishing()) return;
	    	activePoolProgressBar.setVisibility(View.GONE);
	    	int total = msg.getData().getInt("total");
	    	// The only message sent here carries -1, so this branch runs for every load result.
	    	if(total<=0)
	    	 {
	    		 // A missing APIError is a failed request; a server error message takes priority
	    		 // over any returned rows.
	    		 if(activePoolResponse.APIError==null)
	    			 displayAlert("", "Couldn't process your request, try after sometime.");
	    		 else if(activePoolResponse.APIError.ErrorMessage!=null)
	        	 {
	        		 // Tapping OK only dismisses the dialog.
	        		 AlertDialog Alert=new AlertDialog.Builder(Active_Pool_Act.this).create();
	        		 Alert.setMessage(activePoolResponse.APIError.ErrorMessage);
	        		 Alert.setButton("OK", new DialogInterface.OnClickListener() {
	        			 public void onClick(DialogInterface dialog, int which) { 		 	
	        			 return;				    			       
	        		 } }); 					
	        		 Alert.show();
				 }
	    		 else if(activePoolResponse.ActivePoolResponse==null)
	    		 {
	    			 noDataLabelTextView.setVisibility(View.VISIBLE);
	    		 }
	    		 else{	    			 
	    			 resp=activePoolResponse;
	    			 ActivePoolListAdapter adp = new ActivePoolListAdapter(resp,getBaseContext());
	    			 // The list is bound only when there is at least one row; an empty array
	    			 // leaves the list and the no-data label unchanged. The second adapter built
	    			 // for setAdapter sets lst to the same response again.
	    			 if(adp.getCount() > 0)
	    			 {
	    			 noDataLabelTextView.setVisibility(View.GONE);
	    			 lv.setVisibility(View.VISIBLE);
	    			 lv.setAdapter(new ActivePoolListAdapter(resp,getBaseContext()));
	    			 }
	    		 }
	    	}
	    }
	};
}
