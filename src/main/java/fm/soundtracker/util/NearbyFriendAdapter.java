/*
 * Reuses FriendAdapter for nearby friends. It overrides showNearby with an empty body so that step
 * does nothing, and it hides the row's plus button after the base class sets visibility.
 */
package fm.soundtracker.util;

import android.view.View;
import android.view.animation.Animation;

import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.BaseFragment;

import java.util.ArrayList;

public class NearbyFriendAdapter extends FriendAdapter {
	public NearbyFriendAdapter(final BaseFragment fragment, final ArrayList<Friend> friends) {
		super(fragment, friends);
	}

	@Override
	protected void showNearby(final double x, final double y, final String country, final View v, final Animation fadeoutwards) { }

	@Override
    protected void setVisibility() {
        super.setVisibility();

        holder.plusButton.setVisibility(View.GONE);
    }
}
