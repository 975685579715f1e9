package fm.soundtracker.advertising;

import android.app.Activity;

/**
 * Placeholder for Amazon interstitial ads; both methods intentionally do nothing.
 */
public class AmazonInterstitial {

	/**
	 * Called for the AMAZON ad circuit; the activity is not stored, so nothing needs releasing.
	 */
	public static void initInterstitial(Activity activity){
		//EMPTY
	}

	public static void displayAmazonInterstitial() {
		//EMPTY
	}
}
