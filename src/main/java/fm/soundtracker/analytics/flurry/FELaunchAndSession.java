/*
 * Analytics names for launch tracking: a first-launch event plus session start and end.
 */
package fm.soundtracker.analytics.flurry;

public class FELaunchAndSession {
	public final static String TYPE_NAME = "Launch and Session";
			
	public final static String FIRST_START = "New App Launch";
	public final static String END_SESSION = "End Session";
	public final static String START_SESSION = "Start Session";
}
