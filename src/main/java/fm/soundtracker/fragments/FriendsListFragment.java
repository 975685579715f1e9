/*
 * Base for screens that list a user's followers or followed users in a grid, with an action-bar
 * search box that filters that list by name. The following flag picks the followers or following
 * list. mOwner decides whether the list comes from the current user's data or from another user's,
 * so both must be set before searching. Each change of the typed text filters the cached list in
 * memory, or restores it when the text is emptied. A background fetch starts when the matches fill
 * less than one page and the list is not finished.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.ui.AsyncItemAdapter;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.util.FriendAdapter;
import fm.soundtracker.util.ImageStubUtil;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class FriendsListFragment
		extends AbsListFragment<Friend>
{
	FriendAdapter mAdapter;
	GridView mGridView;
	
    /**
     * Matches for the current text, shown in the list.
     */
    ArrayList<Friend> mSearchResults = new ArrayList<Friend>();
    /**
     * A second list with the same matches, handed to setObjects.
     */
    ArrayList<Friend> mTotalSearchResults = new ArrayList<Friend>();
    /**
     * Last trimmed query; because it starts empty, an empty first query is ignored.
     */
    String mLastRequest = "";
    /**
     * Latest search fetch; a new fetch cancels it before starting.
     */
    PopulateSearchedFriendsAsyncTask searchTask;
    protected boolean following;
    AsyncItemAdapter searchAdapter;
	SearchView searchView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBufferedItemList = new ArrayList<Friend>();
	}

    public void setOwner(Friend friend) {
        mOwner = friend;
    }

    @Override
    public void onResume() {    	
        super.onResume();
        // mAdapter exists only after initItemAdapter has run, so the first resume skips this and
        // later resumes re-run init(true).
        if (mAdapter != null) {
        	init(true);
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setTitle(getString(R.string.search_friends));

		MenuItemCompat.setOnActionExpandListener(searchItem,
				actionExpandListener());
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// raw input type and IME flags (search action)
		searchView.setInputType(49);
		searchView.setImeOptions(1073741827);
		searchView.setOnQueryTextListener(queryTextListener());
		super.onCreateOptionsMenu(menu, inflater);
	}

	private SearchView.OnQueryTextListener queryTextListener() {
		return new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to SearchView's default handling, because
				// filtering already happens as the text changes.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// The text is trimmed, so "ab " after "ab" counts as the same request and does
				// nothing.
				String req = newText.toString().trim();
				if (!mLastRequest.equals(req)) {
					mLastRequest = req;
					// Empty text restores the full cached list with search off; other text filters
					// the same list. Example: with following true and mOwner another user, typing
					// "jo" filters getOtherUserFriends(following) to names containing "jo" in any
					// case.
					if (req.length() == 0) {
						if (following) {
							if (mOwner.equals(getUser())) {
								resetSearch(getDataContainerBeta().getFriends(
										FriendsObjectsContainer.Type.following));
							} else {
								resetSearch(getDataContainerBeta().getOtherUserFriends(
										FriendsObjectsContainer.Type.following));
							}
						} else {
							if (mOwner.equals(getUser())) {
								resetSearch(getDataContainerBeta().getFriends(
										FriendsObjectsContainer.Type.followers));
							} else {
								resetSearch(getDataContainerBeta().getOtherUserFriends(
										FriendsObjectsContainer.Type.followers));
							}
						}
					} else {
						if (following) {
							if (mOwner.equals(getUser())) {
								populateSearchResults(getDataContainerBeta().getFriends(
										FriendsObjectsContainer.Type.following));
							} else {
								populateSearchResults(getDataContainerBeta().getOtherUserFriends(
										FriendsObjectsContainer.Type.following));
							}
						} else {
							if (mOwner.equals(getUser())) {
								populateSearchResults(getDataContainerBeta().getFriends(
										FriendsObjectsContainer.Type.followers));
							} else {
								populateSearchResults(getDataContainerBeta().getOtherUserFriends(
										FriendsObjectsContainer.Type.followers));
							}
						}
					}
				}
				// Returning true marks the text change as handled.
				return true;
			}
		};
	}

	private MenuItemCompat.OnActionExpandListener actionExpandListener() {
		return new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Expanding the search box sets the logo as the action bar icon; both callbacks
				// return true, so expand and collapse go ahead.
				getActionBarActivity().getSupportActionBar().setIcon(
						R.drawable.ic_action_logo);
				return true;
			}
		};
	}
    
    @Override
    protected void init(View v) {
    	mGridView = (GridView) v.findViewById(R.id.grid);
    }

    @Override
	public void onStart() {
		super.onStart();
		if (getResources().getInteger(R.integer.orientation) != 10) {
		}
	}

    @Override
    protected Item getListItem(Friend object) {
        return new ExtThumbnailItem(object.getName(), object.getRecentArtistsString(), ImageStubUtil.getRndUserStubResId(), object.getOwnerImageURL(), "");
    }

	@Override
	protected int getListLayoutId() {
		return R.layout.friends_list;
	}
	
	@Override
	protected void onItemClickListener(Friend object, int position) {
	}

	@Override
	protected void afterReloadData() {
		// mAdapter is set in initItemAdapter, so the adapter has to exist before reloads finish.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected ItemAdapter initItemAdapter(List<Friend> objects) {
		// The adapter is built over mObjects and kept in mAdapter for afterReloadData and
		// onResume.
		return mAdapter = new FriendAdapter(this, mObjects);
	}
	
	@Override
	public void onLoadFinished(Loader<List<Friend>> loader, List<Friend> data) {
		super.onLoadFinished(loader, data);
		if (searchView != null) {
			// A finished load clears the search text without submitting it.
			searchView.setQuery("", false);
		}
	}

	protected void resetSearch(ArrayList<Friend> tempFriends) {
		// Search is marked inactive before the full list is loaded into the list view.
		isSearchActive = false;
		initListViewData(tempFriends);
	}

	@SuppressWarnings("unchecked")
	protected void populateSearchResults(ArrayList<Friend> friendsList) {
		try {
			isSearchActive = true;
			// Two separate filtered lists are built from the same source: one refreshes the list
			// and the other becomes the objects. A null source makes the filter return null, so
			// addAll throws and the catch prints it.
			mSearchResults = new ArrayList<Friend>();
			mTotalSearchResults = new ArrayList<Friend>();
			mSearchResults.addAll(pagingWithSearchList(friendsList));
			mTotalSearchResults.addAll(pagingWithSearchList(friendsList));
			mListItemAdapter.clear();
			refreshList(mSearchResults);
			mListItemAdapter.notifyDataSetChanged();
			setObjects(mTotalSearchResults);
			if (!getIsListFinished()) {
				// When the list is not finished and the matches fall short of one page, a new
				// fetch starts and any earlier one is cancelled. Example: with a count of 20, 5
				// matches start a task, while 20 or more start none.
				if (mSearchResults.size() < getCount()) {
					if (searchTask != null) {
						searchTask.cancel(true);
					}
					searchTask = new PopulateSearchedFriendsAsyncTask(this,
							true);
					searchTask.execute();
				}
			} else if (mSearchResults.size() == 0) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<Friend> pagingWithSearchList(
			ArrayList<Friend> friendsList) {
		if (friendsList != null) {
			try {
				ArrayList<Friend> tempFriends = new ArrayList<Friend>();
				for (Friend tempFriend : friendsList) {
					// && binds tighter than ||, so an empty request lets every entry through, null
					// ones included. Otherwise a friend matches when its name contains the
					// request, ignoring case.
					if (tempFriend != null && tempFriend.getName() != null
							&& tempFriend.getName().toLowerCase()
									.contains(mLastRequest.toLowerCase())
							|| mLastRequest.length() < 1) {
						tempFriends.add(tempFriend);
					}
				}
				return tempFriends;
			} catch (NullPointerException e) {

				e.printStackTrace();

			}
		}
		// A null source gives null, not an empty list.
		return null;
	}

	@Override
	protected void populateSearch() {
		// The full search load uses the same task type, created without the extra flag.
		new PopulateSearchedFriendsAsyncTask(this).execute();
	}
}
