/*
 * Sends analytics events and user profile properties to Mixpanel through one static MixpanelAPI
 * instance, which initializeMixpanelAPI must set before any other method runs. Each tracking
 * method builds a JSONObject holding an id and an action label. It passes that object with a
 * category to trackEvent, which either hands it to AsyncTrackEvent or sends it at once through
 * syncTrackEvent. syncTrackEvent sends nothing unless the stored station count is above
 * NUM_STATIONS and the app settings report production. Static flags and categoryType are shared
 * state: other code sets the create-station flags, and the two station-start methods choose the
 * category that later playback events use.
 */
package fm.soundtracker.util;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelUtil {

    /**
     * Saved by initializeMixpanelAPI and used for every AppSettings read and write; it is null
     * until that call.
     */
    private static Context mContext;
    /**
     * Passed to MixpanelAPI.getInstance to obtain the instance stored in mMixpanel.
     */
    private static final String MIXPANEL_API_TOKEN = "YOUR_MIXPANEL_API_TOKEN";
    /**
     * Passed to initPushHandling when a user profile is created.
     */
    private static final String GOOGLE_API_CONSOLE_ID = "YOUR_GOOGLE_API_CONSOLE_ID";

    /**
     * Set from outside this class while a station is being built. trackCreateStation reads these
     * flags to choose which optional steps to report, and it does not reset them.
     */
    public static boolean SELECT_FIRST_ARTIST = false;
    public static boolean SELECT_SECOND_ARTIST = false;
    public static boolean SELECT_THIRD_ARTIST = false;
    public static boolean SELECT_LOCATION = false;
    public static boolean PUBLISH_STATION_FACEBOOK = false;
    public static boolean PUBLISH_STATION_TWITTER = false;

    /**
     * Category given to like, song, favorite, pause and skip events. Each station-start method
     * overwrites it, so those events follow whichever start was tracked last; before any start it
     * is the feed category.
     */
    public static String categoryType = MixpanelUtil.STATION_ACTIVITY_FEED_CATEGORY;

    /**
     * Null until initializeMixpanelAPI runs, so flush, or syncTrackEvent once its condition holds,
     * would throw NullPointerException if called first.
     */
    private static MixpanelAPI mMixpanel;

    /**
     * Passed as the refresh argument by the station-activity methods; while it is false,
     * trackEvent sends those events synchronously.
     */
    private static boolean REFRESH_TRIGGER = false;

    /**
     * Keys shared by every event payload: ID holds a station, song or user id, and ACTION holds
     * the step label.
     */
    private static final String ID = "id";
    private static final String ACTION = "action";

    //Sign in categories
    private static final String SIGN_IN_CATEGORY = "Sign In";
    private static final String SIGN_IN_ACTION_SOUNDTRACKER = "Sign in w/ SoundayMusic";
    private static final String SIGN_IN_ACTION_GOOGLE_PLUS = "Sign in w/ GooglePlus";
    private static final String SIGN_IN_ACTION_TWITTER = "Sign in w/ Twitter";
    private static final String SIGN_IN_ACTION_FACEBOOK = "Sign in w/ Facebook";

    //Create station actions
    private static final String CREATE_STATION_CATEGORY = "Create Station";
    private static final String CREATE_STATION_ACTION_STEP_1 = "Create Station Start";
    private static final String CREATE_STATION_ACTION_STEP_2 = "Select 1st Artist";
    private static final String CREATE_STATION_ACTION_STEP_3 = "Select 2nd Artist";
    private static final String CREATE_STATION_ACTION_STEP_4 = "Select 3rd Artist";
    private static final String CREATE_STATION_ACTION_STEP_5 = "Select Location";
    private static final String CREATE_STATION_ACTION_STEP_6 = "Publish to Twitter";
    private static final String CREATE_STATION_ACTION_STEP_7 = "Publish to FB";
    private static final String CREATE_STATION_ACTION_STEP_8 = "Save New Station";

    //Station activity actions
    private static final String STATION_ACTIVITY_CATEGORY = "Station Activity";
    /**
     * Threshold for registrationConditionSatisfied. The count must be strictly greater, so with 6
     * a user needs at least 7 stations.
     */
    private static int NUM_STATIONS = 6;
    private static final String STATION_STARTS = "Station Starts";
    private static final String LIKE_STATION = "Like Station";
    private static final String SONG_PLAYS = "Song Plays";
    private static final String ADD_SONG_TO_FAVORITES = "Add Song to Favorites";
    private static final String PAUSE = "Pause";
    private static final String SKIP = "Skip";

    public static final String STATION_ACTIVITY_FEED_CATEGORY = "Station Activity (From Feed)";

    //Public methods to be called throughout the app to track metrics.
    public static void initializeMixpanelAPI(Context context){
        mContext = context;
        // The instance returned here is reused by every later call in this class.
        mMixpanel = MixpanelAPI.getInstance(context, MIXPANEL_API_TOKEN);
    }

    public static void flush(){
        mMixpanel.flush();
    }

    public static void saveRegistrationConditionParameters(Profile profile)
    {
        // Stores the profile's station count in AppSettings, where registrationConditionSatisfied
        // reads it again on every event.
        AppSettings.setMixpanelStationsCount(profile.getStationCount(), mContext);
    }

    //Determine whether or not to register the user to mixpanel
    public static boolean registrationConditionSatisfied(){
        AppSettings appSettings = new AppSettings(mContext);

        int stationCount = AppSettings.getMixpanelStationsCount(mContext);

        // Both checks must pass: a count of 7 in production gives true, while a count of 6, or any
        // non-production build, gives false.
        return (stationCount > NUM_STATIONS) && appSettings.isProduction();
    }

    public static void createUserProfile(Friend user, Profile profile)
    {
        //Call Mixpanel.identify to start tracking mixpanel stuff
        try{
            // Identify and push setup share one try, so if identify throws, initPushHandling is
            // skipped, but the profile properties below are still attempted.
            mMixpanel.getPeople().identify(String.valueOf(user.getId()));
            mMixpanel.getPeople().initPushHandling(GOOGLE_API_CONSOLE_ID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Set the user's profile properties
        try {
            JSONObject props = new JSONObject();
            props.put("id", user.getId());
            props.put("first", user.getFirstName());
            props.put("last", user.getLastName());
            props.put("fullname", user.getName());
            // Combines the id and the display name, so id 42 with name N gives "42 N".
            props.put("name", user.getId() + " " + user.getName());
            props.put("mood", profile.getMood());
            props.put("currentCountry", user.getCountry());
            props.put("online", user.getOnline());
            props.put("city", user.getCity());
            props.put("pictureUrl", user.getOwnerImageURL());
            props.put("email", user.getEmail());
            props.put("remainingStations", user.getRemainingStation());
            props.put("stationsCount", profile.getStationCount());
            props.put("gender", user.getGender());
            props.put("language", user.getLanguage());
            props.put("following", profile.getFollowing());
            props.put("likedStationCount", profile.getLikedStationCount());
            props.put("location", profile.getLocation());
            props.put("x", profile.getX());
            props.put("y", profile.getY());
            props.put("numFollowing", profile.getNumFollowing());
            props.put("numFollowers", profile.getNumFollowers());
            // Any exception from a getter or a put lands in the catch before this call, so no
            // property at all is sent.
            mMixpanel.getPeople().set(props);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackSignIn(AppSettings.Account account, long userId){
        try{
            JSONObject props = new JSONObject();
            props.put("id", userId);

            // An account value that has no case here leaves only the id in props, and the event is
            // still tracked.
            switch (account){
                case facebook:
                    props.put(ACTION, SIGN_IN_ACTION_FACEBOOK);
                    break;
                case soundtracker:
                    props.put(ACTION, SIGN_IN_ACTION_SOUNDTRACKER);
                    break;
                case google_plus:
                    props.put(ACTION, SIGN_IN_ACTION_GOOGLE_PLUS);
                    break;
                case twitter:
                    props.put(ACTION, SIGN_IN_ACTION_TWITTER);
                    break;
            }

            // Sign-in always takes the synchronous path, so it is sent only if the registration
            // condition holds at that moment.
            trackEvent(false, userId, SIGN_IN_CATEGORY, props);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void afterStationCreation(long stationId){

        // Returns as soon as the task is started; this method tracks nothing itself.
        new MixpanelCreateStationAsyncTask(stationId).execute();
    }

    public static void trackCreateStation(long userId, long stationId){

        try{
            //Track create station start
            JSONObject propsStep1 = new JSONObject();
            propsStep1.put(ID, stationId);
            propsStep1.put(ACTION, CREATE_STATION_ACTION_STEP_1);
            // Start and Save are always sent, with the flagged steps between them in fixed order.
            // With only the first-artist and location flags set, four events go out: Start, 1st
            // Artist, Location, Save. A JSONException stops the remaining steps, while the earlier
            // ones stay sent.
            trackEvent(false, userId, CREATE_STATION_CATEGORY, propsStep1);

            if (SELECT_FIRST_ARTIST){
                JSONObject propsStep2 = new JSONObject();
                propsStep2.put(ID, stationId);
                propsStep2.put(ACTION, CREATE_STATION_ACTION_STEP_2);
                trackEvent(false, userId, CREATE_STATION_CATEGORY, propsStep2);
            }

            if (SELECT_SECOND_ARTIST){
                JSONObject propsStep3 = new JSONObject();
                propsStep3.put(ID, stationId);
                propsStep3.put(ACTION, CREATE_STATION_ACTION_STEP_3);
                trackEvent(false, userId, CREATE_STATION_CATEGORY, propsStep3);
            }

            if (SELECT_THIRD_ARTIST){
                JSONObject propsStep4 = new JSONObject();
                propsStep4.put(ID, stationId);
                propsStep4.put(ACTION, CREATE_STATION_ACTION_STEP_4);
                trackEvent(false, userId, CREATE_STATION_CATEGORY, propsStep4);
            }

            if (SELECT_LOCATION){
                JSONObject propsStep5 = new JSONObject();
                propsStep5.put(ID, stationId);
                propsStep5.put(ACTION, CREATE_STATION_ACTION_STEP_5);
                trackEvent(false, userId, CREATE_STATION_CATEGORY, propsStep5);
            }

            if (PUBLISH_STATION_TWITTER){
                JSONObject propsStep6 = new JSONObject();
                propsStep6.put(ID, stationId);
                propsStep6.put(ACTION, CREATE_STATION_ACTION_STEP_6);
                trackEvent(false, userId, CREATE_STATION_CATEGORY, propsStep6);
            }

            if (PUBLISH_STATION_FACEBOOK){
                JSONObject propsStep7 = new JSONObject();
                propsStep7.put(ID, stationId);
                propsStep7.put(ACTION, CREATE_STATION_ACTION_STEP_7);
                trackEvent(false, userId, CREATE_STATION_CATEGORY, propsStep7);
            }

            JSONObject propsStep8 = new JSONObject();
            propsStep8.put(ID, stationId);
            propsStep8.put(ACTION, CREATE_STATION_ACTION_STEP_8);
            trackEvent(false, userId, CREATE_STATION_CATEGORY, propsStep8);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    //from station activity
    public static void trackStationStart(long userId, long stationId){
        try{
            // Records the category so that later like, play, favorite, pause and skip events are
            // filed as non-feed activity.
            categoryType = STATION_ACTIVITY_CATEGORY;
            JSONObject props = new JSONObject();
            props.put(ID, stationId);
            props.put(ACTION, STATION_STARTS);
            trackEvent(REFRESH_TRIGGER, userId, STATION_ACTIVITY_CATEGORY, props);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    //from creator's feed
    public static void trackStationStartFromFeed(long userId, long stationId){
        try{
            // Switches later playback events to the feed category until trackStationStart runs.
            categoryType = STATION_ACTIVITY_FEED_CATEGORY;
            JSONObject props = new JSONObject();
            props.put(ID, stationId);
            props.put(ACTION, STATION_STARTS);
            trackEvent(REFRESH_TRIGGER, userId, STATION_ACTIVITY_FEED_CATEGORY, props);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void trackLikeStation(long userId, long stationId)
    {
        try{
            JSONObject props = new JSONObject();
            props.put(ID, stationId);
            props.put(ACTION, LIKE_STATION);
            // Uses categoryType, so the category depends on which start method ran last.
            trackEvent(REFRESH_TRIGGER, userId, categoryType, props);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void trackSongPlays(long userId, long songId)
    {
        try{
            JSONObject props = new JSONObject();
            // Here ID carries the song id, not a station id.
            props.put(ID, songId);
            props.put(ACTION, SONG_PLAYS);
            trackEvent(REFRESH_TRIGGER, userId, categoryType, props);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void trackSongToFavorites(long userId, long songId)
    {
        try{
            JSONObject props = new JSONObject();
            props.put(ID, songId);
            props.put(ACTION, ADD_SONG_TO_FAVORITES);
            trackEvent(REFRESH_TRIGGER, userId, categoryType, props);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void trackPause(long userId, long stationId)
    {
        try{
            JSONObject props = new JSONObject();
            props.put(ID, stationId);
            props.put(ACTION, PAUSE);
            trackEvent(REFRESH_TRIGGER, userId, categoryType, props);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void trackSkips(long userId, long stationId)
    {
        try{
            JSONObject props = new JSONObject();
            props.put(ID, stationId);
            props.put(ACTION, SKIP);
            trackEvent(REFRESH_TRIGGER, userId, categoryType, props);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    private static void trackEvent(boolean refresh, long userId, String category, JSONObject props){
        if (refresh){
            // Hands the event to AsyncTrackEvent instead of sending it inline.
            new AsyncTrackEvent(userId, category, props).execute();
        }else{
            syncTrackEvent(userId, category, props);
        }
    }

    public static void syncTrackEvent(long userId, String category, JSONObject props){
        // Checked on every event, so a user whose stored count crosses the threshold is tracked
        // from the next event on, with no re-initialisation.
        if (registrationConditionSatisfied()) {
            // Identifies with the given user id right before each track, so the event is
            // attributed to that user even if another id was identified earlier.
            mMixpanel.identify(String.valueOf(userId));
            mMixpanel.track(category, props);
        }
    }
}
