/*
 * Analytics names for the Play category, naming where playback started: own or liked music,
 * nearby, trending, friends or feed music, a notification, or outside the app.
 */
package fm.soundtracker.analytics.flurry;

public class FEPLAY {
	public final static String TYPE_NAME = "Play";
	public final static String MY_MUSIC = "My Music";
	public final static String MY_LIKED_MUSIC = "My Liked Music";
	public final static String NEARBY_MUSIC = "Nearby Music";
	public final static String TRENDING_MUSIC = "Trending Music";
	public final static String FRIENDS_MUSIC = "Friends Music";
	public final static String FEED_MUSIC = "Feed Music";
	public final static String NOTIFICATION = "Notification";
	public final static String OUTSIDE_APP = "Outside App";
}
