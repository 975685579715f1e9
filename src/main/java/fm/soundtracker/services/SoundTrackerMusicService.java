/*
 * Runs station playback as an Android service. It keeps a queue of song players: the head is the
 * song that is playing, and background tasks refill the queue to three players. The service moves
 * to the next player when a song completes or the user skips. Choosing a station clears the queue
 * and starts a fetch. The first fetched player starts if the queue was empty and audio focus is
 * granted. Song and station changes go out through fireSongEvent to static listeners, and the same
 * events drive the lock-screen remote control, the widget and the foreground notification. The
 * service also tracks a skip budget for free users, a play report sent thirty seconds into each
 * song, and an interstitial on every third advance.
 */
package fm.soundtracker.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.soundtracker.AppReleaseSettings;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerChromecastActivity;
import fm.soundtracker.SoundTrackerErrorHandlerActivity;
import fm.soundtracker.advertising.InterstitialUtils;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.PlayerAction;
import fm.soundtracker.proximity.PinUtils;
import fm.soundtracker.proximity.ScanData;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.SoundTrackerSongListener;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FacebookUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.util.NotificationUtil;
import fm.soundtracker.util.SubscriptionUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;
import fm.soundtracker.widget.PlayerWidgetProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class SoundTrackerMusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Event codes for fireSongEvent. STATION_STARTED reaches listeners even with a null song. The
     * song codes reach listeners only when a song is given.
     */
    static final int SONG_CHANGED = 0;
    static final int SONG_LOADING = 1;
    static final int SONG_STARTED = 2;
    static final int UPDATE_ARTWORK = 3;
    static final int PREPARE_NEXT_SONG = 4;
    static final int STATION_STARTED = 5;
    static final int SONG_CURRENT = 6;
    static final int SONG_NEXT = 7;
    static final int SONG_FINISHED = 8;
    /**
     * Delay in milliseconds before the proximity scan starts. Zero makes the timer run the task at
     * once, but still on the timer's own thread.
     */
    private static final int PROXIMITY_PIN_SONG_DELAY = 0;
    /**
     * 30 seconds: a song that stays current this long is reported to the backend and added to the
     * listening history.
     */
    private static final int REPORT_SONG_PLAY_DELAY = 30 * 1000;
    private static final int TRACK_AUDIO_AD_IMPRESSION_DELAY = 1000;
    /**
     * The listener lists are static, so registrations do not depend on any service instance. The
     * add methods reject entries already present, compared with equals.
     */
    private static final ArrayList<SoundTrackerSongListener> listeners = new ArrayList<SoundTrackerSongListener>();
    private static final ArrayList<PlayerAction> playerActionListeners = new ArrayList<PlayerAction>();
    /**
     * Target queue length: the current song plus two prepared ahead. The initial skip budget is
     * twice this, which is 6.
     */
    private static final int PLAYERS_POOL_SIZE = 3;
    public static final String TAG = SoundTrackerMusicService.class.getSimpleName();
    public static final String KILL_SERVICE = "fm.soundtracker.intent.KILL_SERVICE";
    public static final String START_SERVICE = "fm.soundtracker.intent.START_SERVICE";
    public static final String FLAG_START_ON_CREATE = "fm.soundtracker.extra.START_ON_CREATE";
    public static final String CREATE_PALYER = "fm.soundtracker.intent.CREATE_PLAYER";
    /**
     * Set back to false each time playNextSong moves to a new song.
     */
    public static boolean isCurrentSongReported = false;
    public static SoundTrackerMusicService sService = null;
    /**
     * Counts successful free-user skips since the last setAppStation call, which sets it back to
     * zero.
     */
    public static long skipsSongForStation = 0;
    /**
     * Chooses which NotificationUtil call notifySongPlay makes. STOP has no case there, so with
     * STOP the previously built notification is posted again.
     */
    public static NotificationActions notificationActions = NotificationActions.CREATE;
    public static boolean isNewStation = true;
    /**
     * These timers are static and shared across instances. onCreate replaces the report timer and
     * the pin timer, and each START_SERVICE intent replaces this one.
     */
    private static Timer mSongsCountTimer;
    // timer that delays pinning the current song to the nearby networks
    private static Timer mProximityPinSongTimer;
    private static Timer mReportSongPlayTimer;
    SoundTrackerDAO dao;
    AQuery aq;
    RemoteControlClient mRemoteControlClient;
    /**
     * Queue of song players. The first element is the current song and the element at nextIndex is
     * the next one. The queue is locked on itself while players are added or cleared.
     */
    private final LinkedList<SongPlayer> mSongPlayers = new LinkedList<SongPlayer>();
    /**
     * Fetch tasks that have been started, kept so clearTasks can cancel them when the station
     * changes or is reset.
     */
    private final LinkedList<AddNewPlayer> mTasks = new LinkedList<AddNewPlayer>();
    private Song mLastCurrentSong, mLastNextSong;
    private Notification mNotification;
    private NotificationUtil mNotificationUtil;
    /**
     * Skip budget for users without a valid subscription. It starts at 6 for each station, drops
     * by one per successful skip, and the ten-minute timer adds one back only while it is below 5.
     */
    private int mSkippedSongsCount = PLAYERS_POOL_SIZE * 2;
    private WifiManager.WifiLock mWifiLock;
    private Station station;
    /**
     * firstIndex stays 0 and nextIndex stays 1. getNextSong and isNextSongPrepared read the player
     * at index 1.
     */
    private int firstIndex = 0;
    private int nextIndex = firstIndex + 1;
    public boolean skipDisabled = false;
    boolean playerStopped = false;
    boolean running = true;
    public boolean playInterruptedByCall = false;
    public boolean playInterruptedByOtherApp = false;
    public boolean playInterruptedByAd = false;
    /**
     * When false, the first fetched player is queued but not started. It is set from the
     * START_SERVICE extra, and playNextSong sets it back to true.
     */
    private boolean startOnCreate = true;
    private SkipUpdateListener bottomPlayerSkipUpdateListener = null;
    private boolean sendNotificationOnBackground = false;
    /**
     * Counts successful advances. At 3 an interstitial is shown or deferred, and the count goes
     * back to 0.
     */
    private int interstitialCounter = 0;
    private boolean showInterstitialAfterBackground = false;

    /**
     * Publishes the instance at construction, before onCreate runs. onCreate, onBind and
     * onStartCommand set it again, and onDestroy clears it.
     */
    public SoundTrackerMusicService() {
        super();
        sService = this;
    }

    public static void addPlayerActionListener(PlayerAction playerActionListener) {
        if (!playerActionListeners.contains(playerActionListener)) {
            playerActionListeners.add(playerActionListener);
        }
    }

    public static void removePlayerActionListener(PlayerAction playerActionListener) {
        playerActionListeners.remove(playerActionListener);
    }

    /**
     * Calls every registered PlayerAction in turn, on the caller's thread.
     */
    public static void action(PlayerAction.PlayerActionType type) {
        for (PlayerAction listener : playerActionListeners) {
            listener.action(type);
        }
    }

    public Station getStation() {
        return station;
    }

    public static SoundTrackerMusicService getInstance() {
        return sService;
    }

    /**
     * Any exception, such as NoSuchElementException on an empty queue, gives false.
     */
    public boolean isCurrentSongPrepared() {
        boolean retValue = false;
        try {
            retValue = mSongPlayers.getFirst().isPrepared();
        } catch (Exception ex) {
        }
        return retValue;
    }

    /**
     * Needs at least two queued players; with fewer, get throws IndexOutOfBoundsException.
     */
    public boolean isNextSongPrepared() {
        return  mSongPlayers.get(nextIndex).isPrepared();
    }

    /**
     * The Wi-Fi lock is taken here and released only in onDestroy, so it is held for the whole
     * life of the service. The report and pin timers start out empty; reportSongPlay cancels and
     * replaces them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
        mReportSongPlayTimer = new Timer();
        mProximityPinSongTimer = new Timer();
        dao = SoundTrackerDAO.getInstance(this);
        final WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        aq = new AQuery(getApplicationContext());
        mWifiLock = manager.createWifiLock("SoundayMusic");
        mWifiLock.acquire();
    }

    /**
     * While a cast session is active, the cast state decides the answer. Otherwise a service with
     * no players counts as paused.
     */
    public boolean isPaused() {
        boolean isPaused = true;
        if (SoundTrackerChromecastActivity.isSessionActive()) {
            isPaused = SoundTrackerChromecastActivity.isPaused();
            Log.d(TAG, "isPaused Service " + isPaused);
        } else if (getCurrentPlayer() != null) {
            isPaused = !getCurrentPlayer().isPlaying();
        }
        return isPaused;
    }

    public SkipUpdateListener getBottomPlayerSkipUpdateListener() {
        return bottomPlayerSkipUpdateListener;
    }

    public void setBottomPlayerSkipUpdateListener(SkipUpdateListener bottomPlayerSkipUpdateListener) {
        this.bottomPlayerSkipUpdateListener = bottomPlayerSkipUpdateListener;
    }

    /**
     * Handles the three service actions. onStartCommand calls it only with a non-null intent and
     * action. CREATE_PLAYER skips a current song that is not playing and then tops up the queue.
     * KILL_SERVICE releases everything and stops the service.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction().equals(START_SERVICE)) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey(FLAG_START_ON_CREATE)) {
                    startOnCreate = extras.getBoolean(FLAG_START_ON_CREATE);
                }

                // Calls incSkippedSongsCount first after 100 ms and then every 10 * 60 * 1000 =
                // 600000 ms, that is every ten minutes.
                mSongsCountTimer = new Timer();
                mSongsCountTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        incSkippedSongsCount();
                    }
                }, 100, 10 * 60 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(CREATE_PALYER)) {
            if (getCurrentPlayer() != null && getCurrentPlayer().isPlaying() == false) {
                skipCurrentSong();
            }
            // Requests one more player only when the queue is below three. That fetch keeps
            // launching further fetches until the queue is full.
            if (mSongPlayers.size() < PLAYERS_POOL_SIZE) {
                nextSongTask(false, 1);
            }
        } else if (intent.getAction().equals(KILL_SERVICE)) {
            resetPlayer();
            stopSelf();
        }
    }

    /**
     * Cancels pending fetch tasks, pauses the current player and ends the cast session. Players
     * already queued are kept.
     */
    public void close() {
        clearTasks();
        pauseCurrentPlayer();
        SoundTrackerChromecastActivity.teardown();
    }

    /**
     * Does nothing for a null station or for the station already playing, judged by id. Otherwise
     * it releases the old players and tasks, stores and publishes the new station, and marks it as
     * broadcast for the user when that setting is on. It then fires STATION_STARTED and starts
     * fetching songs. Exceptions are printed and swallowed.
     */
    public void setStation(Station st) {
        try {
            // && binds tighter than ||, so this reads: st is null, or a station is set and has the
            // same id.
            if (st == null || station != null && station.getStationId() == st.getStationId()) {
                // same or null station, do nothing
                return;
            }
            resetPlayer();
            station = st;
            setAppStation(st);

            AppSettings settings = new AppSettings(this);
            if (settings.isBroadcastStationsEnabled()) {
                station.setIsBroadcast(true);
                if (getUser_2() != null) {
                    station.setBroadcaster(getUser_2().getId());
                }
            }
            settings.setStationId(String.valueOf(station.getStationId()));
            station.setStationImageURL(station.getImageUrl());
            // Fired before initSongs, so listeners see the new station before any song event for
            // it.
            fireSongEvent(null, STATION_STARTED);
            initSongs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the history and restores the skip budget to 6 and the interstitial count to 0. It
     * then starts one fetch with initStation true, so the first DAO call asks for the start of the
     * station.
     */
    private void initSongs() {
        UIFacade.clearHistory();
        mSkippedSongsCount = PLAYERS_POOL_SIZE * 2;
        setInterstitialCounter(0);
        nextSongTask(true, 1);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public void pauseCurrentPlayer() {
        if (firstIndex < 0) {
            return;
        }
        SongPlayer player = getCurrentPlayer();
        // Pauses the local player, mirrors the pause to the cast device and records it in
        // analytics. The Mixpanel call reads getStation(), so a logged-in user needs a station to
        // be set.
        if (player != null) {
            player.pause();

            if (SoundTrackerChromecastActivity.isSessionActive()) {
                SoundTrackerChromecastActivity.onPauseClicked();
            }

            // Google analytics
            GAUtil.pause(getApplicationContext(), getCurrentSong());
            // Mixpanel
            if (UIFacade.getUser() != null) {
                MixpanelUtil.trackPause(UIFacade.getUser().getId(), getStation().getStationId());
            }
            // Flurry
            FUtil.pause();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mRemoteControlClient != null) {
                // For Android 4.0+ with a RemoteControlClient
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }

        // While a screen of the app is visible, only the flag is set. Otherwise the notification
        // is rebuilt at once. fireSongEvent follows the same pattern.
        if (SoundTrackerApplication.isActivityVisible()) {
            setSendNotificationOnBackground(true);
        } else {
            notifySongPlay();
        }
    }

    /**
     * Returns 0 on an empty queue, because getCurrentPlayer is non-null whenever the queue has
     * elements.
     */
    public int getCurrentSongDuration() {
        return (mSongPlayers.size() > 0) ? getCurrentPlayer().getDuration() : 0;
    }

    public int getCurrentSongPlayBackPosition() {
        return (mSongPlayers.size() > 0) ? getCurrentPlayer().getCurrenetPosition() : 0;
    }

    private SongPlayer getCurrentPlayer() {
        return (mSongPlayers.size() > 0) ? mSongPlayers.getFirst() : null;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public void startCurrentPlayer() {

        // When casting, the local player is held paused and the cast device either resumes or
        // starts the current song. Either way SONG_STARTED is fired and the remote control shows
        // playing.
        if (mSongPlayers.size() > 0) {

            if (SoundTrackerChromecastActivity.isSessionActive()) {
                getCurrentPlayer().pause();
                if (SoundTrackerChromecastActivity.isPaused()) {
                    SoundTrackerChromecastActivity.onPlayClicked();
                } else {
                    SoundTrackerChromecastActivity.playSong(getCurrentSong(), SoundTrackerMusicService.this);
                }
            } else {
                getCurrentPlayer().start();
            }
            fireSongEvent(getCurrentSong(), SONG_STARTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mRemoteControlClient != null) {
                // For Android 4.0+ with a RemoteControlClient
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }

            // Mixpanel
            if (UIFacade.getUser() != null) {
                MixpanelUtil.trackSongPlays(UIFacade.getUser().getId(), getCurrentSong().getId());
            }


        }

    }

    /**
     * Called when the current song ends. Listeners get songFinished and songChanged, then the
     * service advances. With no next player queued, playNextSong returns false and playback stays
     * at the end of the song.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        fireSongEvent(getCurrentSong(), SONG_FINISHED);
        playNextSong();
    }

    /**
     * Returns true only when the advance happened. Valid subscribers skip without touching the
     * budget. Free users spend one skip per successful advance. With the budget at zero, a
     * logged-in user sees the subscription screen (Google or Amazon store builds) or a toast, and
     * a user who is not logged in gets nothing; both cases return false.
     */
    public boolean skipCurrentSong() {

        if (getUser_2() != null && SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(getUser_2().getPurchasedSubscriptionInfo())) { // user Subscriber
            MixpanelUtil.trackSkips(UIFacade.getUser().getId(), getStation().getStationId());
            if (playNextSong()) {
                FUtil.skip();
                return true;
            }
        } else {
            // User not Subscriber
            if (mSkippedSongsCount > 0) {
                if (getUser_2() != null) {
                    MixpanelUtil.trackSkips(UIFacade.getUser().getId(), getStation().getStationId());
                }
                if (playNextSong()) {
                    // The budget drops only after a real advance. From 6, six skips reach 0, and
                    // canSkip then stays false until the timer adds one back.
                    mSkippedSongsCount--;
                    skipsSongForStation++;
                    FUtil.skip();
                    return true;
                }
            } else {
                // User is Free and has no skips left
                if (getUser_2() != null) {
                    if (AppReleaseSettings.STORE == AppReleaseSettings.Store.GOOGLE ||
                            AppReleaseSettings.STORE == AppReleaseSettings.Store.AMAZON) {
                        SubscriptionUtils.startSubscriptionActivity(getBaseContext());
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.skip_error_msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // User is not logged in
                    return false;
                }
            }
        }
        return false;
    }

    public int getSkippedSongsCount() {
        return mSkippedSongsCount;
    }

    /**
     * Adds one only while the budget is below 5, so timer refills stop at 5. The station-start
     * value of 6 comes back only through initSongs.
     */
    private void incSkippedSongsCount() {
        if (mSkippedSongsCount < 5) {
            mSkippedSongsCount++;
        }
    }

    /**
     * Needs a current and a next player. Audio focus is requested each time; if it is refused
     * nothing moves and the result is false, though startOnCreate is still set to true. On success
     * the old head is stopped and removed, the new head plays, one refill is requested, the
     * 30-second report is scheduled and the interstitial count goes up.
     */
    public boolean playNextSong() {
        if (mSongPlayers.size() > 1) {
            int result = getAudioFocus();
            startOnCreate = true;
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mSongPlayers.poll().stop();
                // Runs after the poll, so the new head differs from mLastCurrentSong. Both
                // SONG_NEXT and SONG_CURRENT fire, and the remote control is registered again.
                songsRefresh(false);
                if (SoundTrackerChromecastActivity.isSessionActive()) {
                    getCurrentPlayer().pause();
                    SoundTrackerChromecastActivity.playSong(getCurrentSong(), SoundTrackerMusicService.this);
                } else {
                    getCurrentPlayer().start();
                }
                fireSongEvent(getCurrentSong(), SONG_STARTED);

                // Mixpanel
                if (UIFacade.getUser() != null) {
                    MixpanelUtil.trackSongPlays(UIFacade.getUser().getId(), getCurrentSong().getId());
                }

                // The poll left one player fewer, and this single fetch brings the queue back to
                // three.
                nextSongTask(false, 1);
                isCurrentSongReported = false;
                reportSongPlay();
                interstitialCounter++;
                // Example: on the third successful advance since the last reset, the ad shows if a
                // screen is visible. Otherwise the flag defers it. Either way the count goes back
                // to 0.
                if (interstitialCounter == 3) {
                    if (SoundTrackerApplication.isActivityVisible()) {
                        InterstitialUtils.displayInterstitial(getApplicationContext());
                    } else {
                        setShowInterstitialAfterBackground(true);
                    }
                    setInterstitialCounter(0);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Asks for lasting focus on the music stream, with this service as the change listener. The
     * caller compares the result with AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int getAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return result;
    }

    /**
     * Runs from updateCover and once per listener on each SONG_CURRENT event. Each call registers
     * the media-button receiver and a new RemoteControlClient and reads getCurrentSong(), so a
     * current song must exist. Transport flags allow play, pause, play-pause and next.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerRemoteControl() {
        //android 4.0+ supported API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ComponentName myEventReceiver = new ComponentName(getPackageName(), MusicIntentReceiver.class.getName());
            AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            myAudioManager.registerMediaButtonEventReceiver(myEventReceiver);

            // build the PendingIntent for the remote control client
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(myEventReceiver);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

            // create and register the remote control client
            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
            myAudioManager.registerRemoteControlClient(mRemoteControlClient);

            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

            mRemoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
            // editMetadata(true) discards earlier metadata, so the title and duration are replaced
            // in full for the new song.
            RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(true);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getCurrentSong().getTitle());
            metadataEditor
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getCurrentSongDuration())
                    .apply();


            // editMetadata(false) keeps the title and duration just applied. With a cast device
            // selected, the album-artist field shows the device name instead of the song's artist
            // and album.
            metadataEditor = mRemoteControlClient.editMetadata(false);
            String castDeviceName = SoundTrackerChromecastActivity.getSelectedDeviceName();
            if (!TextUtils.isEmpty(castDeviceName)) {
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Casting to " + castDeviceName)
                        .apply();
            } else {
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, getCurrentSong().getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, getCurrentSong().getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getCurrentSong().getAlbum())
                        .apply();
            }
            if (aq == null) {
                aq = new AQuery(getApplicationContext());
            }
            if (aq != null) {
                // The artwork loads in the background. A null bitmap, as on a failed load, is
                // replaced by the cached default cover.
                aq.ajax(getCurrentSong().getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT), Bitmap.class, new AjaxCallback<Bitmap>() {
                    @Override
                    public void callback(String url, Bitmap bm, AjaxStatus status) {
                        mRemoteControlClient.editMetadata(false)
                                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bm != null ? bm : aq.getCachedImage(R.drawable.background_cover))
                                .apply();
                    }
                });
            }
        }


    }

    /**
     * Unregisters both the client and the media-button receiver and clears the field. It does
     * nothing if no client was registered.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void unregisterRemoteControl(Context context) {
        if (mRemoteControlClient != null) {
            //android 4.0+ supported API
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterRemoteControlClient(mRemoteControlClient);
            ComponentName myEventReceiver = new ComponentName(getPackageName(), MusicIntentReceiver.class.getName());
            audioManager.unregisterMediaButtonEventReceiver(myEventReceiver);
            mRemoteControlClient = null;
        }
    }

    /**
     * Schedules the 30-second play report of every song. With a song loaded, it also schedules a
     * log entry after one second. With no current song, which is the case when the first player of
     * a station is started just before it is added to the list, it pins the song to nearby
     * networks instead.
     */
    private void reportSongPlay() {
        // Both branches end with a fresh mReportSongPlayTimer. Cancelling the old timer drops the
        // pending report for the previous song, so only a song that stays current for 30 seconds
        // is reported.
        if (getCurrentSong() != null) {
            // log the ad report after a short delay
            if (mReportSongPlayTimer != null) {
                mReportSongPlayTimer.cancel();
            }
            mReportSongPlayTimer = new Timer();
            mReportSongPlayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Soundtracker", "Ad Report");
                }
            }, TRACK_AUDIO_AD_IMPRESSION_DELAY);
        } else {
            // pin the song after delay
            if (mProximityPinSongTimer != null) {
                mProximityPinSongTimer.cancel();
            }
            mProximityPinSongTimer = new Timer();
            mProximityPinSongTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Proximity pin song called");
                    PinUtils.startDataCollect(getBaseContext(), new PinUtils.ScanFinished() {
                        @Override
                        public void onScanFinished(ScanData scanData) {
                            Log.d(TAG, "Proximity pin song onScanFinished, start PinSongTask");
                            // Pins only when the scan found at least one nearby network; a null or
                            // empty scan is only logged. The song is read from getCurrentSong()
                            // when the scan finishes.
                            if (scanData != null) {
                                if (scanData.getNearbyNetworks().size() > 0) {
                                    SoundTrackerDAO.getInstance(getApplicationContext()).proximityPinSong(scanData, getCurrentSong());
                                }
                                else {
                                    Log.d(TAG, "Proximity pin song Scan Newtorks size 0");
                                }
                            }
                            else {
                                Log.d(TAG, "Proximity pin song Scan Newtorks null");
                            }
                        }

                        @Override
                        public void onScanError() {
                            Log.d(TAG, "Proximity pin song onScanError");
                        }
                    });
                }
            }, PROXIMITY_PIN_SONG_DELAY);

            if (mReportSongPlayTimer != null) {
                mReportSongPlayTimer.cancel();
            }
            mReportSongPlayTimer = new Timer();
        }
        // report song play after a delay
        mReportSongPlayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean success = SoundTrackerDAO.getInstance(getApplicationContext()).reportSongPlay(getCurrentSong());
                if (getStation() != null && getCurrentSong() != null) {
                    FacebookUtil.actionListenSong(getStation(), getCurrentSong());
                    UIFacade.addSongToHistory(getCurrentSong());
                }
                Log.d("Soundtracker", "Song report " + success);
            }
        }, REPORT_SONG_PLAY_DELAY);
    }

    /**
     * Creates NotificationUtil if needed and builds the notification that notificationActions
     * calls for. startForeground with the fixed id keeps the service in the foreground, and
     * repeated calls with the same id replace the shown notification. Exceptions are printed and
     * swallowed.
     */
    public void notifySongPlay() {
        try {
            if (mNotificationUtil == null)
                mNotificationUtil = new NotificationUtil(getApplicationContext());
            switch (notificationActions) {
                case CREATE:
                    mNotification = mNotificationUtil.initNotifications(getApplicationContext(), getCurrentSong());
                    break;
                case PLAY:
                case PAUSE:
                    mNotification = mNotificationUtil.playPauseFromNotification(getApplicationContext());
                    break;
                case SWITCH:
                    mNotification = mNotificationUtil.skipFromNotification(getCurrentSong());
                    break;
            }

            if (mNotification != null) {
                startForeground(12345677, mNotification);
            }
            setSendNotificationOnBackground(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases players and tasks on the caller's thread, then runs initSongs on a new thread. The
     * station is kept, so fetching starts over for the same station.
     */
    public void restartStation() {
        deallocatePlayers();
        Thread t = new Thread() {
            @Override
            public void run() {
                initSongs();
            }
        };
        t.start();
    }

    /**
     * Acts only while a station is set, so later calls do nothing. The station is cleared before
     * the players are released.
     */
    public void resetPlayer() {
        try {
            if (station != null) {
                station = null;
                deallocatePlayers();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Under the queue lock, each player is told not to start when prepared and is stopped, then
     * the list is emptied. Pending tasks are cancelled after the lock is released.
     */
    public void deallocatePlayers() {
        synchronized (mSongPlayers) {
            for (SongPlayer player : mSongPlayers) {
                player.setStartWhenPrepared(false);
                player.stop();
            }
            mSongPlayers.clear();
        }
        clearTasks();
    }

    /**
     * cancel(true) interrupts tasks that are already running. A fetch in flight still completes,
     * and after a reset or station change its task drops the player of the old station.
     */
    private void clearTasks() {
        synchronized (mTasks) {
            for (AddNewPlayer task : mTasks) {
                if (task != null)
                    task.cancel(true);
            }
            mTasks.clear();
        }
    }

    // fire song changed event if song has changed
    public void songsRefresh(boolean forceRefresh) {
        // A forced refresh sends both events no matter what. Otherwise songs are compared by
        // reference with the last ones sent, so only a position that changed fires. The next song
        // is sent before the current one.
        if (forceRefresh) {
            fireSongEvent(getNextSong(), SONG_NEXT);
            fireSongEvent(getCurrentSong(), SONG_CURRENT);
        } else {
            Song next = getNextSong();
            if (mLastNextSong != next) {
                fireSongEvent(next, SONG_NEXT);
                mLastNextSong = next;
            }
            Song current = getCurrentSong();
            if (mLastCurrentSong != current) {
                fireSongEvent(current, SONG_CURRENT);
                mLastCurrentSong = current;
            }
        }
    }

    public static void addSongListener(SoundTrackerSongListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeSongListener(SoundTrackerSongListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Brings the widget, the lock-screen metadata and the notification up to date with the current
     * song.
     */
    public void updateCover() {
        updateWidget();
        registerRemoteControl();
        notifySongPlay();
    }

    /**
     * Runs on the caller's thread, which may be a fetch task or the main thread, while holding the
     * listeners lock. STATION_STARTED carries the station field. SONG_FINISHED also calls
     * songChanged on each listener. After the loop, notification, widget and analytics work runs
     * once no matter how many listeners exist.
     */
    public void fireSongEvent(Song song, int type) {
        synchronized (listeners) {
            for (SoundTrackerSongListener l : listeners) {
                if (type == STATION_STARTED) {
                    l.stationStarted(station);
                }
                if (song != null) {
                    Log.d("Service", "Song event");
                    switch (type) {
                        case SONG_CHANGED:
                            l.songChanged(song);
                            Log.d("Service", "Song changed");
                            break;
                        case SONG_LOADING:
                            l.songLoading(song);
                            Log.d("Service", "Song loading");
                            break;
                        case SONG_STARTED:
                            l.songStarted(song);
                            Log.d("Service", "Song start");
                            break;
                        case SONG_FINISHED:
                            l.songFinished(song);
                            l.songChanged(song);
                            Log.d("Service", "Song changed");
                            break;
                        case SONG_CURRENT:
                            l.currentSongChanged(song);
                            // Runs for each listener, so the remote control is registered once per
                            // registered listener.
                            registerRemoteControl();
                            Log.d("Service", "Song current");
                            break;
                        case SONG_NEXT:
                            l.nextSongChanged(song);
                            Log.d("Service", "Song next");
                            break;
                    }
                }
            }
        }
        // These actions run even with a null song or no listeners. Analytics for SONG_CHANGED run
        // only for that code, not for the songChanged calls that SONG_FINISHED makes.
        switch (type) {
            case SONG_STARTED:
                if (SoundTrackerApplication.isActivityVisible()) {
                    setSendNotificationOnBackground(true);
                } else {
                    notifySongPlay();
                }
                break;
            case SONG_CHANGED:
                // Google analytics
                GAUtil.songPlays(getApplicationContext(), song);
                // Flurry
                FUtil.plays();
                break;
            case SONG_CURRENT:
                if (SoundTrackerApplication.isActivityVisible()) {
                    setSendNotificationOnBackground(true);
                } else {
                    notifySongPlay();
                }
                updateWidget();
                // Google analytics
                GAUtil.initSong(song);
                break;
        }

    }

    /**
     * Returns null on an empty queue, through the caught NoSuchElementException.
     */
    public Song getCurrentSong() {
        Song song = null;
        try {
            song = mSongPlayers.getFirst().getSong();
        } catch (Exception e) {
        }
        return song;
    }

    /**
     * The song of the player at index 1. It is null while fewer than two players are queued.
     */
    public Song getNextSong() {
        Song song = null;
        try {
            song = mSongPlayers.get(nextIndex).getSong();
        } catch (IndexOutOfBoundsException ex) {

        } catch (Exception ex) {
            ex.printStackTrace();
            song = null;
        }
        return song;
    }

    /**
     * Reflects only the free-user budget. Subscribers get through skipCurrentSong regardless of
     * it.
     */
    public boolean canSkip() {
        return mSkippedSongsCount > 0 ? true : false;

    }

    /**
     * Cancels the skip-refill timer, releases the Wi-Fi lock taken in onCreate, clears sService,
     * leaves the foreground (removing the notification) and unregisters the remote control.
     */
    @Override
    public void onDestroy() {
        if (mSongsCountTimer != null) {
            mSongsCountTimer.cancel();
            mSongsCountTimer.purge();
            mSongsCountTimer = null;
        }
        mWifiLock.release();
        sService = null;
        stop();
        mNotification = null;
        unregisterRemoteControl(this);
    }

    /**
     * Binding returns no binder. Clients reach the service through getInstance instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        sService = this;
        return null;
    }

    /**
     * Needs a station to be set.
     */
    public void recicleBitmaps() {
        station.recicleBitmaps();
    }

    /**
     * A transient loss pauses only if music is playing and marks the interruption, so the next
     * gain resumes. A permanent loss gives up focus, pauses and also marks it; a later gain still
     * resumes. Other codes, such as ducking, are ignored.
     */
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (!isPaused()) {
                pauseCurrentPlayer();
                playInterruptedByOtherApp = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (playInterruptedByOtherApp == true) {
                startCurrentPlayer();
                playInterruptedByOtherApp = false;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(this);
            pauseCurrentPlayer();
            playInterruptedByOtherApp = true;
        }
    }


    @Override
    public boolean stopService(Intent intent) {
        return super.stopService(intent);
    }

    /**
     * Sends the update action to the widget's UpdateService through a PendingIntent. A cancelled
     * intent is only printed.
     */
    public void updateWidget() {
        Intent intent = new Intent(this, PlayerWidgetProvider.UpdateService.class);
        intent.setAction("fm.soundtracker.intent.UPDATE");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * The error screen opens only while a screen of the app is visible. Otherwise the failure has no
     * visible effect.
     */
    public void onAddNewPlayerError(final AddNewPlayerParams params) {
        if (SoundTrackerApplication.isActivityVisible()) {
            final Intent i = new Intent(this, SoundTrackerErrorHandlerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Asks for a fresh player with initStation true when the queue is short, and shows the error
     * screen if one is visible. Returning false tells MediaPlayer the error was not handled, and
     * MediaPlayer then calls its completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mSongPlayers.size() < PLAYERS_POOL_SIZE) {
            nextSongTask(true, 1);
        }
        onAddNewPlayerError(null);
        return false;
    }

    /**
     * The task is added and started under the mTasks lock, so clearTasks running at the same time
     * cannot miss a task that has just been created.
     */
    private void nextSongTask(boolean initStation, int numOfPlayers) {
        AddNewPlayerParams p = new AddNewPlayerParams();
        p.initStation = initStation;
        p.numOfPlayers = numOfPlayers;
        AddNewPlayer addNewPlayer = new AddNewPlayer();
        synchronized (mTasks) {
            mTasks.add(addNewPlayer);
            addNewPlayer.execute(p);
        }
    }

    /**
     * Runs in the background. It captures the station at start and takes a song from the station's
     * preset song first, consuming it, then from the DAO, with one retry. The new player is queued
     * under the queue lock. It is started at once only if it would be the first player. Each
     * success launches another task while the queue is short, so one task from initSongs fills the
     * queue to three.
     */
    private class AddNewPlayer extends AsyncTask<AddNewPlayerParams, Void, Void> {
        @Override
        protected Void doInBackground(AddNewPlayerParams... params) {
            AddNewPlayerParams p = params[0];
            final Station st = station;
            for (int i = 0; i < p.numOfPlayers; ++i) {
                final SongPlayer player;
                try {
                    Song song = null;
                    if (station.getSong() != null) {
                        song = station.getSong();
                        station.setSong(null);
                    } else {
                        if (p.initStation == true) {
                            song = dao.getNextSong(station, true);
                            // After the first DAO call with true, the flag is cleared, so the
                            // retry and any later song in this task ask for the next song.
                            p.initStation = false;
                        } else {
                            Log.d("AddNewPlayer", "AddNewPlayer 1 ");
                            song = dao.getNextSong(station, false);
                            Log.d("AddNewPlayer", "AddNewPlayer 2 0" == null ? "null" : song == null ? "null" : String.valueOf(song.getId()));
                        }
                        if (song == null) {
                            Log.d("AddNewPlayer", "AddNewPlayer 3 " + station.getStationId() + " " + p.initStation);
                            song = dao.getNextSong(station, p.initStation);
                            Log.d("AddNewPlayer", "AddNewPlayer 4 0" == null ? "null" : "song=null");
                        }
                    }
                    // With no song after the retry, the error screen is shown and the task ends
                    // without starting another fetch.
                    if (song == null) {

                        onAddNewPlayerError(p);
                        return null;
                    }
                    player = new SongPlayer(SoundTrackerMusicService.this, song);
                    synchronized (mSongPlayers) {
                        // A reset or station change while the song loaded left this player to
                        // the old station: it is released, not queued.
                        if (station != st) {
                            player.stop();
                            return null;
                        }
                        // Example: the station was just set, the queue is empty, startOnCreate is
                        // true and focus is granted. This player becomes the head and starts, or
                        // when casting the cast device plays and the local player stays paused.
                        // reportSongPlay runs before the add, so it still sees no current song.
                        if (mSongPlayers.size() == 0 && startOnCreate && getAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            if (SoundTrackerChromecastActivity.isSessionActive()) {
                                SoundTrackerChromecastActivity.playSong(song, SoundTrackerMusicService.this);
                                player.pause();
                            } else {
                                player.start();
                            }
                            reportSongPlay();
                            mSongPlayers.add(player);

                            // Google analytics
                            GAUtil.songPlays(getApplicationContext(), song);
                            // Mixpanel
                            if (UIFacade.getUser() != null) {
                                MixpanelUtil.trackSongPlays(UIFacade.getUser().getId(), song.getId());
                            }
                        }
                        // Players that were not started here are added behind the head. The
                        // contains check stops the started player from being added twice.
                        if (!mSongPlayers.contains(player)) {
                            mSongPlayers.add(player);
                        }
                    }
                    // With a cast session active, the local player gets no completion or error
                    // listener, so its end does not advance the queue.
                    if (!SoundTrackerChromecastActivity.isSessionActive()) {
                        player.setOnCompletionListener(SoundTrackerMusicService.this);
                        player.setOnErrorListener(SoundTrackerMusicService.this);
                    }

                    songsRefresh(false);
                    // Checks the size again after this add and launches one more task while the
                    // queue is below three.
                    if (mSongPlayers.size() < PLAYERS_POOL_SIZE) {
                        nextSongTask(false, 1);
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    onAddNewPlayerError(params[0]);
                    continue;
                } catch (PlayerNotCreatedExeption ex) {
                    ex.printStackTrace();
                    onAddNewPlayerError(params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                    onAddNewPlayerError(params[0]);
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, including after an early return. A
         * cancelled task gets onCancelled instead and does not reach this point.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (bottomPlayerSkipUpdateListener != null) {
                bottomPlayerSkipUpdateListener.enableSkip();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * The user object held by the application. Callers here treat null as not logged in.
     */
    public Friend getUser_2() {
        return ((SoundTrackerApplication) getApplication()).getUser_2();
    }

    /**
     * Publishes the station to the application and sends analytics, counting skips for the
     * previous station before it is replaced. It resets the per-station skip count. It reads the
     * user location on the caller's thread and reports the played station from a new thread when a
     * user is logged in.
     */
    public void setAppStation(Station station) {
        final long stationId = station.getStationId();
        final double geoX = UIFacade.userLocation.x;
        final double geoY = UIFacade.userLocation.y;
        isNewStation = true;
        SoundTrackerApplication soundTrackerApplication = (SoundTrackerApplication) getApplication();
        Station lastestStation = soundTrackerApplication.getStation();
        if (lastestStation != null) {
            GAUtil.skips(getApplicationContext(), lastestStation);

        }
        soundTrackerApplication.setStation(station);
        // Flurry
        GAUtil.initFLD();
        FUtil.stationStarts();
        // Google analytics
        GAUtil.initStation(station);
        // Facebook
        FacebookUtil.actionPlayStation(station);

        skipsSongForStation = 0;

        // Add new station as last streamed
        if (getUser_2() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
                    dao.reportStationPlayed(stationId, geoX, geoY);
                }
            }).start();
        }
    }

    /**
     * Recreates NotificationUtil on every command. START_STICKY lets the system restart the
     * service after it is killed, possibly with a null intent, which the check here covers.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        sService = this;
        if (intent != null && intent.getAction() != null) {
            onHandleIntent(intent);
        }
        return Service.START_STICKY;
    }

    /**
     * Leaves the foreground state and removes its notification.
     */
    private void stop() {
        stopForeground(true);
    }

    private void start() {
        mNotificationUtil = new NotificationUtil(getApplicationContext());
    }

    public boolean isSendNotificationOnBackground() {
        return sendNotificationOnBackground;
    }

    public void setSendNotificationOnBackground(boolean sendNotificationOnBackground) {
        this.sendNotificationOnBackground = sendNotificationOnBackground;
    }

    /**
     * Needs mNotificationUtil to be set, which onStartCommand or notifySongPlay does.
     */
    public void cancelNotification() {
        stopForeground(true);
        mNotificationUtil.cancelNotification();
    }

    public boolean isShowInterstitialAfterBackground() {
        return showInterstitialAfterBackground;
    }

    public void setShowInterstitialAfterBackground(boolean showInterstitialAfterBackground) {
        this.showInterstitialAfterBackground = showInterstitialAfterBackground;
    }

    public void setInterstitialCounter(int value) {
        interstitialCounter = value;
    }

    /**
     * Implemented by the bottom player. AddNewPlayer.onPostExecute calls enableSkip on the main
     * thread after each fetch.
     */
    public static abstract class SkipUpdateListener {
        public abstract void enableSkip();

        public abstract void disableSkip();
    }

    /**
     * Values read by notifySongPlay. PLAY and PAUSE share one notification update.
     */
    public enum NotificationActions {
        CREATE, PLAY, PAUSE, SWITCH, STOP
    }

    /**
     * Arguments for one fetch task. The task changes initStation after its first DAO call.
     */
    private class AddNewPlayerParams {
        public boolean initStation;
        public int numOfPlayers;
    }
}
