/*
 * Shows the users who follow a given owner, either the signed-in user or someone else, as a paged
 * list built on FriendsListFragment. The base class drives loading and calls getObjects, which
 * fetches followers from SoundTrackerDAO and stores them in the shared beta data container under
 * the followers type. The signed-in user's list is cached and extended page by page, while another
 * owner's list is started over or appended to. onCreate turns paging on with pages of 20, which
 * getCount later returns when the offset is rebuilt from the cache.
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

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.Friend;
import fm.soundtracker.immutables.DataType;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;
import java.util.List;

public class FollowersListFragment extends FriendsListFragment{

    /**
     * Each new instance empties the followers list kept for the signed-in user in the application
     * data container and the other-user followers list in the beta container.
     */
    public FollowersListFragment (){
        SoundTrackerApplication.getDataContainer().setFriends(new ArrayList<Friend>(), FriendsObjectsContainer.Type.followers);
        SoundTrackerApplication.getDataContainerBeta().setOtherUserFriends(new ArrayList<Friend>(), FriendsObjectsContainer.Type.followers);
        this.currentDataType = DataType.FRIEND;
    }

    public static String TAG="followers";
    private static final boolean IS_PAGING_ENABLED = true;
    /**
     * Page size handed to setCount in onCreate and read back through getCount when the offset is
     * restored from the cached list.
     */
    private static final int COUNT = 20;


    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);



        // The list header is hidden on the followers screen; only the following screen shows it.
        View header = view.findViewById(R.id.list_header);
        header.setVisibility(View.GONE);



        return view;
    }

    /**
     * Unpaged load: for the signed-in user the cached followers are returned unless the cache is
     * empty or forceRefresh is set, in which case the full list is fetched and stored; for any
     * other owner the list is always fetched again and replaces the other-user followers entry.
     */
    @Override
    public ArrayList<Friend> getObjects (boolean forceRefresh){


        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());

        if(this.mOwner.equals(getUser())){
            if(getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.followers).size()==0 || forceRefresh){
                mBufferedItemList = dao.getFollowers(getUser());
                getDataContainerBeta().setFriends(mBufferedItemList, FriendsObjectsContainer.Type.followers);
            }
            else {
                mBufferedItemList = getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.followers);
            }
        }
        else{
            // The fetched followers are copied into a new list before it is stored and returned.
            mBufferedItemList = new ArrayList<>();
            mBufferedItemList.addAll(dao.getFollowers(this.mOwner));
            getDataContainerBeta().setOtherUserFriends(mBufferedItemList, FriendsObjectsContainer.Type.followers);
        }



        return mBufferedItemList;

    }

    /**
     * Paged load for the page starting at offset. For the signed-in user it refetches the first
     * page when the cache is empty or forced, appends a fetched page when the cache does not yet
     * reach past it, or otherwise serves the whole cache and moves the offset back; for another
     * owner it either starts over or appends the page at getOffset().
     */
    @Override
    protected ArrayList<Friend> getObjects(boolean forceRefresh, int offset, int count) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
        try {
            if (this.mOwner.equals(getUser())) {
                if (getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.followers).size() == 0 || forceRefresh) {
                    // Forced or empty-cache loads restart from the first page, so the offset is
                    // reset before it is read for the request.
                    resetOffset();
                    mBufferedItemList = dao.getFollowers(getUser(), getOffset(), count);
                    getDataContainerBeta().setFriends(mBufferedItemList, FriendsObjectsContainer.Type.followers);
                }
                else {

                    //если количество друзей больше, чем мы сохранили на данный момент
                    //значит нам нужно догрузить нужные действия
                    if (getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.followers).size() < offset + count + 1) {
                        // The cache is extended when it holds at most offset + count items; e.g.
                        // with 40 cached, offset 40 and count 20, 40 < 61, so the page at 40 is
                        // fetched and appended to the cached list.
                        mBufferedItemList = dao.getFollowers(getUser(), offset, count);
                        ArrayList<Friend> newFriends = getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.followers);
                        newFriends.addAll(mBufferedItemList);
                        getDataContainerBeta().setFriends(newFriends, FriendsObjectsContainer.Type.followers);
                        // A successful request that returns no items means the end has been
                        // reached, so further paging stops.
                        if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {
                            setIsListFinished(true);
                        }
                    }
                    else {
                        // The cache already covers the requested page, so the whole cached list is
                        // returned without a request.
                        mBufferedItemList = getDataContainerBeta().getFriends(FriendsObjectsContainer.Type.followers);
                        //нам также нужно восстановить offset
                        int restoredOffset = getCount()*(mBufferedItemList.size()/getCount()-1);
                        // The offset is set to the start of the last full page in the cache: with
                        // 45 cached and a count of 20, 45/20 is 2, minus 1 gives 1, times 20 gives
                        // an offset of 20.
                        setOffset(restoredOffset);
                    }


                }
            } else {
                // For another owner, an empty or forced load replaces the other-user entry, and
                // any other load appends a page to it.
                if (getDataContainerBeta().getOtherUserFriends(FriendsObjectsContainer.Type.followers).size() == 0 || forceRefresh) {
                    resetOffset();
                    mBufferedItemList = new ArrayList<>();
                    mBufferedItemList.addAll(dao.getFollowers(this.mOwner, getOffset(), count));
                    getDataContainerBeta().setOtherUserFriends(mBufferedItemList, FriendsObjectsContainer.Type.followers);
                } else {
                    mBufferedItemList = new ArrayList<>();
                    // This branch requests the page at getOffset() rather than the offset
                    // argument.
                    mBufferedItemList.addAll(dao.getFollowers(this.mOwner, getOffset(), count));
                    ArrayList<Friend> newFriends = getDataContainerBeta().getOtherUserFriends(FriendsObjectsContainer.Type.followers);
                    newFriends.addAll(mBufferedItemList);
                    getDataContainerBeta().setOtherUserFriends(newFriends, FriendsObjectsContainer.Type.followers);
                    if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {
                        setIsListFinished(true);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            // Any failure is printed and becomes an empty page instead of reaching the loader.
            mBufferedItemList = new ArrayList<>();
        }

        return mBufferedItemList;
    }

    @Override
    public void onLoadFinished(Loader<List<Friend>> loader, List<Friend> data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with an empty buffer, then enables paging with pages of COUNT before any load
        // runs.
        mBufferedItemList = new ArrayList<>();
        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);

        // Reports the followers screen to analytics and ad tracking when the fragment is created.
        GAUtil.sendFollowers(getActionBarActivity());
        AdWordsUtil.sendFollowers(getActionBarActivity());
        FUtil.followers();

        // Marks this instance as the followers list through the inherited following flag.
        following = false;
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
