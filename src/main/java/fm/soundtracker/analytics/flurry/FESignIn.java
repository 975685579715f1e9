/*
 * Analytics names for sign-in: a category, a premium sign-in event and uppercase values naming the
 * account type used.
 */
package fm.soundtracker.analytics.flurry;

public class FESignIn {
	public final static String TYPE_NAME = "Sign in";
	public final static String PREMIUM = "Premium Sign In";
	
	public final static String TWITTER = "TWITTER";
	public final static String GOOGLE_PLUS = "GOOGLE_PLUS";
	public final static String FACEBOOK = "FACEBOOK";
	public final static String SOUNDTRACKER = "SOUNDAYMUSIC";
	
	
}
