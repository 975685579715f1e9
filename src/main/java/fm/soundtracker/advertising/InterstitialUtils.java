/*
 * Routes interstitial setup and display to the ad network chosen by AppReleaseSettings.AD_CIRCUIT,
 * and does nothing when SoundTrackerAdActivity reports ads disabled for the given context.
 */
package fm.soundtracker.advertising;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import fm.soundtracker.AppReleaseSettings;
import fm.soundtracker.SoundTrackerAdActivity;

public class InterstitialUtils {

	public static void init(Activity activity) {
		Log.d("InterstitialUtils", "InterstitialUtils init");
		if (SoundTrackerAdActivity.isAdsEnabled(activity)) {
			switch (AppReleaseSettings.AD_CIRCUIT) {
			case AMAZON:
				AmazonInterstitial.initInterstitial(activity);
				break;
			case MOPUB:
				MoPubInterstitialUtils.init(activity);
				break;
			default:
				break;
			}
		}
	}

	public static void displayInterstitial(Context context) {
		Log.d("InterstitialUtils", "InterstitialUtils displayInterstitial");
		// The enabled check runs again on each display, so ads switched off after init are not
		// shown; any circuit other than AMAZON or MOPUB falls to default and does nothing.
		if (SoundTrackerAdActivity.isAdsEnabled(context)) {
			switch (AppReleaseSettings.AD_CIRCUIT) {
			case AMAZON:
				AmazonInterstitial.displayAmazonInterstitial();
				break;
			case MOPUB:
				MoPubInterstitialUtils.displayInterstitial();
				break;
			default:
				break;
			}
		}
	}
}
