/*
 * Analytics category and event name for the feed; both hold the same value.
 */
package fm.soundtracker.analytics.flurry;

public class FEFeed {
	public final static String TYPE_NAME = "Feed";
	
	public final static String FEED = "Feed";
}
