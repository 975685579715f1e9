/*
 * Preference that only swaps in the settings line layout, with no other behaviour of its own.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import fm.soundtracker.R;

public class SettingsLine extends Preference {

    public SettingsLine(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public SettingsLine(Context context, AttributeSet attrs,
	    int defStyle) {
	super(context, attrs, defStyle);
	
	setLayoutResource(R.layout.settings_line_layout);
	
    }

}
