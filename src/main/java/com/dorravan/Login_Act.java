/*
 * Signs a user in: login() checks the typed username and password, then starts a LoginLoader
 * thread that posts them as JSON to Settings.ServiceURL and parses the reply with Gson into the
 * shared LoginResponse field. The thread then sends a message to handler, which runs on the UI
 * thread that created it, hides the progress bar, re-enables the button and reads LoginResponse to
 * show an error or to store the session and open the preference or one-time-password screen.
 * onResume skips this screen when a user id is set and the one-time-password check is done.
 */
package com.dorravan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Login_Act extends clsBase {

	// MEMBER VARIABLES
	String Username;
	String Password;
	LoginLoader ldr;
	ProgressBar ProgressBarLogin;
	CheckBox CheckBoxLoggedMe;
	EditText EditTextUsername;
	EditText EditTextPassword;
	ImageButton LoginButton;
	Button SignUpButton; 
	Button ForgotPasswordButton;
	/**
	 * Assigned on the loader thread just before its message is sent, then read only inside
	 * handler.
	 */
	clsLoginResponse LoginResponse;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.login);
        
        // Used by handler to store the login state and to sign out on error code 999.
        settings = new Settings(Login_Act.this);
        
        EditTextUsername = (EditText) findViewById(R.id.username);
        EditTextPassword = (EditText) findViewById(R.id.password);
        CheckBoxLoggedMe = (CheckBox) findViewById(R.id.CheckBoxLoggedMe);
        ProgressBarLogin = (ProgressBar) findViewById(R.id.ProgressBarLogin);
        // MULTIPLY with black tints the spinner dark.
        ProgressBarLogin.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        LoginButton = (ImageButton) findViewById(R.id.LoginButton);
        
        SignUpButton = (Button) findViewById(R.id.textView3);
        String mystring = "Sign up here";
        SpannableString content = new SpannableString(mystring);
        // The span covers the whole text, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);
        SignUpButton.setText(content);
        SignUpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Intent new_intent = new Intent(Login_Act.this, Signup_Act.class);
    				startActivityForResult(new_intent, 0);
                }
        });
        
        ForgotPasswordButton = (Button) findViewById(R.id.Forgot_Password);
        String mystr = "Forgot your password?";
        SpannableString con = new SpannableString(mystr);
        con.setSpan(new UnderlineSpan(), 0, mystr.length(), 0);
        ForgotPasswordButton.setText(con);
        ForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    Intent IntentForgotPassword = new Intent(Login_Act.this, ForgotPasswordActivity.class);
					startActivity(IntentForgotPassword);
            }
    });
    }
	
	@Override
	protected void onResume()
	{
		// A user already signed in and past the one-time-password check goes straight to
		// preferences, and finish() removes login from the back stack.
		if(Settings.UserId !=null && Settings.ISOTPAuthenticationDone)
		{
			Intent IntentUserPreference = new Intent(Login_Act.this, UserPreferenceActivity.class);
			startActivityForResult(IntentUserPreference, 0);
			finish();
		}
		// Login_Act clears the inherited flag, while MapView_Act sets it.
		shouldResume = false;
		super.onResume();
	}
	final Handler handler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	// A reply that arrives after the activity started finishing must not touch its views.
        	if (isFinishing()) return;
        	ProgressBarLogin.setVisibility(View.GONE);
        	LoginButton.setEnabled(true);
            // The only sender, LoginLoader.run, always puts -1, so the branch below runs for every
            // reply.
            int total = msg.getData().getInt("total");
            if (total <= 0) 
            {
            	// A reply without APIError, such as the empty one built after an exception, gets a
            	// generic message.
            	if(LoginResponse.APIError == null)
                {
                	displayAlert("", "Couldn't process your request, try after sometime.");
                }
                else
                {
                	// Code 999 signs out through settings; the checks below still run afterwards.
                	if(LoginResponse.APIError.ErrorCode == 999)
                	{
                		settings.signoutAndExit(Login_Act.this);
                	}
                	// An APIError with a message means the login failed; one without a message is
                	// taken as success in the else branch.
                	if(LoginResponse.APIError.ErrorMessage != null)
                		displayAlert("Login Failed", LoginResponse.APIError.ErrorMessage);
                	else
                	{
                		EditTextUsername.setText("");
                		EditTextPassword.setText("");
                		settings.setBoolean("IsLoggedIn", true);
                		// Expects at least one user in the reply, and at least one profile for the
                		// FirstName check below.
                		settings.setString("UserId", LoginResponse.User[0].UserId);
                		settings.setBoolean("IsRedirect", true);
                		if(CheckBoxLoggedMe.isChecked())
                		{
            				settings.setBoolean("KeepLoggedIn", true);
            			}
            			else
            			{
            				settings.setBoolean("KeepLoggedIn", false);
            			}
                		// A non-empty first name on the first profile marks the profile as
                		// created, e.g. "" gives false.
                		if(LoginResponse.User[0].UserProfiles[0].FirstName.length() > 0)
                		{
                			Settings.IsProfileCreated = true;
                		}
                		else
                		{
                			Settings.IsProfileCreated = false;
                		}
                		
                		// No one-time password means the user is fully signed in; otherwise the
                		// OTP screen gets the username and login stays on the stack.
                		if(LoginResponse.User[0].OnetimePassword == null)
                		{
                			Settings.ISOTPAuthenticationDone = true;
							Intent IntentUserPreference = new Intent(Login_Act.this, UserPreferenceActivity.class);
	        				startActivityForResult(IntentUserPreference, 0);
	        				finish();
                		}
                		else
                		{
                			Settings.ISOTPAuthenticationDone = false;
                			Intent IntentOTP = new Intent(Login_Act.this, OTPActivity.class);
        					IntentOTP.putExtra("Username", LoginResponse.User[0].UserName);
        					startActivity(IntentOTP);
                		}
                	}
                }
            }
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {	
    	return(super.onKeyDown(keyCode, event));
    }
	 
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return(false);
    }
    
    public void login(View v)
    {
    	// Nothing happens here when checkInternetConnection() returns false.
    	if(checkInternetConnection())
		{
			Username = EditTextUsername.getText().toString();
			Password = EditTextPassword.getText().toString();
			
			if(Username.length() == 0)
				displayAlert("Invalid","Please enter your username");
			else if(Password.length() == 0)
				displayAlert("Invalid","Please enter your password");
			else
			{
				// The button stays disabled until handler runs, so a single press starts a single
				// LoginLoader.
				LoginButton.setEnabled(false);
				ProgressBarLogin.setVisibility(View.VISIBLE);
				ldr = new LoginLoader(handler);
				ldr.start();
			}
		}
    }
    
    private class LoginLoader extends Thread
    {
        Handler mHandler;

        LoginLoader(Handler h) 
        {
            mHandler = h;
        }

        public void run() 
        {
        	// The network call runs here, off the UI thread.
        	LoginResponse = runJSONParser();
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("total", -1);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
        
        /**
         * Builds a request with Controller "User", Action "login" and the two arguments,
         * serializes it with Gson and posts it. It never returns null: any exception gives a fresh
         * clsLoginResponse, and a reply without an entity returns the one made before the call.
         */
        public clsLoginResponse runJSONParser() 
		{
			String postMessage = null;
			clsLoginRequest req;
			clsLoginResponse response = new clsLoginResponse();
			Gson gson;
			HttpClient client = null;
			HttpPost post = null;                                          
			
			try
			{
				// The values checked and captured on the UI thread in login() are the ones sent.
				String Username = Login_Act.this.Username;
    			String Password = Login_Act.this.Password;
    			
				gson = new Gson();
				req = new clsLoginRequest();
				response = new clsLoginResponse();
				
				req.arguments = new Hashtable<String,String>();
				req.arguments.put("Username", Username);      
				req.arguments.put("Password", Password);      
				
				req.Action = "login";
				req.Controller = "User";
				
				postMessage = gson.toJson(req);                            
				
				HttpParams httpParams = new BasicHttpParams();
				// The same Settings.RequestTimeOut, in milliseconds, limits both connecting and
				// waiting for data.
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);                                               
				client = new DefaultHttpClient(httpParams);                                       
				post = new HttpPost(Settings.ServiceURL);                      
				post.setHeader("Content-type", "application/json"); 
				post.setHeader("Accept", "application/json"); 
				 
				// The JSON body is sent encoded as UTF-8.
				post.setEntity(new StringEntity(postMessage, "UTF-8"));  
				              
				HttpResponse httpResponse = client.execute(post); 
				HttpEntity entity = httpResponse.getEntity(); 
				if (entity != null) 
				{	                
					InputStream instream = entity.getContent();    
					String result= convertStreamToString(instream);   	                
					// Gson returns null for an empty body, which is then answered as a failed request.
					response = gson.fromJson(result, clsLoginResponse.class);
					if (response == null) response = new clsLoginResponse();
					instream.close(); 
				}
			}
			catch(Exception e)
			{
				response = new clsLoginResponse();
			}
			
			return(response);
		}
        
        public String convertStreamToString(InputStream is) 
		{
			// Reads the stream line by line and closes it afterwards.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();

			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					// Each line gets a trailing "\n", so the result always ends with a newline;
					// Gson ignores that whitespace.
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				// On a read error, the text read so far is still returned.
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
    	 * Sends a GET to url with the same timeouts and returns a UTF-8 reader over the body, or
    	 * null after any exception; the caller must close the reader.
    	 */
    	public InputStreamReader getJSONData(String url) 
		{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
		    DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		    URI uri;
		    InputStreamReader data=null;
		    try {
		        uri = new URI(url);
		        HttpGet method = new HttpGet(uri);
		        HttpResponse response = httpClient.execute(method);
		        data = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    return data;
		}
    }
}
