package com.renvatec.beaudiencesdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvatec.beaudiencesdk.api.Environment;
import com.renvatec.beaudiencesdk.model.OptinListener;
import com.renvatec.beaudiencesdk.model.OptoutListener;

public class BeAudience {

    /**
     * Initialize the BeAudience SDK with the given arguments.
     */

    public static void initialize(@NonNull Context context, String appKey, Environment environment) {
        BeAudienceImpl.initialize(context, appKey, environment);
    }

    /**
     * Starts the SDK integration.
     *
     * @param showOptinDialog whether the opt-in dialog is shown.
     */
    public static void onCreate(Context context, boolean showOptinDialog, OptinListener listener) {
        BeAudienceImpl.onCreate(context, showOptinDialog, listener);
    }

    /**
     * Enable logging.
     */
    public static void enableLogging() {
        BeAudienceImpl.enableLogging();
    }

    @Deprecated
    public static void showOptOutDialog(Context context, @NonNull OptoutListener listener) {
        BeAudienceImpl.showOptOutDialog(context, listener);
    }

    /**
     * Always returns false.
     */
    @Deprecated
    public static boolean isOptedOut() {
        return false;
    }

    @Deprecated
    public static void forceOptIn(Context context) {
        BeAudienceImpl.forceOptIn(context);
    }

    /**
     * Collects a custom event with up to four additional info strings.
     */
    public static void collectCustomEvents(Context context, @NonNull String eventName, @Nullable String eventInfo1, @Nullable String eventInfo2, @Nullable String eventInfo3, @Nullable
            String eventInfo4) {
        BeAudienceImpl.collectCustomEvents(context, eventName, eventInfo1, eventInfo2, eventInfo3, eventInfo4);
    }

    /**
     * Collects beacon data
     */
    public static void collectGimbalBeaconInfo(@NonNull Context context, @NonNull Object visit, boolean isBeaconVisible) {
        BeAudienceImpl.collectGimbalBeaconInfo(context, visit, isBeaconVisible);
    }
}
