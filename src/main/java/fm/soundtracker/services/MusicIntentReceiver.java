package fm.soundtracker.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.widget.PlayerWidgetProvider;

/**
 * Media buttons (headset, lock screen): play/pause and next go to the music service the way the
 * widget and notification buttons do, through PlayerWidgetProvider.UpdateService.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		// Only a player with a station is driven; the buttons do not open the app.
		SoundTrackerMusicService service = UIFacade.getMusicService();
		if (service == null || service.getStation() == null) {
			return;
		}
		boolean paused = service.isPaused();
		String action = null;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			action = PlayerWidgetProvider.PLAY_SONG;
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (paused) {
				action = PlayerWidgetProvider.PLAY_SONG;
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (!paused) {
				action = PlayerWidgetProvider.PAUSE_SONG;
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			action = PlayerWidgetProvider.NEXT_SONG;
			break;
		}
		if (action != null) {
			Intent command = new Intent(context, PlayerWidgetProvider.UpdateService.class);
			command.setAction(action);
			context.startService(command);
		}
	}
}
