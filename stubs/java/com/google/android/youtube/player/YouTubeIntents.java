// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubeIntents):
// intents for the YouTube app.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;

public final class YouTubeIntents {

    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /** True when an installed YouTube app takes search intents. */
    public static boolean canResolveSearchIntent(Context context) {
        return !context.getPackageManager().queryIntentActivities(createSearchIntent(context, ""), 0).isEmpty();
    }

    public static Intent createSearchIntent(Context context, String query) {
        return new Intent(Intent.ACTION_SEARCH).setPackage(YOUTUBE_PACKAGE).putExtra("query", query);
    }
}
