/*
 * Plays short audio clips for Tag rows through one MediaPlayer at a time. Tapping the same tag
 * again pauses or resumes it, while a different tag tears down the old player and prepares a new
 * one asynchronously. When the clip is prepared, the app's music service is checked and audio
 * focus requested. On completion, focus is given back and the service player is restarted if it
 * had been playing. playbackType and mPlayingClipPosition hold the shared state, and the inherited
 * mListItemAdapter is notified after each change.
 */
package fm.soundtracker.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import fm.soundtracker.R;
import fm.soundtracker.data.Tag;
import fm.soundtracker.immutables.PlaybackType;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.UIFacade;

import java.io.IOException;
import java.util.ArrayList;

public class PlaySongFragment extends FedFragment implements AudioManager.OnAudioFocusChangeListener{

    public static final String TAG = "favorites";

    protected MediaPlayer mPlayer;

    protected ArrayList<Tag> mTags;

    /**
     * Id of the tag whose clip the current player holds; -1 means none and is restored when a clip
     * completes.
     */
    protected long mPlayingClipPosition = -1;

    protected PlaybackType playbackType = PlaybackType.NONE;

    /**
     * Set when the music service was not paused at prepare time, so onCompletion knows to restart
     * it; cleared once restarted or when focus is refused.
     */
    private boolean resumePlayer = false;

    /**
     * False from player creation until onPrepared; a completion that arrives while it is still
     * false shows the "song not available" toast.
     */
    private boolean isAvailable = false;

    protected void startNewClip(Tag tag) throws IOException {
        long id = tag.getId();
        // A different tag fully stops, resets and releases the old player and nulls it, so the
        // block below builds a fresh one.
        if (id != mPlayingClipPosition) {
            mPlayingClipPosition = id;
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        }
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            isAvailable = false;
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // An IOException from setDataSource propagates to the caller before prepareAsync is
            // reached.
            mPlayer.setDataSource(getApplicationContext(), Uri.parse(tag.getClipUrl()));
            playbackType = PlaybackType.START;
            init(mPlayer);
        } else {
            // The same tag with a live player toggles between pause and resume.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                playbackType = PlaybackType.PAUSED;
            } else {
                mPlayer.start();
                playbackType = PlaybackType.PREPARED;
            }
        }

        mListItemAdapter.notifyDataSetChanged();
    }


    private void init(MediaPlayer player){
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer player) {
                isAvailable = true;
                if(!UIFacade.getMusicService().isPaused())
                    resumePlayer=true;
                int result = getAudioFocus();
                // Playback starts only if focus is granted and onError has not set NONE; otherwise
                // the player is stopped and reset.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && !playbackType.equals(PlaybackType.NONE)) {
                    player.start();
                }else{
                    resumePlayer = false;
                    player.stop();
                    player.reset();
                    playbackType = PlaybackType.START;
                }
                // Whichever branch ran, the state ends as PREPARED.
                playbackType  = PlaybackType.PREPARED;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer player){
                try {
                    if(!isAvailable)
                    CustomToast.show(getActionBarActivity(), getString(R.string.song_not_available));
                }catch (Exception e){e.printStackTrace();}
                mPlayingClipPosition = -1;
                player.release();
                mPlayer = null;
                mListItemAdapter.notifyDataSetChanged();
                // Audio focus and the music service are only touched while the fragment still has
                // an activity.
                if(getActionBarActivity() != null) {
                    AudioManager am = (AudioManager) getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
                    am.abandonAudioFocus(PlaySongFragment.this);
                    if (resumePlayer) {
                        UIFacade.getMusicService().startCurrentPlayer();
                        resumePlayer = false;
                    }
                    playbackType = PlaybackType.COMPLETED;
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int i, int i2) {
                playbackType = PlaybackType.NONE;
                // Returning false makes MediaPlayer call onCompletion next, which releases the
                // player and reports the clip unavailable if it never prepared.
                return false;
            }
        });
        player.prepareAsync();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private int getAudioFocus(){
        // A missing activity yields 0, the AUDIOFOCUS_REQUEST_FAILED value, so onPrepared takes
        // the stop branch.
        int result = 0;
        AudioManager am;
        try {
            am = (AudioManager) getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
        }catch (NullPointerException e){
            return result;
        }
        result = am.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if(mPlayer != null) {
            // Transient loss pauses. Permanent loss stops, after which the player needs preparing
            // again before it can start. Other changes, including focus gain, are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                mPlayer.pause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mPlayer.stop();
            }
        }
    }
}
