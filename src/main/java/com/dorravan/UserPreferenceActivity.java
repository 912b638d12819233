/*
 * Acts as the user's home screen after login. onCreate clears a pending notification when the
 * screen is launched with a NotificationID extra, starts a BalancePointLoader thread to fetch the
 * point balance, and wires the offer-ride and need-ride buttons to their screens. The loader posts
 * a UserBalancePoint JSON request, stores the parsed reply in balancePointResponse and messages
 * BalancePointHandler, which then shows either the server's error or the balance text. onResume
 * redirects to login or to profile creation when either step is incomplete, and Back asks for
 * confirmation before signing out or moving the app to the background.
 */
package com.dorravan;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UserPreferenceActivity extends Tab_Act {
    Button offer_ride,need_ride;
    TextView balancePointTextView;
    ProgressBar progressBar;
    BalancePointLoader balancePointLoader;
    /**
     * Written by the loader thread and read by BalancePointHandler once the loader's message
     * arrives.
     */
    clsBalancePointResponse balancePointResponse;
    /**
     * Shared request object; each runJSONParser call resets its arguments and action fields.
     */
    clsLoginRequest req = new clsLoginRequest();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_preferance);

        LoadControls();

        offer_ride = (Button)findViewById(R.id.Offer_A_Ride);
        need_ride = (Button)findViewById(R.id.Need_A_Ride);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        balancePointTextView = (TextView) findViewById(R.id.BalancePointTextView);
        Bundle extras = getIntent().getExtras();
        // A NotificationID extra marks a launch from the notification: the notification counter is
        // reset, notification id 1 is cancelled and Settings.IsNotificationClear is set.
        if(extras != null && extras.get("NotificationID") != null){
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Settings.notification.number = 0;
            nm.cancel(1);
            Settings.IsNotificationClear = true;
        }
        // The balance load needs both a connection and a known UserId; otherwise the balance text
        // keeps its layout value.
        if(checkInternetConnection() && Settings.UserId != null)
        {
            progressBar.setVisibility(View.VISIBLE);
            balancePointLoader = new BalancePointLoader(BalancePointHandler);
            balancePointLoader.start();
        }
        offer_ride.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserPreferenceActivity.this ,Offer_Ride_Act.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });
        // CLEAR_TOP closes any activities above an existing instance of the need-ride screen, and
        // NO_HISTORY keeps that screen out of the back stack once the user leaves it.
        need_ride.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserPreferenceActivity.this ,Need_Ride_Act.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                startActivity(i);
            }
        });
    }

    /**
     * The checks run in order. Without OTP authentication the user goes to login; otherwise,
     * without a profile, the user goes to profile creation. In both cases this screen finishes,
     * and shouldResume and super.onResume() still run afterwards.
     */
    @Override
    protected void onResume() {
        if (!Settings.ISOTPAuthenticationDone) {
            Intent i = new Intent(this, Login_Act.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else if (!Settings.IsProfileCreated) {
            Intent intent = new Intent(this, Change_Profile_Act.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 0);
            finish();
        }
        shouldResume = true;
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Bound to the thread that constructs the activity, so handleMessage runs on the UI thread.
     */
    final Handler BalancePointHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has started finishing are ignored.
            if (isFinishing()) return;
            progressBar.setVisibility(View.GONE);
            int total = msg.getData().getInt("total");
            // The loader always sends -1, so this branch runs for each message.
            if (total <= 0) {
                // With no APIError, nothing is shown besides hiding the spinner. An APIError with
                // a message shows that message, and one without a message is treated as success
                // and the balance is displayed; for example, Points of 120 gives "Balance 120
                // Points".
                if (balancePointResponse.APIError != null) {
                    if (balancePointResponse.APIError.ErrorMessage != null) {
                        // Code 999 calls settings.signoutAndExit before the alert is shown.
                        if(balancePointResponse.APIError.ErrorCode==999)
                            settings.signoutAndExit(UserPreferenceActivity.this);
                        AlertDialog Alert = new AlertDialog.Builder(
                                UserPreferenceActivity.this).create();
                        Alert.setMessage(balancePointResponse.APIError.ErrorMessage);
                        Alert.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        Alert.show();
                    } else
                        balancePointTextView.setText("Balance "+ Integer.toString(balancePointResponse.balancePoint.Points)+ " Points");

                }
            }
        }
    };
    /**
     * Background thread that runs the blocking balance request and then messages the handler it
     * was given.
     */
    private class BalancePointLoader extends Thread {
        Handler mHandler;

        BalancePointLoader(Handler h) {
            mHandler = h;
        }

        public void run() {
            // The result is stored before the message is sent, so the handler reads this load's
            // result.
            balancePointResponse = runJSONParser();

            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("total", -1);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        /**
         * Posts a UserBalancePoint request for Settings.UserId as UTF-8 JSON to
         * Settings.ServiceURL, using Settings.RequestTimeOut for both the connect and read
         * timeouts, and parses the body with Gson. It never returns null: a missing entity keeps
         * the fresh default, a null parse is replaced, and any exception yields a new default
         * response.
         */
        public clsBalancePointResponse runJSONParser() {
            try {
                Gson gson = new Gson();


                clsBalancePointResponse response = new clsBalancePointResponse();

                // A fresh table is created on each call, so no stale argument is serialized.
                req.arguments = new Hashtable<String, String>();
                req.arguments.put("UserId", Settings.UserId);
                req.Action = "UserBalancePoint";
                req.Controller = "User";

                String postMessage = gson.toJson(req);
                HttpParams httpParams = new BasicHttpParams();

                HttpConnectionParams.setConnectionTimeout(httpParams,
                        Settings.RequestTimeOut);
                HttpConnectionParams.setSoTimeout(httpParams,
                        Settings.RequestTimeOut);
                DefaultHttpClient client = new DefaultHttpClient(httpParams);

                HttpPost post = new HttpPost(Settings.ServiceURL);
                post.setHeader("Content-type", "application/json");
                post.setHeader("Accept", "application/json");
                post.setEntity(new StringEntity(postMessage, "UTF-8"));
                HttpResponse Response = client.execute(post);

                HttpEntity httpEntity = Response.getEntity();
                if (httpEntity != null) {
                    InputStream is = httpEntity.getContent();
                    String postResult = convertStreamToString(is);
                    response = gson.fromJson(postResult,
                            clsBalancePointResponse.class);
                    if (response == null) response = new clsBalancePointResponse();
                    is.close();
                }

                return response;
            } catch (Exception ex) {
                return new clsBalancePointResponse();
            }
        }

        /**
         * Joins the lines of the stream, ending each with a newline. On IOException the stack
         * trace is printed and the text read so far is returned, and the stream is closed in
         * finally either way.
         */
        public String convertStreamToString(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is));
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
     * Opens the recharge page in whichever app handles ACTION_VIEW for that address.
     */
    public void gotoRecharge(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ridesharehub.example/recharge_account.php"));
        startActivity(browserIntent);
    }
    /**
     * Each of these methods takes the clicked View, ignores it, and starts one screen.
     */
    public void gotoCarpoolDemo(View view){
        Intent intent = new Intent(this, CarpoolDemo_Act.class);
        startActivity(intent);
    }
    public void loadCurrentRide(View view){
        Intent intent = new Intent(this, Active_Pool_Act.class);
        startActivity(intent);
    }
    /**
     * Back opens a confirmation dialog and is consumed, so the screen stays until the user
     * answers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
                    this);
            myAlertDialog
                    .setMessage("Are you sure want to close RideShareHub?");

            myAlertDialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            // Yes signs out and finishes only when KeepLoggedIn is off; in both
                            // cases moveTaskToBack(true) then sends the whole task to the
                            // background.
                            if (!Settings.KeepLoggedIn) {
                                settings.signout();
                                finish();
                            }
                            moveTaskToBack(true);
                        }
                    });

            myAlertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {

                        // Cancel only closes the dialog.
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });
            myAlertDialog.show();
            return true;
        }
        // Keys other than Back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

}
