/*
 * Shows the signed-in user's point balance, broken down by source. When the connection check
 * passes, onCreate starts a BalanceCreditLoader thread. That thread posts a BalanceCredit request
 * for Settings.UserId, stores the parsed reply in balanceCreditResponse, and signals
 * BalanceCreditHandler on the main thread. The handler hides the progress bar and then shows the
 * server error, the no-data label, or eight point labels filled from the balanceCredit object.
 */
package com.dorravan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class BalanceCredit_Act extends Tab_Act 
{
	ProgressBar progressBar;
	/**
	 * Shared request object whose arguments table is replaced on each load.
	 */
	clsLoginRequest req=new clsLoginRequest();
	TextView noDataLabelTextView;
	/**
	 * Written by the loader thread before its message is sent, and read only by the handler.
	 */
	clsBalanceCreditResponse balanceCreditResponse;
	TextView promoTextView,purchasePointTextView,cancelledTripTextView,successfulTripTextView;
	TextView notAvailableTextView,referralPointTextView,redeemPointTextView,totalTextView;
	BalanceCreditLoader balanceCreditLoader;
		
	/** Called when the activity is first created. */
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_credit);          
               
        MoreTabButton=(Button)(findViewById(R.id.MoreBtn));
        MoreTabButton.setBackgroundResource(R.drawable.tab44);
        
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		noDataLabelTextView=(TextView)findViewById(R.id.NoDataLabel);
		
		promoTextView=(TextView)findViewById(R.id.PromoPointTextView);
		purchasePointTextView=(TextView)findViewById(R.id.PurchasedPointTextView);
		cancelledTripTextView=(TextView)findViewById(R.id.CancelledTripTextView);
		successfulTripTextView=(TextView)findViewById(R.id.SuccessfulTripTextView);
		notAvailableTextView=(TextView)findViewById(R.id.NotAvailableTextView);
		referralPointTextView=(TextView)findViewById(R.id.ReferralTextView);
		redeemPointTextView=(TextView)findViewById(R.id.RedeemTextView);
		totalTextView=(TextView)findViewById(R.id.TotalTextView);
	
		titleRelativeLayout=(LinearLayout)findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() 
	    {
	      @Override
	      public void onClick(View v) 
	      {
	    	  goToUserPreference();
	      }
	    });
		
		// With no connection nothing is loaded, and the point labels keep their layout text.
		if (checkInternetConnection()==true)
        {
        	progressBar.setVisibility(ProgressBar.VISIBLE);
        	balanceCreditLoader=new BalanceCreditLoader(BalanceCreditHandler);
        	balanceCreditLoader.start();	
        }			
	
		// LoadControls runs after the loader has started; the handler's message cannot be handled
		// until onCreate returns, since both run on the main thread.
		LoadControls();
	}
	
	protected void onResume(){
		shouldResume=true;
		super.onResume();
		
	}
    
    /**
     * Runs one request off the main thread; the result travels in the balanceCreditResponse field,
     * and the message carries only a "total" of -1.
     */
    private class BalanceCreditLoader extends Thread 
    {
		Handler mHandler;
	
		BalanceCreditLoader(Handler h){
			 mHandler=h;
		}
	
		public void run(){
			
			balanceCreditResponse=runJSONParser();
			Message msg=mHandler.obtainMessage();
			Bundle b=new Bundle();
			b.putInt("total", -1); 
			msg.setData(b);
			mHandler.sendMessage(msg);
	
		}
		    
		/**
		 * Posts a BalanceCredit action for the user as UTF-8 JSON to Settings.ServiceURL, using
		 * Settings.RequestTimeOut for both connect and read, then parses the reply with Gson. A
		 * missing entity, a body that Gson parses to null, or any exception all yield a freshly
		 * constructed response, so the handler never receives null.
		 */
		public clsBalanceCreditResponse runJSONParser()
		{
			clsBalanceCreditResponse loadResp = null;
			try
			{		// Create the JSON Object here
				Gson gson=new Gson();
				loadResp=new clsBalanceCreditResponse();
				
				req.arguments=new Hashtable<>();
				req.arguments.put("UserId", Settings.UserId);	
				req.Action="BalanceCredit";
				req.Controller="User";
				String postMessage=gson.toJson(req);		 
			
				HttpParams httpParams = new BasicHttpParams();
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
		        	loadResp = gson.fromJson(result, clsBalanceCreditResponse.class); 
		        	if (loadResp == null) loadResp = new clsBalanceCreditResponse();
					instream.close();
				}
			   
			}
			catch (Exception e){ 	
				loadResp=new clsBalanceCreditResponse();
			}
			return loadResp;
		}
		    
		/**
		 * Joins the lines with a "\n" after each, decoding with the platform default charset. An
		 * IOException returns the partial text, and the stream is closed in the finally block.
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
	final Handler BalanceCreditHandler = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	// Skips every view update once the activity is finishing, since the loader can outlive
	    	// the screen.
	    	if (isFinishing()) return;
	    	progressBar.setVisibility(View.GONE);
	    	int total = msg.getData().getInt("total");
	    	// The loader always sends -1, so the outcome depends only on APIError: when it is
	    	// null, nothing but the progress bar changes, and no alert, label or value appears.
	    	if(total<=0 && balanceCreditResponse.APIError!=null)
	    	 {
	    		 if(balanceCreditResponse.APIError.ErrorMessage!=null)
	        	 {
	        		 // Error code 999 signs the user out through settings.signoutAndExit, and the
	        		 // alert with the server message is still built and shown afterwards.
	        		 if (balanceCreditResponse.APIError.ErrorCode == 999) {
							settings.signoutAndExit(BalanceCredit_Act.this);
						}
	        		 AlertDialog Alert=new AlertDialog.Builder(BalanceCredit_Act.this).create();
	        		 Alert.setMessage(balanceCreditResponse.APIError.ErrorMessage);
	        		 Alert.setButton("OK", new DialogInterface.OnClickListener() {
	        			 public void onClick(DialogInterface dialog, int which) { 		 	
	        			 return;				    			       
	        		 } }); 					
	        		 Alert.show();
				 }
	    		 else if(balanceCreditResponse.balanceCredit==null)
	    		 {
	    			 noDataLabelTextView.setVisibility(View.VISIBLE);
	    		 }
	    		 else{	    			
	    			// Each count is shown as a whole number followed by " Points", so a PromoPoint
	    			// of 25 reads "25 Points"; Total is displayed as received and is not summed
	    			// here.
	    			clsBalanceCredit balanceCredit=balanceCreditResponse.balanceCredit;
	    			promoTextView.setText(Integer.toString(balanceCredit.PromoPoint)+" Points");
	    			purchasePointTextView.setText(Integer.toString(balanceCredit.PurchasedPoint)+" Points");
	    			cancelledTripTextView.setText(Integer.toString(balanceCredit.CancelledTrip)+" Points");
	    			successfulTripTextView.setText(Integer.toString(balanceCredit.SuccessfulTrip)+" Points");
	    			notAvailableTextView.setText(Integer.toString(balanceCredit.NotAvailable)+" Points");
	    			referralPointTextView.setText(Integer.toString(balanceCredit.ReferralPoint)+" Points");
	    			redeemPointTextView.setText(Integer.toString(balanceCredit.RedeemPoint)+" Points");
		    		totalTextView.setText(Integer.toString(balanceCredit.Total)+" Points");
	    		 }
	    	}
	    }
	};
}
