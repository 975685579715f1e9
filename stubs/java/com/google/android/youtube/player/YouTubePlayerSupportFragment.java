// Stand-in for the YouTube Android Player API
// (com.google.android.youtube.player.YouTubePlayerSupportFragment): the player runs in the YouTube
// app, so initialize() reports SERVICE_MISSING unless that app is installed. The player it hands
// out only keeps the cued video id; video stays plain here.
package com.google.android.youtube.player;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String mVideoId;
    private YouTubePlayer.OnInitializedListener mPendingListener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** Reports to listener at once when attached, else once the fragment is created. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mPendingListener = listener;
        if (getActivity() != null) {
            reportInitialization();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPendingListener != null) {
            reportInitialization();
        }
    }

    private void reportInitialization() {
        YouTubePlayer.OnInitializedListener listener = mPendingListener;
        mPendingListener = null;
        try {
            getActivity().getPackageManager().getPackageInfo(YouTubeIntents.YOUTUBE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
            return;
        }
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void cueVideo(String videoId) {
                mVideoId = videoId;
            }
        }, false);
    }
}
