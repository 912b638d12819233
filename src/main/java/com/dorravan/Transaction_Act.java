/*
 * Shows the signed-in user's recent transactions. When a connection is available, onCreate starts
 * a TransactionLoader thread, which posts a JSON request for the RecentTransaction action, parses
 * the reply with Gson into transactionResponse and then messages TransactionHandler. The handler
 * hides the spinner and picks one of four outcomes: a generic failure alert, the server's error
 * message, the no-data label, or a list backed by TransactionListAdapter. The thread and the
 * handler share transactionResponse, and each adapter stores its data in the outer field lst,
 * which all adapter methods read. Each list row shows the transaction's date split into day and
 * time, its type and its points.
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

public class Transaction_Act extends Tab_Act {
    /**
     * Written by the loader thread and read by TransactionHandler once the loader's message
     * arrives; runJSONParser never returns null, so it is non-null from then on.
     */
    clsTransactionResponse transactionResponse;
    TransactionLoader transactionLoader;
    ProgressBar progressBar;
    TextView noDataLabelTextView;
    ListView lv;
    /**
     * Reused request object; runJSONParser replaces its arguments table and sets its action fields
     * on every call before serializing it.
     */
    clsLoginRequest req = new clsLoginRequest();
    /**
     * Set by each TransactionListAdapter constructor and read by every adapter method, so the
     * adapter built most recently decides what all adapters show.
     */
    clsTransactionResponse lst;
    /**
     * Holds the response last handed to the list; it starts as an empty response.
     */
    clsTransactionResponse resp = new clsTransactionResponse();
    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to that thread's looper and handleMessage runs there rather than on the loader thread.
     */
    final Handler TransactionHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A message that arrives after the activity has started finishing is dropped, so no
            // dialog is shown on a closing window.
            if (isFinishing()) return;
            progressBar.setVisibility(View.GONE);
            int total = msg.getData().getInt("total");
            // The loader always sends total as -1, so this branch runs for every message; getInt
            // would give 0 for a missing key, which also passes.
            if (total <= 0) {
                // The checks run in order: no APIError gives the generic alert, and an APIError
                // with a message shows that message. Only an APIError without a message falls
                // through to the transaction checks.
                if (transactionResponse.APIError == null) {
                    displayAlert("",
                            "Couldn't process your request, try after sometime.");
                } else if (transactionResponse.APIError.ErrorMessage != null) {
                    // Error code 999 calls settings.signoutAndExit first; the alert is still built
                    // and shown afterwards.
                    if(transactionResponse.APIError.ErrorCode==999)
                        settings.signoutAndExit(Transaction_Act.this);
                    AlertDialog Alert = new AlertDialog.Builder(
                            Transaction_Act.this).create();
                    Alert.setMessage(transactionResponse.APIError.ErrorMessage);
                    // The OK button only dismisses the dialog.
                    Alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    Alert.show();
                } else if (transactionResponse.transaction == null)
                    noDataLabelTextView.setVisibility(View.VISIBLE);
                else {
                    resp = transactionResponse;
                    // This first adapter only measures the row count; setAdapter below gets a
                    // second instance built from the same response, and both constructors point
                    // lst at resp.
                    TransactionListAdapter adp = new TransactionListAdapter(resp,
                            getBaseContext());
                    // With zero transactions the list keeps its previous state and the no-data
                    // label is not shown.
                    if (adp.getCount() > 0) {
                        lv.setVisibility(View.VISIBLE);
                        noDataLabelTextView.setVisibility(View.GONE);
                        lv.setAdapter(new TransactionListAdapter(resp,
                                getBaseContext()));
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transaction);
        MoreTabButton = (Button) findViewById(R.id.MoreBtn);
        MoreTabButton.setBackgroundResource(R.drawable.tab44);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // MULTIPLY with black tints the spinner's indeterminate drawable dark.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        noDataLabelTextView = (TextView) findViewById(R.id.NoDataLabel);
        lv = (ListView) findViewById(R.id.Main_List);
        titleRelativeLayout = (LinearLayout) findViewById(R.id.RelativeLayout02);

        // Tapping the title bar goes to the user preference screen through goToUserPreference.
        titleRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToUserPreference();
            }
        });

        // Without a connection no loader starts and the spinner keeps its layout visibility;
        // LoadControls still runs.
        if (checkInternetConnection()) {
            progressBar.setVisibility(View.VISIBLE);
            transactionLoader = new TransactionLoader(
                    TransactionHandler);
            transactionLoader.start();
        }

        LoadControls();
    }

    @Override
    protected void onResume() {
        // shouldResume is set before super.onResume(), so any read of it in the inherited resume
        // logic sees true.
        shouldResume = true;
        super.onResume();
    }

    /**
     * Background thread that runs the blocking HTTP request off the UI thread and then notifies
     * the handler passed to it.
     */
    private class TransactionLoader extends Thread {
        Handler mHandler;

        TransactionLoader(Handler h) {
            mHandler = h;
        }

        public void run() {
            // The result is stored before the message is sent, so the handler reads this load's
            // result when the message arrives.
            transactionResponse = runJSONParser();

            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("total", -1);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        /**
         * Builds a RecentTransaction request for Settings.UserId, posts it as UTF-8 JSON to
         * Settings.ServiceURL and parses the body into a clsTransactionResponse. It never returns
         * null: a missing entity leaves the fresh default response, a null Gson result is replaced
         * by a new one, and any exception returns a new default response.
         */
        public clsTransactionResponse runJSONParser() {
            try {
                Gson gson = new Gson();


                clsTransactionResponse response = new clsTransactionResponse();

                // A new table is created on each call, so no argument from an earlier request is
                // sent again.
                req.arguments = new Hashtable<String, String>();

                req.arguments.put("UserId", Settings.UserId);

                req.Action = "RecentTransaction";
                req.Controller = "User";

                String postMessage = gson.toJson(req);
                HttpParams httpParams = new BasicHttpParams();

                // Both the connect timeout and the socket read timeout use
                // Settings.RequestTimeOut, in the milliseconds that HttpConnectionParams expects.
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        Settings.RequestTimeOut);
                HttpConnectionParams.setSoTimeout(httpParams,
                        Settings.RequestTimeOut);
                HttpClient client = new DefaultHttpClient(httpParams);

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
                            clsTransactionResponse.class);
                    if (response == null) response = new clsTransactionResponse();
                    is.close();
                }

                return response;
            } catch (Exception ex) {
                return new clsTransactionResponse();
            }
        }

        /**
         * Reads the stream line by line and appends a newline after every line, so a two-line body
         * without a trailing break comes back with each line ending in a newline. An IOException
         * is printed and the text read so far is returned; the stream is closed in finally either
         * way.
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
     * Adapts lst.transaction to list rows; getCount and the row methods expect lst.transaction to
     * be non-null.
     */
    final class TransactionListAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public TransactionListAdapter(clsTransactionResponse resp, Context contxt) { // Pass in the context and the response
            lst = resp;
            mInflater = (LayoutInflater) contxt
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // This throws NullPointerException when the response has no transaction array; the
            // handler checks for null before it builds an adapter.
            return lst.transaction.length; // Return the size of the array
        }

        @Override
        public long getItemId(int position) {

            // The row id is PointId parsed as a decimal int; a non-numeric or out-of-range value
            // throws NumberFormatException.
            return Integer.parseInt(lst.transaction[position].PointId);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View v = mInflater.inflate(R.layout.transaction_rowitem, parent,
                    false);
            TextView date;

            Date mSqlTime = null;
            // The server date is expected as year-month-day followed by hours:minutes:seconds in
            // 24-hour time. It is reformatted as day-month-year on one line and the time on a
            // second line.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");

            try {
                mSqlTime = dateFormat.parse(lst.transaction[position].Date
                        .toString());

            } catch (ParseException e) {

                e.printStackTrace();
            }

            // The date cell is left unset when the date could not be parsed
            if (mSqlTime != null) {
                SimpleDateFormat mDate = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat mTime = new SimpleDateFormat("HH:mm:ss");
                String mStrday = mDate.format(mSqlTime);
                String mStrTime = mTime.format(mSqlTime);
                date = (TextView) v.findViewById(R.id.DateTextView);

                date.setText(mStrday + "\n" + mStrTime);
            }
            ((TextView) v.findViewById(R.id.TransactionTypeTextView))
                    .setText(lst.transaction[position].TransactionType);
            ((TextView) v.findViewById(R.id.PointTextView))
                    .setText(lst.transaction[position].Points + " Points");

            return v;
        }

        /**
         * Returns null for a position at or past the end of the array instead of throwing; a
         * negative position still throws.
         */
        @Override
        public Object getItem(int position) {
            // Return the item for this position

            return position < lst.transaction.length ? lst.transaction[position]
                    : null;
        }
    }


}
