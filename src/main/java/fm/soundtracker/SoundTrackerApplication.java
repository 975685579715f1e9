/*
 * Application class that sets up the app's SDKs and process-wide static state in onCreate, in a
 * fixed order: Elrario, crash reporting, the DAO, analytics, first-install handling, BeAudience
 * and Chromecast. Only after those steps does it store the application context and compute the
 * tablet flag and the default image format. setUser resets the shared data containers and the
 * logged-in flag. The GA tracker and the cast manager are built lazily on first request and then
 * returned for the life of the process.
 */
package fm.soundtracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.androidquery.callback.BitmapAjaxCallback;
import com.elrario.sdk.ElrarioSDK;
import com.renvatec.beaudiencesdk.BeAudience;
import com.renvatec.beaudiencesdk.api.Environment;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.utils.Utils;

import fm.soundtracker.data.DataContainer;
import fm.soundtracker.data.DataContainerBeta;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.util.ElrarioLifecycleHandler;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.List;

/**
 * The Class SoundTrackerApplication.
 * 
 */


public class SoundTrackerApplication extends MultiDexApplication {
	
	/**
	 * setUser sets this to true for a non-null user and false for null. updateUserInfo leaves it
	 * unchanged.
	 */
	public static boolean IS_LOGGED=false;
	/**
	 * This stays false until onCreate computes it. SoundTrackerAdActivity reads it to size the ad
	 * placeholder and pick a banner unit.
	 */
	public static boolean IS_TABLET=false;
	/**
	 * onCreate overwrites "g" with "a" or "n", so "g" can be seen only before onCreate finishes.
	 */
	public static String DEFAULT_BIG_IMAGE_FORMAT = "g";
        /**
         * null means no lookup has finished yet. An empty string means a lookup ran and failed.
         */
        public static String GOOGLE_AID = null;
        
	/**
	 * This is assigned after all the init helpers in onCreate run, so a call to getStAppContext
	 * made from inside one of them returns null.
	 */
	private static Context context;	 
	
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";  
	
	public static final String BUG_SENSE_SPLUNK_MINT_API_KEY = "YOUR_BUGSENSE_API_KEY";
	 
	
	
	public static Context getStAppContext(){
		return context;
	}
	

	private List<GraphUser> selectedFacebookUsers;
	private GraphPlace selectedPlace;

	public static DataContainerBeta getDataContainerBeta() {
		return dataContainerBeta;
	}
	
	public List<GraphUser> getSelectedUsers() {
		return selectedFacebookUsers;
	}

	public void setSelectedUsers(List<GraphUser> users) {
		selectedFacebookUsers = users;
	}

	public GraphPlace getSelectedPlace() {
		return selectedPlace;
	}

	public void setSelectedPlace(GraphPlace place) {
		this.selectedPlace = place;
	}
	
	/**
	 * setUser replaces both containers each time it runs. Code that kept a reference from before
	 * then still holds the old instance.
	 */
	private static DataContainer dataContainer = new DataContainer();
	private static DataContainerBeta dataContainerBeta = new DataContainerBeta();

	public static DataContainer getDataContainer() {
		return dataContainer;
	}

	private Station mStation;
	private Friend mUser;

	public Station getStation() {
		return mStation;
	}

	public void setStation(Station mStation) {
		this.mStation = mStation;
	}
	public Friend getUser_2() {
		return mUser;
	}

	/**
	 * Any call, including one with null or the same user, discards both data containers. A
	 * non-null user also marks the session logged in and sends an app-launch event with the user's
	 * id.
	 */
	public void setUser(Friend mUser) {
		this.mUser = mUser;
		dataContainer=new DataContainer();
		dataContainerBeta=new DataContainerBeta();
		if(mUser!=null) {
			IS_LOGGED=true;
			GAUtil.sendAppLaunch(getApplicationContext(), String.valueOf(mUser.getId()));
		} else {
			IS_LOGGED=false;
		}
	}

	

	
	/*
	 * On low memory, clear the AQuery bitmap cache.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BitmapAjaxCallback.clearCache();
	}

	/* (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
                initElrario();
		initSplunkMint(); 
		initDao();
		initAnalytics();
		initFirstInstall();		
		initAjaxCallBacks();        
                initBeAudience();
                initChromecast();
                
    	context=getApplicationContext();
    	// screenLayout is read here once, at process start.
    	SoundTrackerApplication.IS_TABLET = isTablet(getApplicationContext());
    	SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT = getDefaultBigImageFormat(context);
	}
	
        private void initElrario() {
        // registerActivityLifecycleCallbacks exists only from API 14. Below that, activities
        // forward onPause and onResume to Elrario themselves.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            // Elrario follows the activity lifecycle through callbacks
            registerActivityLifecycleCallbacks(new ElrarioLifecycleHandler());
        } else {
            ElrarioLifecycleHandler.initElrario(getApplicationContext());
        }
    }
        private void initBeAudience() {
        // Initializes BeAudience against its PRODUCTION environment.
        BeAudience.initialize(getApplicationContext(), "sndt", Environment.PRODUCTION);
    }
        
        
        /**
         * Forwards the callback to the Elrario singleton, and the context passed in goes along
         * with it.
         */
        public static void setElrarioCallback(Context context, com.elrario.sdk.DiscoveryCallback discoveryCallback) {
            ElrarioSDK.getInstance().setCallback(context, discoveryCallback);
        }

        
        
	/**
	 * Returns true for the large and extra-large size buckets, and false for smaller screens or if
	 * the configuration cannot be read.
	 */
	private static boolean isTablet(Context context) {
        try {
        	boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
            boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
            if (xlarge || large) {
            	return true;
    		}else{
    			return false;
    		}
        }catch (Exception e) { 
            e.printStackTrace();
        }
        return false;
	}	
	
	/**
	 * Only small or normal screens at DENSITY_LOW get "a". For example, a normal screen at
	 * DENSITY_LOW gives "a", a normal screen at any other density gives "n", and every large,
	 * xlarge, undefined or failing case gives "n".
	 */
	private static String getDefaultBigImageFormat(Context context) {
		String res = "n";
        try {
            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL: 
                	if (densityDpi==DisplayMetrics.DENSITY_LOW){
                		res = "a";
                	} else {
                		res = "n";
                	}
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL: 
                	if (densityDpi==DisplayMetrics.DENSITY_LOW){
                		res = "a";
                	} else {
                		res = "n";
                	}
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                	res = "n";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                	res = "n";
                    break;
                default:
                	res = "n";
                    break;
            }
        }catch (Exception e) { 
            e.printStackTrace();
            res = "n";
        }
        return res;
	}

	private void initDao(){
		// Building the DAO singleton here with the application context means later getInstance
		// calls find it already created.
		SoundTrackerDAO.getInstance(getApplicationContext());
	}
	
	private void initSplunkMint(){
		BugSenseHandler.initAndStartSession(this, BUG_SENSE_SPLUNK_MINT_API_KEY);
	}
	
	private void initAjaxCallBacks(){
	}
	
	private void initAnalytics(){
		FUtil.init(getApplicationContext());  
		MixpanelUtil.initializeMixpanelAPI(getApplicationContext());
		// Start Flurry
        FlurryAgent.onStartSession(getApplicationContext(), FLURRY_KEY);
        // Flurry continues an existing session if the app comes back within 60000 ms, which is one
        // minute.
        FlurryAgent.setContinueSessionMillis(60000L);
        // create the GA tracker
        getGaTracker(this);
	}
	
	private void initFirstInstall(){
		final SharedPreferences appPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
       
		// The Intent.ACTION_PACKAGE_ADDED constant is used only as the preference key. The default
		// of true makes a missing key count as the first run.
		boolean firstRun = appPreferences.getBoolean(Intent.ACTION_PACKAGE_ADDED, true);
        
        if (firstRun) {
        	// The companion check and the IP lookup run on an AsyncTask, off the main thread.
        	new NotifyNeomobileFirstInstall().execute();
            FUtil.newAppLaunch(); 
            FUtil.newUser();
        } else {
        	FUtil.existsUser();
        }
        final SharedPreferences.Editor editor = appPreferences.edit();
        // The flag is written as false after either branch, and commit writes it synchronously, so
        // every later launch takes the existingUser branch.
        editor.putBoolean(Intent.ACTION_PACKAGE_ADDED, false);
        editor.commit();
	}
	
	
	/**
	 * Unlike setUser, this ignores null and keeps the data containers and IS_LOGGED as they are,
	 * so it only refreshes the stored user.
	 */
	public void updateUserInfo(Friend user){
		if (user!=null){
			this.mUser = user;
		}
	}
	
	private class NotifyNeomobileFirstInstall extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			
			SoundTrackerDAO stDAO = SoundTrackerDAO.getInstance(SoundTrackerApplication.this);
			
			// The start notification is sent only when the DAO reports a companion install, and it
			// goes with the IP the DAO looks up.
			final boolean isCompanion = stDAO.isNeomobileCompanion();
			if (isCompanion){
				
				final String ip = stDAO.getMyIp();
				stDAO.notifySoundtrackerAppFirstStart(ip);
				
			}
			
			return null;
		}
	}
	
	private static Tracker gaTracker;
	

	
	
	/**
	 * The first call creates the tracker from the R.xml.analytics configuration. initAnalytics
	 * makes that first call during onCreate, and later calls return the same instance whatever
	 * context they pass.
	 */
	public static Tracker getGaTracker(Context context) {
		if (gaTracker == null) {
			gaTracker = GoogleAnalytics.getInstance(context)
					.newTracker(R.xml.analytics);
		}
		return gaTracker;
	}
	
	
	
	/* Chromecast SDK related objects */
    private static VideoCastManager mCastMgr = null;
    /**
     * This is filled by initChromecast during onCreate. getCastManager passes it to
     * VideoCastManager.initialize, so it must be set before the first getCastManager call.
     */
    private static String CHROMECAST_APPLICATION_ID;
    public static final double VOLUME_INCREMENT = 0.05;
    
    private void initChromecast(){
    	 
    	CHROMECAST_APPLICATION_ID = getString(R.string.chromecast_app_id);
    	// Stores the 0.05 volume step as a float preference under "volume-increment".
    	Utils.saveFloatToPreference(getApplicationContext(),
                "volume-increment", (float) SoundTrackerApplication.VOLUME_INCREMENT);
    	    	 
    }
    
    
    
     /**
      * Builds the cast manager once, bound to SoundTrackerPlayerActivity. Every call, including
      * the first, rebinds it to the caller's context and sets it to stop on disconnect.
      */
     public static VideoCastManager getCastManager(Context context) {
		 if (null == mCastMgr) {
	                mCastMgr = VideoCastManager
	                        .initialize(context, CHROMECAST_APPLICATION_ID,
	                                SoundTrackerPlayerActivity.class, null);
	                mCastMgr.enableFeatures(12);
	     }
		 mCastMgr.setContext(context);
		 mCastMgr.setStopOnDisconnect(true);
	     return mCastMgr;
	 }
     
     
    /**
     * Holds the last value set by activityResumed or activityPaused, and is false until the first
     * activityResumed call.
     */
    private static boolean activityVisible;
    public static boolean isActivityVisible() {
        return activityVisible;
    }
    public static void activityResumed() {
        activityVisible = true;
    }
    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Holds whatever activity was last passed to setCurrentActivity, or null before any call.
     */
    private static Activity currentActivity;
    
	public static Activity getCurrentActivity(){ return currentActivity; }
	public static void setCurrentActivity(Activity a){
		currentActivity = a;
	}
	
}
