/*
 * Runs the active-pool tab's actions: completing or cancelling a carpool, and checking whether
 * more ride requests may be sent. Each action starts a worker thread. The thread posts a
 * Gson-built JSON request to Settings.ServiceURL, stores the parsed reply in an activity field,
 * then messages a Handler created with the activity. That handler runs on the activity's thread,
 * reads the stored reply, and then shows an alert, calls signoutAndExit on error code 999, or
 * opens the next screen. TripId and RideId must be set before any action; TripId "0" takes the
 * passenger path and any other value the driver path.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class My_Active_Pool_Tab extends Tab_Act 
{
	/**
	 * Static, so all instances and the loader threads read the same ids. TripId must be non-null
	 * before setPoolToCompleteAction or SelectedSeatHandler compare it with "0". onCreate
	 * overwrites Type from the launching intent.
	 */
	public static String TripId,RideId,Type;
	public static String PoolPickup,PoolDrop,PoolDestination,PoolDate,PoolTime,PoolUnformattedTime,PoolSource;
	public static int PoolSeat;
	public static int PoolPoint;
	public static boolean isPoolPointInitialized=false;
	/**
	 * Filled by SelectedSeatHandler from the server reply and then passed on to Trip_View_Act as
	 * extras.
	 */
	public int SelectedSeats,RequestedSeats;
	ImageView driverIconImage;
	ImageView passengerIconImage;
	ImageButton completePoolImageButton;
	ImageButton addPassengerImageButton;
	/**
	 * Shared request object. SetCompletePoolLoader and CancelTripLoader each replace its
	 * arguments, Action and Controller before serializing, so no earlier request's values carry
	 * over. SelectedSeatLoader builds its own.
	 */
	clsLoginRequest req = new clsLoginRequest();
	TextView poolTimeTextView;
	TextView poolDateTextView;
	TextView poolSourceTextView;
	TextView poolPointTextView;
	TextView poolDestinationTextView;
	TextView poolDropTextView;
	TextView poolPickupTextView;
	TextView poolSeatTextView;
	SetCompletePoolLoader setCompletePoolLoader;
	/**
	 * Each response field is written by its loader thread just before it sends its message. Only
	 * the matching handler reads it, after that message arrives.
	 */
	clsSetCompletePoolResponse setCompletePoolResponse;
	SelectedSeatLoader selectedSeatLoader;
	CancelTripLoader cancelTripLoader;
	clsGetSelectedSeatResponse selectedSeatResponse;	
	clsCarpoolCancelResponse cancelRideResponse;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_pool_bottom_tab);
	
		LoadControls();
		
		// Looked up after setContentView. CancelTripHandler later re-enables
		// completePoolImageButton.
		completePoolImageButton=(ImageButton)findViewById(R.id.CompletePoolImageButton);
		addPassengerImageButton=(ImageButton)findViewById(R.id.AddPassengerImageButton);
	
		// Requires the launching intent to carry extras with a Type entry.
		Type = getIntent().getExtras().getString("Type");
	}

	@Override
	protected void onResume()
	{
		// Set before calling super.onResume(), so any use of shouldResume inside the inherited
		// onResume sees true.
		shouldResume=true;
		super.onResume();
	}
	/**
	 * Does nothing when checkInternetConnection() is false. Otherwise TripId picks the request:
	 * any value but "0" completes the pool, while "0" cancels it. Each call starts a new thread,
	 * so repeated calls send repeated requests.
	 */
	public void setPoolToCompleteAction() 
	{
		if(checkInternetConnection())
		{
			if(!TripId.equals("0"))
			{
				setCompletePoolLoader=new SetCompletePoolLoader(setCompletePoolHandler);	
				setCompletePoolLoader.start();	
			}
			else
			{
				cancelTripLoader=new CancelTripLoader(CancelTripHandler);	
				cancelTripLoader.start();	
			}
		}
	}
	/**
	 * Worker thread for the setPoolToComplete request. The Handler passed in receives exactly one
	 * message once the reply is stored.
	 */
	private class SetCompletePoolLoader extends Thread
	{
		Handler mHandler;
		SetCompletePoolLoader(Handler h)
		{
			mHandler = h;
		}

		public void run() 
		{
			
			// The field is assigned before sendMessage, so the handler, which runs only after
			// delivery, reads this reply.
			setCompletePoolResponse=runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();  
			// total is always -1 in every loader, so each handler takes its total <= 0 branch and
			// decides success from the reply's APIError alone.
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		/**
		 * Never throws. Every failure, from encoding to reading the body, yields a fresh
		 * clsSetCompletePoolResponse, which the handler treats as a failure when its APIError is
		 * null. If the reply has no entity, the empty response created below is returned.
		 */
		public clsSetCompletePoolResponse runJSONParser() 
		{
			clsSetCompletePoolResponse response;
			try
			{
				Gson gson = new Gson();
				
				response = new clsSetCompletePoolResponse();
				
				req.arguments=new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("TripId", TripId);
				req.arguments.put("RideId", RideId);
				req.Action="setPoolToComplete";
				req.Controller="User";
				
				// Serializes Action, Controller and the argument table (UserId, TripId, RideId)
				// into one JSON body.
				String postMessage = gson.toJson(req);
				
				HttpParams httpParams = new BasicHttpParams();
				// Connect and read timeouts both use Settings.RequestTimeOut; exceeding either
				// ends in one of the catches below.
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(httpParams);
				// All three loaders post to this same endpoint; the Action and Controller values
				// in the body choose the server operation.
				HttpPost post = new HttpPost(Settings.ServiceURL);
				post.setHeader( "Content-type", "application/json" );
				post.setHeader( "Accept", "application/json" );
				
				StringEntity input=null;
				try 
				{
					input = new StringEntity(postMessage,"UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
					return new clsSetCompletePoolResponse();
				}
				post.setEntity(input);
				HttpResponse resp=null;
				try 
				{
					resp = client.execute(post);
				}
				catch(ClientProtocolException e)
				{
					return new clsSetCompletePoolResponse();
				}
				catch(ConnectTimeoutException e)
				{
					return new clsSetCompletePoolResponse();
				}
				catch(SocketTimeoutException e)
				{
					return new clsSetCompletePoolResponse();
				}
				catch(IOException e)
				{
					return new clsSetCompletePoolResponse();
				}
				HttpEntity entity = resp.getEntity();
				if (entity != null) 
				{
					InputStream instream=null;
					try 
					{
						instream = entity.getContent();
					}
					catch (IllegalStateException exception) 
					{
				            return new clsSetCompletePoolResponse();
				    }
					catch (IOException exception) 
					{
				            return new clsSetCompletePoolResponse();
				    }
					String result = convertStreamToString(instream);
					// Gson returns null for an empty body, which is then answered as a failed request.
					response = gson.fromJson(result, clsSetCompletePoolResponse.class);
					if (response == null) response = new clsSetCompletePoolResponse();
					instream.close();
				}
			}
			catch (Exception e) 
			{
	           response = new clsSetCompletePoolResponse();
	      }
			return response;	
		}
		
		/**
		 * Reads the body line by line and appends a newline after each line, so "a\r\nb" becomes
		 * "a\nb\n". It uses the platform default charset and closes the stream in finally. On a
		 * read error it returns whatever was read so far.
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
		        catch (IOException e) 
		        {
		            e.printStackTrace();
		        } 
		        finally
		        {
		            try 
		            {
		                is.close();
		            } 
		            catch (IOException e) 
		            {
		                e.printStackTrace();
		            }
		        }
		        return sb.toString();
		}
	}	
	
	/**
	 * Created with the activity, so it handles the seat reply on the thread that built the
	 * activity.
	 */
	final Handler SelectedSeatHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	// Skips UI work once the activity is finishing, so no dialog or screen is opened from
        	// a closing activity.
        	if (isFinishing()) return;
        	int total = msg.getData().getInt("total");
        	if(total <= 0)
        	{
        		// A null APIError covers both a local failure (the empty response) and a reply
        		// without an error block; both get the generic alert.
        		if(selectedSeatResponse.APIError==null)
        		{
        			displayAlert("","Couldn't process your request, try after sometime.");
        		}
        		else
        		{
        			if(selectedSeatResponse.APIError.ErrorMessage!=null)
        			{
        				// Code 999 calls signoutAndExit, and the error message alert is still
        				// shown afterwards.
        				if(selectedSeatResponse.APIError.ErrorCode==999)
        				{
        					settings.signoutAndExit(My_Active_Pool_Tab.this);
        				}
        				displayAlert("",selectedSeatResponse.APIError.ErrorMessage);
        			}                  
        			else
        			{
        				// APIError present but without a message is the success case. Both counts
        				// arrive as strings and must be numeric, or parseInt throws.
        				SelectedSeats = Integer.parseInt(selectedSeatResponse.Response.SelectedSeats);
        				RequestedSeats = Integer.parseInt(selectedSeatResponse.Response.RequestedSeats);
        				// requests are limited to five per requested seat
        				if(SelectedSeats<(RequestedSeats*Settings.AllowedPassengersAgainstSeat))
        				{
        					// Reached only when SelectedSeats is below RequestedSeats times
        					// Settings.AllowedPassengersAgainstSeat. With a multiplier of 5 and 2
        					// requested seats, 9 selected opens Trip_View_Act and 10 shows the
        					// limit alert.
        					Intent intent=new Intent(My_Active_Pool_Tab.this,Trip_View_Act.class);
        					intent.putExtra("TripId",TripId);
        					intent.putExtra("RideId",RideId);
        					intent.putExtra("SelectedSeats",SelectedSeats);
        					intent.putExtra("RequestedSeats",RequestedSeats);
        					// TripId "0" marks the passenger side, matching the cancel path in
        					// setPoolToCompleteAction.
        					if(!TripId.equals("0")){
        						intent.putExtra("Type","Driver");
        					}
        					else{
        						intent.putExtra("Type","Passenger");
        					}
        					
        					startActivity(intent);
        				}
        				else{
        					displayAlert("","Can send request to no. of seats x 5 only");
							
        				}
        			}
        		} 
        		
        	}
			
        }
	};
	/**
	 * Handles the CancelPool reply, using the same decision order as the seat handler: null
	 * APIError, then error message, then success.
	 */
	final Handler CancelTripHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	if (isFinishing()) return;
        	// Re-enabled as soon as any reply arrives, before the outcome is shown.
        	completePoolImageButton.setEnabled(true);
        	int total = msg.getData().getInt("total");
        	if(total <= 0)
        	{
        		if(cancelRideResponse.APIError==null)
        		{
        			displayAlert("","Couldn't process your request, try after sometime.");
        		}
        		else
        		{
        			if(cancelRideResponse.APIError.ErrorMessage!=null)
        			{
        				if(cancelRideResponse.APIError.ErrorCode==999)
        				{
        					settings.signoutAndExit(My_Active_Pool_Tab.this);
        				}
        				// The OK button only dismisses the dialog; the user stays on this tab.
        				AlertDialog Alert = new AlertDialog.Builder(My_Active_Pool_Tab.this).create();
        				Alert.setMessage(cancelRideResponse.APIError.ErrorMessage);
        				Alert.setButton("OK", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						return;
        					} }); 
        			Alert.show();
        			}                  
        			else
        			{
        					// On success it confirms the cancellation and opens
        					// UserPreferenceActivity; this activity is not finished here.
        					Toast.makeText(getApplicationContext(), "Carpool cancelled", Toast.LENGTH_LONG).show();
        				Intent i = new Intent(My_Active_Pool_Tab.this, UserPreferenceActivity.class);
        				startActivity(i);
        			}
        		} 
        		
        	}
			
        }
	};
	/**
	 * Same flow as CancelTripHandler for the setPoolToComplete reply, but it leaves the complete
	 * button alone; success opens Completed_Pool_Act.
	 */
	final Handler setCompletePoolHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	if (isFinishing()) return;
        	int total = msg.getData().getInt("total");
        	if(total <= 0)
        	{
        		if(setCompletePoolResponse.APIError==null)
        		{
        			displayAlert("","Couldn't process your request, try after sometime.");
        		}
        		else
        		{
        			if(setCompletePoolResponse.APIError.ErrorMessage!=null)
        			{
        				if(setCompletePoolResponse.APIError.ErrorCode==999)
        				{
        					settings.signoutAndExit(My_Active_Pool_Tab.this);
        				}
        				AlertDialog Alert = new AlertDialog.Builder(My_Active_Pool_Tab.this).create();
        				Alert.setMessage(setCompletePoolResponse.APIError.ErrorMessage);
        				Alert.setButton("OK", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						return;
        					} }); 
        			Alert.show();
        			}                  
        			else
        			{
        					Toast.makeText(getApplicationContext(), "Carpool has been completed", Toast.LENGTH_LONG).show();
        				Intent intent = new Intent(My_Active_Pool_Tab.this,Completed_Pool_Act.class);
        				startActivity(intent);
        			}
        		} 
        		
        	}
			
        }
	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back returns to Active_Pool_Act without animation and finishes this tab. super.onKeyDown
		// still runs afterwards for every key, back included.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent i = new Intent(this,Active_Pool_Act.class);				
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);		
			// kill all activity's above active pool			
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
			startActivity(i);		
			finish();		
		}				
		return super.onKeyDown(keyCode, event);
	}
	
/**
 * Starts the seat check without testing connectivity first; a failed request shows up as the
 * generic alert in SelectedSeatHandler.
 */
public void getSelectedSeat(){
		
		selectedSeatLoader=new SelectedSeatLoader(SelectedSeatHandler);
		selectedSeatLoader.start();		
	}
	/**
	 * Worker for getSelectedSeat. It follows the same request, parse and message steps as
	 * SetCompletePoolLoader, but stores its reply in selectedSeatResponse.
	 */
	private class SelectedSeatLoader extends Thread
	{
		Handler mHandler;
		SelectedSeatLoader(Handler h)
		{
			mHandler = h;
		}
		
		public void run() 
		{
			
			selectedSeatResponse=runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();  
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		public clsGetSelectedSeatResponse runJSONParser() 
		{
			clsGetSelectedSeatResponse response;
			try
			{
				Gson gson = new Gson();
				// A local request object, so this thread never touches the req field the other
				// loaders fill.
				clsLoginRequest req = new clsLoginRequest();
				response = new clsGetSelectedSeatResponse();
				
				req.arguments=new Hashtable<String, String>();
				req.arguments.put("TripId", TripId);
				req.arguments.put("RideId", RideId);
				req.arguments.put("UserId", Settings.UserId);
				req.Action="getSelectedSeat";
				req.Controller="User";
				
				String postMessage = gson.toJson(req);
				
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(Settings.ServiceURL);
				post.setHeader( "Content-type", "application/json" );
				post.setHeader( "Accept", "application/json" );
				
				StringEntity input=null;
				
				try 
				{
					input = new StringEntity(postMessage,"UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
					return new clsGetSelectedSeatResponse();
				}
				post.setEntity(input);
				HttpResponse resp=null;
				try
				{
					resp = client.execute(post);
				}
				catch(ClientProtocolException e)
				{
					return new clsGetSelectedSeatResponse();
				}
				catch(ConnectTimeoutException e)
				{
					return new clsGetSelectedSeatResponse();
				}
				catch(SocketTimeoutException e)
				{
					return new clsGetSelectedSeatResponse();
				}
				catch(IOException e)
				{
					return new clsGetSelectedSeatResponse();
				}
				HttpEntity entity = resp.getEntity();
				if (entity != null) 
				{
					InputStream instream=null;
					try 
					{
						instream = entity.getContent();
					}
					catch (IllegalStateException exception) 
					{
				            return new clsGetSelectedSeatResponse();
				    }
					catch (IOException exception) 
					{
				            return new clsGetSelectedSeatResponse();
				    }
					String result = convertStreamToString(instream);
					// Gson yields null for an empty body, and the null check turns that into an
					// empty response.
					response = gson.fromJson(result, clsGetSelectedSeatResponse.class);
					if (response == null) response = new clsGetSelectedSeatResponse();
					instream.close();
				}
			}
			catch (Exception e) 
			{
	           response = new clsGetSelectedSeatResponse();
	          
	        }
			return response;	
		}
		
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
		        catch (IOException e) 
		        {
		            e.printStackTrace();
		        } 
		        finally
		        {
		            try 
		            {
		                is.close();
		            } 
		            catch (IOException e) 
		            {
		                e.printStackTrace();
		            }
		        }
		        return sb.toString();
		}
	}
	/**
	 * Worker for the CancelPool request, used when TripId is "0". Its reply goes to
	 * cancelRideResponse and then to CancelTripHandler.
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
			
			cancelRideResponse=runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();  
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		public clsCarpoolCancelResponse runJSONParser() 
		{
			clsCarpoolCancelResponse response;
			try
			{
				Gson gson = new Gson();
				
				response = new clsCarpoolCancelResponse();
				
				// Overwrites the shared req field from this worker thread before serializing it.
				req.arguments=new Hashtable<String, String>();
				req.arguments.put("UserId", Settings.UserId);
				req.arguments.put("RideId", RideId);
				req.arguments.put("TripId", TripId);
				req.Action="CancelPool";
				req.Controller="User";
				
				String postMessage = gson.toJson(req);
				
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpPost post = new HttpPost(Settings.ServiceURL);
				post.setHeader( "Content-type", "application/json" );
				post.setHeader( "Accept", "application/json" );
				
				StringEntity input=null;
				try 
				{
					input = new StringEntity(postMessage,"UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
					return new clsCarpoolCancelResponse();
				}
				post.setEntity(input);
				HttpResponse resp=null;
				try 
				{
					resp = client.execute(post);
				}
				catch(ClientProtocolException e)
				{
					return new clsCarpoolCancelResponse();
				}
				catch(ConnectTimeoutException e)
				{
					return new clsCarpoolCancelResponse();
				}
				catch(SocketTimeoutException e)
				{
					return new clsCarpoolCancelResponse();
				}
				catch(IOException e)
				{
					return new clsCarpoolCancelResponse();
				}
				HttpEntity entity = resp.getEntity();
				if (entity != null) 
				{
					InputStream instream=null;
					try 
					{
						instream = entity.getContent();
					}
					catch (IllegalStateException exception) 
					{
				            return new clsCarpoolCancelResponse();
				    }
					catch (IOException exception) 
					{
				            return new clsCarpoolCancelResponse();
				    }
					// Malformed JSON makes fromJson throw; the outer catch then returns an empty
					// clsCarpoolCancelResponse.
					String result = convertStreamToString(instream);
					response = gson.fromJson(result, clsCarpoolCancelResponse.class);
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
		 * Same line-joining reader as in the other two loaders; each loader keeps its own copy.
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
		        catch (IOException e) 
		        {
		            e.printStackTrace();
		        } 
		        finally
		        {
		            try 
		            {
		                is.close();
		            } 
		            catch (IOException e) 
		            {
		                e.printStackTrace();
		            }
		        }
		        return sb.toString();
		}
	}	
	
}
