/*
 * Supplies the themed chooser dialog to the support library's fragment, which calls
 * onCreateChooserDialog when it builds its dialog.
 */
package com.google.sample.castcompanionlibrary.cast.dialog.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialogFragment;

/**
 * This class helps to instantiate the CustomMediaRouteChooserDialog.
 */
public class CustomMediaRouteChooserDialogFragment extends MediaRouteChooserDialogFragment {
    @Override
    public CustomMediaRouteChooserDialog onCreateChooserDialog(Context context,
            Bundle savedInstanceState) {
        // Builds a fresh dialog on each call and ignores savedInstanceState.
        return new CustomMediaRouteChooserDialog(context);
    }
}
