/*
 * Holds fixed event-category strings as public constants. The two create-station categories differ
 * only by a prefix that separates new from returning visitors. ABOUT_SOUNDTRACKER has the same
 * text as the screen name constant of that name.
 */
package fm.soundtracker.analytics.google;

public class EventCategoryName {

	public static final String SIGNIN="Sign In";
	public static final String USER="User";
	public static final String CREATE_STATION_NEW="(New Visitor) Create Station";
	public static final String CREATE_STATION_RETURN="(Return Visitor) Create Station";
	public static final String MUSIC_DISCOVERY="Music Discovery";
	public static final String STATION_ACTIVITY="Station Activity";
	public static final String ABOUT_SOUNDTRACKER="About SoundayMusic";
	public static final String APP="App";
	public static final String FIND_FRIENDS="Find Friends";
	public static final String STATION_ACTIVITY_FEED="Station Activity (From Feed)";
	public static final String RATINGS="Ratings";
	public static final String APP_SETTINGS="App Settings";
}
