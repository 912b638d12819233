/*
 * Verifies a one-time password, or asks the server to resend it, by posting JSON requests from
 * worker threads and handling the replies on the main thread. A click on the authentication button
 * or a call to ResendOTP starts a thread. The thread builds a clsLoginRequest, posts it to
 * Settings.ServiceURL, parses the reply with Gson into a field and then sends a message to its
 * Handler. Each Handler reads that field, so the thread must write the field before it sends the
 * message. Success stores the login state and opens Change_Profile_Act, while the Back key clears
 * that state and returns to Login_Act.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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

/**
 * Screen where the user enters a one-time password sent for the account named by the "Username"
 * intent extra. Verifying it marks the user logged in and opens Change_Profile_Act; resending it
 * posts a "ResendOTP" request for Settings.UserId.
 */
public class OTPActivity extends clsBase {
    /**
     * Filled from the "Username" intent extra at the end of onCreate and sent as the "Username"
     * argument of the verification request.
     */
    private String UserName = "";
    private EditText txtPassword;
    /**
     * Copied from the text box on each click before the worker starts, so the thread sends the
     * value typed at that moment.
     */
    private String Password = "";
    /**
     * Written by OTPLoader on its worker thread and read by handler once the message arrives; the
     * loader never stores null here.
     */
    private clsLoginResponse otpResponse;
    /**
     * Made visible when a request starts and hidden by both handlers when a reply message arrives.
     */
    ProgressBar ProgressBarOTP;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_authentication);
        Intent myIntent = getIntent();
        ProgressBarOTP = (ProgressBar) findViewById(R.id.ProgressBarOTP);
        // Tints the spinner by multiplying its drawable with black.
        ProgressBarOTP.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        Button btn = (Button) this.findViewById(R.id.AuthenticationButton);
        txtPassword = (EditText) this.findViewById(R.id.One_Time_Pwd);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Password = txtPassword.getText().toString();
                // When checkInternetConnection returns false nothing starts and the spinner stays
                // hidden.
                if (checkInternetConnection()) {
                    ProgressBarOTP.setVisibility(View.VISIBLE);
                    // Each click starts a new OTPLoader, and every such thread overwrites
                    // otpResponse with its own reply.
                    OTPLoader ldr = new OTPLoader(handler);
                    ldr.start();
                }
            }
        });

        // Read after the listener is attached; clicks are handled only after onCreate returns, so
        // UserName is already set when a loader reads it.
        UserName = myIntent.getStringExtra("Username");
    }
    /**
     * Holds the most recent resend thread; a new call replaces the reference without stopping an
     * earlier thread.
     */
    ResendOTPLoader resendOTPLoader;
    /**
     * Starts the resend request on a worker thread when a connection is reported, and otherwise
     * returns without showing the spinner.
     */
    public void ResendOTP(View view) {
        if (checkInternetConnection()) {
            ProgressBarOTP.setVisibility(View.VISIBLE);
            resendOTPLoader = new ResendOTPLoader(ResendOTPHandler);
            resendOTPLoader.start();
        }

    }

    /**
     * Worker thread for the "ResendOTP" request; it stores its result in otpStatusResponse and
     * then notifies ResendOTPHandler.
     */
    private class ResendOTPLoader extends Thread {
        Handler mHandler;

        ResendOTPLoader(Handler h) {
            mHandler = h;
        }

        public void run() {
            // The field is assigned before the message is sent, so ResendOTPHandler on the main
            // thread reads this reply.
            otpStatusResponse = runJSONParser();

            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            // Every loader in this class sends -1, so the handlers always take their total <= 0
            // branch.
            b.putInt("total", -1);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        /**
         * Never returns null on an exception or an empty entity: both give a fresh
         * clsOTPStatusResponse with no APIError, and so does an empty body.
         */
        public clsOTPStatusResponse runJSONParser() {
            clsOTPStatusResponse response;
            try {
                Gson gson = new Gson();

                response = new clsOTPStatusResponse();

                clsLoginRequest req = new clsLoginRequest();

                req.arguments = new Hashtable<String, String>();
                // Only Settings.UserId is sent, so the resend is for the stored user id rather
                // than for UserName.
                req.arguments.put("UserId", Settings.UserId);
                req.Action = "ResendOTP";
                req.Controller = "User";
                // Gson turns the request into a JSON object holding the arguments map, Action and
                // Controller.
                String postMessage = gson.toJson(req);

                HttpParams httpParams = new BasicHttpParams();

                // The same Settings.RequestTimeOut value, in milliseconds, bounds both connecting
                // and each wait for response data.
                HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
                HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);

                // A new client is built for every request, so no connection state is shared
                // between calls.
                DefaultHttpClient client = new DefaultHttpClient(httpParams);
                HttpPost post = new HttpPost(Settings.ServiceURL);
                post.setHeader("Content-type", "application/json");
                post.setHeader("Accept", "application/json");
                post.setEntity(new StringEntity(postMessage, "UTF-8"));
                // A timeout or network failure here throws and lands in the catch block below.
                HttpResponse resp = client.execute(post);
                HttpEntity entity = resp.getEntity();

                // A reply with no entity keeps the fresh response created above.
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    String result = convertStreamToString(instream);
                    response = gson
                            .fromJson(result, clsOTPStatusResponse.class);
                    if (response == null) response = new clsOTPStatusResponse();
                    instream.close();

                }
            } catch (Exception e) {
                // Malformed JSON also ends here, because Gson's syntax errors are runtime
                // exceptions caught by this block.
                response = new clsOTPStatusResponse();

            }

            return response;
        }

        /**
         * Reads the body line by line and appends "\n" after each line, so a body "{}" comes back
         * as "{}\n"; the stream is closed in finally.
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
                // On a read error the text read so far is returned.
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
     * Written by ResendOTPLoader before it sends its message and read only by ResendOTPHandler.
     */
    clsOTPStatusResponse otpStatusResponse;

    /**
     * Created without a Looper argument while the activity is constructed, so it is bound to the
     * main thread and may touch views.
     */
    final Handler ResendOTPHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing, a late reply is dropped without touching any view.
            if (isFinishing()) return;
            ProgressBarOTP.setVisibility(View.GONE);
            int total = msg.getData().getInt("total");

            // A response with no APIError, such as the empty default built on exceptions, is
            // reported as a failed request.
            if (total <= 0) {
                if (otpStatusResponse.APIError == null) {
                    displayAlert("", "Couldn't process your request, try after sometime.");
                }
                else {
                    // An APIError with no message counts as success: the user gets a toast and
                    // stays on this screen.
                    if (otpStatusResponse.APIError.ErrorMessage == null) {
                        Toast.makeText(getApplicationContext(), "OTP has been resent to your email address", Toast.LENGTH_LONG). show();
                    }
                    else {
                        // For ErrorCode 999 signoutAndExit runs first, and the alert below is
                        // still created and shown afterwards.
                        if (otpStatusResponse.APIError.ErrorCode == 999) {
                            settings.signoutAndExit(OTPActivity.this);
                        }
                        AlertDialog Alert = new AlertDialog.Builder(OTPActivity.this).create();
                        Alert.setMessage(otpStatusResponse.APIError.ErrorMessage);
                        // The OK button only closes the dialog.
                        Alert.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        Alert.show();
                    }
                }
            }
        }
    };


    /***
     * main handler method
     * */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            ProgressBarOTP.setVisibility(View.GONE);
            int total = msg.getData().getInt("total");

            // As in the resend handler, a missing APIError is treated as a failed request; success
            // needs an APIError object with a null message.
            if (total <= 0) {
                if (otpResponse.APIError == null) {
                    displayAlert("", "Couldn't process your request, try after sometime.");
                }
                //if user login failed
                else if (otpResponse.APIError.ErrorMessage != null) {
                    // As in the resend handler, signoutAndExit runs and the alert is still shown
                    // after it.
                    if (otpResponse.APIError.ErrorCode == 999) {
                        settings.signoutAndExit(OTPActivity.this);
                    }
                    AlertDialog Alert = new AlertDialog.Builder(OTPActivity.this).create();
                    Alert.setTitle("Authentication Failed");
                    Alert.setMessage(otpResponse.APIError.ErrorMessage);
                    Alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    Alert.show();
                } else {

                    Toast.makeText(getApplicationContext(), "Onetime password has been verified", Toast.LENGTH_LONG). show();

                    // On success KeepLoggedIn is cleared, IsLoggedIn is set, the static
                    // ISOTPAuthenticationDone flag is raised and the UserId of the first User
                    // entry is saved.
                    settings.setBoolean("KeepLoggedIn", false);
                    settings.setBoolean("IsLoggedIn", true);
                    Settings.ISOTPAuthenticationDone = true;
                    settings.setString("UserId", otpResponse.User[0].UserId);

                    Intent i = new Intent(OTPActivity.this, Change_Profile_Act.class);
                    // Request code 0; this activity is not finished, so it stays beneath
                    // Change_Profile_Act.
                    startActivityForResult(i, 0);

                }
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    /**
     * class - OTP verification loader
     */
    private class OTPLoader extends Thread {

        Handler mHandler;

        /** constructor #1 */
        OTPLoader(Handler h) {
            mHandler = h;
        }

        public void run() {
            // otpResponse is assigned before sendMessage, so handler reads this reply or a later
            // one.
            otpResponse = runJSONParser();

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
        public clsLoginResponse runJSONParser() {
            clsLoginResponse response;
            try {
                Gson gson = new Gson();

                //initialize login request object
                clsLoginRequest req = new clsLoginRequest();

                response = new clsLoginResponse();

                req.arguments = new Hashtable<String, String>();
                // Sends the user name from the intent together with the password captured at click
                // time.
                req.arguments.put("Username", UserName);
                req.arguments.put("Password", Password);
                // The Action names verification; the rest of the request is built as in the resend
                // loader.
                req.Action = "OnetimeAuthentication";

                req.Controller = "User";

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
                    response = gson.fromJson(result, clsLoginResponse.class);
                    if (response == null) response = new clsLoginResponse();
                    instream.close();
                }
            } catch (Exception ex) {
                // The message goes to standard output, and the reply becomes an empty
                // clsLoginResponse, which handler reports as a failed request.
                System.out.println(ex.getMessage());
                response = new clsLoginResponse();
            }

            return response;
        }
    }

    @Override
    protected void onResume()
    {
        // The inherited shouldResume flag is set to false before super.onResume(), so any read of
        // it during that call sees false.
        shouldResume = false;
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the stored login flags and the user id, then opens Login_Act.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            settings.setBoolean("IsLoggedIn", false);
            settings.setString("UserId", null);
            settings.setBoolean("IsRedirect", false);
            settings.setBoolean("KeepLoggedIn", false);

            Intent i = new Intent(this, Login_Act.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // CLEAR_TOP removes activities above an existing Login_Act in the task, and
            // NO_ANIMATION skips the transition.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // This screen finishes, and super.onKeyDown still runs afterwards for every key, Back
            // included.
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

}
