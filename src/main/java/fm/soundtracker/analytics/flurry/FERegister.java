/*
 * Analytics names for the Register category, one constant per account type a user can register
 * with.
 */
package fm.soundtracker.analytics.flurry;

public class FERegister {
	public final static String TYPE_NAME = "Register";
	
	public final static String TWITTER = "Register w/ Twitter";
	public final static String GOOGLE_PLUS = "Register w/ GooglePlus";
	public final static String FACEBOOK = "Facebook";
	public final static String SOUNDAYMUSIC = "SoundayMusic";
}
