package com.dorravan;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Screen for changing the profile; controls and tab wiring come from the Tab_Act base through
 * LoadControls.
 */
public class Change_Profile_Act extends Tab_Act {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_profile);
		
		titleRelativeLayout = (LinearLayout)findViewById(R.id.RelativeLayout02);
		titleRelativeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				goToUserPreference();
			}
		});
		
		LoadControls();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  	// Back opens the preference screen without animation, and the event is still passed on so
	  	// the default back handling also runs.
	  	if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			
	  		Intent i = new Intent(Change_Profile_Act.this, UserPreferenceActivity.class);
	  		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	  		startActivity(i);	
	  	} 
	    return super.onKeyDown(keyCode, event);
	}
		
}
