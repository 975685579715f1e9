/*
 * Shows the media route chooser in a dialog drawn with the library's CastDialog style instead of
 * the default theme.
 */
package com.google.sample.castcompanionlibrary.cast.dialog.video;

import android.content.Context;
import android.support.v7.app.MediaRouteChooserDialog;

import com.google.sample.castcompanionlibrary.R;

/**
 * A MediaRouteChooserDialog that uses the CastDialog style.
 */
public class CustomMediaRouteChooserDialog extends MediaRouteChooserDialog {

    public CustomMediaRouteChooserDialog(Context context) {
        // The theme is fixed here, so callers cannot pass another one.
        super(context, R.style.CastDialog);
    }

}
