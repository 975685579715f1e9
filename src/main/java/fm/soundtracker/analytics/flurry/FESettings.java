/*
 * Analytics names for the App Settings category: connected social accounts, station broadcasting,
 * geolocation sharing, explicit content exclusion and signing out.
 */
package fm.soundtracker.analytics.flurry;

public class FESettings {
	public final static String TYPE_NAME = "App Settings";
	
	public final static String FACEBOOK = "Facebook";
	public final static String FORSQUARE = "Foursquare";
	public final static String GOOGLE_PLUS = "GooglePlus";
	public final static String TWITTER = "Twitter";
	public final static String BROADCAST_STATIONS = "Broadcast Stations";
	public final static String SHARE_GEOLOCATION = "Share Geolocation";
	public final static String SIGN_OUT = "Sign Out";
	public final static String EXCLUDE_CONTENT = "Exclude Explicit Content";
}
