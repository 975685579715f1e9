package fm.soundtracker.notifications;

import android.content.Intent;

/**
 * An action button of a notification: its icon, its label and the activity intent it starts.
 */
public class ExtraButtonAction {

	private int mIconResId;
	private String mText;
	private Intent mIntent;

	public ExtraButtonAction(int iconResId, String text, Intent intent) {
		mIconResId = iconResId;
		mText = text;
		mIntent = intent;
	}

	public int getIconResId() {
		return mIconResId;
	}

	public String getText() {
		return mText;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
