/*
 * List fragment typed on Friend whose fetch methods return null and whose item builder returns
 * null. Its adapter is a FriendAdapter built on mObjects rather than on the list it is passed. The
 * owner is stored through setOwner.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.util.FriendAdapter;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public class StationInfoFragment extends AbsListFragment<Friend> {

    protected Friend mOwner;
    FriendAdapter mAdapter = null;

    public void setOwner(Friend owner) {
        mOwner = owner;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.friends_list_with_ad;
    }

    @Override
    protected void init(View v) {

    }

    @Override
    protected Item getListItem(Friend o) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with an empty buffered list, so it is never null before any fetch.
        mBufferedItemList = new ArrayList<Friend>();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The options menu is turned off unless the integer resource R.integer.orientation equals
        // 10.
        if (getResources().getInteger(R.integer.orientation) != 10) {
            setHasOptionsMenu(false);
        }
    }

    @Override
    protected ArrayList<Friend> getObjects(boolean forceRefresh) {
        return null;
    }

    @Override
    protected ArrayList<Friend> getObjects(boolean forceRefresh, int offset, int count) {
        return null;
    }

    @Override
    protected void onItemClickListener(Friend object, int position) {

    }

    @Override
    protected ItemAdapter initItemAdapter(List<Friend> objects) {

        // Keeps the adapter in mAdapter as well as returning it.
        return mAdapter = new FriendAdapter(this, mObjects);
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
    }
}
