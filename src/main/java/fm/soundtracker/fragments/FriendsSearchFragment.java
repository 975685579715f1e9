/*
 * Shows a paged list of suggested friends, each row with a plus button that follows that person.
 * The base list calls getObjects with an offset and count. On the first load, or a refresh, it
 * resets paging and gathers suggestions from contacts, Google+, Facebook, Twitter and the server.
 * It also fires analytics and invite calls, then stores the combined list in the shared data
 * container; later calls only fetch the next server page. A plus click runs FollowFriendTask,
 * which adds the friend on the server and removes the row. On success it bumps the following count
 * and adds the friend to the container's following list.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.Friend;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FriendAdapter;
import fm.soundtracker.util.FriendsFinderUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public class FriendsSearchFragment extends AbsListFragment<Friend>  implements ExtThumbnailItem.OnPlusClickListener {

    public static final String TAG =  "friends_search";
    /**
     * Page size handed to the base list through setCount in onCreate.
     */
    private static final int COUNT = 20;
    private static final boolean IS_PAGING_ENABLED = true;
    FriendAdapter mAdapter;
    /**
     * Combined suggestions from every source; saved to the data container as the suggested list
     * and checked by FollowFriendTask before the friend is added to the following list.
     */
    ArrayList<Friend> mFriends = new ArrayList<Friend>();

    @Override
    protected void init(View v) {
        // The header is hidden here and again in onCreateView.
        View listHeader = v.findViewById(R.id.list_header);
        listHeader.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);
    }

    @Override
    protected ItemAdapter initItemAdapter(List<Friend> objects) {
        // The adapter is built over mObjects, the same list onPlusClick indexes by row position,
        // and is also kept in mAdapter.
        mAdapter = new FriendAdapter(this, mObjects);
        return mAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        View listHeader = v.findViewById(R.id.list_header);
        listHeader.setVisibility(View.GONE);
        return v;
    }

    @Override
    protected Item getListItem(final Friend friend) {
        // The row shows the name, recent artists, a random stub image until the 180px avatar
        // loads, and the city; the plus button calls back onPlusClick on this fragment.
        ExtThumbnailItem item = new ExtThumbnailItem(friend.getName(), friend.getRecentArtistsString(),
                ImageStubUtil.getRndUserStubResId(), friend.getOwnerImageURL180(), "", R.layout.ext_thumbnail_item_view_transparent_circle_avatar);
        item.setShowPlusButton(true);
        item.setmOnPlusClickListener(this);
        item.setLocation(friend.getCity());
        return item;
    }


    @Override
    protected ArrayList<Friend> getObjects(boolean refresh) {
        // The analytics and invite calls run on every load, before any suggestions are fetched.
        if (GAUtil.FIND_FRIENDS_LAUNCH_FLAG) {
            GAUtil.findFriendsLaunch(getActionBarActivity(), getUser());
        }

        if (getKeyValue("suggested_friends")) {
            GAUtil.friendsContact(getActionBarActivity(), getUser());
            FUtil.inviteAddressBookFriends();
        }

        // Gets the container's own suggested list and clears it in place, so the container empties
        // too before the sources refill it.
        ArrayList<Friend> mFriends = SoundTrackerApplication.getDataContainer().getFriends(FriendsObjectsContainer.Type.suggested);
        mFriends.clear();
        GAUtil.friendsFacebook(getActionBarActivity(), getUser());
        FUtil.inviteFacebookFriends();

        GAUtil.friendsTwitter(getActionBarActivity(), getUser());
        FUtil.inviteTwitterFriends();

        // A NullPointerException from any source skips the sources after it; friends already added
        // are kept.
        try {
            if (getKeyValue("suggested_friends")) {
                mFriends.addAll(FriendsFinderUtil.getSuggestedFriendsFromContacts(getActionBarActivity()));
            }
            if (getUser() != null) if (!TextUtils.isEmpty(getUser().getGooglePlusUid())) {
                mFriends.addAll(SoundTrackerDAO.getInstance(getActionBarActivity()).getGpFriends(getUser()));
            }
            mFriends.addAll(FriendsFinderUtil.getSuggestedFaceBookFriends(getActionBarActivity()));
            mFriends.addAll(FriendsFinderUtil.getSuggestedTwitterFriends(getActionBarActivity()));
            mFriends.addAll(SoundTrackerDAO.getInstance(getActionBarActivity()).getSuggestedFriends(0, 50));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // keep at most 99 suggestions
        if (mFriends!=null && mFriends.size() > 99) {
            // Trims in place, for example 130 entries: subList(99, 130) is cleared, leaving
            // indices 0 to 98, which is 99 friends.
            mFriends.subList(99, mFriends.size()).clear();
        }
        return this.mFriends = mFriends;
    }

    @Override
    protected ArrayList<Friend> getObjects(boolean refresh, int offset, int count) {
        // Full reload when asked to refresh or when nothing is cached; otherwise the cached
        // suggestions stay and only the next page is fetched.
        if (refresh || SoundTrackerApplication.getDataContainer().getFriends(FriendsObjectsContainer.Type.suggested).size() == 0) {
            setIsPagingEnabled(true);
            setIsListFinished(false);
            // The offset is reset before getOffset is read, so the server page below starts from
            // the first suggestion.
            resetOffset();
            mFriends.clear();
            mBufferedItemList = SoundTrackerDAO.getInstance().getSuggestedFriends(getOffset(), count);
            if (GAUtil.FIND_FRIENDS_LAUNCH_FLAG) {
                GAUtil.findFriendsLaunch(getActionBarActivity(), getUser());
            }

            if (getKeyValue("suggested_friends")) {
                GAUtil.friendsContact(getActionBarActivity(), getUser());
                FUtil.inviteAddressBookFriends();
            }

            GAUtil.friendsFacebook(getActionBarActivity(), getUser());
            FUtil.inviteFacebookFriends();


            GAUtil.friendsTwitter(getActionBarActivity(), getUser());
            FUtil.inviteTwitterFriends();

            try {
                if (getKeyValue("suggested_friends")) {
                    mFriends.addAll(FriendsFinderUtil.getSuggestedFriendsFromContacts(getActionBarActivity()));
                }
                if (getUser() != null) if (!TextUtils.isEmpty(getUser().getGooglePlusUid())) {
                    mFriends.addAll(SoundTrackerDAO.getInstance(getActionBarActivity()).getGpFriends(getUser()));
                }
                mFriends.addAll(FriendsFinderUtil.getSuggestedFaceBookFriends(getActionBarActivity()));
                mFriends.addAll(FriendsFinderUtil.getSuggestedTwitterFriends(getActionBarActivity()));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // Later pages come from the server alone, at the offset the base list asks for.
            mBufferedItemList = SoundTrackerDAO.getInstance().getSuggestedFriends(offset, count);
        }
        // The server page goes after the social suggestions, and the whole list replaces the
        // container's copy, so the next call sees a non-empty cache.
        mFriends.addAll(mBufferedItemList);
        SoundTrackerApplication.getDataContainer().setFriends(mFriends, FriendsObjectsContainer.Type.suggested);
        // Only the server page is returned to the base list, not the social suggestions collected
        // in mFriends.
        return mBufferedItemList;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.list_with_separator;
    }

    @Override
    protected void initActionBar(ActionBar bar) {
        super.initActionBar(bar);
        bar.setTitle(R.string.suggest_friends);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the refresh entry added by the parent menu.
        menu.removeItem(R.id.menu_refresh);
        menu.removeItem(R.id.menu_refresh);
    }

    @Override
    protected void onItemClickListener(Friend object, int position) {
        Navigator.showFriendInfo(getActionBarActivity(), object);
    }


    public void onPlusClick(View clickedView) {
        // Clicks are ignored until the base list sets isLitPrepared.
        if (isLitPrepared){
            // The row position is used directly as an index into mObjects, which backs the list
            // rows in the same order.
            int clickedItemPosition = getListView().getPositionForView(clickedView);
            new FollowFriendTask(clickedItemPosition).execute(mObjects.get(clickedItemPosition));
        }
    }


    public class FollowFriendTask extends AsyncTask<Friend, Void, Friend> {
        Friend mFriend;
        int position;
        public FollowFriendTask(int position) {
            super();
            this.position = position;
        }

        @Override
        protected Friend doInBackground(Friend... friends) {
            SoundTrackerDAO soundTrackerDAO = SoundTrackerDAO.getInstance();
            mFriend = friends[0];
            // addFriend runs here on the background thread; on failure nothing changes and null is
            // returned.
            if (soundTrackerDAO.addFriend(mFriend)) {
                getDataContainer().setFollowingCount(getDataContainer().getFollowingCount() + 1);
                removeItem(position);
                CustomToast.cancel();
                // The toast must be shown on the UI thread, and is skipped when the fragment is no
                // longer attached.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.show(getActionBarActivity(), getString(R.string.friend_added));
                        }
                    });
                if (getActionBarActivity() != null)
                    getActionBarActivity().setResult(Activity.RESULT_OK, new Intent());
                // The friend is returned only when it is in mFriends, which decides whether
                // onPostExecute records it.
                if (mFriends.contains(mFriend))
                    return mFriend;
            } else
                return null;
            return null;
        }

        @Override
        protected void onPostExecute(Friend friend) {
            if (friend != null) {
                ArrayList<Friend> newFriend = new ArrayList<Friend>();
                newFriend.add(mFriend);
                // Runs on the UI thread and appends the new friend to the container's following
                // list.
                SoundTrackerApplication.getDataContainer().addFriends(newFriend, FriendsObjectsContainer.Type.following);
            }
        }
    }
}
