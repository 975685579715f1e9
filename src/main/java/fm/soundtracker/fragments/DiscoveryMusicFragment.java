/*
 * Runs the song-discovery screen on top of the ElrarioSDK. Tapping the logo starts a forced match,
 * and tapping it again cancels the match. The switch persists the background discovery setting and
 * turns SDK discovery on or off. onCreate registers a DiscoveryCallback and a FrequencyMeasurer.
 * Each audio buffer from the measurer is turned into a loudness value, and a UI-thread runnable
 * scales the logo from that value while a forced match is running. The isForcedMatching flag is
 * shared by the click handler, the callbacks and the animation, and decides whether a match opens
 * the results screen or the not-found labels appear.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrario.sdk.ElrarioSDK;
import com.elrario.sdk.DiscoveryCallback;
import com.elrario.sdk.FailureType;
import com.elrario.sdk.FrequencyMeasurer;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.parser.MatchProvider;

import fm.soundtracker.R;
import fm.soundtracker.elrario.ElrarioData;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.util.ElrarioLifecycleHandler;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.Navigator;

import greendroid.widget.item.Item;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Screen for song discovery through the Elrario SDK: the user taps the logo to force a match, and a
 * switch persists the background autodiscovery setting. The list hooks inherited from
 * SearchProductFragment are left as no-ops.
 */
public class DiscoveryMusicFragment extends SearchProductFragment<ElrarioData> {

    /*
     * ######### CONSTANTS ##############
     */
    public static final String TAG = "DiscoveryMusicFragment";
    /**
     * Passed as the last argument to Navigator.showSongDiscoveryResults when a match is found
     * here; the history screen passes false instead.
     */
    private static final boolean ADD_NEW_SONG = true;
    /**
     * Divisor inside 20*log10(rms/ref). Samples are normalized to about [-1, 1), so a full-scale
     * rms of 1.0 gives 20*log10(50000) ≈ 94 before the division by 5.
     */
    private static final double REFERENCE_SOUND_PRESSURE = 0.00002; // 0dB
    private static final double MAX_DECIBELS = 130;
    private static final double MAX_DISCOVERY_IMAGE_SCALE = 2.5;
    private static final long serialVersionUID = 5113191113358989738L;

    /*
     * ######### WIDGETS ###############
     */
    ImageView discoveryMusicLogo;
    TextView textTitle;
    TextView textSubtitle;
    SwitchCompat autodiscovery;
    /**
     * Written by calculateCurrentDecibelsVolume inside the frequency measurer callback and read by
     * updateUIVolumeAction, which is posted to the UI thread.
     */
    private double decibels;

    /*
     * ######### VARIABLES ###############
     */
    DiscoveryMusicFragment fragment;
    AppSettings appSettings;
    /**
     * True from startMatchingFromUserRequest until a match, the end of a forced session, or
     * cancelMatching. It gates the logo animation, onMatch and the not-found labels.
     */
    private boolean isForcedMatching = false;
    boolean isAutodiscoveryEnabled;
    /**
     * Reset in onSessionStarted, so each session adds at most one entry to the discovered history
     * even if onMatch fires more than once.
     */
    boolean addedToResults;
    /**
     * Start scale of the next animation, so consecutive 75 ms animations continue from where the
     * last one stopped instead of jumping back to 1.0.
     */
    private float prevDiscoveryImageScale = 1.0f;

    /*
     * ######### RUNNABLES ##################
     */
    protected Runnable updateUIVolumeAction = new Runnable() {
        @Override
        public void run() {
            if (isForcedMatching) {
                // Maps loudness to a logo scale. Example: decibels 18.8 gives 18.8/52*10 ≈ 3.6.
                // Anything below 5.2 gives less than 1 and is clamped to 1.0; this includes
                // silence, whose rms of 0 makes log10 return -Infinity.
                float scale = (float) (decibels / 52f) * 10f;
                if (scale < 1.0f) {
                    scale = 1.0f;
                }

                // scale the logo with the current volume
                ScaleAnimation anim =
                        new ScaleAnimation(prevDiscoveryImageScale, scale, prevDiscoveryImageScale,
                                           scale, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                           ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

                anim.setDuration(75);
                anim.setFillEnabled(true);
                // Fill-after keeps the logo at the end scale until the next audio buffer starts a
                // new animation.
                anim.setFillAfter(true);

                discoveryMusicLogo.startAnimation(anim);

                prevDiscoveryImageScale = scale;
            } else {
                // Once matching stops, the next audio buffer drops the fill-after scale and the
                // logo returns to normal size.
                discoveryMusicLogo.clearAnimation();
            }

        }
    };
    /**
     * Posted from onSessionEnded through runOnUiThread, because the labels are views and must be
     * changed on the UI thread.
     */
    protected Runnable showNotFoundLabelsRunnable = new Runnable() {
        @Override
        public void run() {
            showNotFoundLabels();
        }
    };

    /*
     * ######### EVENTS ################
     */
    private View.OnClickListener discoveryMusicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // One listener serves both the logo and the autodiscovery switch, told apart by view
            // id.
            switch (v.getId()) {

                case R.id.discovery_music_logo:
                    if (isForcedMatching) {
                        cancelMatching();
                    } else {
                        startMatchingFromUserRequest();
                    }
                    break;

                case R.id.autodiscovery:
                    // Flips the field, mirrors it on the switch and stores it in AppSettings. It
                    // then turns SDK discovery on or off and sends the matching analytics event
                    // with the user id.
                    isAutodiscoveryEnabled = !isAutodiscoveryEnabled;
                    autodiscovery.setChecked(isAutodiscoveryEnabled);
                    appSettings.setAutodiscovery(getActionBarActivity(), isAutodiscoveryEnabled);
                    if (isAutodiscoveryEnabled) {
                        ElrarioSDK.getInstance().enableDiscovery();
                        GAUtil.sendTurnDiscoveryOn(getActionBarActivity(), String.valueOf(getUser().getId()));
                    } else {
                        ElrarioSDK.getInstance().disableDiscovery(getActionBarActivity());
                        GAUtil.sendTurnDiscoveryOff(getActionBarActivity(), String.valueOf(getUser().getId()));
                    }

                    break;
            }
        }
    };

    /*
     * #######################################
     * LIFECYCLE
     * #######################################
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.discovery_music, container, false);

        discoveryMusicLogo = (ImageView) v.findViewById(R.id.discovery_music_logo);
        discoveryMusicLogo.setOnClickListener(discoveryMusicClickListener);

        textTitle = (TextView) v.findViewById(R.id.text_title);
        textSubtitle = (TextView) v.findViewById(R.id.text_subtitle);
        autodiscovery = (SwitchCompat) v.findViewById(R.id.autodiscovery);
        autodiscovery.setOnClickListener(discoveryMusicClickListener);
        // appSettings is created in onCreate, which runs before onCreateView, so the switch starts
        // from the stored setting.
        isAutodiscoveryEnabled = appSettings.isAutodiscoveryEnabled();
        autodiscovery.setChecked(isAutodiscoveryEnabled);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // bring the SDK discovery state in line with the user's setting
        boolean autodiscoveryIsEnabled = ElrarioSDK.getInstance().isDiscoveryEnabled(getActionBarActivity());
        // Only calls the SDK when its state differs from the user's choice, so leaving the screen
        // leaves discovery as the switch shows it.
        if (isAutodiscoveryEnabled && !autodiscoveryIsEnabled) {
            ElrarioSDK.getInstance().enableDiscovery();
        } else if (!isAutodiscoveryEnabled && autodiscoveryIsEnabled) {
            ElrarioSDK.getInstance().disableDiscovery(getActionBarActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the title to the start-listening text each time the screen becomes visible again.
        showLabels();
    }

    @Override
    public void onDestroy() {
        // release the Elrario callbacks registered in onCreate
        ElrarioSDK.getInstance().setCallback(getApplicationContext(), null);
        // Clearing both hooks stops the SDK from calling into this fragment and its views after it
        // is destroyed.
        ElrarioSDK.getInstance().setFrequencyMeasurer(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init Elrario if there is no instance yet
        if ((ElrarioSDK.getInstance() == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            // Initialization happens here only on pre-ICS devices with no instance. The following
            // lines dereference getInstance() unconditionally, so on other devices an instance
            // must already exist.
            ElrarioLifecycleHandler.initElrario(getApplicationContext());
        }

        // init Elrario callbacks
        ElrarioSDK.getInstance().setCallback(getApplicationContext(), callback);
        // Called for each audio buffer the SDK reads: compute loudness, then post the logo update
        // to the UI thread.
        ElrarioSDK.getInstance().setFrequencyMeasurer(new FrequencyMeasurer() {
            @Override
            public void dataAudio(byte[] audioData, int bufferReadResult, int samplingRate, int bufferSize) {

                calculateCurrentDecibelsVolume(bufferReadResult, audioData);

                // run only if activity is not destroyed
                if ((getActivity() != null) && (updateUIVolumeAction != null)) {
                    getActivity().runOnUiThread(updateUIVolumeAction);
                }
            }
        });

        appSettings = new AppSettings(getActionBarActivity());
    }

    /**
     * Treats audioData as 16-bit little-endian PCM. bufferReadResult counts bytes, so it is halved
     * into samples, and an odd trailing byte is ignored. Each sample is divided by 32768, then the
     * RMS is converted to dB against REFERENCE_SOUND_PRESSURE and divided by 5. Example: two
     * samples of 16384 and -16384 give 0.5 and -0.5. Their mean square is 0.25, so the rms is 0.5.
     * 20*log10(25000) ≈ 87.96, and decibels ≈ 17.6.
     */
    private void calculateCurrentDecibelsVolume(int bufferReadResult, byte[] audioData) {
        double totalAbsValue = 0.0;
        double sample = 0.0;
        double rms;
        double db;
        int sizeFrame = bufferReadResult / 2;

        double[] result = new double[sizeFrame];

        ByteBuffer bufferTmp = ByteBuffer.wrap(audioData);
        // The ShortBuffer starts at index 0 of the array, so it reads the first sizeFrame samples.
        ShortBuffer audio16 = bufferTmp.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

        for (int i = 0; i <= sizeFrame - 1; i++) {
            sample = audio16.get() / 32768.0;
            totalAbsValue += sample * sample;
            result[i] = sample;
        }

        rms = Math.sqrt(totalAbsValue / (double) result.length);
        db = 20 * Math.log10(rms / REFERENCE_SOUND_PRESSURE);
        // The cast to float drops precision before the division, and the stored value is on a
        // scale about one fifth of the dB figure.
        decibels = (float) db / 5;
    }

    /*
     * #######################################
     * LISTENERS
     * #######################################
     */
    private DiscoveryCallback callback = new DiscoveryCallback() {
        @Override
        public void onSessionStarted(SessionType sessionType) {
            // Pauses the app's own player if it is playing when any SDK session starts, and marks
            // the new session as not yet added to history.
            SoundTrackerMusicService musicService = SoundTrackerMusicService.getInstance();
            if (!musicService.isPaused()) {
                musicService.pauseCurrentPlayer();
            }
            addedToResults = false;
        }

        @Override
        public void onMatch(SessionType sessionType, MatchProvider match) {
            // Acts only for a user-forced match on a FORCED or FOREGROUND session. Clearing
            // isForcedMatching first means the later onSessionEnded does not show the not-found
            // labels. A non-music match also clears the flag, so it opens nothing and shows no
            // labels.
            if (isForcedMatching && (sessionType == SessionType.FORCED || sessionType == SessionType.FOREGROUND)) {
                ElrarioData elrarioData = new ElrarioData(match.getRawJson());
                isForcedMatching = false;
                if ((elrarioData != null) && (elrarioData.getType() == ElrarioData.Type.MUSIC)) {
                    if (!addedToResults) {
                        addedToResults = true;
                        appSettings.addDiscoveredToHistory(elrarioData);
                    }
                    Navigator.showSongDiscoveryResults(getActivity(), elrarioData, ADD_NEW_SONG);
                }
            }
        }

        @Override
        public void onSessionEnded(SessionType sessionType) {
            // A forced session that ends with the flag still set had no match, because onMatch
            // would have cleared it. The labels are changed on the UI thread because this callback
            // is not assumed to run there.
            if ((sessionType == SessionType.FORCED) && (isForcedMatching)) {
                isForcedMatching = false;
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(showNotFoundLabelsRunnable);
                }
            }
        }

        @Override
        public void onFailure(SessionType sessionType, FailureType failureType) {
        }
    };

    /*
     * #######################################
     * FUNCTIONALITY
     * #######################################
     */

    public void showNotFoundLabels() {
        // Shows both title and subtitle, which hideLabels and showLabels otherwise hide.
        textTitle.setVisibility(View.VISIBLE);
        textSubtitle.setVisibility(View.VISIBLE);
        textTitle.setText(getString(R.string.song_not_found_title));
        textSubtitle.setText(getString(R.string.song_not_found_subtitle));
    }

    /**
     * start matching by user request
     */
    public void startMatchingFromUserRequest() {
        // The flag is set before forceMatching, so callbacks and audio buffers arriving right
        // after the call already see it.
        isForcedMatching = true;
        hideLabels();
        ElrarioSDK.getInstance().forceMatching();
        GAUtil.sendStartListening(getActionBarActivity(), String.valueOf(getUser().getId()));
    }

    private void hideLabels() {
        // INVISIBLE keeps the title's layout space while the subtitle collapses with GONE.
        textTitle.setVisibility(View.INVISIBLE);
        textSubtitle.setVisibility(View.GONE);
        textTitle.setText("");
        textSubtitle.setText("");
    }

    private void showLabels() {
        textTitle.setVisibility(View.VISIBLE);
        textSubtitle.setVisibility(View.GONE);
        textTitle.setText(getString(R.string.start_listening));
    }

    public void cancelMatching() {
        // Clearing the flag before calling the SDK means a session-ended callback caused by the
        // cancel shows no not-found labels, and the next audio buffer clears the logo animation.
        isForcedMatching = false;
        showLabels();
        ElrarioSDK.getInstance().cancelMatching();
    }

    @Override
    protected ArrayList<ElrarioData> getObjects(boolean forceRefresh) {
        // do nothing
        return null;
    }

    @Override
    protected ArrayList<ElrarioData> getObjects(boolean forceRefresh, int offset, int maxCount) {
        // do nothing
        return null;
    }

    @Override
    protected void init(View v) {
        // do nothing
    }

    @Override
    protected Item getListItem(ElrarioData data) {
        // do nothing
        return null;
    }

}
