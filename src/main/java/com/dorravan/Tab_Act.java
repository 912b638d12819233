/*
 * Base for screens with a title bar and the Active pool, Completed pool and More tabs. A subclass
 * calls LoadControls after setContentView to hook up whichever tab buttons its layout has and draw
 * the badges. Badge counts come from static Settings fields. They are redrawn on each resume and,
 * while the screen is in front, whenever a local "NotificationServiceUpdate" broadcast arrives.
 */
package com.dorravan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the screens with the title bar and the bottom tab bar (Active pool, Completed pool,
 * More); shows the unread badges and redraws them when the notification service reports.
 */
public class Tab_Act extends clsBase {

	LinearLayout titleRelativeLayout;
	Button MoreTabButton, ActivePoolTabButton, CompletedPoolTabButton;

	/**
	 * Registered in onResume and removed in onPause, so it fires only while the screen is in
	 * front.
	 */
	final BroadcastReceiver NotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showBadges();
		}
	};

	public void LoadControls() {
		ActivePoolTabButton = (Button) findViewById(R.id.ActivePoolBtn);
		CompletedPoolTabButton = (Button) findViewById(R.id.CompletedPoolBtn);
		// Looked up again even if a subclass already fetched it.
		MoreTabButton = (Button) findViewById(R.id.MoreBtn);
		setTab(ActivePoolTabButton, Active_Pool_Act.class);
		setTab(CompletedPoolTabButton, Completed_Pool_Act.class);
		setTab(MoreTabButton, More_Act.class);
		showBadges();
	}

	private void setTab(Button tabButton, final Class<?> screen) {
		// A layout without this tab simply gets no handler.
		if (tabButton == null)
			return;
		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Tab_Act.this, screen);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
	}

	void showBadges() {
		// The first badge shows sent plus received, so 2 and 3 give 5; each badge is skipped when
		// the layout lacks it.
		showBadge(R.id.BadgeSentReceived, Settings.SentNotifications + Settings.ReceivedNotifications);
		showBadge(R.id.BadgeCompleted, Settings.CompletedPoolNotifications);
		showBadge(R.id.BadgeConfirmedNotification, Settings.SelectedConfirmedPoolNotification);
		showBadge(R.id.BadgeSentNotification, Settings.SelectedSentPoolNotification);
		showBadge(R.id.BadgeReceivedNotification, Settings.SelectedTripReceivedNotification);
	}

	private void showBadge(int id, int count) {
		TextView badge = (TextView) findViewById(id);
		if (badge != null) {
			badge.setText(Integer.toString(count));
			// A count of zero or below hides the badge; its text is set either way.
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counts changed while paused show at once, without waiting for the next broadcast.
		showBadges();
		LocalBroadcastManager.getInstance(this).registerReceiver(NotificationReceiver,
				new IntentFilter("NotificationServiceUpdate"));
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause, pairing each registration made in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(NotificationReceiver);
		super.onPause();
	}

	public void goToUserPreference() {
		Intent i = new Intent(this, UserPreferenceActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
}
