package fm.soundtracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBar;
import android.support.v4.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;

/**
 * Lists one friend's stations and offers follow, unfollow and chat buttons for that friend.
 */
public class FriendInfoFragment extends AbsStationsListFragment implements View.OnClickListener {

	private Friend mFriend;
	private ArrayList<Friend> mFriends;
	private ImageView mFollow, mUnfollow;
	private ArrayList<Friend> sFriends;
	private boolean wasSuggested;
	
	public FriendInfoFragment() {
	}
	
	public FriendInfoFragment(Friend friend) {
		super();
		mFriend = friend;
		Bundle args = new Bundle();
		args.putParcelable("owner", friend);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The friend comes back from the arguments, also when the system re-creates the fragment.
		mFriend = getArguments().getParcelable("owner");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void showProgressDialog() {
		showProgressDialog(null, getString(R.string.loading_stations), null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	@Override
	protected ArrayList<Station> getObjects(boolean refresh) {
		ArrayList<Station> stations;
		// With no friend, an empty list is returned and the DAO is not called.
		if(mFriend != null) {
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActivity());
			stations = dao.getStations(mFriend.getId());
		} else {
			stations = new ArrayList<Station>();
		}
		return stations;
	}
	
	@Override
	protected void initActionBar(ActionBar actionBar) {
		super.initActionBar(actionBar);
		actionBar.setTitle(mFriend.getName() + " " + getString(R.string.stations));
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.friend_info;
	}
	
	@Override
	protected void init(View v) {
		super.init(v);
		((AsyncImageView)v.findViewById(R.id.user_image)).setUrl(mFriend.getOwnerImageURL180());
		((TextView)v.findViewById(R.id.user_name)).setText(mFriend.getName() + "\n" + mFriend.getAddress());
		
		v.findViewById(R.id.chat).setOnClickListener(this);
		
		mFriends = mActivity.getDataContainer().getFriends(FriendsObjectsContainer.Type.following);
		
		// After this, mFriends is never null, so the follow buttons and the tasks can use it
		// unchecked.
		if(mFriends == null) {
			mFriends = new ArrayList<Friend>();
			mActivity.getDataContainer().addFriends(mFriends, FriendsObjectsContainer.Type.following);
		}
		
		sFriends = mActivity.getDataContainer().getFriends(FriendsObjectsContainer.Type.suggested);
		// With no suggested list, wasSuggested stays false, so the tasks never touch the null
		// sFriends.
		if(sFriends != null) {
			this.wasSuggested = sFriends.contains(mFriend);
		}
		
		mFollow = ((ImageView)v.findViewById(R.id.follow));
		mUnfollow = ((ImageView)v.findViewById(R.id.unfollow));
		mFollow.setOnClickListener(this);
		mUnfollow.setOnClickListener(this);
		initFollowButtons();
	}
	
	/**
	 * Exactly one button shows: unfollow for a followed friend, otherwise follow. Follow is also
	 * hidden when the friend is the current user.
	 */
	private void initFollowButtons() {
		if(mFriends.contains(mFriend)) {
			mFollow.setVisibility(View.GONE);
			mUnfollow.setVisibility(View.VISIBLE);
		} else {
			mUnfollow.setVisibility(View.GONE);
			mFollow.setVisibility(View.VISIBLE);
			// Follow is hidden when mFriend has the same id as the current user.
			if(mFriend.getId() == UIFacade.getUser().getId()) {
				mFollow.setVisibility(View.GONE);
			} else {
				mFollow.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every click plays the button animation, including ids the switch ignores.
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.btn_anim);
		v.startAnimation(anim);
		
		switch(v.getId()) {
			case R.id.chat:
				mActivity.showChatChooser(true, mFriend);
				break;
			case R.id.follow:
				new FollowFriendTask().execute();
				break;
			case R.id.unfollow:
				new UnfollowFriendTask().execute();
				break;
		}
	}
	
	/**
	 * The local lists change only when the server call returns true. On failure the buttons are
	 * redrawn unchanged.
	 */
	private class UnfollowFriendTask extends AsyncTask<Void, Void, Void> {
		
		boolean mChanged;
		
		@Override
		protected Void doInBackground(Void... params) {
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActivity());
			mChanged = dao.deleteFriend(mFriend);
			return null;
		}
		
		/**
		 * Runs on the UI thread, so the button visibility is updated there after the list change.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if(mChanged) {
				if(mFriends.contains(mFriend)) {
					mFriends.remove(mFriend);
				}
				// Puts a friend who came from suggestions back in the suggested list once
				// unfollowed.
				if(wasSuggested) {
					sFriends.add(mFriend);
				}
			}
			initFollowButtons();
		}
	}
	
	/**
	 * Extends the unfollow task only to reuse its result flag.
	 */
	public class FollowFriendTask extends UnfollowFriendTask {
		
		@Override
		protected Void doInBackground(Void... params) {
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActivity());
			mChanged = dao.addFriend(mFriend);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(mChanged) {
				// The check keeps the same friend from appearing twice in the following list.
				if(!mFriends.contains(mFriend)) {
					mFriends.add(mFriend);
				}
				if(wasSuggested) {
					sFriends.remove(mFriend);
				}
			}
			initFollowButtons();
		}
	}
}
