/*
 * Shows one friend's profile header, follow and unfollow buttons, and that friend's stations as a
 * list. The friend travels in the "owner" argument and is read back in onCreate, and the other
 * methods work from it. init fills the header from the Friend and records whether the friend is in
 * the suggested list. The button clicks start background tasks that call the DAO and then re-read
 * the follow state through initFollowButtons. Stations come from the shared data container when
 * the friend is the current user, and from the DAO otherwise.
 */
package fm.soundtracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;

public class FriendInfoListFragment extends AbsStationsListFragment
		implements View.OnClickListener
{
	/**
	 * Suggested friends list from the shared data container, read in init; the follow tasks add to
	 * or remove from this list directly.
	 */
	private ArrayList<Friend>			sFriends;
	/**
	 * True when the friend was in the suggested list at init, and only then do the follow tasks
	 * touch sFriends; it stays false when that list is null.
	 */
	private boolean						wasSuggested;
	private Friend						mFriend;
	private ArrayList<Friend>			mFriends;
	private Button						mFollow, mUnfollow;                
    public static final int 			OPTIONS_ICON_GROUP_ID = 1;
    public static final int 			GRID_ICON_ID = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The friend comes back from the arguments, also when the system re-creates the fragment.
    	mFriend = getArguments().getParcelable("owner");
    	// mFriend is set before super.onCreate runs, so any base-class work in onCreate already
    	// sees the friend.
    	super.onCreate(savedInstanceState);
    }

    /**
     * No-argument constructor the system uses when it re-creates the fragment; the friend then
     * comes only from the arguments.
     */
    public FriendInfoListFragment() {
    }
    
    /**
     * Sets the friend whose profile and stations this fragment shows, and keeps it in the
     * arguments.
     */
    public FriendInfoListFragment(Friend mFriend) {
    	this.mFriend = mFriend;
    	Bundle args = new Bundle();
    	args.putParcelable("owner", mFriend);
    	setArguments(args);
    }

    @Override
    protected ArrayList<Station> getObjects(boolean refresh) {
    	// With no friend, no stations are loaded and the previous buffer is returned as it was.
    	if (mFriend != null){
	    	// For the current user, the stations come from the cached my_stations list instead of
	    	// the DAO, and the cursor bound is not passed anywhere.
	    	if (mFriend.getId() == getUser().getId()) {    		
				mBufferedItemList = SoundTrackerApplication.getDataContainer().getStations(StationObjectsContainer.Type.my_stations);
	    	} else {
	    		SoundTrackerDAO dao =
	    				SoundTrackerDAO.getInstance(getApplicationContext());
	    		// For any other user, this friend's stations are requested from the DAO with the
	    		// stations cursor's current bound.
	    		mBufferedItemList = dao.getStations(mFriend.getId(), mStationsCursor.getCurrentBound());
	    	}	    	
    	}
	   	// Called after the buffer is filled, whichever branch ran.
	   	checkNextPartOfItems(mStationsCursor);
		return mBufferedItemList;
    }

    @Override
    protected ArrayList<Station> getObjects(boolean refresh, int firstPage, int secondPage) {
		return null;
    }

	@Override
	protected void initActionBar(ActionBar actionBar) {
		super.initActionBar(actionBar);
		// The title is the friend's name, a space, then the localised stations string.
		actionBar.setTitle(mFriend.getName() + " " + getString(R.string.stations));
	}

	@Override
	protected int getListLayoutId() {
		return R.layout.friend_info;
	}

	@Override
	protected void init(View v) {
		AQuery aq = new AQuery(getActionBarActivity());
		aq.id(R.id.object_image).image(mFriend.getOwnerImageURL());
				
		// A negative count hides its view, while zero or more shows the label, a line break and
		// the number, e.g. a count of 12 gives the followers label, then "12" on the next line.
		if (mFriend.getNumFollowers() >= 0)
			aq.id(R.id.object_info_1).getTextView().
				setText(getString(R.string.followers) + "\n" + mFriend.getNumFollowers());
		else
			aq.id(R.id.object_info_1).getTextView().setVisibility(View.GONE);
		
		if (mFriend.getNumFollowing() >= 0)
			aq.id(R.id.object_info_2).getTextView().
				setText(getString(R.string.following) + "\n" + mFriend.getNumFollowing());
		else
			aq.id(R.id.object_info_2).getTextView().setVisibility(View.GONE);
		
		String name = mFriend.getName();
		// The address is appended only when it is longer than one character, so a null, empty or
		// one-character address leaves just the name.
		if ((mFriend.getAddress() != null) && (mFriend.getAddress().length() > 1)) {			
			name += " ";
			name += mFriend.getAddress();
		}			
		((TextView)v.findViewById(R.id.object_name)).setText(name);

		sFriends = SoundTrackerApplication.getDataContainer().getFriends(FriendsObjectsContainer.Type.suggested);
		if (null != sFriends) {
			wasSuggested = sFriends.contains(mFriend);
		}

		// object_action_1 is Follow and object_action_2 is Unfollow; both share onClick, which
		// tells them apart by view id.
		mFollow = (Button) v.findViewById(R.id.object_action_1);
		mUnfollow = (Button) v.findViewById(R.id.object_action_2);
		mFollow.setOnClickListener(this);
		mUnfollow.setOnClickListener(this);
		initFollowButtons();
	}

	private void initFollowButtons() {
		SoundTrackerDAO 			dao =
				SoundTrackerDAO.getInstance(getApplicationContext());

		// A result of exactly 1 counts as following and shows Unfollow; any other result shows
		// Follow.
		if (dao.isFollowing(mFriend.getId()) == 1) {
			mFollow.setVisibility(View.GONE);
			mUnfollow.setVisibility(View.VISIBLE);
		} else {
			mUnfollow.setVisibility(View.GONE);
			mFollow.setVisibility(View.VISIBLE);
			// Follow is hidden when mFriend has the same id as getUser().
			if (mFriend.getId() == getUser().getId())
				mFollow.setVisibility(View.GONE);
			else
				mFollow.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		// The button animation runs on every clicked view before its action is chosen.
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_anim);
		v.startAnimation(anim);
		switch (v.getId()) {
			case R.id.object_action_1:
				// Follow and unfollow run as AsyncTasks so the DAO calls stay off the UI thread,
				// and each task refreshes the buttons when it finishes.
				new FollowFriendTask().execute();
				break;

			case R.id.object_action_2:
				new UnfollowFriendTask().execute();
				break;
				
			case R.id.chat:
				Navigator.showChatChooser(getActionBarActivity(), mFriend);
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	protected void onItemClickListener(Station object, int position) {
		// Only TYPE_STATION entries react. The station is stamped with this friend as owner and
		// owner name before it is handed to UIFacade and the player is shown.
		if (object.type == Station.TYPE_STATION) {
			object.setOwner(mFriend);
			object.setOwnerName(mFriend.getName());
			
			UIFacade.setStation(object);
			Navigator.showPlayer(getActionBarActivity(), null);
			UIFacade.setFriend(mFriend);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        switch (item.getItemId()) {            
            // GRID_ICON_ID pops the back stack at once, and the item still goes on to the
            // superclass handler afterwards.
            case GRID_ICON_ID:
            	getActionBarActivity().getSupportFragmentManager().popBackStackImmediate();
                break;            
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Removes the friend on a background thread. If the delete succeeds and the friend had been
	 * suggested, onPostExecute puts the friend back into the suggested list and re-reads the
	 * follow state on the UI thread.
	 */
	private class UnfollowFriendTask
			extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Result of the DAO call, written in doInBackground and read in onPostExecute; AsyncTask
		 * makes the background write visible on the UI thread.
		 */
		boolean mChanged;

		protected Void doInBackground(Void... params) {
			SoundTrackerDAO dao =
					SoundTrackerDAO.getInstance(getApplicationContext());
			mChanged = dao.deleteFriend(mFriend);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mChanged && wasSuggested) {
				sFriends.add(mFriend);
			}
			initFollowButtons();
		}
	}

	/**
	 * Extends the unfollow task only to reuse its result flag. A successful add removes the friend
	 * from the suggested list in onPostExecute.
	 */
	public class FollowFriendTask
			extends UnfollowFriendTask
	{
		protected Void doInBackground(Void... params) {
			SoundTrackerDAO dao =
					SoundTrackerDAO.getInstance(getApplicationContext());
			mChanged = dao.addFriend(mFriend);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mChanged && wasSuggested) {
				sFriends.remove(mFriend);
			}
			initFollowButtons();
		}
	}
}
