/*
 * Thin wrappers that send named analytics events to FlurryAgent, plus switches for whether it logs
 * at all and for the user's age and gender. Most wrappers pass a fixed event name and a one-entry
 * parameter map; a few pass the name alone. init reads the stored opt-out flag and applies it
 * through setEnabled, and signOut calls init again after logging its own event.
 */
package fm.soundtracker.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FUtil {

    /**
     * Sends the step as the parameter key with the constant value "0", so the step label, not the
     * value, tells events of the same name apart. For example, likeStation logs "Stations" with
     * {"Like Station": "0"}.
     */
    public static void trackEvent(String name, String step) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(step, "0");
        FlurryAgent.logEvent(name, params);
    }

    public static void trackEvent(String name) {
        FlurryAgent.logEvent(name);
    }

    /**
     * The five purchase methods below share the "Premium Services" event and differ only in the
     * parameter key.
     */
    public static void purchasedStationsTen() {
        trackEvent("Premium Services", "Stations 10");
    }

    public static void purchasedSubscriptionOneMonth() {
        trackEvent("Premium Services", "Premium One Month");
    }

    public static void purchasedSubscriptionThreeMonth() {
        trackEvent("Premium Services", "Premium Three Month");
    }

    public static void purchasedSubscriptionSixMonth() {
        trackEvent("Premium Services", "Premium Six Month");
    }

    public static void purchasedSubscriptionOneYear() {
        trackEvent("Premium Services", "Premium One Year");
    }

    /**
     * Station actions from here through autoplay share the "Stations" event. stations() logs that
     * same name with no parameters, and pause() further down uses it too.
     */
    public static void likeStation() {
        trackEvent("Stations", "Like Station");
    }

    public static void songTag() {
        trackEvent("Stations", "Add Song to Favorite");
    }

    public static void deleteStation() {
        trackEvent("Stations", "Delete");
    }

    public static void likers() {
        trackEvent("Stations", "Likers");
    }

    public static void listeners() {
        trackEvent("Stations", "Listeners");
    }

    public static void onAirListeners() {
        trackEvent("Stations", "On Air Listeners");
    }

    public static void stationStarts() {
        trackEvent("Stations", "Station Starts");
    }

    public static void trandingStations() {
        trackEvent("Stations", "Trending");
    }

    public static void myStations() {
        trackEvent("Stations", "My");
    }

    public static void likedStations() {
        trackEvent("Stations", "Liked");
    }

    public static void player() {
        trackEvent("Stations", "Player");
    }

    public static void autoplay() {
        trackEvent("Stations", "Autoplay");
    }

    public static void stations() {
        trackEvent("Stations");
    }

    public static void plays() {
        trackEvent("Songs", "Plays");
    }

    public static void skip() {
        trackEvent("Songs", "Skip Song");
    }

    public static void nearbyMap() {
        trackEvent("Nearby", "Map");
    }

    public static void nearbyList() {
        trackEvent("Nearby", "List");
    }

    /**
     * Each station-creation step is a separate key under the one "Create Station" event, with one
     * call per step.
     */
    public static void createNewStationStart() {
        trackEvent("Create Station", "Start");
    }

    public static void selectFirstArtist() {
        trackEvent("Create Station", "Select 1st Artist");
    }

    public static void selectSecondArtist() {
        trackEvent("Create Station", "Select 2nd Artist");
    }

    public static void selectThirdArtist() {
        trackEvent("Create Station", "Select 3rd Artist");
    }

    public static void selectLocation() {
        trackEvent("Create Station", "Select Location");
    }

    public static void saveNewStation() {
        trackEvent("Create Station", "Save New Station");
    }

    /**
     * Logged by name only, unlike the profile events below, which share "Profile".
     */
    public static void followUser() {
        trackEvent("Follow User");
    }

    public static void profileView() {
        trackEvent("Profile", "Profile View");
    }

    public static void following() {
        trackEvent("Profile", "Following");
    }

    public static void followers() {
        trackEvent("Profile", "Followers");
    }

    public static void editProfile() {
        trackEvent("Profile", "Edit Profile");
    }

    public static void uploadImage() {
        trackEvent("Profile", "Upload Image");
    }

    /**
     * feed, newAppLaunch, startSession and endSession send bare event names with no parameters.
     */
    public static void feed() {
        trackEvent("Feed");
    }

    public static void newAppLaunch() {
        trackEvent("New App Launch");
    }

    public static void startSession() {
        trackEvent("Start Session");
    }

    public static void endSession() {
        trackEvent("End Session");
    }

    public static void sendFeedBack() {
        trackEvent("About", "Send us Feedback");
    }

    public static void rateUs() {
        trackEvent("About", "Rate us in the App Store");
    }

    /**
     * Uses the private three-argument form, so the map holds "User-Type" as the key and the user
     * kind as its value, unlike the "0"-valued maps elsewhere.
     */
    public static void newUser() {
        trackEvent("User", "User-Type", "New");
    }

    public static void existsUser() {
        trackEvent("User", "User-Type", " Existing User");
    }

    /**
     * Registration events; the sign-in methods further down log under a separate "Sign in" event.
     */
    public static void registerFacebook() {
        trackEvent("Register", "Facebook");
    }

    public static void registerTwitter() {
        trackEvent("Register", "Register w/ Twitter");
    }

    public static void registerGooglePlus() {
        trackEvent("Register", "Register w/ GooglePlus");
    }

    public static void registerSoundtracker() {
        trackEvent("Register", "SoundayMusic");
    }

    public static void sendMessage() {
        trackEvent("Message", "Send Message");
    }

    public static void readMessage() {
        trackEvent("Message", "Read Message");
    }

    public static void commentStation() {
        trackEvent("Message", "User Comment");
    }

    /**
     * Each invite channel is a separate key under "Invite".
     */
    public static void inviteSuggestedFriends() {
        trackEvent("Invite", "Suggested Friends");
    }

    public static void inviteFacebookFriends() {
        trackEvent("Invite", "Facebook Friends");
    }

    public static void inviteTwitterFriends() {
        trackEvent("Invite", "Twitter");
    }

    public static void inviteAddressBookFriends() {
        trackEvent("Invite", "Address Book");
    }

    public static void signInFacebook() {
        trackEvent("Sign in", "FACEBOOK");
    }

    public static void signInTwitter() {
        trackEvent("Sign in", "TWITTER");
    }

    public static void signInGooglePlus() {
        trackEvent("Sign in", "GOOGLE_PLUS");
    }

    public static void signInSoundtracker() {
        trackEvent("Sign in", "SOUNDAYMUSIC");
    }

    public static void signInPremium() {
        trackEvent("Sign in", "Premium Sign In");
    }

    /**
     * Settings toggles share the "App Settings" event; signOut, settingsExplicitContent,
     * broadcastStations and shareGeolocation use it too.
     */
    public static void settingsForsquare() {
        trackEvent("App Settings", "Foursquare");
    }

    public static void settingsTwitter() {
        trackEvent("App Settings", "Twitter");
    }

    public static void settingsFacebook() {
        trackEvent("App Settings", "Facebook");
    }

    public static void settingsGooglePlus() {
        trackEvent("App Settings", "GooglePlus");
    }

    public static void signOut(Context context) {
        // The event is logged before init, so it goes out under the setting in force before the
        // re-read.
        trackEvent("App Settings", "Sign Out");
        // re-read the collect_user_data setting
        init(context);
    }

    public static void settingsExplicitContent() {
        trackEvent("App Settings", "Exclude Explicit Content");
    }

    public static void broadcastStations() {
        trackEvent("App Settings", "Broadcast Stations");
    }

    /**
     * Uses the "Stations" event, not "App Settings".
     */
    public static void pause() {
        trackEvent("Stations", "Pause");
    }

    public static void shareGeolocation() {
        trackEvent("App Settings", "Share Geolocation");
    }

    /**
     * Playback-source labels, each a key under the "Play" event.
     */
    public static void playFeedMusic() {
        trackEvent("Play", "Feed Music");
    }

    public static void playMyMusic() {
        trackEvent("Play", "My Music");
    }

    public static void playNotificationMusic() {
        trackEvent("Play", "Notification");
    }

    public static void playOutsideAppMusic() {
        trackEvent("Play", "Outside App");
    }

    public static void playLikedMusic() {
        trackEvent("Play", "My Liked Music");
    }

    public static void playNearblyMusic() {
        trackEvent("Play", "Nearby Music");
    }

    public static void playFriendsMusic() {
        trackEvent("Play", "Friends Music");
    }

    public static void playTrandingMusic() {
        trackEvent("Play", "Trending Music");
    }

    /**
     * The shareVia methods record the share channel and the sharePublish methods below record
     * publishing, all under "Share".
     */
    public static void shareViaSoundtracker() {
        trackEvent("Share", "Share on SoundayMusic");
    }

    public static void shareViaEmail() {
        trackEvent("Share", "Share via Email");
    }

    public static void shareViaFacebook() {
        trackEvent("Share", "Share on Facebook");
    }

    public static void shareViaTwitter() {
        trackEvent("Share", "Share on Twitter");
    }

    public static void shareViaForsquare() {
        trackEvent("Share", "Share on Foursquare");
    }

    public static void sharePublishFacebook() {
        trackEvent("Share", "Publish to FB");
    }

    public static void sharePublishTwitter() {
        trackEvent("Share", "Publish to Twitter");
    }

    public static void sharePublishFoursquare() {
        trackEvent("Share", "Publish to FourSquare");
    }

    // Private

    private static void trackEvent(String event, String step1, String step2) {
        // Puts step2 as the value of key step1, giving a one-entry map such as {"User-Type":
        // "New"}.
        Map<String, String> params = new HashMap<String, String>();
        params.put(step1, step2);
        FlurryAgent.logEvent(event, params);
    }

    // Public

    public static void init(Context context) {
        // Reads the "collect_user_data" flag from the private "SoundTracker" preferences. A
        // missing flag defaults to true, so tracking stays on until the flag is stored as false.
        SharedPreferences mPrefs = context.getSharedPreferences("SoundTracker", Context.MODE_PRIVATE);
        boolean isEnabled = mPrefs.getBoolean("collect_user_data", true);
        setEnabled(isEnabled);
    }

    /**
     * Applies one flag to both setLogEnabled and setLogEvents; the wrappers above call logEvent
     * without checking it.
     */
    public static void setEnabled(boolean isEnabled) {
        FlurryAgent.setLogEnabled(isEnabled);
        FlurryAgent.setLogEvents(isEnabled);
    }

    /**
     * Parses the string as an integer and passes it to setAge as is, so "25" gives 25. Null, "" or
     * non-numeric text throws, is printed and leaves 0, and 0 is never sent.
     */
    public static void initAge(String year) {
        int age = 0;
        try {
            age = Integer.valueOf(year);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (age != 0) {
            FlurryAgent.setAge(age);
        }
    }

    public static void initGender(String gender) {
        if (gender != null && gender.length() > 0) {
            // "male" in any letter case maps to 1 and any other non-empty text maps to 0; null or
            // empty sends nothing.
            FlurryAgent.setGender(gender.equalsIgnoreCase("male") ? (byte) 1 : (byte) 0);
        }
    }
}
