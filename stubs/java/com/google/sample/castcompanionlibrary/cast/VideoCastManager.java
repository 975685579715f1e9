// Stand-in for the Cast Companion Library (cast.VideoCastManager): the app's link to a cast
// device. No cast device is ever found here, so the manager stays disconnected and idle; media
// commands throw NoConnectionException, as the library does without a connection.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.dialog.video.CustomMediaRouteChooserDialogFragment;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoCastManager {

    private static VideoCastManager sInstance;

    private final String mApplicationId;
    private final Class<?> mTargetActivity;
    private final Set<IVideoCastConsumer> mConsumers = new LinkedHashSet<IVideoCastConsumer>();
    private Context mContext;
    private int mFeatures;
    private boolean mStopOnDisconnect;
    private int mUiCounter;

    private VideoCastManager(Context context, String applicationId, Class<?> targetActivity) {
        mContext = context;
        mApplicationId = applicationId;
        mTargetActivity = targetActivity;
    }

    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager(context, applicationId, targetActivity);
        }
        return sInstance;
    }

    /** True when Google Play services are usable on this device. */
    public static boolean checkGooglePlayServices(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public void enableFeatures(int features) {
        mFeatures = features;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void clearContext(Context context) {
        if (mContext == context) {
            mContext = null;
        }
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
        mStopOnDisconnect = stopOnDisconnect;
    }

    /** No session was ever made, so there is none to rejoin. */
    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
    }

    /** The menu's cast item; its button opens the library's device chooser, which finds none here. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        if (provider != null) {
            provider.setChooserDialogFragment(new CustomMediaRouteChooserDialogFragment());
        }
        return item;
    }

    /** Volume keys change the cast device's volume; without a connection they are not consumed. */
    public boolean onDispatchVolumeKeyEvent(KeyEvent event, double volumeIncrement) {
        return false;
    }

    public void addVideoCastConsumer(IVideoCastConsumer listener) {
        mConsumers.add(listener);
    }

    public void removeVideoCastConsumer(IVideoCastConsumer listener) {
        mConsumers.remove(listener);
    }

    public void incrementUiCounter() {
        mUiCounter++;
    }

    public void decrementUiCounter() {
        mUiCounter--;
    }

    /** The connected device's name, or null without one. */
    public String getDeviceName() {
        return null;
    }

    public boolean isConnecting() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public int getPlaybackStatus() {
        return MediaStatus.PLAYER_STATE_IDLE;
    }

    public int getIdleReason() {
        return MediaStatus.IDLE_REASON_NONE;
    }

    public void disconnectDevice(boolean stopAppOnExit, boolean clearPersistedConnectionData,
            boolean setDefaultRoute) {
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public void play() throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public void pause() throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }
}
