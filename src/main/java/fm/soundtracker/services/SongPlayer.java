/*
 * Wraps one MediaPlayer for one Song. The constructor sets the song URL as the data source, uses
 * the music stream and a partial wake lock, and prepares synchronously, so a constructed player is
 * already prepared. start, pause and stop drive playback. Starting turns off Elrario discovery,
 * and pausing brings discovery back in line with the user's autodiscovery setting. Once stop has
 * released the player, start, pause and the duration and position getters return false or 0.
 */
package fm.soundtracker.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.PowerManager;

import com.elrario.sdk.ElrarioSDK;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Song;

import java.io.IOException;

public class SongPlayer {

	private Song mSong;
	private MediaPlayer mPlayer;
	private boolean mCreatingError = false;
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private int mBuferringPercent = 0;
	private Context context;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private boolean isAutodiscoveryEnabled;

	public SongPlayer(Context context, Song song)
			throws PlayerNotCreatedExeption, IOException {
		mSong = song;
		this.context = context;
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(context, Uri.parse(song.getUrl()));
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			// prepare() blocks until the stream is ready. On IOException the native player is
			// released and the field nulled before the exception is rethrown.
			mPlayer.prepare();
		} catch (IOException e) {
			mPlayer.release();
			mPlayer = null;
			throw e;
		}
		if (mPlayer == null)
			throw new PlayerNotCreatedExeption();
		mPrepared = true;
		// Buffering progress is pushed into mBuferringPercent for getBuferringPercent to read; it
		// stays 0 until the first update.
		mPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				mBuferringPercent = percent;
			}
		});
	}

	public Song getSong() {
		return mSong;
	}

	public boolean isPrepared() {
		return mPrepared;
	}

	public boolean isCreatingError() {
		return mCreatingError;
	}


	public void setOnErrorListener(OnErrorListener listener) {
		mPlayer.setOnErrorListener(listener);
	}
	

	public void setOnCompletionListener(OnCompletionListener listener) {
		mPlayer.setOnCompletionListener(listener);
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mPlayer.setOnPreparedListener(listener);
	}
	
	public int getBuferringPercent(){
		return mBuferringPercent;
	}

	/**
	 * When the player is not prepared, this returns false and also sets mStartWhenPrepared, a side
	 * effect of the query. Exceptions from the player are swallowed and give false.
	 */
	public boolean isPlaying() {
		boolean result = false;
		try {
			if (mPrepared) {
				result = mPlayer.isPlaying();
			} else
				mStartWhenPrepared = true;
		} catch (Exception e) {
		}

		return result;
	}
	
	public void setStartWhenPrepared(boolean startWhenPrepared){
		mStartWhenPrepared = startWhenPrepared;
	}

	/**
	 * Returns true only when the player exists and is prepared. An unprepared player sets
	 * mStartWhenPrepared and returns false, and a released player just returns false.
	 */
	public boolean start() {
		boolean result = true;
		if (mPlayer != null) {
			if (mPrepared) {

				//Disable autodiscovery if is started
				ElrarioSDK.getInstance().disableDiscovery(context);
				mPlayer.start();
			} else {
				mStartWhenPrepared = true;
				result = false;
			}

		} else
			result = false;

		return result;
	}

	/**
	 * Returns 0 when the player is unprepared or released, or when the player throws
	 * IllegalStateException.
	 */
	public int getDuration() {
		int result = 0;
		if (mPrepared && mPlayer != null) {
			try {
				result = mPlayer.getDuration();
			}catch(IllegalStateException e){
				//Do nothing...
			}
		}

		return result;
	}

	public int getCurrenetPosition() {
		int result = 0;
		try{
			if (mPrepared && mPlayer != null) {
				result = mPlayer.getCurrentPosition();
			}
		} catch (Exception ex) {

		}
		return result;
	}

	/**
	 * Returns true whenever a prepared, live player exists, even if it was not playing; discovery
	 * is adjusted only when it was playing. Example: the setting is on and SDK discovery is off,
	 * so enableDiscovery is called; the setting is off and discovery is on, so disableDiscovery is
	 * called; matching states change nothing. Without a live, prepared player it clears
	 * mStartWhenPrepared and returns false.
	 */
	public boolean pause() {
		boolean result = false;
		if (mPrepared && mPlayer != null) {
			if (mPlayer.isPlaying()) {
				AppSettings appSettings = new AppSettings(context);
				isAutodiscoveryEnabled = appSettings.isAutodiscoveryEnabled();
				boolean autodiscoveryIsEnabled = ElrarioSDK.getInstance().isDiscoveryEnabled(context);
				// Restore discovery state to match the user setting
				if (isAutodiscoveryEnabled && !autodiscoveryIsEnabled) {
					ElrarioSDK.getInstance().enableDiscovery();
				} else if (!isAutodiscoveryEnabled && autodiscoveryIsEnabled) {
					ElrarioSDK.getInstance().disableDiscovery(context);
				}
				mPlayer.pause();
			}
			result = true;
		} else {
			mStartWhenPrepared = false;
		}
		return result;
	}

	/**
	 * Stops, releases and drops the player, so this instance cannot play again. A second call does
	 * nothing because of the null check.
	 */
	public void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}


}
