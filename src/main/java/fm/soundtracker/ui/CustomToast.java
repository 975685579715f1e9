package fm.soundtracker.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the one on screen.
 */
public class CustomToast {

	private static Toast sToast;

	public static void show(Context context, String text) {
		cancel();
		sToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		sToast.show();
	}

	public static void cancel() {
		if (sToast != null) {
			sToast.cancel();
			sToast = null;
		}
	}
}
