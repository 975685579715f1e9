/*
 * Holds the fixed action strings as public constants and has no behavior. They are grouped by
 * feature: rating prompts, app lifecycle, settings toggles, sharing, registration and contact
 * import, sign-in, station creation, social links and playback. Callers get these exact texts, so
 * editing a value changes the label they report.
 */
package fm.soundtracker.analytics.google;

public class EventActions {
	/**
	 * Choices offered by the rating prompt.
	 */
	public static final String NO_THANKS="No Thanks";
	public static final String RATE_US_IN_APP_STORE="Rate us in the App Store";
	public static final String REMIND_ME_LATER="Remind me Later";
	/**
	 * Its text is "Send us Feedback", which is the value callers get.
	 */
	public static final String SEND_US_FACEBOOK="Send us Feedback";
	
	/**
	 * App-level actions: the rating popup and moves between foreground and background.
	 */
	public static final String RATE_UP="Rate App";
	public static final String RATE_UP_POPUP_OPEN="Rate App Popup Open";
	public static final String TO_FOREGROUND="Bring to Foreground";
	public static final String TO_BACKGROUND="Send to Background";
	
	public static final String NEW_SESSION="New Session";
	
	/**
	 * Settings toggles; discovery has separate on and off texts rather than one action with a
	 * value.
	 */
	public static final String EXCLUDE_EXPLICIT_CONTENT="Exclude Explicit Content";
	public static final String SHARE_GEOLOCATION="Share Geolocation";
	public static final String TURN_DISCOVERY_ON="Turn discovery on";
	public static final String TURN_DISCOVERY_OFF="Turn discovery off";
	
	/**
	 * Sharing targets for content; the last one shares inside the app itself.
	 */
	public static final String SHARE_ON_TWITTER="Share on Twitter";
	public static final String SHARE_ON_FACEBOOK="Share on Facebook";
	public static final String SHARE_ON_FORSQUARE="Share on Foursquare";
	public static final String SHARE_VIA_EMAIL="Share via Email";
	public static final String UPLOAD_IMAGE="Upload Image";
	public static final String SHARE_ON_SOUNDTRACKER="Share on SoundayMusic";
	
	/**
	 * Registration methods, followed by the contact sources that friend finding draws on.
	 */
	public static final String REGISTER_FACEBOOK="Register w/ Facebook";
	public static final String REGISTER_SOUNDTRACKER="Register w/ SoundayMusic";
	public static final String REGISTER_TWITTER="Register w/ Twitter";
	public static final String REGISTER_GOOGLE_PLUS="Register w/ GooglePlus";
	public static final String FACEBOOK_FRIENDS="Facebook Friends";
	public static final String ADDRESS_BOOK="Address Book";
	public static final String YAHOO_CONTACTS="Yahoo Contacts";
	public static final String HOTMAIL_CONTACTS="Hotmail Contacts";
	public static final String AOL_CONTACTS="AOL Contacts";
	public static final String GMAIL_CONTACTS="Gmail Contacts";
	
	/**
	 * Sign-in methods and sign-out share one group; FIND_FRIENDS_LAUNCH marks opening friend
	 * search.
	 */
	public static final String SIGN_IN_SOUNDTRACKER="Sign in w/ SoundayMusic";
	public static final String SIGN_IN_FACEBOOK="Sign in w/ Facebook";
	public static final String SIGN_IN_TWITTER="Sign in w/ Twitter";
	public static final String SIGN_IN_GOOGLE_PLUS="Sign in w/ GooglePlus";
	public static final String SIGN_OUT="Sign Out";
	public static final String FIND_FRIENDS_LAUNCH="Find Friends Launch";
	
	/**
	 * One text for each CreateStationEventType constant of the same name, except that
	 * PUBLISH_TO_FACEBOOK maps by name to PUBLISH_TO_FB.
	 */
	public static final String CREATE_STATION_START="Create Station Start";
	public static final String SELECT_FIRST_ARTIST="Select 1st Artist";
	public static final String SELECT_LOCATION="Select Location";
	public static final String PUBLISH_TO_FB="Publish to FB";
	public static final String PUBLISH_TO_TWITTER="Publish to Twitter";
	public static final String PUBLISH_TO_FORSQUARE="Publish to FourSquare";
	public static final String SAVE_NEW_STATION="Save New Station";
	public static final String EDIT_EXISTING_STATION="Edit Existing Station";
	
	/**
	 * Station and message interactions.
	 */
	public static final String LIKE_STATION="Like Station";
	public static final String READ_MESSAGE="Read Message";
	public static final String SEND_MESSAGE="Send Message";
	
	/**
	 * Bare network names, distinct from the "Link" texts below, which name taps on a profile link.
	 */
	public static final String TWITTER="Twitter";
	public static final String FACEBOOK="Facebook";
	public static final String GOOGLE_PLUS="GooglePlus";
	public static final String FORSQUARE="Foursquare";
	
	/**
	 * Link taps and social actions such as following, commenting and adding favorites.
	 */
	public static final String TWITTER_LINK="Twitter Link";
	public static final String FACEBOOK_LINK="Facebook Link";
	public static final String GPLUS_LINK="GooglePlus Link";
	public static final String START_LISTENING="Start listening";
	public static final String SUGGESTED_FRIENDS="Suggested Friends";
	public static final String FOLLOW_USER="Follow User";
	public static final String USER_COMMENT="User Comment";
	public static final String ADD_SONG_TO_FAVORITE="Add Song to Favorites";
	public static final String CREATE_DISCOVERED_STATION="Create discovered station";
	public static final String SOMEONE_LISTENING_YOUR_STATION="Someone is Listening To Your Station";
	public static final String BROADCAST_STATIONS="Broadcast Stations";
	
	/**
	 * More outbound link taps, including the help link.
	 */
	public static final String INSTAGRAM_LINK="Instagram Link";
	public static final String PINTEREST_LINK="Pinterest Link";
	public static final String YOUTUBE_LINK="Youtube Link";
	public static final String HELP_LINK="Help Link";
	
	/**
	 * Playback counters: launches, station starts, song plays, skips and pauses.
	 */
	public static final String SKIPS="Skips";
	public static final String LAUNCH="Launch";
	public static final String STATION_STARTS="Station Starts";
	public static final String PAUSE="Pause";
	public static final String SONG_PLAYS="Song Plays";
	
	/**
	 * Same text as ActiveScreenName.FORGOT_PASSWORD, so the screen and the action share one label.
	 */
	public static final String FORGOT_PASSWORD="Forgot Password";
}
