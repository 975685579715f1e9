/*
 * Analytics event names for the About screen: TYPE_NAME is the category, and the other constants
 * name the feedback, rating, social link and help link taps.
 */
package fm.soundtracker.analytics.flurry;

public class FEAbout {
	public final static String TYPE_NAME = "About";
	
	public final static String SEND_FEEDBACK = "Send us Feedback";
	public final static String RATE_US = "Rate us in the App Store";
	public final static String FACEBOOK_LINK = "Facebook Link";
	public final static String TWITTER_LINK = "Twitter Link";
	public final static String INSTAGRAM_LINK = "Instagram Link";
	public final static String PINTEREST_LINK = "Pinterest Link";
	public final static String YOUTUBE_LINK = "Youtube Link";
	public final static String HELP_LINK = "Help Link";
	public final static String GPLUS_LINK = "GooglePlus Link";
	
}
