package fm.soundtracker.util;

import android.app.Activity;
import android.app.AlertDialog;

public final class InfoUtil {

	private InfoUtil() {
	}

	/**
	 * Shows a long text (terms of use, privacy policy) in a scrolling dialog closed with OK.
	 */
	public static void showInfo(Activity activity, String text) {
		new AlertDialog.Builder(activity)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
