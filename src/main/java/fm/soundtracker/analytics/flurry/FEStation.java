/*
 * Analytics names under the Stations category for station actions and screens: pausing, autoplay,
 * liking a station, adding a song to favorites and deleting. Others cover trending, own and liked
 * station lists, history, listeners, likers, on-air listeners, station starts and listening to the
 * user's station.
 */
package fm.soundtracker.analytics.flurry;

public class FEStation {
	public final static String TYPE_NAME = "Stations";
	
	public final static String PAUSE = "Pause";
	public final static String TRENDING = "Trending";
	public final static String MY = "My";
	public final static String AUTOPLAY = "Autoplay";
	public final static String ADD_FAVORITE = "Add Song to Favorite";
	public final static String DELETE = "Delete";
	public final static String PLAYER = "Player";
	public final static String LIKE_STATION = "Like Station";
	public final static String ON_AIR_LISTENERS = "On Air Listeners";
	public final static String HISTORY = "History";
	public final static String LISTENERS = "Listeners";
	public final static String STATION_STARTS = "Station Starts";
	public final static String STATIONS = "Stations";
	public final static String LIKERS = "Likers";
	public final static String LIKED = "Liked";
	public final static String LISTENING_TO_YOUR_STATION = "Listening To Your Station";
}
