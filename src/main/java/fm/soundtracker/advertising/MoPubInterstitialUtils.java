/*
 * Manages one MoPub interstitial held in a static field and ties it to music playback. init builds
 * the ad and starts loading it, displayInterstitial shows it only once it is loaded, and onDestroy
 * releases it so the next init builds a new one. The listener pauses the music service when an ad
 * appears and sets playInterruptedByAd; on dismissal it loads the next ad and resumes only if that
 * flag is set, so music the user had already paused stays paused.
 */
package fm.soundtracker.advertising;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

/**
 * Keeps one shared interstitial in a static field. It is built from the first Activity passed to
 * init, and built again by the next init after onDestroy.
 */
public class MoPubInterstitialUtils {
	/**
	 * Null before init and after onDestroy; that null is the only thing that lets init build a new
	 * ad.
	 */
	private static MoPubInterstitial mInterstitial;
	
    public static void init(Activity activity) {
            try {
                            // A second init while an ad exists does nothing, even with another
                            // Activity, so the ad stays bound to the Activity it was built with.
                            if (mInterstitial == null) {
                            		String adUnitId = null; 
                            		// Tablets and phones get separate ad unit ids, chosen by
                            		// SoundTrackerApplication.IS_TABLET.
                            		if (SoundTrackerApplication.IS_TABLET) {
                            			adUnitId = "YOUR_TABLET_AD_UNIT_ID";
                            		} else {
                            			adUnitId = "YOUR_PHONE_AD_UNIT_ID";
                            		}
                            		
                                    mInterstitial = new MoPubInterstitial(activity, adUnitId);
                                    mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
    									
    									@Override
    									public void onInterstitialShown(MoPubInterstitial interstitial) {
                                        	SoundTrackerMusicService musicService = UIFacade.getMusicService();
                                    		// Pauses only music that is playing; the flag records
                                    		// that the ad caused the pause, which
                                    		// onInterstitialDismissed checks before resuming.
                                    		if (musicService != null && !musicService.isPaused()) {
                                    			musicService.playInterruptedByAd = true;
                                    			musicService.pauseCurrentPlayer();
                                    		}
    									}
    									
    									@Override
    									public void onInterstitialLoaded(MoPubInterstitial interstitial) {
    									}
    									
    									@Override
    									public void onInterstitialFailed(MoPubInterstitial interstitial,
    											MoPubErrorCode errorCode) {
    									}
    									
    									@Override
    									public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                                            // Loads the next ad at once so a later
                                            // displayInterstitial finds one ready; the null check
                                            // covers onDestroy having run first.
                                            if (mInterstitial != null) {
                                                mInterstitial.load();
                                            }
                                            
                                        	SoundTrackerMusicService musicService = UIFacade.getMusicService();
                                    		if (musicService != null && musicService.playInterruptedByAd) {
                                    			// Clearing the flag before restarting keeps a later
                                    			// dismissal from restarting music the ad did not
                                    			// pause.
                                    			musicService.playInterruptedByAd = false;
                                    			musicService.startCurrentPlayer();
                                    		}
    									}
    									
    									@Override
    									public void onInterstitialClicked(
    											MoPubInterstitial interstitial) {
                                            // A click also loads the next ad, but unlike a
                                            // dismissal it leaves playback paused.
                                            if (mInterstitial != null) {
                                                mInterstitial.load();
                                            }
    									}
    								});
                                    
                                    // Starts the first load; isReady stays false until it ends,
                                    // and displayInterstitial skips the ad until then.
                                    if (!mInterstitial.isReady()) {
                                            mInterstitial.load();
                                    }
                            }
            } catch (Exception e) {
                    // If the constructor threw, mInterstitial stays null and the next init tries
                    // again.
                    e.printStackTrace();
            }
    }
    
    public static void displayInterstitial() {
            // Skips silently before init, after onDestroy or while loading; the show is not
            // retried later.
            if (mInterstitial != null && mInterstitial.isReady()) {
                mInterstitial.show();
                Log.d("MoPubInterstitialUtils", "MoPubInterstitialUtils 4");
            }
    }

    public static void onDestroy() {
            if (mInterstitial != null) {
                    mInterstitial.destroy();
                    mInterstitial = null;
                    Log.d("MoPubInterstitialUtils", "MoPubInterstitialUtils 6");
            }
	}

}
