/*
 * Sends remarketing pings through the Google conversion tracking library, one fixed screen label
 * per method, all with the same conversion id and label. The create-station flow is tracked with a
 * static step counter. Start resets the counter, each later call sends the next step's label, and
 * finish sends a save label and stops the sequence.
 */
package fm.soundtracker.util;

import android.content.Context;

import com.google.ads.conversiontracking.GoogleConversionPing;

public class AdWordsUtil {
	private static final String CONVERSION_ID = "YOUR_CONVERSION_ID";
	private static final String CONVERSION_LABEL = "YOUR_CONVERSION_LABEL";
	/**
	 * Public and static, so any caller can move the flow. Values 1 to 4 pick the next label, and
	 * any other value sends nothing.
	 */
	public static int trackStep = 1;

	/**
	 * The final null argument means no custom parameters are attached to the ping.
	 */
	private static final void sendView(final Context ctx, String view) {
		GoogleConversionPing.recordRemarketingPing(ctx, CONVERSION_ID,
				CONVERSION_LABEL, view, null);
	}
	
	public static void sendAboutSoundtracker(final Context ctx) {
		sendView(ctx, "About SoundayMusic");
	}
	
	public static void sendCharts(final Context ctx) {
		sendView(ctx, "Charts");
	}
	
	public static void sendChatsWithUser(final Context ctx) {
		sendView(ctx, "Chats with User");
	}
	
	public static void sendCreateStation(final Context ctx) {
		sendView(ctx, "Create Station");
	}
	
	public static void trackCreateStationSteps(final Context ctx, boolean last) {
		
		// Finishing sends Save Station and sets the step to 0. The switch's default case turns
		// that into an early return, so the counter stays at 0 and later calls send nothing until
		// the flow is restarted.
		if(last) {
			sendView(ctx, "Save Station");
			trackStep = 0;
		}
		
		// Example: start sends Create Station at step 1 and moves the step to 2. Three more calls
		// send steps 2, 3 and 4 and leave the step at 5, and a fifth call hits the default case
		// and sends nothing.
		switch(trackStep) {
		case 1: sendView(ctx, "Create Station"); 	break;
		case 2: sendView(ctx, "Create Station Step 2"); 	break;
		case 3: sendView(ctx, "Create Station Step 3 - Select 2rd Artist"); 	break;
		case 4: sendView(ctx, "Create Station Step 4 - Select 3rd Artist"); 	break;
		default: return;
		}
		
		trackStep ++ ;
	}
	
	public static void startTrackCreateStationSteps(final Context ctx) {
		// Resetting first makes a restarted flow begin at Create Station even if the previous flow
		// never finished.
		trackStep = 1;
		trackCreateStationSteps(ctx, false);
	}
	
	public static void finishCreateStationSteps(final Context ctx) {
		trackCreateStationSteps(ctx, true);
	}
	
	public static void sendEditProfile(final Context ctx) {
		sendView(ctx, "Edit Profile");
	}
	
	public static void sendFavorites(final Context ctx) {
		sendView(ctx, "Favorites");
	}
	
	public static void sendFeedStation(final Context ctx) {
		sendView(ctx, "Feed");
	}
	public static void sendFeedActivity(final Context ctx) {
		sendView(ctx, "Activity");
	}
	
	public static void sendFollowers(final Context ctx) {
		sendView(ctx, "Followers");
	}
	
	public static void sendFollowing(final Context ctx) {
		sendView(ctx, "Following");
	}
	
	public static void sendForgotPassword(final Context ctx) {
		sendView(ctx, "Forgot Password");
	}
	
	public static void sendFriends(final Context ctx) {
		sendView(ctx, "Friends");
	}
	
	public static void sendRecognize(final Context ctx) {
		sendView(ctx, "Recognize Music");
	}
	
	public static void sendInbox(final Context ctx) {
		sendView(ctx, "Inbox");
	}
	
	public static void sendLikes(final Context ctx) {
		sendView(ctx, "Likes");
	}
	
	public static void sendListeners(final Context ctx) {
		sendView(ctx, "Listeners");
	}
	
	public static void sendOnAirListeners(final Context ctx) {
		sendView(ctx, "On Air Listeners");
	}
	
	public static void sendMapMarkerPop(final Context ctx) {
		sendView(ctx, "Map Marker Pop");
	}
	
	public static void sendNearbyList(final Context ctx) {
		sendView(ctx, "Nearby List");
	}
	
	public static void sendNearbyMap(final Context ctx) {
		sendView(ctx, "Nearby Map");
	}
	
	public static void sendNearbyPeople(final Context ctx) {
		sendView(ctx, "Nearby People");
	}

	public static void sendPlayer(final Context ctx) {
		sendView(ctx, "Player");
	}
	
	public static void sendPrivacy(final Context ctx) {
		sendView(ctx, "Privacy Policy");
	}
	
	public static void sendProfile(final Context ctx) {
		sendView(ctx, "Profile");
	}
	
	public static void sendRegistration(final Context ctx) {
		sendView(ctx, "Registration");
	}
	
	public static void sendSettings(final Context ctx) {
		sendView(ctx, "Settings");
	}
	
	public static void sendShareStation(final Context ctx) {
		sendView(ctx, "Share Station");
	}
	
	public static void sendSharingPreferences(final Context ctx) {
		sendView(ctx, "Sharing Preferences");
	}
	
	public static void sendStations(final Context ctx) {
		// The label differs from the method name: the ping reads My Stations.
		sendView(ctx, "My Stations");
	}

	public static void sendTerms(final Context ctx) {
		sendView(ctx, "Terms of Service");
	}
	public static void sendCountries(final Context ctx) {
		sendView(ctx, "Countries");
	}
	public static void sendTrending(final Context ctx) {
		sendView(ctx, "Trending");
	}
}
