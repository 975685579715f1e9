/*
 * Shows a station's header (big image, title, like and listener counts, owner details and on-air
 * listener avatars) above a first page of at most COUNT comments. The comments are inflated
 * straight into a LinearLayout rather than bound through a list adapter. init calls updateUi,
 * which resolves the station, binds the image and title, starts two background tasks that fill the
 * counts and avatars later, and then builds the comment rows from mComments. UIFacade's station
 * for comments is the shared state that most methods read, and the statistics task replaces it
 * when a refreshed station comes back. One click listener handles every view it is attached to,
 * dispatching on view id, and any click by a signed-out user opens the sign-in dialog instead.
 */
package fm.soundtracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.ui.CircleOnAirImageView;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;
import java.util.List;

public class StationCommentsFragment extends AbsCommentsFragment {

    public static final String TAG = "comments_fragment";

    /**
     * Page size for the first comment fetch, and the count at which the "view all" link is shown.
     */
    protected static final int COUNT = 10;

    /**
     * Set only by setScrollCommentsToBottom and read in initData; this class never resets it to
     * false.
     */
    private boolean scrollCommentsToBottom = false;

    private void updateUi(View v) {
        // When no station for comments is set yet, the current station is used and stored back, so
        // later reads of getStationForComments see the same station.
        Station station = UIFacade
                .getStationForComments();

        if (station == null) {
            station = UIFacade.getStation();
            UIFacade.setStationForComments(station);
        }

        AQuery query = getAquery().recycle(getView());

        // Without a station, an empty URL and an empty title are bound instead of throwing.
        String imageUrl = station != null ? station.getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT)
                : "";

        query.id(R.id.station_big_image).image(imageUrl, true, true, 0, 0, null, 0);

        query.id(R.id.station_title).text(station != null ? station.getName() : "");

        // Both tasks run asynchronously, so the counts, owner and on-air avatars fill in after the
        // comment rows are built.
        updateStationStatistic();

        populateComments();
    }

    /**
     * Rebuilds one row per entry in mComments. Each row and its avatar are tagged with the row's
     * index into mComments, so the click handler can look up the Comment. When mComments is empty,
     * existing rows are left in place.
     */
    private void populateComments() {

        int countComments = mComments.size();

        if (countComments > 0) {

            LinearLayout commentsLayout = (LinearLayout)getView().findViewById(R.id.comments_layout);
            // Clearing first stops repeated calls from duplicating rows.
            commentsLayout.removeAllViews();

            for (int i = 0 ; i <  mComments.size() ; i++) {

                Comment c = mComments.get(i);

                View view = View.inflate(mActivity, R.layout.comment_box, null);

                AQuery aq = getAquery().recycle(view);

                aq.id(R.id.comment_box).tag(i);
                aq.id(R.id.comment_box).clicked(mClickActionHolder);

                aq.id(R.id.user).text(c.getOwnerName());
                aq.id(R.id.comment).text(c.getComment());

                String ownerImage = c.getOwnerImageURL();

                aq.id(R.id.avatar).image(ownerImage, true, true, 0, 0, null, 0);
                aq.id(R.id.avatar).tag(i);
                aq.id(R.id.avatar).clicked(mClickActionHolder);

                // The online dot is hidden with GONE, not INVISIBLE, so it takes no space when the
                // owner is offline.
                boolean isOnline = c.isOnline;
                if (isOnline) {
                    aq.id(R.id.gd_online).visibility(View.VISIBLE);
                } else {
                    aq.id(R.id.gd_online).visibility(View.GONE);
                }

                commentsLayout.addView(view);
            }
        }

        // A full first page means there may be more comments to view
        if (countComments == COUNT) {

            viewAllComments.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assigned in onCreateView, so populateComments depends on onCreateView having run first.
     */
    private View viewAllComments;

    private void updateStationStatistic() {
        // Each task captures the station at creation time. A later change to the station for
        // comments does not affect a task that is already running.
        executeTask(new UpdateStationStatisticTask(UIFacade.getStationForComments()), new Void[0]);

        executeTask(new UpdateOnAirListenersTask(UIFacade.getStationForComments()), new Void[0]);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.station_comments_container;
    }

    @Override
    protected void init(View v) {
        super.init(v);
        updateUi(v);
    }

    /**
     * Fetches only when forced or when nothing is cached; otherwise it returns the cached
     * mComments. A fetch asks for comments from offset 0 up to COUNT, and the result is held in
     * both mBufferedItemList and mComments.
     */
    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh) {

        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());

        if (forceRefresh || mComments.size() == 0) {

            Station station = UIFacade
                    .getStationForComments();

            if (station == null) {
                station = UIFacade.getStation();
                UIFacade.setStationForComments(station);
            }

            if (station != null) {

                // By this point the station for comments holds the resolved station, so re-reading
                // it gives the same id.
                mBufferedItemList = dao.getComments("station",
                        String.valueOf(UIFacade.getStationForComments().getStationId()), 0,
                        COUNT);

                mComments = mBufferedItemList;
            } else {

                // An empty list keeps mComments.size() at 0, so the next call tries the fetch
                // again.
                mComments = new ArrayList<Comment>();
            }
        }

        return mComments;
    }

    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh, int offset, int count) {
        return null;
    }

    @Override
    protected void onItemClickListener(Comment object, int position) {
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        // Any exception while reading the station name, such as a missing station, is printed and
        // the title is left as it was.
        try {
            actionBar.setTitle(UIFacade.getStationForComments().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Comment.Type getType() {
        return Comment.Type.station;
    }

    @Override
    protected long getObjectId() {
        return UIFacade.getStationForComments().getStationId();
    }

    /**
     * The analytics message is sent only for a signed-in user. FUtil.commentStation and the DAO
     * call run either way, in that order.
     */
    @Override
    protected void sendComment(SoundTrackerDAO dao, Comment comment) {

        if (getUser() != null) {

            GAUtil.sendMessageSent(getActionBarActivity(), String.valueOf(getUser().getId()));
        }

        FUtil.commentStation();

        dao.addComment(comment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Runs after super so the refresh item already exists in the menu when it is made visible.
        menu.findItem(R.id.menu_refresh).setVisible(true);
    }

    private View.OnClickListener mClickActionHolder = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            int viewId = view.getId();

            // The press animation plays on every click, before the sign-in check.
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.btn_anim);
            animation.reset();

            view.clearAnimation();
            view.startAnimation(animation);

            if (getUser() == null) {

                prepareAndShowSignInDialog();
            } else {

                switch (viewId) {

                case R.id.owner_image:
                case R.id.owner_name:

                    // The tag is the Friend set by updateOwnerUi. Navigation is skipped for an id
                    // of 0 and when the station for comments is premium content.
                    Friend friend = (Friend) view.getTag();

                    if (!UIFacade.getStationForComments().isPremiumContent() && friend.getId() != 0) {

                        Navigator.showFriendInfo(getActionBarActivity(), friend);
                    }
                    break;
                // The container and the first live-listener avatar open the same on-air listener
                // screen.
                case R.id.OnAir_layout:
                case R.id.live_listener_0:
                    Navigator.showOnAirListeners(getActionBarActivity(), UIFacade.getStationForComments()
                            .getStationId());
                    break;
                case R.id.listeners_layout:
                    Navigator.showListeners(getActionBarActivity(), UIFacade.getStationForComments()
                            .getStationId());
                    break;
                case R.id.liked_layout:
                    Navigator.showLikers(getActionBarActivity(), UIFacade.getStationForComments()
                            .getStationId());
                    break;

                case R.id.location:
                    // updateOwnerUi tags the location view with the Station itself, not a Friend,
                    // which is why the cast differs from the owner views.
                    Station station = (Station) view.getTag();
                    Navigator.showNearby(getActionBarActivity(), station.getX(), station.getY(),
                            station.getOwnerLocation());
                    break;
                case R.id.comment_image:
                    createAndSendComment();
                    break;
                case R.id.view_all_comments_button:
                case R.id.comments_count_layout:
                    Navigator.showComments(getActionBarActivity(),
                            UIFacade.getStationForComments());
                    break;
                case R.id.comment_box:
                case R.id.avatar:
                    try {
                        // The tag is the row's index into mComments. Any exception from the lookup
                        // or the navigation is printed and the click is ignored.
                        Comment c = mComments.get((Integer) view.getTag());
                        Navigator.showFriendInfo(getActionBarActivity(), new Friend(c));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }
    };

    /**
     * Attaches the shared click listener to the header views and keeps the "view all" container.
     * The layout must contain every id used here, because the results are used without null
     * checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout likedLayout = (RelativeLayout)v.findViewById(R.id.liked_layout);
        likedLayout.setOnClickListener(mClickActionHolder);

        RelativeLayout listenersLayout = (RelativeLayout)v.findViewById(R.id.listeners_layout);
        listenersLayout.setOnClickListener(mClickActionHolder);

        RelativeLayout onAirLayout = (RelativeLayout)v.findViewById(R.id.OnAir_layout);
        onAirLayout.setOnClickListener(mClickActionHolder);

        RelativeLayout commentsLayout = (RelativeLayout)v.findViewById(R.id.comments_count_layout);
        commentsLayout.setOnClickListener(mClickActionHolder);

        getAquery().recycle(v).id(R.id.comment_image).clicked(mClickActionHolder);
        getAquery().recycle(v).id(R.id.view_all_comments_button).clicked(mClickActionHolder);

        viewAllComments = v.findViewById(R.id.view_all_comments);

        return v;
    }

    /**
     * Has an effect only if called before initData runs.
     */
    public void setScrollCommentsToBottom() {
        scrollCommentsToBottom = true;
    }


    @Override
    protected void initData(List<Comment> objects) {

        // Transcript mode is set before super binds the data, so the list stays pinned to the
        // bottom while rows are added. The selection then jumps to the last row, for example to
        // position 9 when there are 10 rows.
        if (scrollCommentsToBottom && getListView() != null) {
            getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        super.initData(objects);

        if (scrollCommentsToBottom && getListView() != null && getListView().getCount() > 0) {
            getListView().setSelection(getListView().getCount() - 1);
        }
    }

    /**
     * Adds one row without rebuilding the others. Its tag is the new index: with 10 comments
     * already present, the new row gets tag 10. The "view all" link is not re-evaluated.
     */
    @Override
    protected void addLastComment(Comment comment) {
        mComments.add(comment);


        LinearLayout commentsLayout = (LinearLayout)getView().findViewById(R.id.comments_layout);

        View view = View.inflate(mActivity, R.layout.comment_box, null);

        AQuery aq = getAquery().recycle(view);

        aq.id(R.id.comment_box).tag(mComments.size() - 1);
        aq.id(R.id.comment_box).clicked(mClickActionHolder);

        aq.id(R.id.user).text(comment.getOwnerName());
        aq.id(R.id.comment).text(comment.getComment());

        String ownerImage = comment.getOwnerImageURL();

        aq.id(R.id.avatar).image(ownerImage, true, true, 0, 0, null, 0);
        aq.id(R.id.avatar).tag(mComments.size() - 1);
        aq.id(R.id.avatar).clicked(mClickActionHolder);

        boolean isOnline = comment.isOnline;
        if (isOnline) {
            aq.id(R.id.gd_online).visibility(View.VISIBLE);
        } else {
            aq.id(R.id.gd_online).visibility(View.GONE);
        }

        commentsLayout.addView(view);

    }

    /**
     * Reloads the station in the background and then refreshes the like count, the listener count
     * and the owner block. When the reload yields null, the stored station is kept and both counts
     * show 0.
     */
    private class UpdateStationStatisticTask extends AsyncTask<Void, Void, Void> {

        private Station mStation;

        public UpdateStationStatisticTask(Station station) {
            mStation = station;
        }

        @Override
        protected Void doInBackground(Void... params) {

            SoundTrackerDAO dao = SoundTrackerDAO.getInstance();

            mStation = dao.updateCurrentStation(mStation);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mStation != null) {
                UIFacade.setStationForComments(mStation);
            }

            AQuery aq = getAquery().recycle(getView());

            aq.id(R.id.likes_count).text(Integer.toString(mStation != null ? mStation.getNumTags() : 0));

            aq.id(R.id.listeners_count).text(
                    Integer.toString(mStation != null ? mStation.getNumListeners() : 0));

            // Runs after the refreshed station has been stored, so the owner block reflects the
            // new data.
            updateOwnerUi(getView());
        }
    }

    /**
     * Builds a Friend from the station's owner fields, showing or hiding the name and location
     * views to match. A non-null station.getOwner() replaces the built Friend as the click tag.
     * The owner image is only hidden here when its URL is empty; it is loaded by the on-air task.
     */
    private void updateOwnerUi(View v) {

        AQuery aq = getAquery().recycle(v);

        Station station = UIFacade.getStationForComments();

        if (station == null) {
            station = UIFacade.getStation();
            UIFacade.setStationForComments(station);
        }


        if (station != null) {

            Friend owner = new Friend();

            owner.setId(station.getOwnerId());


            if (!TextUtils.isEmpty(station.getOwnerName())) {

                aq.id(R.id.owner_name).visible().text(station.getOwnerName());

                owner.setName(station.getOwnerName());
            } else {

                aq.id(R.id.owner_name).gone();

            }

            if (!TextUtils.isEmpty(station.getOwnerImage())) {

                owner.setOwnerImageURL(station.getOwnerImage());
            } else {

                aq.id(R.id.owner_image).gone();

            }

            if (!TextUtils.isEmpty(station.getOwnerLocation())) {

                aq.id(R.id.location).visible().text(station.getOwnerLocation());

                owner.setAddress(station.getOwnerLocation());
            } else {
                aq.id(R.id.location).gone();

            }

            // Replacing the Friend here discards the name, image and address set above, though the
            // visible views keep those texts.
            if (station.getOwner() != null) {
                owner = station.getOwner();
            }

            // These tags are what the click handler casts back to Friend and Station.
            aq.id(R.id.owner_name).tag(owner).clicked(mClickActionHolder);
            aq.id(R.id.owner_image).tag(owner).clicked(mClickActionHolder);
            aq.id(R.id.location).tag(station).clicked(mClickActionHolder);
        }
    }

    /**
     * Fetches the station's on-air listeners in the background and shows up to six avatars in
     * slots live_listener_0 to live_listener_5. Only the first slot is clickable and drawn as on
     * air.
     */
    private class UpdateOnAirListenersTask extends AsyncTask<Void, Void, Void> {

        private Station mStation;

        private ArrayList<Friend> onAirListeners;

        public UpdateOnAirListenersTask(Station station) {

            this.mStation = station;
        }

        @Override
        protected Void doInBackground(Void... params) {

            SoundTrackerDAO dao = SoundTrackerDAO.getInstance();

            if (mStation != null) {
                onAirListeners = dao.getStationOnAirListeners(
                        mStation.getStationId(), 7);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Any exception while binding is swallowed silently, which can leave the header partly
            // updated.
            try {
                AQuery aq = getAquery().recycle(getView());

                // Avatars are shown when the fetch returned a list that is non-empty, or when a
                // user is signed in. The signed-in user is appended if not already present. For
                // example, an empty list with a signed-in user becomes a list holding only that
                // user, which fills slot 0 and hides the owner image. A null list, or an empty
                // list with no user, falls through to showing the owner image.
                if (onAirListeners != null
                        && (onAirListeners.size() != 0 || getUser() != null)) {
                    if (getUser() != null && !onAirListeners.contains(getUser())) {
                        onAirListeners.add(getUser());
                    }

                    if (onAirListeners.size() > 0) {

                        aq.id(R.id.owner_image).gone();

                        aq.id(R.id.live_listener_0).visible().image(onAirListeners.get(0).getImageUrl(), true, true, 0, 0, null, 0).clicked(mClickActionHolder);
                        ((CircleOnAirImageView)aq.id(R.id.live_listener_0).getView()).setOnAir(true);
                    }

                    // Each further slot is shown only if the list is long enough. Entries past
                    // index 5 are not displayed.
                    if (onAirListeners.size() > 1) {
                        aq.id(R.id.live_listener_1).visible().image(onAirListeners.get(1).getImageUrl(), true, true, 0, 0, null, 0);
                    }

                    if (onAirListeners.size() > 2) {
                        aq.id(R.id.live_listener_2).visible().image(onAirListeners.get(2).getImageUrl(), true, true, 0, 0, null, 0);
                    }

                    if (onAirListeners.size() > 3) {
                        aq.id(R.id.live_listener_3).visible().image(onAirListeners.get(3).getImageUrl(), true, true, 0, 0, null, 0);
                    }

                    if (onAirListeners.size() > 4) {
                        aq.id(R.id.live_listener_4).visible().image(onAirListeners.get(4).getImageUrl(), true, true, 0, 0, null, 0);
                    }

                    if (onAirListeners.size() > 5) {
                        aq.id(R.id.live_listener_5).visible().image(onAirListeners.get(5).getImageUrl(), true, true, 0, 0, null, 0);
                    }

                } else {

                    if (UIFacade.getStationForComments() != null) {

                        aq.id(R.id.owner_image).visible().image(UIFacade.getStationForComments().getOwnerImage(), true, true, 0, 0, null, 0);

                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
