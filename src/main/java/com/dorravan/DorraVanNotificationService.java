package com.dorravan;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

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

/**
 * Background service that fetches the user's notification counts from the server on each start
 * command and, when a response arrives, updates the counters in Settings and posts a single status
 * bar notification.
 */
public class DorraVanNotificationService extends Service {

	clsMessageResponse messageResponse;
	MessageLoader ldr;

	/**
	 * Runs on the thread that created the service, so the UI-facing work here happens after
	 * MessageLoader has stored its result in messageResponse.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			// MessageLoader always sends -1, so this branch runs once per completed fetch, whether
			// the request succeeded or failed.
			if (total == -1) /* We are Done */
			{
				// A failed request yields a fresh clsMessageResponse and an error answer has no
				// Response, so this test decides whether anything from the server is used at all.
				if (messageResponse.APIError != null && messageResponse.Response != null) {

					if (messageResponse.Response.Message != null) {
						// Counters and the local broadcast are updated before the empty message
						// check, so listeners see new counts even when no notification is shown.
						updateNotificationCounts(
								messageResponse.Response.SentNotification,
								messageResponse.Response.ReceivedNotification,
								messageResponse.Response.CompletedPoolNotification,
								messageResponse.Response.CancelledPoolNotification,
								messageResponse.Response.RejectedPoolNotification,
								messageResponse.Response.AcceptedPoolNotification);

						// An empty message means counts changed but nothing needs announcing, so
						// the status bar notification is skipped.
						if (messageResponse.Response.Message.equals(""))
							return;
					}

					// Build the DorraVan notification.

					String ns = Context.NOTIFICATION_SERVICE;

					NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

					int icon = R.drawable.launcher_icon;
					CharSequence tickerText = "DorraVan";
					long when = System.currentTimeMillis();
					
					// One Notification object is reused across fetches and kept in Settings, so
					// later calls update it rather than build a new one.
					if (Settings.notification == null) {
						
						Settings.notification = new Notification(icon, tickerText, when);
						
					}
					Notification notification = Settings.notification;

					Context context = getApplicationContext();
					CharSequence contentTitle = "DorraVan Notification";
					// The total sums five Settings counters, which ReceivedNotifications already
					// includes cancelled and accepted counts (see updateNotificationCounts).
					// For example 1 sent, 2 received, 0 completed, 0 confirmed and 1 rejected
					// shows "You have 4 unread notifications".
					CharSequence contentText = "You have "
							+ Integer.toString(Settings.SentNotifications
									+ Settings.ReceivedNotifications
									+ Settings.CompletedPoolNotifications
									+ Settings.ConfirmedPoolNotification
									+ Settings.RejectPoolNotification)
							+ " unread notifications from DorraVan.";

					Intent notificationIntent = new Intent(
							DorraVanNotificationService.this,
							UserPreferenceActivity.class);
					
					notificationIntent.putExtra("TripId",
							messageResponse.Response.TripId);
					
					notificationIntent.putExtra("RideId",
							messageResponse.Response.RideId);
					
					notificationIntent.putExtra("NotificationID","1");
					
					notificationIntent.putExtra("SentNotification", messageResponse.Response.SentNotification);
					notificationIntent.putExtra("ReceivedNotification", messageResponse.Response.ReceivedNotification);
					notificationIntent.putExtra("CompletedPoolNotification", messageResponse.Response.CompletedPoolNotification);

					// An existing matching PendingIntent is reused with this fetch's extras, so
					// TripId and RideId are the newest ones.
					PendingIntent contentIntent = PendingIntent.getActivity(
							context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(context, contentTitle,
							contentText, contentIntent);

					notification.defaults = Notification.DEFAULT_ALL;

					// The badge number must match the sum in contentText, so the two expressions
					// must be changed together.
					notification.number = Settings.SentNotifications
							+ Settings.ReceivedNotifications
							+ Settings.CompletedPoolNotifications
							+ Settings.ConfirmedPoolNotification
							+ Settings.RejectPoolNotification;

					// Fixed id 1 replaces any earlier DorraVan notification instead of stacking
					// a new one.
					mNotificationManager.notify(1, notification);

				}// If Ends.

			}// if ends

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public class MyBinder extends Binder {
		DorraVanNotificationService getService() {
			return DorraVanNotificationService.this;
		}
	}

	/**
	 * Copies server counts into Settings and tells local listeners through the
	 * "NotificationServiceUpdate" broadcast. ReceivedNotifications merges received, cancelled and
	 * accepted counts, e.g. 2 + 1 + 3 = 6.
	 */
	private void updateNotificationCounts(int SentNotification,
			int ReceivedNotification, int CompletedPoolNotification,
			int CancelledPoolNotification, int RejectedPoolNotification,
			int AcceptedPoolNotification) {

		Settings.SentNotifications = SentNotification;

		Settings.ReceivedNotifications = ReceivedNotification
				+ CancelledPoolNotification + AcceptedPoolNotification;

		Settings.CompletedPoolNotifications = CompletedPoolNotification;

		Settings.RejectPoolNotification = RejectedPoolNotification;

		Settings.AcceptPoolNotification = AcceptedPoolNotification;
		
		Intent intent = new Intent("NotificationServiceUpdate");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Constructing Settings is relied on to load the stored user, so UserId is checked again
		// afterwards.
		if (Settings.UserId == null) {
			new Settings(getApplicationContext());
		}

		// Without a user or a connection no thread is started and the handler never runs for this
		// start.
		if (Settings.UserId != null && checkInternetConnection()) {

			ldr = new MessageLoader(handler);
			ldr.start();

		}

		// Not sticky, so the system will not restart the service by itself after killing it.
		return Service.START_NOT_STICKY;
	}

	public boolean checkInternetConnection() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// test for connectivity
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Worker thread that performs the blocking HTTP call off the main thread and then posts the
	 * result back through the handler.
	 */
	private class MessageLoader extends Thread {
		@SuppressLint("HandlerLeak") Handler mHandler;

		MessageLoader(Handler h) {
			mHandler = h;
		}

		public void run() {

			// messageResponse is written here and read on the handler thread; the message posted
			// afterwards orders the read after this write.
			messageResponse = runJSONParser();

			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("total", -1);
			msg.setData(b);
			mHandler.sendMessage(msg);

		}// run Ends

		/**
		 * Posts a getNotification request for the current UserId. Any exception, and a response
		 * without an entity, gives an empty clsMessageResponse rather than null.
		 */
		public clsMessageResponse runJSONParser() {
			clsMessageResponse messageResponse;
			try {
				Gson gson = new Gson();
				clsLoginRequest req = new clsLoginRequest();

				req.arguments = new Hashtable<String, String>();

				req.arguments.put("UserId",Settings.UserId);

				req.Action = "getNotification";
				req.Controller = "User";
				String postMessage = gson.toJson(req);

				System.out
						.println("************ notification service called ************");
				// Setting the TimeOut Parameters For HttpClient

				HttpParams my_httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(my_httpParams,
						Settings.RequestTimeOut);
				HttpConnectionParams.setSoTimeout(my_httpParams,
						Settings.RequestTimeOut);
				HttpClient client = new DefaultHttpClient(my_httpParams);

				HttpPost request = new HttpPost(
						Settings.ServiceURL);
				request.setHeader("Content-type", "application/json");
				request.setHeader("Accept", "application/json");

				StringEntity se = new StringEntity(postMessage, "UTF-8");
				request.setEntity(se);
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					// Read the content stream
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);

					// Gson returns null for an empty body, which is then answered as a failed request.
					messageResponse = gson.fromJson(result,
							clsMessageResponse.class);
					if (messageResponse == null) messageResponse = new clsMessageResponse();
					// Close the content stream
					instream.close();
				} else {
					messageResponse = new clsMessageResponse();
				}

			} catch (Exception e) {
				messageResponse = new clsMessageResponse();
				return messageResponse;
			}
			return messageResponse;

		}
		/**
		 * Reads the stream line by line, ending every line with "\n", and closes the stream. On a
		 * read error the text read so far is returned.
		 */
		public String convertStreamToString(InputStream is) {
			/*
			 * To convert the InputStream to String we use the
			 * BufferedReader.readLine() method. We iterate until the
			 * BufferedReader return null which means there's no more data to
			 * read. Each line will appended to a StringBuilder and returned as
			 * String.
			 */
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
		/**
		 * Performs a GET and returns a UTF-8 reader over the body, or null if the request throws.
		 */
		public InputStreamReader getJSONData(String url) {

			// Setting the TimeOut Parameters For HttpClient
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams,
					Settings.RequestTimeOut);
			HttpConnectionParams.setSoTimeout(my_httpParams,
					Settings.RequestTimeOut);
			DefaultHttpClient httpClient = new DefaultHttpClient(my_httpParams);

			InputStreamReader data = null;

			try {

				URI URL = new URI(url);
				HttpGet request = new HttpGet(URL);

				HttpResponse response;

				response = httpClient.execute(request);
				data = new InputStreamReader(response.getEntity().getContent(),
						"UTF-8");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return (data);
		}// getJSONData ends

	}// classends
}
