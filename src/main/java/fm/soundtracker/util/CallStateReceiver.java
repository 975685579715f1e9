/*
 * Pauses music when a phone call rings or is answered and resumes it when the line goes idle, but
 * only if the call was what paused it. The music service's playInterruptedByCall flag carries that
 * fact between broadcasts, and nothing happens without a running service or while a Chromecast
 * session is active.
 */
package fm.soundtracker.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import fm.soundtracker.SoundTrackerChromecastActivity;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

public class CallStateReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      String state = intent.getStringExtra("state");
      SoundTrackerMusicService musicService = UIFacade.getMusicService();
      
      if (musicService != null && !SoundTrackerChromecastActivity.isSessionActive()) {
        // Ringing and off-hook are handled alike, and only audible playback is paused and flagged.
        // Trace: ringing pauses and sets the flag, answering finds it paused and does nothing,
        // idle clears the flag and restarts. A track the user paused stays unflagged and is not
        // resumed.
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
           if (!musicService.isPaused()) {
              musicService.playInterruptedByCall = true;
              musicService.pauseCurrentPlayer();
           }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
           if (musicService.playInterruptedByCall) {
              musicService.playInterruptedByCall = false;
              musicService.startCurrentPlayer();
           }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
           if (!musicService.isPaused()) {
              musicService.playInterruptedByCall = true;
              musicService.pauseCurrentPlayer();
           }
        }
      }
   }
}
