/*
 * Wraps the single shared-preferences file named PREFS_NAME, which other classes also open
 * directly with these public key constants. Instance methods read and write through the
 * preferences object opened in the constructor, while the static helpers open the same file from
 * the Context passed in. Every setter uses commit(), so each change is written synchronously.
 * Besides flags and IDs, the class stores a discovery history as Gson JSON, newest entry first,
 * and offers helpers that delete the app cache directory and wipe every stored key.
 */
package fm.soundtracker.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.newrelic.com.google.gson.Gson;
import com.newrelic.com.google.gson.reflect.TypeToken;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.elrario.ElrarioData;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class AppSettings {
	public static final String PREFS_NAME = "SoundTracker";

	// sign up session status
	public static final String SIGN_UP_SUCCESS_KEY = "sign_up_success";

	// login social
	public static final String TWITTER_TOKEN_KEY = "fm.twitter.token";
	public static final String TWITTER_SECRET_KEY = "fm.twitter.secret";
	public static final String PREFS_TWITTER_FRIENDS_UIDS = "twitter_friends_uids";
	public static final String PREFS_FACEBOOK_FRIENDS_UIDS = "facebook_friends_uids";
	public static final String ASK_SUGGESTED_FRIENDS_KEY = "ask_suggested_friends";
	public static final String FIND_SUGGESTED_FRIENDS_KEY = "suggested_friends";
	public static final String LOGIN_STATUS = "loginStatus";
	public static final String BROADCAST_STATIONS = "broadcast_stations";
	public static final String FACEBOOK_PUBLISH = "facebook_publish";
	public static final String FACEBOOK_PAGES_PUBLISH = "facebook_pages_publish";
	public static final String SHARE_GEO = "share_geo";
	private static final String TWITTER_ID = "tw_id";
	private static final String FACEBOOK_ID = "fb_id";
	private static final String GOOGLE_PLUS_ID = "gp_id";
	private static final String DEFAULT_FACEBOOK_ID = "";
	private static final String DEFAULT_TWITTER_ID = "";
	private static final String DEFAULT_GOOGLE_PLUS_ID = "";
	private static final String SOUNDTRACKER_LOGIN = "st_login";
	private static final String SOUNDTRACKER_PSWD = "st_password";
	private static final String DEFAULT_SOUNDTRACKER_LOGIN = "";
	private static final String DEFAULT_SOUNDTRACKER_PSWD = "";
	public static final String LOGIN_TYPE = "loginType";
	public static final String LOGIN_NEED_RELOGIN = "loginNeedRelogin";
	public static final String TUTORIAL = "tutorial1";
	public static final String PERMISSIONS_ALREADY = "permissions_already";
	public static final String FACEBOOK_WRITE_ACCESS = "write permissions";
	
	// ads
	public static final String ADS_ENABLED = "ads_enabled";
	
	// station id
	public static final String DEFAULT_STATION_ID = "7033318";
	
	public static final String EXCLUDE_EXPLICIT_CONTENT = "exclude_explicit_content";
	public static final String COLLECT_USER_DATA = "collect_user_data";
	public static final String FACEBOOK = "facebook";
	public static final String TWITTER = "twitter";
	public static final String GOOGLE_PLUS = "google_plus";
	public static final String SERVER_STATUS = "serverStatus";
	public static final String MIXPANEL_STATIONS_COUNT = "mixpanelStationsCount";
	public static final String AUTODISCOVERY = "autodiscovery";
	public static final String DISCOVERED_HISTORY = "discovered_history";
	public static final String CHROMECAST = "chromecast_tutorial";
	
	public static final String STATION_ID = "stationId";

	/**
	 * Assigned once in the constructor; all instance methods go through it.
	 */
	private SharedPreferences mPreferences;
	
	public enum Account {
		facebook,
		twitter,
		soundtracker,
		foursquare,
		google_plus;
		
		/**
		 * default sits with soundtracker, so it shares that label; every current constant also has
		 * its own case.
		 */
		public String getString() {
			switch (this) {
			default:
			case soundtracker: return "SoundayMusic";
			case facebook: return "Facebook";
			case twitter: return "Twitter";
			case foursquare: return "Foursquare";
			case google_plus: return "Google_plus";
			}
		}
	}

	final public static boolean isFacebookWritePermissions(Context context) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return settings.getBoolean(FACEBOOK_WRITE_ACCESS, false);
	}
	
	/**
	 * Writes only while the flag is still false, so repeated calls skip the commit;
	 * clearSharedPreferences is the only code here that sets it back to false.
	 */
	final public static void allowFacebookWritePermissions(Context context) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (!settings.getBoolean(FACEBOOK_WRITE_ACCESS, false)) {
			Editor edit = settings.edit();
			edit.putBoolean(FACEBOOK_WRITE_ACCESS, true).commit();
		}
	}
	
	final public static boolean hasAlreadyAskedPermissions(Context context) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return settings.getBoolean(PERMISSIONS_ALREADY, false);
	}
	
	/**
	 * Stores permissionAll as given, so passing false resets the flag.
	 */
	final public static void setAlreadyAskedPermissions(Context context, boolean permissionAll) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		edit.putBoolean(PERMISSIONS_ALREADY, permissionAll).commit();
	}
	
	public String getSoundTrackerLogin() {
		return this.mPreferences.getString(SOUNDTRACKER_LOGIN,
				DEFAULT_SOUNDTRACKER_LOGIN);
	}

	public void setSoundTrackerLogin(String login) {
		this.mPreferences.edit().putString(SOUNDTRACKER_LOGIN, login).commit();
	}
	
	public String getSoundTrackerPassword() {
		return this.mPreferences.getString(SOUNDTRACKER_PSWD,
				DEFAULT_SOUNDTRACKER_PSWD);
	}

	public void setSoundTrackerPassword(String pswd) {
		this.mPreferences.edit().putString(SOUNDTRACKER_PSWD, pswd).commit();
	}

	public Boolean isLoggedIn() {
		return this.mPreferences.getBoolean(LOGIN_STATUS, false);
	}

	/**
	 * The Boolean parameter is unboxed by putBoolean, so a null argument throws
	 * NullPointerException. The same holds for the other Boolean setters.
	 */
	public void setLoggedIn(Boolean isLoggedIn) {
		this.mPreferences.edit().putBoolean(LOGIN_STATUS, isLoggedIn).commit();
	}
	
	public Boolean isFacebookPagesShareEnabled() {
		return this.mPreferences.getBoolean(FACEBOOK_PAGES_PUBLISH, false);
	}
	
	/**
	 * A flag of its own under the TWITTER key, separate from the token pair that TwitterHandle
	 * keeps.
	 */
	public boolean isTwitterLoggedIn() {
		return mPreferences.getBoolean(TWITTER, false);
	}

	public void setTwitterLoggedIn(Boolean isLoggedIn) {
		this.mPreferences.edit().putBoolean(TWITTER, isLoggedIn).commit();
	}

	public Boolean isGooglePlusLoggedIn() {
		return this.mPreferences.getBoolean(GOOGLE_PLUS, false);
	}

	public void setGooglePlusLoggedIn(Boolean isLoggedIn) {
		this.mPreferences.edit().putBoolean(GOOGLE_PLUS, isLoggedIn).commit();
	}
	
	public Boolean isReloginNeeded() {
		return this.mPreferences.getBoolean(LOGIN_NEED_RELOGIN, false);
	}

	public void setReloginNeeded(Boolean isNeeded) {
		this.mPreferences.edit().putBoolean(LOGIN_NEED_RELOGIN, isNeeded).commit();
	}
	
	/**
	 * Defaults to true, so ads count as enabled until false has been stored.
	 */
	public Boolean isAdsEnabled() {
		return this.mPreferences.getBoolean(ADS_ENABLED, true);
	}
	
	public void setAdsEnabled(Boolean isEnabled) {
		this.mPreferences.edit().putBoolean(ADS_ENABLED, isEnabled).commit();
	}
	
	/**
	 * While logged out, soundtracker is returned whatever LOGIN_TYPE holds. While logged in, the
	 * stored name goes through Account.valueOf, which throws IllegalArgumentException for any
	 * string that is not the exact name of a constant, such as "Facebook" from getString instead
	 * of "facebook".
	 */
	public Account getLoginType() {
		if (this.isLoggedIn()) {
			String ret = this.mPreferences.getString(LOGIN_TYPE,
					Account.soundtracker.name());
			return Account.valueOf(ret);
		} else {
			return Account.soundtracker;
		}
	}
	
	public void setLoginType(Account account) {
		this.mPreferences.edit().putString(LOGIN_TYPE, account.name()).commit();
	}
	
	public AppSettings(Context context) {
		this.mPreferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}
	
	public String getTwitterId() {
		return mPreferences.getString(TWITTER_ID, DEFAULT_TWITTER_ID);
	}

	public String getFacebookId() {
		return mPreferences.getString(FACEBOOK_ID, DEFAULT_FACEBOOK_ID);
	}

	public String getGooglePlusId() {
		return mPreferences.getString(GOOGLE_PLUS_ID, DEFAULT_GOOGLE_PLUS_ID);
	}

	public void setFacebookId(String facebookId) {
		mPreferences.edit().putString(FACEBOOK_ID, facebookId).commit();
	}

	public void setTwitterId(String twitterId) {
		mPreferences.edit().putString(TWITTER_ID, twitterId).commit();
	}
	
	public void setGooglePlusId(String googlePlusId) {
		mPreferences.edit().putString(GOOGLE_PLUS_ID, googlePlusId).commit();
	}

	/**
	 * Location sharing, broadcast stations, production server and autodiscovery all default to
	 * true when never set.
	 */
	public boolean isLocationSharingEnabled() {
		return mPreferences.getBoolean(SHARE_GEO, true);
	}
	
	public boolean isBroadcastStationsEnabled() {
		return mPreferences.getBoolean(BROADCAST_STATIONS, true);
	}

	public boolean isFacebookPublishEnabled() {
		Log.d("Facebook", "ISFACEBOOKPUBLISHENABLED?"
				+ mPreferences.getBoolean(FACEBOOK_PUBLISH, false));
		return mPreferences.getBoolean(FACEBOOK_PUBLISH, false);
	}

	/**
	 * Writes through a fresh lookup of the same file that mPreferences refers to. The log line
	 * then reads the value back through mPreferences.
	 */
	public void setFacebookPublish(Context context, boolean enab) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		edit.putBoolean(FACEBOOK_PUBLISH, enab).commit();
		Log.d("Facebook", "SETFACEBOOKPUBLISH"
				+ mPreferences.getBoolean(FACEBOOK_PUBLISH, false));
	}
	
	public void setStationId(String stationId) {
		mPreferences.edit().putString(STATION_ID, stationId).commit();
	}

	public String getStationId() {
		return mPreferences.getString(STATION_ID, AppSettings.DEFAULT_STATION_ID);
	}
	
	public boolean isChromecastFtuShown() {
		return mPreferences.getBoolean(AppSettings.CHROMECAST, false);
	}
	
	public void setChromecastFtuShown() {
		mPreferences.edit().putBoolean(AppSettings.CHROMECAST, true).commit();
	}
	
	/**
	 * Deletes the whole cache directory, the directory itself included. Any exception is swallowed
	 * and deleteDir's result is ignored, so a partial delete is never reported.
	 */
	public void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Depth first: the children of a directory are removed before the directory, because
	 * File.delete only removes empty directories. The first failure returns false at once and
	 * leaves the remaining entries. A plain file goes straight to dir.delete(). Example: for
	 * cache/a/b.txt, b.txt is deleted, then a, then cache.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Removes every key in the file, including the Twitter pair, so TwitterHandle.getInstance
	 * returns null afterwards.
	 */
	public void clearSharedPreferences() {
		Editor edit = mPreferences.edit();
		edit.clear();
		edit.commit();
	}

	public boolean clearDataContainer() {
		DataContainer tmp = SoundTrackerApplication.getDataContainer();
		tmp = new DataContainer();
		DataContainerBeta tmpBeta = SoundTrackerApplication.getDataContainerBeta();
		tmpBeta = new DataContainerBeta();
		if (tmp != null && tmpBeta != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isProduction() {
		return mPreferences.getBoolean(SERVER_STATUS, true);
	}
	
	public void setIsProduction(Boolean stat) {
		mPreferences.edit().putBoolean(SERVER_STATUS, stat).commit();
	}
	
	public static int getMixpanelStationsCount(Context context) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(MIXPANEL_STATIONS_COUNT, 0);
	}

	public static void setMixpanelStationsCount(int count, Context context) {
		SharedPreferences settings = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		edit.putInt(MIXPANEL_STATIONS_COUNT, count).commit();
	}
	
	public boolean isAutodiscoveryEnabled() {
		return mPreferences.getBoolean(AUTODISCOVERY, true);
	}
	
	/**
	 * Mode 0 is the value of Context.MODE_PRIVATE, so this opens the same file as every other
	 * method.
	 */
	public void setAutodiscovery(Context context, boolean enab) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		Editor edit = settings.edit();
		edit.putBoolean(AUTODISCOVERY, enab).commit();
	}
	
	/**
	 * A missing key yields an empty string and a new empty list. Each call parses a fresh list, so
	 * changes only last once they are passed to setDiscoveredHistory.
	 */
	public ArrayList<ElrarioData> getDiscoveredHistory() {
		ArrayList<ElrarioData> discoveredHistoryList = null;
		String discoveredHistoryString = mPreferences.getString(DISCOVERED_HISTORY, "");
		if (!discoveredHistoryString.isEmpty()) {
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// ElrarioData objects instead of generic maps.
			Type discoveredHistoryType = new TypeToken<ArrayList<ElrarioData>>(){}.getType();
			discoveredHistoryList = gson.fromJson(discoveredHistoryString, discoveredHistoryType);
		} else {
			discoveredHistoryList = new ArrayList<ElrarioData>();
		}
		return discoveredHistoryList;
	}
	
	public void setDiscoveredHistory(ArrayList<ElrarioData> list) {
		Gson gson = new Gson();
		String jsonDiscoveredHistory = gson.toJson(list);
		mPreferences.edit().putString(DISCOVERED_HISTORY, jsonDiscoveredHistory).commit();
	}
	
	/**
	 * ArrayList.remove drops only the first equal entry, so the loop runs until no copy is left.
	 * Equality is ElrarioData.equals, which compares name, artist, album, artwork URL and type.
	 * Example: [B, A] plus A gives [A, B]. The list has no size limit.
	 */
	public void addDiscoveredToHistory(ElrarioData data) {
		ArrayList<ElrarioData> list = getDiscoveredHistory();
		while (list.contains(data)) {
			list.remove(data);
		}
		list.add(0, data);
		setDiscoveredHistory(list);
	}
	
	/**
	 * Removes one matching entry. Because addDiscoveredToHistory keeps at most one copy of each
	 * entry, this clears the item from history.
	 */
	public void removeDiscoveredFromHistory(ElrarioData data) {
		ArrayList<ElrarioData> list = getDiscoveredHistory();
		list.remove(data);
		setDiscoveredHistory(list);
	}
	
}
