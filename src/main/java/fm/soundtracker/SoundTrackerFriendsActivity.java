/*
 * Shows a user's followers and following lists as two action-bar tabs that swap fragments into
 * R.id.content_frame. Both fragments are created up front and given the Friend from the OWNER
 * extra whenever extras exist. The boolean "followers" extra decides which tab is added first, and
 * the action bar selects the first tab added, so the screen opens on that list. The tab listener
 * records the fragment it shows in mCurrentFragment, which the refresh menu item reloads.
 */
package fm.soundtracker;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.BaseFragment;
import fm.soundtracker.fragments.FollowersListFragment;
import fm.soundtracker.fragments.FollowingListFragment;
import fm.soundtracker.fragments.FriendsListFragment;

public class SoundTrackerFriendsActivity extends
        SoundtrackerLowLevelActivity {

    private FriendsListFragment mFollowing;
    private FriendsListFragment mFollowers;
    private FriendsListFragment mSuggested;
    /**
     * Set only in onTabSelected, so it tracks the list currently in the frame.
     */
    private FriendsListFragment mCurrentFragment;

    private ActionBar.TabListener mFriendsTabListener = new FriendsTabListener();
    private ActionBar.Tab mFollowersTab;
    private ActionBar.Tab mFollowingTab;
    private ActionBar.Tab mSuggestedTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setTitle(R.string.friends);

        Bundle extras = getIntent().getExtras();

        mFollowersTab = getSupportActionBar().newTab();
        mFollowersTab.setText(getString(R.string.followers));
        mFollowersTab.setTabListener(mFriendsTabListener);
        mFollowingTab = getSupportActionBar().newTab();
        mFollowingTab.setText(getString(R.string.following));
        mFollowingTab.setTabListener(mFriendsTabListener);

        mFollowers = new FollowersListFragment();
        mFollowing = new FollowingListFragment();
        Friend f;
        if (extras != null) {
            // If the OWNER key is absent, null is passed on as the owner.
            f = extras.getParcelable(SoundTrackerFriendInfoActivity.OWNER);
            mFollowers.setOwner(f);
            mFollowing.setOwner(f);
        }

        if (extras != null) {
            // getBoolean returns false for a missing key, so extras without this flag open on the
            // following tab.
            if (extras.getBoolean("followers")) {
                // from followers
                getSupportActionBar().addTab(mFollowersTab);
                getSupportActionBar().addTab(mFollowingTab);
            } else {
                // from following
                getSupportActionBar().addTab(mFollowingTab);
                getSupportActionBar().addTab(mFollowersTab);
            }
        } else {
            getSupportActionBar().addTab(mFollowersTab);
            getSupportActionBar().addTab(mFollowingTab);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // The event source is recorded before init(true) so the fragment can tell that the
            // reload came from the action bar; the item then goes on to the default handling.
            mCurrentFragment.lastMotionEvent = BaseFragment.ActionEvent.ACTION_BAR;
            mCurrentFragment.init(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private class FriendsTabListener implements ActionBar.TabListener {
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The action bar supplies and commits the transaction; replace keeps a single list in
            // the frame, under a tag that names the tab.
            if (tab == mFollowersTab)
                ft.replace(R.id.content_frame, mCurrentFragment = mFollowers, "followers");
            if (tab == mFollowingTab)
                ft.replace(R.id.content_frame, mCurrentFragment = mFollowing, "following");
            if (tab == mSuggestedTab)
                ft.replace(R.id.content_frame, mCurrentFragment = mSuggested, "suggested");
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    }
}
