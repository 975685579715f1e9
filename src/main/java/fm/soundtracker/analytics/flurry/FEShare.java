/*
 * Analytics names for sharing: the first five constants name share targets, including email, and
 * the PUBLISH_ constants name publishing to three connected networks.
 */
package fm.soundtracker.analytics.flurry;

public class FEShare {
	public final static String TYPE_NAME = "Share";
	
	public final static String FACEBOOK = "Share on Facebook";
	public final static String TWITTER = "Share on Twitter";
	public final static String FORSQUARE = "Share on Foursquare";
	public final static String SOUNDAYMUSIC = "Share on SoundayMusic";
	public final static String EMAIL = "Share via Email";
	public final static String PUBLISH_FACEBOOK = "Publish to FB";
	public final static String PUBLISH_TWITTER = "Publish to Twitter";
	public final static String PUBLISH_FORSQUARE = "Publish to FourSquare";
}
