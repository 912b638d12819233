/*
 * Shows the route between a source and a destination in a WebView, which loads Settings.MapUrl
 * with both places as query parameters and stays hidden behind a spinner until the page has
 * finished. The list button closes the map, and the title bar leads to the user preference screen.
 */
package com.dorravan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class MapView_Act extends Tab_Act {
	
	WebView MapView;
	ProgressBar mapProgressBar;
	String Type;
	double dblLatitude = 0.0;
	double dblLongitude = 0.0;
	String strSource = "";
	String strDestination = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view_);
		LoadControls();
		titleRelativeLayout = (LinearLayout) this.findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                	goToUserPreference();
                }
        });
		ActivePoolTabButton = (Button) this.findViewById(R.id.ActivePoolBtn);
		// Marks the active-pool tab and the map button as selected.
		ActivePoolTabButton.setBackgroundResource(R.drawable.tab11);
		ImageButton btnMapView = (ImageButton) this.findViewById(R.id.MapViewBtn);
		btnMapView.setBackgroundResource(R.drawable.map_view_btn_sel);
		mapProgressBar = (ProgressBar) this.findViewById(R.id.ProgressBarMap);
		mapProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
		dblLatitude = Settings.Latitude;
		dblLongitude = Settings.Longitude;
		// The places come from the offered request, or from the pool on the "add more" path,
		// where OfferRideRequest is cleared.
		strSource = OfferRideRequest != null ? OfferRideRequest.arguments.get("Source") : My_Active_Pool_Tab.PoolSource;
		strDestination = OfferRideRequest != null ? OfferRideRequest.arguments.get("Destination") : My_Active_Pool_Tab.PoolDestination;
		// Throws if the activity was started without extras.
		Type = getIntent().getExtras().getString("Type");

        ImageButton ListViewBtn = (ImageButton) findViewById(R.id.ListViewBtn);
        ListViewBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                        // Back to the list the map was opened from, which keeps its selection.
                        finish();
                }
        });
	        MapView = (WebView)findViewById(R.id.mapview);
	        MapView.getSettings().setJavaScriptEnabled(true); // enable javascript
	        
	        if(MapView != null)
	        {
	        	// The spinner shows and the WebView stays hidden until onPageFinished swaps them.
	        	mapProgressBar.setVisibility(View.VISIBLE);
	        	MapView.setVisibility(View.GONE);
	        	MapView.setBackgroundColor(Color.TRANSPARENT);
	        	// Source and Destination are URL encoded, so spaces or '&' in them keep the query.
	        	MapView.loadUrl(Settings.MapUrl+"Source="+Uri.encode(strSource)+"&Destination="+Uri.encode(strDestination));
	        }
	        
	        // Installed in the same onCreate call, before the load started above can report back
	        // on the UI thread.
	        MapView.setWebViewClient(new WebViewClient() {
	            public void onPageFinished(WebView view, final String url) 
	            {
	            	super.onPageFinished(view, url);
	            	mapProgressBar.setVisibility(View.GONE);
	            	MapView.setVisibility(View.VISIBLE);
	            }
	        });
	    }

	@Override
	protected void onResume() {
		// Login_Act sets the inherited flag false, while this screen sets it true.
		shouldResume = true;
		super.onResume();
	}
}
