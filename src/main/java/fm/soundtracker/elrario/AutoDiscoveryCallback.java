/*
 * Listens to the discovery SDK's session callbacks and turns music matches into a notification and
 * a history entry. onMatch runs only while autodiscovery is enabled in AppSettings. It parses the
 * raw match JSON into ElrarioData and ignores every type but MUSIC. The notification opens the
 * discovery page and carries create-station and about-artist buttons, and the match is then added
 * to the discovered history.
 */
package fm.soundtracker.elrario;

import android.content.Intent;
import android.util.Log;

import com.elrario.sdk.DiscoveryReceiver;
import com.elrario.sdk.FailureType;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.parser.MatchProvider;

import fm.soundtracker.R;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.notifications.ExtraButtonAction;
import fm.soundtracker.notifications.HandleNotifications;
import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.services.SoundTrackerMusicService;

public class AutoDiscoveryCallback extends DiscoveryReceiver {
	
	public static final String TAG = "AutoDiscoveryCallback";
	/**
	 * Static, so it outlives any one receiver instance. Only a song that differs from the last one
	 * notified produces a new notification.
	 */
	private static String prevDiscoveredSongMessage;

	@Override
	public void onSessionStarted(SessionType sessionType) {
		Log.d(TAG, "onStartMatching");
	}

	@Override
	public void onMatch(SessionType sessionType, MatchProvider matchProvider) {
		Log.d(TAG, "onMatch "+matchProvider);
		AppSettings appSettings = new AppSettings(getContext());
		// only notify while the music service is absent or paused
		if (!appSettings.isAutodiscoveryEnabled() || (SoundTrackerMusicService.getInstance()!=null && !SoundTrackerMusicService.getInstance().isPaused())) {
			return;
		}
		try {
			// Parse failures are caught inside ElrarioData, so a bad payload leaves type null and
			// the match is skipped, not thrown.
			ElrarioData tag = new ElrarioData(matchProvider.getRawJson());
			if (tag.getType()==ElrarioData.Type.MUSIC) {
				String tickerText = getContext().getString(R.string.song_recognize);
				String msg = tag.getName()+" - "+tag.getArtist();
				// Example: two matches in a row for "Song - Band" notify once. A different song in
				// between would allow "Song - Band" to notify again.
				if (prevDiscoveredSongMessage==null || !msg.equals(prevDiscoveredSongMessage)) {
					// Set before the notification is built, so if that step throws, the same song
					// will not be retried.
					prevDiscoveredSongMessage = msg;
					Intent intent1 = HandleNotifications.getOpenDiscoveryPageIntent(getContext(), tag);
					Intent intent2 = HandleNotifications.getCreateStationFromArtistNameIntent(getContext(), tag);
					Intent intent3 = HandleNotifications.getOpenAboutArtistPageIntent(getContext(), tag);
					ExtraButtonAction action1 = new ExtraButtonAction(R.drawable.ic_notification_action_create_station, getContext().getString(R.string.create_station), intent2);
					ExtraButtonAction action2 = new ExtraButtonAction(R.drawable.ic_notification_action_artist, getContext().getString(R.string.about_artist), intent3);
					NotificationsCommonUtilities.generateNotification(getContext(), msg, tickerText, intent1, NotificationsCommonUtilities.NotificationType.MUSIC_DISCOVERY.ordinal(), tag.getArtworkUrl(), action1, action2);
					appSettings.addDiscoveredToHistory(tag);
				}
			}
		} catch (Exception e) {
			// Any failure while building the notification or saving history is only printed, so
			// the SDK callback never sees an exception.
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(SessionType sessionType, FailureType failureType) {
		Log.d(TAG, "onFailure");
	}
}
