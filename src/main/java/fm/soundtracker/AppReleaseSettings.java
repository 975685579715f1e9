package fm.soundtracker;

/**
 * Some application wide setting which could be used for any different build of
 * the application Most of these are for debugging purposes, do not change them.
 */
public class AppReleaseSettings {

	/** production or preproduction **/
	public static final boolean IS_PRODUCTION = true;

	/**
	 * Store this build targets; STORE below picks one of these values.
	 */
	public static enum Store {
		GOOGLE, AMAZON, NOOK, BLACKBERRY, NOKIA, ANDROID_ALTERNATIVE,

	}

	public static final Store STORE = Store.GOOGLE;

	// SET TO FALSE BEFORE PRODUCTION
	public static final boolean DEBUG = false;

	public static final boolean FREE_UNLIMITED_STATIONS = false;

	/**
	 * Ad circuit chosen for this build, one of SoundTrackerAdActivity.AdCircuit.
	 */
	public static final SoundTrackerAdActivity.AdCircuit AD_CIRCUIT=SoundTrackerAdActivity.AdCircuit.MOPUB;
}
