/*
 * Shows the user's chat inbox as a paged list of Comment rows. Pages are loaded through the
 * inherited loader flow and cached in the data container's CommentsList. Each getObjects variant
 * fills mBufferedItemList and the shared comments list, and InboxMessagesAdapter reads comments
 * directly for its count and rows, so the two must stay in step. A broadcast receiver, live only
 * between onResume and onPause, cancels a matching notification and refreshes the list. Tapping a
 * row marks it read and starts ProcessClickTask, which passes the comment to the DAO's markComment
 * and then opens the chat, comments or player screen depending on the comment type.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.CommentsList;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class InboxListFragment extends AbsListFragment<Comment> implements ExtThumbnailItem.OnImageClickListener {

    public static final String TAG = "inbox";
    /**
     * Page size handed to the base class in onCreate; the paged getObjects receives it as count.
     */
    protected static final int COUNT = 15;
    protected static final boolean IS_PAGING_ENABLED = true;
    /**
     * Set true in onCreate and never cleared in this class, so every resume after the list exists
     * forces a reload.
     */
    protected boolean refreshAfterResume;
    InboxMessagesAdapter mAdapter;
    private List<Comment.Type> mTypes = new ArrayList<Comment.Type>();

    public InboxListFragment() {
        mTypes.add(Comment.Type.chat);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);
        refreshAfterResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // fragment is in the foreground; the action string must match what the sender uses.
        getActivity().registerReceiver(mHandleMessageReceiver,
                new IntentFilter("fm.soundtracker.notifications.DISPLAY_MESSAGE"));
        // mAdapter is only assigned once initItemAdapter has run, so the forced reload is skipped
        // until the list has been built once.
        if (mAdapter != null && refreshAfterResume) {
            this.init(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mHandleMessageReceiver);
    }

    protected final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                Log.d(TAG, "mHandleMessageReceiver mHandleMessageReceiver" + intent.getExtras().toString());
                // The "t" extra carries the notification type's enum name. valueOf throws for a
                // null or unknown name, and the catch below swallows that, so such broadcasts are
                // ignored.
                String notifType = intent.getExtras().getString("t");
                if (NotificationsCommonUtilities.NotificationType.valueOf(notifType).equals(NotificationsCommonUtilities.NotificationType.PT)) {
                    // The PT constant's ordinal is the id passed to cancel, so only a notification
                    // posted under that same id is cleared.
                    int nid = NotificationsCommonUtilities.NotificationType.valueOf(notifType).ordinal();
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(nid);
                    onReceiveMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hook run for a matching broadcast; by default it refreshes the list the same way the refresh
     * button does.
     */
    protected void onReceiveMessage() {

        refreshButtonPressed();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    protected ItemAdapter initItemAdapter(List<Comment> objects) {
        // The objects argument is ignored: this adapter takes its rows from the fragment's
        // comments list.
        mAdapter = new InboxMessagesAdapter(getApplicationContext());
        return mAdapter;
    }

    @Override
    protected void afterReloadData() {
        // Needed because the adapter's count and rows come from comments, which the loaders change
        // without telling the adapter.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void init(View v) {

    }

    @Override
    protected Item getListItem(Comment comment) {
        // Uses a random stub image as placeholder and elapsed hours for the time text; image taps
        // come back to onImageClick.
        ExtThumbnailItem thumbnailItem = new ExtThumbnailItem(comment.getOwnerName(), comment.getComment(),
                ImageStubUtil.getRndUserStubResId(), comment.getOwnerImageURL(),
                FmStringUtil.getElapsedTimeInHours(comment.getCreatedTs(), getResources()));
        thumbnailItem.setUseEmotions(true);
        thumbnailItem.setOnImageClickListener(this);

        return thumbnailItem;
    }

    /**
     * Backing list for InboxMessagesAdapter. The non-paged getObjects replaces it, while the paged
     * one clears it on refresh and appends every page.
     */
    private ArrayList<Comment> comments = new ArrayList<Comment>();

    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh) {
        // Fetches the first 50 messages when forced or when the cache is empty; otherwise it
        // copies the cached comments into a new list.
        if (forceRefresh || getDataContainerBeta().getCommentsList().getAllComments().size() == 0) {
            mBufferedItemList = SoundTrackerDAO.getInstance().getUserChatMessages(0, 50);
            CommentsList commentsList = new CommentsList(mBufferedItemList, getActionBarActivity());
            getDataContainerBeta().setCommentsList(commentsList);
        } else {
            mBufferedItemList = new ArrayList<Comment>(getDataContainerBeta().getCommentsList().getAllComments());
        }

        // After this assignment comments and mBufferedItemList are the same list object.
        return comments = mBufferedItemList;
    }

    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh, int offset, int count) {

        // A forced or empty-cache load restarts paging: it reopens the list, resets the offset and
        // fetches from the reset offset rather than the one passed in.
        if (forceRefresh || getDataContainerBeta().getCommentsList().getAllComments().size() == 0) {
            setIsPagingEnabled(true);
            setIsListFinished(false);
            resetOffset();
            mBufferedItemList = SoundTrackerDAO.getInstance().getUserChatMessages(getOffset(), count);
            CommentsList commentsList = new CommentsList(mBufferedItemList, getActionBarActivity());
            getDataContainerBeta().setCommentsList(commentsList);
            // Cleared here so that the addAll below leaves comments holding only the fresh first
            // page.
            comments.clear();
        } else {
            // Fetches the requested page and appends it to the cached CommentsList. The separate
            // CommentsList built from the page is only used for the emptiness check below.
            mBufferedItemList = SoundTrackerDAO.getInstance().getUserChatMessages(offset, count);
            CommentsList commentsList = new CommentsList(mBufferedItemList, getActionBarActivity());
            CommentsList savedCommentsList = getDataContainerBeta().getCommentsList();
            savedCommentsList.addComments(mBufferedItemList);
            getDataContainerBeta().setCommentsList(savedCommentsList);

            // The list is marked finished only when SoundTrackerDAO.successCheck is true and the
            // page is empty. An empty page with the flag false leaves paging open.
            if (SoundTrackerDAO.successCheck && commentsList.getAllComments().size() == 0) {
                setIsListFinished(true);

            }
        }
        comments.addAll(mBufferedItemList);
        Log.d("tag", "getUserChatMessages: " + mBufferedItemList.size());
        // Returns just the new page, while comments keeps the accumulated rows.
        return mBufferedItemList;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.list_inbox;
    }


    @Override
    protected void onItemClickListener(Comment user, int position) {
        new ProcessClickTask(getActionBarActivity()).execute(user);
        Log.d("CLICK", "clickkkk 1");
    }

    @Override
    public void onImageClick(View viewClicked) {
        // Maps the clicked thumbnail back to its list position, which then indexes the cached
        // comments returned by getObjects(false).
        int position = getListView().getPositionForView(viewClicked);
        Navigator.showFriendInfo(getActionBarActivity(), new Friend(getObjects(false).get(position)));
        Log.d("CLICK", "clickkkk 2");
    }

    /**
     * Caches the row's child views so they are found once per inflated row. id holds the row's
     * current position, which the row click listener uses to find its comment.
     */
    protected static final class ViewHolder {
        ImageView mOwnerImage;
        TextView mMsg;
        TextView mLocation;
        TextView mTime;
        TextView mOwnerName;
        ImageView mCounterLayout;
        TextView unreadMessages;

        int id;
        ImageView online;
    }

    /**
     * Overrides count, item and view so the ItemAdapter's own item store is bypassed and every row
     * is drawn from the fragment's comments list.
     */
    class InboxMessagesAdapter extends ItemAdapter {
        /**
         * Overwritten on each getView and read by populateUnreadMessages, so that method acts on
         * whichever row is currently being bound.
         */
        protected ViewHolder holder;
        protected View.OnClickListener onclick;

        public InboxMessagesAdapter(Context context) {
            super(context);
        }

        public InboxMessagesAdapter(Context context, Item[] objects) {
            super(context, objects);
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type, so any recycled view was inflated from inbox_layout and carries
            // a ViewHolder tag.
            return 0;
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A new row is inflated and tagged with its holder; a recycled row reuses the holder
            // from its tag.
            if (view == null) {
                view = getActionBarActivity().getLayoutInflater().inflate(R.layout.inbox_layout, null, false);
                holder = new ViewHolder();
                initView(view, holder);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            populateItem(view, parent, position, holder);
            return view;
        }

        protected void populateItem(View v, ViewGroup parent, final int position, ViewHolder holder) {
            // Recycling AQuery on this row lets its image request replace one left over from the
            // row's previous position.
            AQuery aq = getAquery().recycle(v);
            final Comment comment = comments.get(position);
            if (comment.getOwnerImageURL() != null) {
                // While AQuery's shouldDelay says to defer loading, for example during a fast
                // scroll, the default user image is shown instead of fetching the URL.
                if (aq.shouldDelay(position, v, parent, comment.getOwnerImageURL())) {
                    aq.id(holder.mOwnerImage).image(R.drawable.default_user_image);
                } else {
                    // Loads the owner image with both memory and file caching enabled.
                    aq.id(holder.mOwnerImage).image(comment.getOwnerImageURL(), true, true, 0, 0, null, 0);
                }
            }

            populateUnreadMessages(comment);

            holder.mOwnerName.setText(comment.getOwnerName());
            if (comment.isOnline) {
                holder.online.setVisibility(View.VISIBLE);
            } else {
                holder.online.setVisibility(View.GONE);
            }
            holder.mMsg.setText(comment.getComment());

            // An empty location hides the label as INVISIBLE, so it keeps its space and the row
            // height stays the same.
            if (comment.getLocation().equals("")) {
                holder.mLocation.setVisibility(View.INVISIBLE);
            } else {
                holder.mLocation.setVisibility(View.VISIBLE);
                holder.mLocation.setText(comment.getLocation());
            }
            holder.mTime.setText(comment.initTime(getActionBarActivity()));


            // A new listener is set on every bind so that it captures this row's comment, not one
            // from an earlier position of a recycled view.
            holder.mOwnerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.showFriendInfo(getActionBarActivity(), new Friend(comment));
                }
            });

            holder.mOwnerImage.setTag(position);
            // The row click listener reads this stored position to find the comment.
            holder.id = position;
        }

        protected void populateUnreadMessages(Comment comment) {

            // With zero unread messages the badge background becomes INVISIBLE and the count text
            // GONE; otherwise both show, with the count as text.
            if (comment.getUnreadMessages() == 0) {
                holder.mCounterLayout.setVisibility(View.INVISIBLE);
                holder.unreadMessages.setVisibility(View.GONE);
            } else {
                holder.mCounterLayout.setVisibility(View.VISIBLE);
                holder.unreadMessages.setVisibility(View.VISIBLE);
                holder.unreadMessages.setText(String.valueOf(comment.getUnreadMessages()));
            }
        }

        protected void initView(View v, ViewHolder holder) {
            holder.mOwnerImage = (ImageView) v.findViewById(R.id.gd_thumbnail);
            holder.mCounterLayout = (ImageView) v.findViewById(R.id.counter_layout);
            holder.online = (ImageView) v.findViewById(R.id.online);
            holder.mOwnerName = (TextView) v.findViewById(R.id.gd_text);
            holder.mMsg = (TextView) v.findViewById(R.id.gd_subtitle);
            holder.mTime = (TextView) v.findViewById(R.id.gd_time);
            holder.mLocation = (TextView) v.findViewById(R.id.location);
            holder.unreadMessages = (TextView) v.findViewById(R.id.count_msg);
            // onClick is a field initialised when the adapter is constructed, so it is already set
            // when rows are created.
            v.setOnClickListener(onClick);
        }

        private View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clicked row's holder is read from the view's tag.
                ViewHolder holder = (ViewHolder) v.getTag();
                // The badge is hidden at once and the comment marked read locally, before the
                // background task runs.
                holder.mCounterLayout.setVisibility(View.INVISIBLE);
                int position = holder.id;
                Comment comment = comments.get(position);
                comment.setRead(true);
                chatSelected(comment);
            }
        };

        protected void chatSelected(Comment comment) {
            new ProcessClickTask(getActionBarActivity()).execute(comment);
        }
    }

    /**
     * Runs the click handling off the UI thread behind a progress display whose text is the
     * loading string.
     */
    protected class ProcessClickTask extends ProgressAsyncTask<Comment, Void, Void> {

        public ProcessClickTask(Activity context) {
            super(context, true);
        }


        @Override
        protected String getText() {
            return getString(R.string.loading);
        }

        @Override
        protected Void doInBackground(Comment... params) {
            // Only the first comment passed to execute is handled.
            Comment comment = params[0];
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
            dao.markComment(comment);
            // After marking, nothing else is done if the fragment has no activity any more.
            if (getActionBarActivity() == null) {
                return null;
            }
            // For a shared station, the station is looked up by the comment's object id, stored in
            // UIFacade and the player opened.
            if (comment.getType().equals(Comment.Type.sharedstation)) {
                // The id goes to the DAO as a string, together with the station cursor's current
                // bound; the returned map is keyed by that same id.
                Station station = dao.getStationsByIds(comment.getObjectId() + "", mStationsCursor.getCurrentBound()).get(comment.getObjectId());
                UIFacade.setStation(station);
                Navigator.showPlayer(getActionBarActivity(), new Friend(comment));
            } else if (comment.getType().equals(Comment.Type.station)) {
                LinkedHashMap<Long, Station> stations = dao.getStationsByIds(comment.getObjectId() + "", mStationsCursor.getCurrentBound());
                Station stationForComment = stations.get(comment.getObjectId());
                // If the station is not in the result, nothing is opened.
                if (stationForComment != null) {
                    GAUtil.sendReadMessage(getActionBarActivity(), String.valueOf(getUser().getId()));
                    UIFacade.setStationForComments(stationForComment);
                    Navigator.showComments(getActionBarActivity());
                }
            } else if (comment.getType().equals(Comment.Type.chat)) {
                GAUtil.sendReadMessage(getActionBarActivity(), String.valueOf(getUser().getId()));
                Navigator.showChat(getActionBarActivity(), comment.getObjectId(), new Friend(comment));
            }
            return null;
        }
    }

}
