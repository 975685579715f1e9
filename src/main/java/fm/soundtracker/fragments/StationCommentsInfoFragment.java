/*
 * Full comments screen for a station, built on the base comment list. In onCreate it enables
 * paging with a page size of COUNT and turns on scrolling from the bottom. The paged getObjects
 * prepends each fetched page to mComments and marks the list finished when a successful fetch
 * returns nothing. initStationForComments picks the station. A signed-out user gets empty lists
 * from both fetch methods. Pull-to-refresh is disabled, so reloading goes through the refresh menu
 * item this fragment inflates.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fm.soundtracker.R;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public class StationCommentsInfoFragment extends AbsCommentsFragment {

    protected static final int COUNT = 20;
    protected static final boolean IS_PAGING_ENABLED = true;
    protected static final boolean SCROLL_FROM_BUTTOM = true;

    public static String TAG = "comments_info";

    @Override
    protected int getListLayoutId() {
        return R.layout.station_comments_info;
    }

    @Override
    protected Item getListItem(Comment c) {
        // Sets the row layout just before delegating, so each item is built with the transparent
        // circle-avatar layout.
        mThumbnailItemLayout = R.layout.ext_thumbnail_item_view_transparent_circle_avatar;
        return super.getListItem(c);
    }

    @Override
    protected ItemAdapter initItemAdapter(List<Comment> objects) {
        // Ignores the objects argument and builds the adapter on mComments, the list that paging
        // accumulates into.
        return super.initItemAdapter(mComments);
    }

    @Override
    protected void init(View v) {
        super.init(v);
        ListView listView = (ListView)v.findViewById(R.id.list);
        listView.setDivider(getActionBarActivity().getResources().getDrawable(R.drawable.inbox_divider));
    }

    private Station initStationForComments() {
        Station station;
        // When the host activity's intent carries the boolean extra "station" set to true, the
        // static field is read directly instead of through the getter.
        if (getActionBarActivity() != null && getActionBarActivity().getIntent() != null
                && getActionBarActivity().getIntent().getBooleanExtra("station", false)) {
            station = UIFacade.stationForComments;
        } else {
            station = UIFacade
                    .getStationForComments();
        }
        return station;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setIsPagingEnabled(true);
        setCount(COUNT);
        setScrollFromBottom(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Disabled after super has set up the view.
        mSwipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating only when the item is absent avoids a duplicate refresh entry.
        if (menu.findItem(R.id.menu_refresh) == null) {
            inflater.inflate(R.menu.menu_refresh, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void reloadData() {
        super.reloadData();
        // After the base reload, the list is redrawn from the most recently fetched page.
        refreshList(mBufferedItemList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        ListView list = (ListView)v.findViewById(R.id.list);

        // Stacking from the bottom with normal transcript mode keeps the newest rows in view when
        // the user is already at the bottom.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        return v;
    }

    /**
     * The non-paged path fetches up to 100 comments from offset 0, and only when forced or when
     * nothing is cached.
     */
    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh) {

        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
        if (getUser() != null) {

            if (forceRefresh || mComments.size() == 0) {

                mBufferedItemList = dao.getComments("station",
                        String.valueOf(initStationForComments().getStationId()), 0, 100);

                mComments = mBufferedItemList;
            }

        } else {
            mComments = new ArrayList<Comment>();
        }

        return mComments;
    }

    /**
     * A forced or first load resets paging, clears mComments and fetches from the reset offset.
     * Later calls fetch at the given offset. Either way the page is inserted at the front of
     * mComments, and only the page is returned. For example, 20 cached comments plus a new page of
     * 20 gives 40 in mComments while 20 are returned.
     */
    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh, int offset, int count) {

        if (getUser() != null) {
            if (forceRefresh || mComments.size() == 0) {

                setIsPagingEnabled(true);
                setIsListFinished(false);

                resetOffset();
                mComments.clear();

                mBufferedItemList = SoundTrackerDAO.getInstance().getComments("station",
                        String.valueOf(initStationForComments().getStationId()), getOffset(), count);
            } else {

                mBufferedItemList = SoundTrackerDAO.getInstance().getComments("station",
                        String.valueOf(initStationForComments().getStationId()), offset, count);

                // An empty page ends paging only when the DAO's static successCheck flag is set,
                // so an empty result from a failed call does not finish the list.
                if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {

                    setIsListFinished(true);
                }
            }

            mComments.addAll(0, mBufferedItemList);
        } else {
            mBufferedItemList = new ArrayList<>();
        }

        return mBufferedItemList;
    }

    @Override
    protected void onItemClickListener(Comment object, int position) {
        Navigator.showFriendInfo(getActionBarActivity(), new Friend(object));
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setTitle(initStationForComments().getName());
        }
    }

    @Override
    protected Comment.Type getType() {
        return Comment.Type.station;
    }

    @Override
    protected long getObjectId() {
        return initStationForComments().getStationId();
    }

    @Override
    protected void sendComment(SoundTrackerDAO dao, Comment comment) {
        // The toast appears only when the DAO returns null and the fragment is visible.
        // FUtil.commentStation runs in every case.
        if (dao.addComment(comment) == null && isVisible()) {
            CustomToast.show(getActionBarActivity(), getString(R.string.comment_not_added));
        }

        FUtil.commentStation();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAquery = null;
    }

    @Override
    protected void addLastComment(Comment comment) {
        mComments.add(comment);
        // The comment is always added to mComments, but it reaches the screen only if an adapter
        // already exists.
        if (mListItemAdapter != null) {
            mListItemAdapter.add(getItem(comment));
            mListItemAdapter.notifyDataSetChanged();
        }
    }


}
