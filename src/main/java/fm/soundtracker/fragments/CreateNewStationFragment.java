/*
 * Shows three ways to start a new station (genres, artist or discovery) and opens the matching
 * creation screen when one is tapped. onClick maps each choice to its Navigator call. The refresh
 * menu item is hidden while this screen is shown.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerBaseActivity;
import fm.soundtracker.util.Navigator;

public class CreateNewStationFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "CreateNewStationFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.create_new_station, container, false);

        // Listeners are set on the three option views here. The switch in onClick also accepts the
        // image ids, which lead to the same screens.
        v.findViewById(R.id.create_station_genres).setOnClickListener(this);
        v.findViewById(R.id.create_station_artist).setOnClickListener(this);
        v.findViewById(R.id.create_station_discovery).setOnClickListener(this);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // The refresh item may be absent from the menu, so it is hidden only when found.
        if(refreshItem != null) {
            refreshItem.setVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_station_genres:
            case R.id.image_genres:
                // The host activity must be a SoundTrackerBaseActivity for these casts to succeed.
                Navigator.showCreateStationGenre((SoundTrackerBaseActivity) getActivity());
                break;
            case R.id.create_station_artist:
            case R.id.image_artist:
                Navigator.showCreateStationArtist((SoundTrackerBaseActivity) getActivity());
                break;
            case R.id.create_station_discovery:
            case R.id.image_discovery:
                Navigator.showCreateStationDiscovery((SoundTrackerBaseActivity) getActivity());
                break;
        }
    }

}
