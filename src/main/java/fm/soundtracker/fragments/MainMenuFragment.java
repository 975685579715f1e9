package fm.soundtracker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerSettingsActivity;

/**
 * Home menu. Each button opens a screen through the activity.
 */
public class MainMenuFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main, container, false);
		v.findViewById(R.id.main_menu_friends_stations).setOnClickListener(this);
		v.findViewById(R.id.main_menu_my_stations).setOnClickListener(this);
		v.findViewById(R.id.main_menu_nearby_stations).setOnClickListener(this);
		v.findViewById(R.id.main_menu_inbox).setOnClickListener(this);
		v.findViewById(R.id.main_menu_settings).setOnClickListener(this);
		v.findViewById(R.id.main_menu_suggest_friends).setOnClickListener(this);
		v.findViewById(R.id.main_menu_trendy_stations).setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Loads the animation with the application context rather than the activity's.
		Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.btn_anim);
		v.startAnimation(anim);
		
		switch(v.getId()) {
			case R.id.search_field:
				mActivity.showArtistSearch(true);
				break;
	
			case R.id.main_menu_inbox:
				mActivity.showInbox(true);
				break;
				
			case R.id.main_menu_my_stations:
				mActivity.showStationsGrid(true);
				break;
				
			case R.id.main_menu_trendy_stations:
				mActivity.showTrendyStations(true);
				break;
				
			case R.id.main_menu_nearby_stations:
				mActivity.showNearbyStations(true);
				break;
				
			case R.id.main_menu_friends_stations:
				mActivity.showFriends(true);
				break;
				
			case R.id.main_menu_suggest_friends:
				mActivity.showFriendSearch(true);
				break;
				
			// Settings opens a separate activity, not a fragment shown through mActivity.
			case R.id.main_menu_settings:
				mActivity.startActivity(new Intent(mActivity, SoundTrackerSettingsActivity.class));
				break;
				
			// Any other id only shows a toast.
			default:
				Toast.makeText(getActivity(), "Work in progress...", Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	@Override
	protected void initActionBar(ActionBar actionBar) {
		// Hides the action bar and skips the parent setup.
		actionBar.hide();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the menu comes back to the foreground, after super.onResume().
		mActivity.removeFragments();
	}
}
