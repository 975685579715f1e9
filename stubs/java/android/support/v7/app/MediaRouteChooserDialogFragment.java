// Stand-in for the mediarouter-v7 support library
// (android.support.v7.app.MediaRouteChooserDialogFragment), which no registry serves: shows the
// dialog onCreateChooserDialog makes.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MediaRouteChooserDialogFragment extends DialogFragment {

    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateChooserDialog(getActivity(), savedInstanceState);
    }
}
