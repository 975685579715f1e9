/*
 * Analytics names for song events: skipping a song and counting plays.
 */
package fm.soundtracker.analytics.flurry;

public class FESongs {
	public final static String TYPE_NAME = "Songs";
	
	public final static String SKIP_SONG = "Skip Song";
	public final static String PLAYS = "Plays";
}
