/*
 * Settings preference row shown with the logout layout, whose button is wired on every bind to the
 * logout click listener supplied by SoundTrackerSettingsActivity.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerSettingsActivity;

public class LogoutLayout extends Preference {

    private Button logoutButton;
    
    public LogoutLayout(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public LogoutLayout(Context context, AttributeSet attrs,
	    int defStyle) {
	super(context, attrs, defStyle);
	
	setLayoutResource(R.layout.logout_background);
	
    }

    @Override
    public void onBindView(View view) {
	super.onBindView(view);
	
	logoutButton = (Button)view.findViewById(R.id.logout_button);
	
	// The cast needs the preference's context to be SoundTrackerSettingsActivity; any other host
	// throws ClassCastException. The listener is set again each time the row is rebound.
	logoutButton.setOnClickListener(((SoundTrackerSettingsActivity)getContext()).logoutClickListener());
    }

}
