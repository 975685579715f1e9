/*
 * Analytics category and event name recorded when a user is followed.
 */
package fm.soundtracker.analytics.flurry;

public class FEFollow {
	public final static String TYPE_NAME = "Follow";
	
	public final static String FOLLOW = "Follow User";
}
