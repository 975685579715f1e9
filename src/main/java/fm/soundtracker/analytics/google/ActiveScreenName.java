/*
 * Holds fixed screen-name strings as public constants and has no behavior. Callers get these exact
 * texts, so editing a value changes the label they report. Some constants share a text, so a
 * consumer of the value alone cannot tell them apart.
 */
package fm.soundtracker.analytics.google;

/**
 * Only static constants, so it is never instantiated for its state. Values are read directly, for
 * example ActiveScreenName.PLAYER.
 */
public class ActiveScreenName {
	
	public static final String REGISTRATION = "Registration";
	public static final String STATIONS = "My Stations";
	public static final String COUNTRIES="Countries";
	public static final String LISTENERS="Listeners";
	public static final String FOLLOWERS="Followers";
	public static final String CHARTS="Charts";
	public static final String FAVORITES="Favorites";
	public static final String FOLLOWING="Following";
	public static final String PLAYER="Player";
	public static final String SETTINGS="Settings";
	public static final String FRIENDS="Friends";
	public static final String INBOX="Inbox";
	public static final String PROFILE="Profile";
	public static final String SHARING_PREFERENCES="Sharing Preferences";
	public static final String TERMS_OF_SERVICE="Terms of Service";
	public static final String PRIVACY_POLICY="Privacy Policy";
	public static final String ABOUT_SOUNDTRACKER="About SoundayMusic";
	public static final String TRENDING="Trending";
	public static final String FEED_ACTIVITY="Activity";
	public static final String FEED_STATION="Feed";
	public static final String RECOGNIZE="Recognize Music";
	
	/**
	 * Same text as CREATE_STATION_STEP_1, so the two constants give one and the same name.
	 */
	public static final String CREATE_STATION="Create Station";
	
	public static final String LIKES="Likes";
	public static final String CHATS_WITH_USER="Chats with User";
	public static final String ON_AIR_LISTENERS="On Air Listeners";
	
	public static final String NEARBY_PEOPLE="Nearby People";
	public static final String NEARBY_MAP="Nearby Map";
	public static final String NEARBY_LIST="Nearby List";
	public static final String MAP_MARKER_POP="Map Marker Pop";
	
	public static final String FORGOT_PASSWORD="Forgot Password";
	public static final String TRACK_DISCOVERED="Track discovered";
	
	/**
	 * Step 1 reuses the plain "Create Station" text, and only steps 2 to 4 carry a step suffix.
	 */
	public static final String CREATE_STATION_STEP_1="Create Station";
	public static final String CREATE_STATION_STEP_2="Create Station Step 2";
	public static final String CREATE_STATION_STEP_3="Create Station Step 3 - Select 2rd Artist";
	public static final String CREATE_STATION_STEP_4="Create Station Step 4 - Select 3rd Artist";
	/**
	 * Same text as RECOGNIZE; either constant yields "Recognize Music".
	 */
	public static final String RECOGNIZE_MUSIC="Recognize Music";
	public static final String DISCOVERY_RESULTS="Discovery results";
	public static final String SHARE_STATION="Share Station";
	public static final String SAVE_STATION="Save Station";
	public static final String EDIT_PROFILE="Edit Profile";
}
