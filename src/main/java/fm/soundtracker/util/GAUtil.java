/*
 * Reports app usage to Google Analytics through the application's shared Tracker. Many public
 * methods only fix a screen name or an event category and action and pass through sendScreenView
 * or sendEvent. Both of those get the tracker via getInstance, which first sends each buffered
 * custom dimension held in Dimension as its own app-view hit. The init methods fill those buffered
 * values and the set methods send them. Static fields carry state between calls: the
 * create-station step counter, plus the listen start time, event category and station id that
 * stationStart records for later playback events.
 */
package fm.soundtracker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.analytics.google.CreateStationEventType;
import fm.soundtracker.analytics.google.Dimension;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.News;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class GAUtil {

	/**
	 * Preference key read by createStationEvents, where an absent key counts as true, and set to
	 * false by finishCreateStationSteps.
	 */
	public static final String NEW_USER_TAG = "new_visitor";
	/**
	 * Gates findFriendsLaunch; while it is true, every call sends the launch event.
	 */
	public static boolean FIND_FRIENDS_LAUNCH_FLAG = true;

	/**
	 * Wall-clock milliseconds recorded by stationStart; sendStationListenReport measures the
	 * elapsed listening time from it.
	 */
	private static long startListenTime = 0;
	/**
	 * Category for playback events; each stationStart overload sets its own value, and
	 * likeStation, songPlays, pause and skips read it.
	 */
	private static String categoryType = "Station Activity (From Feed)";
	/**
	 * Station id as text from the last stationStart, used as the listen report's label; it is "0"
	 * when the station was null.
	 */
	private static String stationId = "0";

	/**
	 * Current create-station step, 1 to 4 while tracking. trackCreateStationSteps advances it, and
	 * at 0 or above 4 further calls send nothing until startTrackCreateStationSteps sets it back
	 * to 1.
	 */
	public static int trackStep = 1;

	/**
	 * Returns the shared tracker after pushing every buffered dimension. Each non-null value goes
	 * out as a separate app-view hit and initDimention skips null ones, so one call sends zero to
	 * nine hits ahead of the caller's own hit. Callers set a screen name only after this returns,
	 * so these hits carry the screen name that was set last.
	 */
	public static Tracker getInstance(final Context ctx) {
		Tracker tracker = getBaseTracker(ctx);
		setAge(Dimension.BUFFERED_AGE, tracker);
		setFLD(Dimension.BUFFERED_FLD, tracker);
		setGender(Dimension.BUFFERED_GENDER, tracker);
		setGenreName(Dimension.BUFFERED_GENRE_NAME, tracker);
		setSocialShared(Dimension.BUFFERED_SOCIAL_SHARERS, tracker);
		setUserId(Dimension.BUFFERED_USERS, tracker);
		setLogged(Dimension.BUFFERED_LOGGED, tracker);
		setStationName(Dimension.BUFFERED_STATION, tracker);
		setSongName(Dimension.BUFFERED_SONG, tracker);
		return tracker;
	}

	private static Tracker getBaseTracker(final Context ctx) {
		return SoundTrackerApplication.getGaTracker(ctx);
	}

	public static void resetCustomDimensions() {
		Dimension.resetBufferedValues();
	}

	/**
	 * Uses the base tracker, so no dimension hits go out first; setNewSession makes this event
	 * open a new Analytics session.
	 */
	public static void startSession(final Context ctx) {
		Tracker tracker = getBaseTracker(ctx);
		tracker.send(new HitBuilders.EventBuilder("App", "New Session").setNewSession().build());
	}

	public static void sendRegistration(final Context ctx) {
		Tracker tracker = getInstance(ctx);
		tracker.setScreenName("Registration");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Walks the create-station funnel. With trackStep at 1, a call sends "Create Station", calls
	 * FUtil.selectFirstArtist and leaves trackStep at 2. The next call sends step 2 and moves to
	 * 3, and so on up to 5, where the default branch returns without incrementing.
	 */
	public static void trackCreateStationSteps(final Context ctx, final boolean saveStation) {
		// Saving sends its own screen view and sets trackStep to 0, which falls to default in the
		// switch, so nothing more is sent until the funnel is restarted.
		if (saveStation) {
			sendScreenView(ctx, "Save Station");
			FUtil.saveNewStation();
			trackStep = 0;
		}
		switch (trackStep) {
		case 1:
			sendScreenView(ctx, "Create Station");
			FUtil.selectFirstArtist();
			break;
		case 2:
			sendScreenView(ctx, "Create Station Step 2");
			break;
		case 3:
			sendScreenView(ctx, "Create Station Step 3 - Select 2rd Artist");
			FUtil.selectSecondArtist();
			break;
		case 4:
			sendScreenView(ctx, "Create Station Step 4 - Select 3rd Artist");
			FUtil.selectThirdArtist();
			break;
		default:
			return;

		}
		trackStep++;
	}

	/**
	 * Setting the step to 1 first restarts the funnel at its first screen, even when an earlier
	 * run stopped part-way.
	 */
	public static void startTrackCreateStationSteps(final Context ctx) {
		trackStep = 1;
		trackCreateStationSteps(ctx, false);
	}

	public static void finishCreateStationSteps(final Context ctx) {
		trackCreateStationSteps(ctx, true);
		/*
		 * new_visitor is set to false (there will be no new visitors after this
		 * moment)
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so a createStationEvents call made right afterwards already
		// reports the return-visitor category.
		prefs.edit().putBoolean(NEW_USER_TAG, false).commit();
	}

	public static void sendShareStation(final Context ctx) {
		// The value is buffered before the screen view, so getInstance sends "Yes" along with this
		// hit.
		initSocialSharedState(true);
		sendScreenView(ctx, "Share Station");
	}

	/**
	 * Common path for every screen. getInstance sends the pending dimension hits, then the screen
	 * name is set on the tracker, where it stays for later hits, and one app-view hit is sent.
	 */
	private static final void sendScreenView(final Context ctx, final String screenName) {
		Tracker tracker = getInstance(ctx);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void sendAboutSoundtracker(final Context ctx) {
		sendScreenView(ctx, "About SoundayMusic");
	}

	public static void sendChatsWithUser(final Context ctx) {
		sendScreenView(ctx, "Chats with User");
	}

	public static void sendEditProfile(final Context ctx) {
		sendScreenView(ctx, "Edit Profile");
	}

	public static void sendForgotPassword(final Context ctx) {
		sendScreenView(ctx, "Forgot Password");
	}

	public static void sendFollowers(final Context ctx) {
		sendScreenView(ctx, "Followers");
	}

	public static void sendCreateStation(final Context ctx) {
		sendScreenView(ctx, "Create Station");
	}

	public static void sendFeedStation(final Context ctx) {
		sendScreenView(ctx, "Feed");
	}

	public static void sendFeedActivity(final Context ctx) {
		sendScreenView(ctx, "Activity");
	}

	public static void sendStations(final Context ctx) {
		sendScreenView(ctx, "My Stations");
	}

	public static void sendNearbyMap(final Context ctx) {
		sendScreenView(ctx, "Nearby Map");
	}

	public static void sendFavorites(final Context ctx) {
		sendScreenView(ctx, "Favorites");
	}

	public static void sendFriends(final Context ctx) {
		sendScreenView(ctx, "Friends");
	}

	public static void sendRecognize(final Context ctx) {
		sendScreenView(ctx, "Recognize Music");
	}

	public static void sendInbox(final Context ctx) {
		sendScreenView(ctx, "Inbox");
	}

	public static void sendLikes(final Context ctx) {
		sendScreenView(ctx, "Likes");
	}

	public static void sendListeners(final Context ctx) {
		sendScreenView(ctx, "Listeners");
	}

	public static void sendOnAirListeners(final Context ctx) {
		sendScreenView(ctx, "On Air Listeners");
	}

	public static void sendFollowing(final Context ctx) {
		sendScreenView(ctx, "Following");
	}

	public static void sendPrivacy(final Context ctx) {
		sendScreenView(ctx, "Privacy Policy");
	}

	public static void sendTerms(final Context ctx) {
		sendScreenView(ctx, "Terms of Service");
	}

	public static void sendCharts(final Context ctx) {
		sendScreenView(ctx, "Charts");
	}

	public static void sendCountries(final Context ctx) {
		sendScreenView(ctx, "Countries");
	}

	public static void sendMapMarkerPop(final Context ctx) {
		sendScreenView(ctx, "Map Marker Pop");
	}

	public static void sendNearbyList(final Context ctx) {
		sendScreenView(ctx, "Nearby List");
	}

	public static void sendNearbyPeople(final Context ctx) {
		sendScreenView(ctx, "Nearby People");
	}

	public static void sendPlayer(final Context ctx) {
		sendScreenView(ctx, "Player");
	}

	public static void sendProfile(final Context ctx) {
		sendScreenView(ctx, "Profile");
	}

	public static void sendSettings(final Context ctx) {
		sendScreenView(ctx, "Settings");
	}

	public static void sendSharingPreferences(final Context ctx) {
		sendScreenView(ctx, "Sharing Preferences");
	}

	public static void sendTrending(final Context ctx) {
		sendScreenView(ctx, "Trending");
	}

	public static void sendRecognizeMusic(final Context ctx) {
		sendScreenView(ctx, "Recognize Music");
	}

	public static void sendDiscoveryResults(final Context ctx) {
		sendScreenView(ctx, "Discovery results");
	}

	public static void sendTrackDiscovered(final Context ctx) {
		sendScreenView(ctx, "Track discovered");
	}

	/**
	 * Sends the event with no value.
	 */
	private static final void sendEvent(final Context ctx, final String category, final String action, final String label) {
		sendEvent(ctx, category, action, label, null);
	}

	public static final void sendEvent(final Context ctx, final String category, final String action, final String label,
			final Long value) {
		// The label and value are sent as the event label and value. Null ones are left out.
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
		if (label != null)
			builder.setLabel(label);
		if (value != null)
			builder.setValue(value);
		// getInstance sends the buffered dimension hits before this event hit.
		getInstance(ctx).send(builder.build());
	}

	public static void forgotPassword(final Context ctx) {
		sendEvent(ctx, "User", "Forgot Password", null);
	}

	public static void suggestedFriends(final Context ctx, final Friend user) {
		sendEvent(ctx, "Find Friends", "Suggested Friends", getUserId(user));
	}

	public static void friendsContact(final Context ctx, final Friend user) {
		sendEvent(ctx, "Find Friends", "Address Book", getUserId(user));
	}

	public static void friendsFacebook(final Context ctx, final Friend user) {
		sendEvent(ctx, "Find Friends", "Facebook", getUserId(user));
	}

	public static void friendsTwitter(final Context ctx, final Friend user) {
		sendEvent(ctx, "Find Friends", "Twitter", getUserId(user));
	}

	/**
	 * Sends only while FIND_FRIENDS_LAUNCH_FLAG is true; nothing in this class changes the flag.
	 */
	public static void findFriendsLaunch(final Context ctx, final Friend user) {
		if (FIND_FRIENDS_LAUNCH_FLAG)
			sendEvent(ctx, "Find Friends", "Find Friends Launch", getUserId(user));
	}

	public static void broadcastStation(final Context ctx, final boolean broadcast) {
		sendEvent(ctx, "App Settings", "Broadcast Stations", getStringCheckedValue(broadcast));
	}

	public static void shareGeolocation(final Context ctx, final boolean broadcast) {
		sendEvent(ctx, "App Settings", "Share Geolocation", getStringCheckedValue(broadcast));
	}

	/**
	 * Turns a setting's checked state into the event label "On" or "Off".
	 */
	public static final String getStringCheckedValue(final boolean broadcast) {
		return broadcast ? "On" : "Off";
	}

	public static void forsquareOn(final Context ctx, final boolean value) {
		sendEvent(ctx, "App Settings", "Foursquare", getStringCheckedValue(value));
	}

	public static void shareFacebook(final Context ctx, final long stationId) {
		initShareName(ctx, "Share on Facebook", stationId);
	}

	public static void shareTwitter(final Context ctx, final long stationId) {
		initShareName(ctx, "Share on Twitter", stationId);
	}

	public static void shareEmail(final Context ctx, final long stationId) {
		initShareName(ctx, "Share via Email", stationId);
	}

	/**
	 * The station id becomes the label, so id 42 is sent as "42". The category is always "Station
	 * Activity", not the categoryType field.
	 */
	private static void initShareName(final Context ctx, final String shareType, final long stationId) {
		sendEvent(ctx, "Station Activity", shareType, String.valueOf(stationId));
	}

	public static void uploadPhoto(final Context ctx, final Friend user) {
		sendEvent(ctx, "User", "Upload Image", getUserId(user));
	}

	public static void clickOnTwitterLink(final Context ctx) {
		sendEvent(ctx, "About SoundayMusic", "Twitter Link", null);
	}

	public static void clickOnFacebookLink(final Context ctx) {
		sendEvent(ctx, "About SoundayMusic", "Facebook Link", null);
	}

	public static void clickOnGoogleLink(final Context ctx) {
		sendEvent(ctx, "About SoundayMusic", "GooglePlus Link", null);
	}

	public static void clickOnPinterestLink(final Context ctx) {
		sendEvent(ctx, "About SoundayMusic", "Pinterest Link", null);
	}

	public static void clickOnYoutubeLink(final Context ctx) {
		sendEvent(ctx, "About SoundayMusic", "Youtube Link", null);
	}

	public static void clickOnInstagramLink(final Context ctx) {
		sendEvent(ctx, "About SoundayMusic", "Instagram Link", null);
	}

	/**
	 * A null user gives "0", so the label is still sent.
	 */
	private static String getUserId(final Friend user) {
                long userId = user != null ? user.getId() : 0;
		return String.valueOf(userId);
	}
        /*
         * 
         * #######################CREATE STATION EVENTS
         */

	public static void createStationEvents(final Context ctx, final CreateStationEventType eventType, final Friend user) {
		// Category depends on NEW_USER_TAG, which stays true until finishCreateStationSteps stores
		// false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean isNewUser = prefs.getBoolean(NEW_USER_TAG, true);
		String category = "(Return Visitor) Create Station";
		if (isNewUser) {
			category = "(New Visitor) Create Station";
		}

		// Each listed type maps to one action with the user id as label; any other type falls to
		// default and sends nothing.
		switch (eventType) {
		case CREATE_STATION_START:
			sendEvent(ctx, category, "Create Station Start", getUserId(user));
			break;
		case SELECT_FIRST_ARTIST:
			sendEvent(ctx, category, "Select 1st Artist", getUserId(user));
			break;

		case SELECT_LOCATION:
			sendEvent(ctx, category, "Select Location", getUserId(user));
			break;
		case PUBLISH_TO_FACEBOOK:
			sendEvent(ctx, category, "Publish to FB", getUserId(user));
			break;
		case PUBLISH_TO_TWITTER:
			sendEvent(ctx, category, "Publish to Twitter", getUserId(user));
			break;
		case PUBLISH_TO_FORSQUARE:
			sendEvent(ctx, category, "Publish to FourSquare", getUserId(user));
			break;
		case SAVE_NEW_STATION:
			sendEvent(ctx, category, "Save New Station", getUserId(user));
			break;
		case EDIT_EXISTING_STATION:
			sendEvent(ctx, category, "Edit Existing Station", getUserId(user));
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the previous listen before starting a new one: if the application still holds a
	 * station, the time since the last stationStart is reported first. ctx must be the
	 * SoundTrackerApplication instance, because it is cast to that class.
	 */
	public static void stationStart(final Context ctx, Station station) {
		if (((SoundTrackerApplication) ctx).getStation() != null) {
			sendStationListenReport(ctx);
		}
		// These three fields together describe the listen in progress and are read by
		// sendStationListenReport and the playback events.
		startListenTime = System.currentTimeMillis();
		categoryType = "Station Activity";
		stationId = String.valueOf(station != null ? station.getStationId() : 0);

	}

	/**
	 * Feed variant with the same reset, except the station check goes through UIFacade and the
	 * category marks the feed. news must not be null, but a null station inside it gives id "0".
	 */
	public static void stationStart(final Context ctx, News news) {
		if (UIFacade.getStation() != null) {
			sendStationListenReport(ctx);
		}
		startListenTime = System.currentTimeMillis();
		categoryType = "Station Activity (From Feed)";
		stationId = String.valueOf(news.getStation() != null ? news.getStation().getStationId() : 0);
	}

	public static void sendStationListenReport(final Context ctx) {
		// Elapsed whole seconds become the event value: a start at 1000 ms and a report at 3500 ms
		// gives 2.5, truncated to 2. Anything under one second truncates to 0 and is not sent.
		long spentTimeSeconds = (long) ((System.currentTimeMillis() - startListenTime) / 1000.);
		// startListenTime is not reset here, so a second report with no new stationStart measures
		// from the same start.
		if (spentTimeSeconds > 0) {
			sendEvent(ctx, categoryType, "Station Starts", stationId, spentTimeSeconds);
		}
	}

	public static void likeStation(final Context ctx, final Station station) {
		// userId here holds the station's id, which becomes the label.
		String userId = String.valueOf(station != null ? station.getStationId() : 0);
		sendEvent(ctx, categoryType, "Like Station", userId);
	}

	public static void songPlays(final Context ctx, final Song currentSong) {
		// The song id is the label; a null song gives "0".
		String userId = String.valueOf(currentSong != null ? currentSong.getId() : 0);
		sendEvent(ctx, categoryType, "Song Plays", userId);
	}

	public static void songToFavorites(final Context ctx, final Song currentSong) {
		String userId = String.valueOf(currentSong != null ? currentSong.getId() : 0);
		sendEvent(ctx, categoryType, "Add Song to Favorites", userId);

	}

	public static void pause(final Context ctx, final Song currentSong) {
		String userId = String.valueOf(currentSong != null ? currentSong.getId() : 0);
		sendEvent(ctx, categoryType, "Pause", userId);
	}

	public static void skips(final Context ctx, final Station station) {
		String userId = String.valueOf(station != null ? station.getStationId() : 0);
		// The value is SoundTrackerMusicService.skipsSongForStation as read at call time; the
		// label is the station id.
		sendEvent(ctx, categoryType, "Skips", userId, Long.valueOf(SoundTrackerMusicService.skipsSongForStation));

	}

	public static void connectToFacebook(final Context ctx, final Friend user) {
		String userId = String.valueOf(user != null ? user.getId() : 0);
		sendEvent(ctx, "App Settings", "Facebook", userId);
	}

	public static void connectToTwitter(final Context ctx, final Friend user) {
		String userId = String.valueOf(user != null ? user.getId() : 0);
		sendEvent(ctx, "App Settings", "Twitter", userId, null);
	}

	public static void connectToGooglePlus(final Context ctx, final Friend user) {
		String userId = String.valueOf(user != null ? user.getId() : 0);
		sendEvent(ctx, "App Settings", "GooglePlus", userId);
	}

	public static void logout(final Context ctx, final Friend user) {
		String userId = String.valueOf(user != null ? user.getId() : 0);
		// The sign-out event goes out first, preceded by hits for the current buffered dimensions.
		sendEvent(ctx, "App Settings", "Sign Out", userId, null);
		ctx.getSharedPreferences("SoundTracker", 0);
		// Calls Dimension.resetBufferedValues, which affects only the hits sent after this.
		resetCustomDimensions();

	}

	/**
	 * Buffers an age from a MM/dd/yyyy birth date. The age is the year difference, minus one if
	 * this year's birthday is still ahead. For example, a year difference of 30 with a birth month
	 * later than the current month gives 29. Null or empty input does nothing.
	 */
	public static void initAge(String dob) {
		int age = -1;
		if (dob != null && dob.length() > 0) {
			Calendar dobCalendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			try {
				Date dt = sdf.parse(dob);
				dobCalendar.setTime(dt);
				Calendar today = Calendar.getInstance();
				age = today.get(Calendar.YEAR) - dobCalendar.get(Calendar.YEAR);
				// An earlier current month, or the same month with an earlier day, means the
				// birthday has not come yet this year.
				if (today.get(Calendar.MONTH) < dobCalendar.get(Calendar.MONTH)) {
					age--;
				} else if (today.get(Calendar.MONTH) == dobCalendar.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dobCalendar.get(Calendar.DAY_OF_MONTH)) {
					age--;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} finally {
				// A parse failure leaves age at -1. This return runs whenever age is 0 or less, so
				// in those cases BUFFERED_AGE keeps its previous value.
				if (age <= 0)
					return;
			}
			Dimension.BUFFERED_AGE = String.valueOf(age);
			Log.d("GA", "Age" + Dimension.BUFFERED_AGE);

		}
	}
	
	public static void setAge(final String age, final Tracker tracker) {
		initDimention(Dimension.AGE, age, tracker);
	}

	/**
	 * A null gender leaves the previously buffered value in place.
	 */
	public static void initGender(String gender) {
		if (gender != null)
			Dimension.BUFFERED_GENDER = gender;
	}

	public static void setGender(final String gender, final Tracker tracker) {
		initDimention(Dimension.GENDER, gender, tracker);
	}

	public static void setGenreName(final String genreName, final Tracker tracker) {
		initDimention(Dimension.GENRE_NAME, genreName, tracker);
	}

	/**
	 * A null user leaves the buffered id unchanged; otherwise the numeric id is stored as text.
	 */
	public static void initUserId(Friend user) {
		if (user != null) {
			Dimension.BUFFERED_USERS = String.valueOf(user.getId());
		}
	}

	public static void setUserId(final String userId, final Tracker tracker) {
		initDimention(Dimension.USERS, userId, tracker);
	}

	public static void setLogged(final String loggedState, final Tracker tracker) {
		initDimention(Dimension.LOGGED, loggedState, tracker);
	}

	public static void initLogState() {
		// Reads the static login flag at the time of the call, so a later change to IS_LOGGED
		// needs another call.
		Dimension.BUFFERED_LOGGED = SoundTrackerApplication.IS_LOGGED ? "Logged In" : "Logged Out";
	}

	public static void initFLD() {
		// init FLD -First launch of today
		if (Dimension.BUFFERED_FLD == null) {
			Date todaysDate = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			String newTimeStamp = formatter.format(todaysDate);
			Dimension.BUFFERED_FLD = newTimeStamp;
		}
	}

	/**
	 * fedLaunchDay Must be in yyyyMMdd format
	 */
	public static void setFLD(final String fedLaunchDay, final Tracker tracker) {
		initDimention(Dimension.FLD, fedLaunchDay == null ? null : fedLaunchDay, tracker);
	}

	public static void setSocialShared(final String value, final Tracker tracker) {
		initDimention(Dimension.SOCIAL_SHARERS, value, tracker);
	}

	public static void initSocialSharedState(boolean share) {
		// sendShareStation passes true here, so it buffers "Yes".
		Dimension.BUFFERED_SOCIAL_SHARERS = share ? "Yes" : "No";
	}

	public static void initSong(Song song) {
		// A null song buffers null, which initDimention skips, so no song dimension is sent.
		Dimension.BUFFERED_SONG = getSongName(song);
	}

	private static String getSongName(Song song) {
		return song != null ? song.getTitle() : null;
	}

	private static String getStationName(Station station) {
		return station != null ? station.getName() : null;
	}

	public static void setStationName(final String value, final Tracker tracker) {
		initDimention(Dimension.STATION, value, tracker);
	}

	public static void setSongName(final String value, final Tracker tracker) {
		initDimention(Dimension.SONG, value, tracker);
	}

	public static void initStation(Station station) {
		// A null station buffers null, so the station dimension stops being sent.
		Dimension.BUFFERED_STATION = getStationName(station);
	}

	/**
	 * Sends one app-view hit that carries only this dimension at dimension.index(). A null value
	 * sends nothing, which is how unset dimensions are left out.
	 */
	private static final void initDimention(final Dimension dimension, final String value, final Tracker tracker) {
		if (value != null) {
			tracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(dimension.index(), value).build());
		}
	}

	/**
	 * Only calls getBaseTracker and drops the result; no hit is sent.
	 */
	public static void init(final Context applicationContext) {
		getBaseTracker(applicationContext);

	}

	/**
	 * These sign-in, user and discovery methods pass the caller's id string straight through as
	 * the label; a null id leaves the label out.
	 */
	public static void sendAppLaunch(final Context ctx, final String userJid) {
		sendEvent(ctx, "App", "Launch", userJid);
	}

	public static void sendSoundtrackerSignIn(final Context ctx, final String userJid) {
		sendEvent(ctx, "Sign In", "Sign in w/ SoundayMusic", userJid);
	}

	public static void sendFacebookSignIn(final Context ctx, final String userJid) {
		sendEvent(ctx, "Sign In", "Sign in w/ Facebook", userJid);
	}

	public static void sendTwitterSignIn(final Context ctx, final String userJid) {
		sendEvent(ctx, "Sign In", "Sign in w/ Twitter", userJid);
	}

	public static void sendGooglePlusSignIn(final Context ctx, final String userJid) {
		sendEvent(ctx, "Sign In", "Sign in w/ GooglePlus", userJid);
	}

	public static void sendMessageSent(final Context ctx, final String userId) {
		sendEvent(ctx, "User", "Send Message", userId);
	}

	public static void sendFollowUser(final Context ctx, final String userJid) {
		sendEvent(ctx, "User", "Follow User", userJid);
	}

	public static void sendReadMessage(final Context ctx, final String userId) {
		sendEvent(ctx, "User", "Read Message", userId);
	}

	public static void sendComment(final Context ctx, final String userId) {
		sendEvent(ctx, "User", "User Comment", userId);
	}

	public static void sendTurnDiscoveryOff(final Context ctx, final String userId) {
		sendEvent(ctx, "Music Discovery", "Turn discovery off", userId);
	}

	public static void sendTurnDiscoveryOn(final Context ctx, final String userId) {
		sendEvent(ctx, "Music Discovery", "Turn discovery on", userId);
	}

	public static void sendStartListening(final Context ctx, final String userId) {
		sendEvent(ctx, "Music Discovery", "Start listening", userId);
	}

	public static void sendCreateDiscoveredStation(final Context ctx, final String userId) {
		sendEvent(ctx, "Music Discovery", "Create discovered station", userId);
	}
}
