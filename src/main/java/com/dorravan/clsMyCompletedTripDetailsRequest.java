/*
 * Callers fill _UserId and _PoolDetail, may set a listener, then call Execute with the portal URL.
 * Execute starts a SubmitPoolLoader thread that turns _PoolDetail into JSON text and posts it as
 * the PoolDetail argument. The thread stores the parsed answer in submitPoolResponse and then
 * messages SubmitPoolHandler. That handler runs on the main looper and calls the listener only on
 * success; a failure calls nothing.
 */
package com.dorravan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Settles a driver's completed trip: posts "SubmitPool" with the OTP (or "" for not available) of
 * each co-rider by TripDetailId, and tells the listener on the main thread when it succeeded.
 */
public class clsMyCompletedTripDetailsRequest {

	public String _UserId;
	/**
	 * Read on the loader thread while the request is built, so entries added after Execute may not
	 * be sent.
	 */
	public Hashtable<String, String> _PoolDetail = new Hashtable<String, String>();
	clsCarpoolTripSubmissionListner listner;
	/**
	 * Set by the loader thread just before it sends the message that makes the handler read it.
	 */
	clsUserRateResponse submitPoolResponse;

	public interface clsCarpoolTripSubmissionListner {
		void onCarpoolTripSubmission(clsUserRateResponse carpoolTripSubmissionResponse);
	}

	public void setOnCarpoolTripSubmissionListner(clsCarpoolTripSubmissionListner l) {
		listner = l;
	}

	/**
	 * Bound explicitly to the main looper, so the listener runs on the UI thread even when this
	 * object is built on another thread.
	 */
	final Handler SubmitPoolHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			// Success means a parsed APIError without a message; a failed call leaves APIError
			// null and is ignored, as is any result when no listener is set.
			if (total <= 0 && submitPoolResponse.APIError != null
					&& submitPoolResponse.APIError.ErrorMessage == null && listner != null) {
				listner.onCarpoolTripSubmission(submitPoolResponse);
			}
		}
	};

	/**
	 * Each call starts its own thread and sends its own POST.
	 */
	public void Execute(String url) {
		new SubmitPoolLoader(SubmitPoolHandler, url).start();
	}

	private class SubmitPoolLoader extends Thread {
		Handler mHandler;
		String mUrl;

		SubmitPoolLoader(Handler h, String url) {
			mHandler = h;
			mUrl = url;
		}

		public void run() {
			submitPoolResponse = runJSONParser();
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public clsUserRateResponse runJSONParser() {
			try {
				Gson gson = new Gson();
				clsUserRateResponse response = new clsUserRateResponse();
				JsonObject poolDetail = new JsonObject();
				// Flattens the table into a JSON object, e.g. {"17":"4821","18":""}; its text
				// becomes one string argument, so it appears escaped inside the request body.
				for (Map.Entry<String, String> entry : _PoolDetail.entrySet())
					poolDetail.addProperty(entry.getKey(), entry.getValue());

				clsLoginRequest req = new clsLoginRequest();
				req.arguments = new Hashtable<String, String>();
				// A null _UserId makes Hashtable.put throw, and the catch returns an empty
				// response.
				req.arguments.put("UserId", _UserId);
				req.arguments.put("PoolDetail", poolDetail.toString());
				req.Action = "SubmitPool";
				req.Controller = "User";

				String postMessage = gson.toJson(req);
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(httpParams, Settings.RequestTimeOut);
				DefaultHttpClient client = new DefaultHttpClient(httpParams);

				HttpPost post = new HttpPost(mUrl);
				post.setHeader("Content-type", "application/json");
				post.setHeader("Accept", "application/json");
				post.setEntity(new StringEntity(postMessage, "UTF-8"));
				HttpResponse Response = client.execute(post);

				HttpEntity httpEntity = Response.getEntity();
				if (httpEntity != null) {
					InputStream is = httpEntity.getContent();
					String postResult = convertStreamToString(is);
					response = gson.fromJson(postResult, clsUserRateResponse.class);
					// Gson returns null for an empty body; the bare replacement lets the handler
					// read APIError without a null check.
					if (response == null) response = new clsUserRateResponse();
					is.close();
				}
				return response;
			} catch (Exception ex) {
				// Any failure yields APIError null, which the handler treats as failure.
				return new clsUserRateResponse();
			}
		}

		/**
		 * Joins the lines with "\n" after each one and closes the stream whether or not reading
		 * fails.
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
