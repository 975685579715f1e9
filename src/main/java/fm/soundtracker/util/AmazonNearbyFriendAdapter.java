/*
 * Shows the same friend rows as AmazonFriendAdapter, but hides the follow button on every row and
 * makes location taps do nothing.
 */
package fm.soundtracker.util;

import android.view.View;
import android.view.animation.Animation;

import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.AmazonBaseFragment;

import java.util.ArrayList;

public class AmazonNearbyFriendAdapter extends AmazonFriendAdapter {

	public AmazonNearbyFriendAdapter(AmazonBaseFragment fragment, ArrayList<Friend> friends) {
		super(fragment, friends);
		
	}
	
	@Override
	protected void setVisibility() {
		super.setVisibility();
		holder.plusButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void showNearby(double x, double y, String locationName, View v, Animation animation) {
		//nothing
	}

}
