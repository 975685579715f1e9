/*
 * Shows the users a given owner follows as a paged list on FriendsListFragment. For the signed-in
 * user only, a header shows the suggested-friends count and opens friend search when tapped.
 * Loading goes through getObjects, which fetches from SoundTrackerDAO and keeps results in the
 * shared beta data container under the following type: the signed-in user's list is cached and
 * extended page by page, while another owner's list is restarted or appended to. onCreate turns
 * paging on with pages of 20, onCreateView wires the header, and onResume refreshes the suggested
 * count each time the screen returns.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.Friend;
import fm.soundtracker.immutables.DataType;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;
import java.util.List;

public class FollowingListFragment extends FriendsListFragment{

    /**
     * Shared item of type TYPE_NEW_FRIEND, built once and used by all instances.
     */
    public static final Friend PLUS_FRIEND = new Friend(Friend.TYPE_NEW_FRIEND);

    /**
     * Each new instance clears the following list for the signed-in user in the application data
     * container and the other-user following list in the beta container.
     */
    public FollowingListFragment (){
        SoundTrackerApplication.getDataContainer().setFriends(new ArrayList<Friend>(), FriendsObjectsContainer.Type.following);
        SoundTrackerApplication.getDataContainerBeta().setOtherUserFriends(new ArrayList<Friend>(), FriendsObjectsContainer.Type.following);
        this.currentDataType = DataType.FRIEND;

    }

    public static final String TAG="following";
    private static final boolean IS_PAGING_ENABLED = true;
    /**
     * Page size given to setCount in onCreate; getCount returns it when the offset is rebuilt from
     * the cache.
     */
    private static final int COUNT = 20;
    /**
     * Suggested-friends count view, found in the header by onCreateView; it stays null if the
     * header is missing or the lookup fails, which onResume checks for.
     */
    private TextView numSuggested;

    @Override
    public void onStart(){
        super.onStart();
        // Reports the following screen through FUtil each time the fragment starts.
        FUtil.following();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The count is read again on every resume, so the header shows the container's current
        // value.
        String numSuggestedValue = Integer.toString(getDataContainerBeta().getSuggestedFriendsCount());
        if(numSuggested!=null)
            numSuggested.setText(numSuggestedValue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        try{
            View header = view.findViewById(R.id.list_header);
            // An unset owner defaults to the signed-in user, so the equality check below and later
            // loads have a user to compare.
            if(mOwner==null){
                mOwner = getUser();
            }
            if (header!=null){
                // The header is shown only on the signed-in user's own following list.
                if(this.mOwner.equals(getUser()))
                    header.setVisibility(View.VISIBLE);
                else
                    header.setVisibility(View.GONE);

                this.numSuggested = (TextView)header.findViewById(R.id.num_suggested);

                // Tapping the header opens friend search in the hosting activity.
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.showFriendsSearch(FollowingListFragment.this.getActionBarActivity());
                    }
                });
            }
        }catch(Exception e){
            // Any failure while wiring the header is printed, and the view is still returned,
            // possibly without a working header.
            e.printStackTrace();
        }


        return view;
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
    }

    /**
     * Unpaged load: the signed-in user's cached list is reused unless it is empty or forceRefresh
     * is set, in which case the whole list is fetched into a new list and stored; another owner's
     * list is always fetched again and replaces the other-user entry.
     */
    @Override
    public ArrayList<Friend> getObjects(boolean forceRefresh) {

        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());

        if(this.mOwner.equals(getUser())){
            if(getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.following).size()==0 || forceRefresh){
                mBufferedItemList = new ArrayList<>();
                mBufferedItemList.addAll(dao.getFollowing(getUser()));
                getDataContainerBeta().setFriends(mBufferedItemList, FriendsObjectsContainer.Type.following);
            }
            else {
                mBufferedItemList = getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.following);

            }
        }
        else {
            mBufferedItemList = new ArrayList<>();
            mBufferedItemList.addAll(dao.getFollowing(this.mOwner));
            getDataContainerBeta().setOtherUserFriends(mBufferedItemList, FriendsObjectsContainer.Type.following);
        }

        return mBufferedItemList;

    }

    /**
     * Paged load for the page at offset, with the same branches as the followers fragment; unlike
     * there, exceptions from these calls are not caught here.
     */
    @Override
    protected ArrayList<Friend> getObjects(boolean forceRefresh, int offset, int count) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());

        if(this.mOwner.equals(getUser())){
            if(getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.following).size()==0 || forceRefresh){
                // A forced or empty-cache load restarts paging: the offset is reset and the first
                // page replaces the cached list.
                resetOffset();
                mBufferedItemList = new ArrayList<>();
                mBufferedItemList.addAll(dao.getFollowing(getUser(), getOffset(), count));
                getDataContainerBeta().setFriends(mBufferedItemList, FriendsObjectsContainer.Type.following);
            }
            else {

                //если количество друзей больше, чем мы сохранили на данный момент
                //значит нам нужно догрузить нужные действия
                if (getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.following).size() < offset + count + 1) {
                    // Taken when the cache holds at most offset + count items; e.g. 20 cached with
                    // offset 20 and count 20 gives 20 < 41, so the page at 20 is fetched and
                    // appended.
                    mBufferedItemList = dao.getFollowing(getUser(), offset, count);

                    ArrayList<Friend> newFriends = getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.following);
                    // A null cached list is replaced by an empty one so the new page can still be
                    // appended.
                    if(newFriends == null)
                        newFriends = new ArrayList<>();
                    newFriends.addAll(mBufferedItemList);
                    getDataContainerBeta().setFriends(newFriends, FriendsObjectsContainer.Type.following);

                    // An empty page from a successful request ends paging.
                    if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {
                        setIsListFinished(true);
                    }
                }
                else {
                    mBufferedItemList = getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.following);
                    //нам также нужно восстановить offset
                    int restoredOffset = getCount()*(mBufferedItemList.size()/getCount()-1);
                    // The offset moves to the start of the last full cached page: 60 cached with a
                    // count of 20 gives 20 × (60/20 − 1) = 40.
                    setOffset(restoredOffset);
                }
            }
        }
        else {
            // For another owner, a forced or empty-cache load restarts from the first page;
            // otherwise the page at the given offset is appended to the other-user list.
            if(getDataContainerBeta().getOtherUserFriends(FriendsObjectsContainer.Type.following).size()==0 || forceRefresh){
                resetOffset();
                mBufferedItemList = new ArrayList<>();
                mBufferedItemList.addAll(dao.getFollowing(this.mOwner, getOffset(), count));
                getDataContainerBeta().setOtherUserFriends(mBufferedItemList, FriendsObjectsContainer.Type.following);
            }
            else {
                mBufferedItemList = new ArrayList<>();
                mBufferedItemList.addAll(dao.getFollowing(this.mOwner, offset, count));
                ArrayList<Friend> newFriends = getDataContainerBeta().getOtherUserFriends(FriendsObjectsContainer.Type.following);
                newFriends.addAll(mBufferedItemList);
                getDataContainerBeta().setOtherUserFriends(newFriends, FriendsObjectsContainer.Type.following);

                if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {
                    setIsListFinished(true);
                }
            }
        }

        return mBufferedItemList;
    }

    @Override
    public void onLoadFinished(Loader<List<Friend>> loader, List<Friend> data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<Friend>> loader) {
        super.onLoaderReset(loader);
    }

    @Override
    public Loader<List<Friend>> onCreateLoader(int id, Bundle args) {
        return super.onCreateLoader(id, args);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with an empty buffer and enables paging with pages of COUNT before any load runs.
        mBufferedItemList = new ArrayList<>();
        GAUtil.sendFollowing(getActionBarActivity());
        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);

        AdWordsUtil.sendFollowing(getActionBarActivity());

        // Marks this instance as the following list through the inherited following flag.
        following = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
