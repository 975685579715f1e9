/*
 * Activity that puts a MoPub banner into the layout's adPlaceholder view when ads are enabled, and
 * can add a medium-rectangle feed ad to a container it is given. onCreate starts a background
 * lookup of the Google advertising ID while the shared static is still null, and setMopubKeywords
 * reads that value only when it builds a MoPub view. onStart reuses one banner view per activity
 * instance, detaching it from any old parent before adding it. onDestroy releases both MoPub
 * views, and pause and resume reach Elrario here only below API 14.
 */
package fm.soundtracker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.elrario.sdk.ElrarioSDK;
import com.mopub.mobileads.MoPubView;

import fm.soundtracker.advertising.InterstitialUtils;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.util.DisplayUtils;

public class SoundTrackerAdActivity extends ActionBarActivity {
	
	public static final String AD_ID_AMAZON = "YOUR_AMAZON_AD_APP_KEY";
    
	private static final String AD_ID_MOPUB_BANNER_PHONE = "YOUR_MOPUB_BANNER_PHONE_AD_UNIT_ID";
	private static final String AD_ID_MOPUB_BANNER_TABLET_LAND = "YOUR_MOPUB_BANNER_TABLET_LAND_AD_UNIT_ID";
	private static final String AD_ID_MOPUB_BANNER_TABLET_PORT = "YOUR_MOPUB_BANNER_TABLET_PORT_AD_UNIT_ID";
	
	private static final String AD_ID_MOPUB_BANNER_PLAYER_PHONE = "YOUR_MOPUB_BANNER_PLAYER_PHONE_AD_UNIT_ID";
	private static final String AD_ID_MOPUB_BANNER_PLAYER_TABLET_LAND = "YOUR_MOPUB_BANNER_PLAYER_TABLET_LAND_AD_UNIT_ID";
	private static final String AD_ID_MOPUB_BANNER_PLAYER_TABLET_PORT = "YOUR_MOPUB_BANNER_PLAYER_TABLET_PORT_AD_UNIT_ID";
        
        public static final String AD_ID_MOPUB_INTERSTITIAL_PHONE = "YOUR_MOPUB_INTERSTITIAL_PHONE_AD_UNIT_ID";
        public static final String AD_ID_MOPUB_INTERSTITIAL_TABLET = "YOUR_MOPUB_INTERSTITIAL_TABLET_AD_UNIT_ID";

        public static final int SONGS_NUMBER_BEFORE_INTERSTITIAL = 3;
        public static final boolean ENABLE_INTERSTITIAL = true;
        public static final boolean ENABLE_TOYOTA_AD_DRIVE = false;
        
        //FEED AD
        private static final String AD_ID_MOPUB_MEDIUM_FEED = "YOUR_MOPUB_MEDIUM_FEED_AD_UNIT_ID";
        public static final String AD_ID_MOPUB_NATIVE_FEED = "YOUR_MOPUB_NATIVE_FEED_AD_UNIT_ID";
        public static final int FEED_MEDIUM_RECTANGLE_AD_OFFSET = 4;
        
        //CHAT AD
        public static final String AD_ID_MOPUB_NATIVE_CHAT = "YOUR_MOPUB_NATIVE_CHAT_AD_UNIT_ID";
        
        //AUDIO AD EVERY X SONGS
        public static final int SONGS_NUMBER_BEFORE_AUDIO_AD = 3;
        
        //SKIN
        public static final String AD_ID_MOPUB_SKIN_PLAYER = "YOUR_MOPUB_SKIN_PLAYER_AD_UNIT_ID";
	
	private MoPubView mopubAdViewBanner;
	private MoPubView mopubAdViewFeed;

	/**
	 * AMAZON has no branch in this class, so onStart leaves the placeholder as it is and onDestroy
	 * releases nothing.
	 */
	public enum AdCircuit {
		OFF,
		MOPUB,
		AMAZON
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getAidThread returns an empty string on failure, and that empty string is stored, so
		// once any lookup has finished, later activities skip this task even if no ID was found.
		if(SoundTrackerApplication.GOOGLE_AID==null){
			new GetGoogleAidTask().execute();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Layouts without an adPlaceholder view get no banner, and the rest of onStart does
		// nothing.
		LinearLayout adPlaceholder = (LinearLayout)findViewById(R.id.adPlaceholder);
		if(adPlaceholder!=null) {
			
			if (isAdsEnabled()) {
                    
                                // This runs on every onStart while ads are enabled, whatever the
                                // ad circuit is.
                                InterstitialUtils.init(this);
                    
				
				// Set the ad bidder according to the release settings
				switch(AppReleaseSettings.AD_CIRCUIT) {
				
						
					// The empty-placeholder check keeps a restart from adding the banner twice: if
					// the banner is still attached from an earlier start, it is neither added
					// again nor reloaded.
					case MOPUB:
						// If it's the first time we allocate the view
						if(adPlaceholder.getChildCount()==0) {							
							// The layout wrapping the ad has a fixed size that is used for tablets
							// On phones we must adapt the size according to the custom ad type
                                                    if (!SoundTrackerApplication.IS_TABLET) {
                                                        // The height is changed on the placeholder's
                                                        // existing params object, and tablets keep the size
                                                        // declared in the layout.
                                                        ViewGroup.LayoutParams params = adPlaceholder.getLayoutParams();
                                                        params.height = DisplayUtils.convertDpToPixel(this, 50f);
                                                    }
                                                        // The banner is built once per activity instance, so
                                                        // its ad unit and keywords stay fixed from that
                                                        // moment. A later orientation change, or an
                                                        // advertising ID that arrives later, does not change
                                                        // them.
                                                        if (mopubAdViewBanner==null){
                                                           mopubAdViewBanner = new MoPubView(this);                                                           
                                                           mopubAdViewBanner.setAdUnitId(getMopubAdUnitId());
                                                           setMopubKeywords(mopubAdViewBanner);   
                                                        }
                                                        // A view can have only one parent, and addView
                                                        // throws if the banner is still attached to a view
                                                        // group it was added to earlier.
                                                        if (mopubAdViewBanner.getParent()!=null){
                                                            ((ViewGroup)mopubAdViewBanner.getParent()).removeView(mopubAdViewBanner);
                                                        }
							// Insert the ad view and load it
							
							adPlaceholder.addView(mopubAdViewBanner);
							// loadAd is called only here, so an ad is requested only when the
							// banner goes into an empty placeholder.
							mopubAdViewBanner.loadAd();
						}
						
						break;
					case OFF:
						adPlaceholder.removeAllViews();
						break;
						
					// AMAZON lands here and leaves any existing children in place.
					default:
						break;		
				}

			} else {
				// Removing the views detaches the banner but keeps it in the field, so a later
				// onStart with ads enabled reuses it.
				adPlaceholder.removeAllViews();
			}
		}
	}
	
        /**
         * Picks one of six banner unit IDs from three flags. Phones ignore orientation, so a phone
         * in landscape inside SoundTrackerPlayerActivity gets AD_ID_MOPUB_BANNER_PLAYER_PHONE. A
         * tablet in portrait outside the player gets AD_ID_MOPUB_BANNER_TABLET_PORT.
         */
        private String getMopubAdUnitId(){
            boolean isPlayer = false;
            
            if (this instanceof SoundTrackerPlayerActivity){
                isPlayer = true;
            }
                 boolean isTablet = SoundTrackerApplication.IS_TABLET;
                boolean isLandscape = false;
                
                try {                                                    
                    if (getResources().getConfiguration().orientation ==
                                    android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                      isLandscape = true;
                    }
                    else {
                      isLandscape = false;
                    }
                                                        
                } catch (Exception e) {
                    // If the configuration cannot be read, isLandscape stays false and a tablet
                    // gets a portrait unit.
                    e.printStackTrace();
                    
                }

                Log.d("getMopubAdUnitId", "isTablet isLandscape isPlayer "+isTablet + " "+isLandscape + " "+isPlayer);
                // Every branch below assigns unit, so the empty start value is never returned.
                String unit = "";
                
                if (isTablet){
                    if (isLandscape){
                        if (isPlayer){
                            unit = AD_ID_MOPUB_BANNER_PLAYER_TABLET_LAND;
                        }else{
                            unit = AD_ID_MOPUB_BANNER_TABLET_LAND;
                        }
                    }else{
                        if (isPlayer){
                            unit = AD_ID_MOPUB_BANNER_PLAYER_TABLET_PORT;
                        }else{
                            unit = AD_ID_MOPUB_BANNER_TABLET_PORT;
                        }
                    }
                }else{
                    if (isPlayer){
                        unit = AD_ID_MOPUB_BANNER_PLAYER_PHONE;
                    }else{
                        unit = AD_ID_MOPUB_BANNER_PHONE;
                    }
                }
            
                return unit;
        }

	@Override
	protected void onDestroy() {

Log.d("onDestroy", "onDestroy");
		// Both views are destroyed only under the MOPUB circuit, the only circuit that creates
		// them.
		switch(AppReleaseSettings.AD_CIRCUIT) {
		
			case MOPUB:
                            if(mopubAdViewBanner!=null){
                                mopubAdViewBanner.destroy();
                            }
                            if(mopubAdViewFeed!=null){
                                mopubAdViewFeed.destroy();
                            }
                            break;
			default:
				break;		
		}
		super.onDestroy();
	}

	

	/**
	 * Adds the 250dp feed ad to smallAdBanner, but only when the container is non-null and empty.
	 * A null or filled container is left unchanged and no ad is requested. The feed view is built
	 * once and then moved between containers.
	 */
	public void insertBigAdView(LinearLayout smallAdBanner) {
		switch(AppReleaseSettings.AD_CIRCUIT) {
                case MOPUB:                   
                        if(smallAdBanner!=null && smallAdBanner.getChildCount()==0) {			
				// Create an ad using the custom ad source
				if(mopubAdViewFeed==null){					
					mopubAdViewFeed = new MoPubView(this);					
					mopubAdViewFeed.setAdUnitId(AD_ID_MOPUB_MEDIUM_FEED);
                                        setMopubKeywords(mopubAdViewFeed);  
				}
				float scale = getResources().getDisplayMetrics().density;
				// Converts 250dp to pixels with the screen density. At density 2.0 this gives
				// Math.round(500.0) = 500 px, and at density 1.5 it gives 375 px.
				int ad_height = Math.round(250*scale);								
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ad_height);				
				mopubAdViewFeed.setLayoutParams(params);
                                if (mopubAdViewFeed.getParent()!=null){
                                    ((ViewGroup)mopubAdViewFeed.getParent()).removeView(mopubAdViewFeed);
                                }
                                // The container gets a 10dp top padding, which stays on it after
                                // the ad is inserted.
                                smallAdBanner.setPadding(0,DisplayUtils.convertDpToPixel(this, 10), 0, 0);                               
				smallAdBanner.addView(mopubAdViewFeed);				
				mopubAdViewFeed.loadAd();
				
			}
	
			default:
				break;		
		}
	}
	
	
        
        /**
         * Builds a comma-separated list of key:value pairs. The google_aid pair is added only when
         * GOOGLE_AID is neither null nor empty, so a view built before the lookup finishes, or
         * after it fails, carries only the first pair. Any exception is printed, and the view then
         * keeps no keywords from this call.
         */
        private void setMopubKeywords(MoPubView mopubAdView){
            if (mopubAdView!=null){
                try {
                    StringBuilder keywords = new StringBuilder();
                    String android_id = "android_id";
                    keywords.append("android_id").append(":").append(android_id);
                    if (!TextUtils.isEmpty(SoundTrackerApplication.GOOGLE_AID)){
                        keywords.append(",");
                        keywords.append("google_aid").append(":").append(SoundTrackerApplication.GOOGLE_AID);
                    }
                    mopubAdView.setKeywords(keywords.toString());
                }catch (Exception e){ 
                    e.printStackTrace();
                }
            }            
        }
	
        /**
         * This reads the same AppSettings flag as isAdsEnabled, through a new AppSettings each
         * call.
         */
        public boolean isBigAdsEnabled() {
            return new AppSettings(this).isAdsEnabled();
        }
        
	public boolean isAdsEnabled() {
		return isAdsEnabled(this);
	}
        
        /**
         * The static form lets callers without an activity instance check the setting from any
         * Context.
         */
        public static boolean isAdsEnabled(Context context) {
		return new AppSettings(context).isAdsEnabled();
	}
        
        @Override
	protected void onPause() {
		// On API 14 and above the lifecycle reaches Elrario through the callbacks registered by the
		// application. Calling here too would report each pause and resume twice.
		if (android.os.Build.VERSION.SDK_INT < 14) {
			ElrarioSDK.getInstance().onPause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (android.os.Build.VERSION.SDK_INT < 14) {
			ElrarioSDK.getInstance().onResume();
		}
		super.onResume();
	}
        
       /**
        * The task is an inner class so that getAidThread can use the activity's
        * getApplicationContext.
        */
       private class GetGoogleAidTask extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {
                // The advertising ID lookup blocks, so it runs on the AsyncTask worker thread
                // rather than the main thread.
                return getAidThread();
            }

            @Override
            protected void onPostExecute(String aId) {
                // onPostExecute runs on the main thread and writes a static shared by every
                // activity. Ad views built after this point pick up the ID in their keywords.
                SoundTrackerApplication.GOOGLE_AID = aId;
            }

    public String getAidThread(){
	// If the lookup throws, the empty string is returned, and the caller stores it in place of
	// null.
	String adId = "";
	try {
                com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                adId = adInfo.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adId;

        }
            
        }
}
