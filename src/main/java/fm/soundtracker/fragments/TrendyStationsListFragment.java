package fm.soundtracker.fragments;

import android.view.View;

/**
 * The list twin of TrendyStationsGridFragment: the trendy stations in the plain station list.
 */
public class TrendyStationsListFragment extends AbsTrendyStationsListFragment {

    @Override
    protected void init(View v) {
    }
}
