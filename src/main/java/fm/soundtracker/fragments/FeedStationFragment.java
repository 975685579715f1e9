/*
 * Shows a feed of station news as a list, either one item per row or, in tablet landscape, rows
 * that group up to three stations of the same owner. getObjects filters the items from the base
 * class and builds two views of the same News objects: the flat array mNews, used by the phone
 * layout and by most click handlers, and the grouped list newsGroup, used by tablet landscape
 * rows. NewsAdapter renders whichever applies, optionally wrapped by a MoPub native-ad adapter,
 * and stores positions in view tags; one shared click listener reads those tags back to like,
 * comment, navigate or play. Premium stations pass a server subscription check before a click is
 * handled, and starting a station launches a background task that waits for the music service
 * before switching the row's button to pause.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerAdActivity;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.News;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.PlayerAction;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.tasks.DeleteStationTagTask;
import fm.soundtracker.tasks.StationTagTask;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.ImageViewForFeed;
import fm.soundtracker.ui.SquareImageView;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SubscriptionUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment for showing the station feed page.
 * Uses an adapter for populating.
 */
final public class FeedStationFragment extends FedFragment {

    /**
     * Passed to setIsPagingEnabled in onCreate to turn paging on in the base class.
     */
    private static final boolean IS_PAGING_ENABLED = true;
    /**
     * Parent view of the play button pressed most recently; FeedItemUpdateTask hides its progress
     * bar and sets its pause icon when it finishes.
     */
    private View mLoadingView = null;
    /**
     * Play button of the station started most recently; it is reset to the play icon when a
     * different station is started.
     */
    private View mActiveNewsItem = null;
    /**
     * Non-null only when initItemAdapter found native ads enabled; it then wraps NewsAdapter and
     * is the adapter the list actually receives.
     */
    private MoPubAdAdapter mAdAdapter;
    /**
     * Grouped copy of the filtered items; each entry can carry up to two children from the same
     * owner. Tablet landscape rows index into it by position, and so does the ListStationId tag on
     * child covers.
     */
    private ArrayList<News> newsGroup = new ArrayList<News>();
    /**
     * Lowest row position at which checkCounter may decrement the unread badge; each decrement
     * moves it to the position that triggered it.
     */
    int next = 1;
    /**
     * Scratch state for checkCounter, overwritten from the badge text on every call.
     */
    int counter = 0;
    String sCounter = "";
    TextView tx = null;
    /**
     * Unread count from the last getObjects call; the NewsAdapter constructor writes it into the
     * badge.
     */
    int countnews = 0;

    /**
     * Sends feed analytics on every resume and redraws the ad-wrapped adapter; a failing redraw is
     * printed and resume continues.
     */
    @Override
    public void onResume() {
        super.onResume();
        GAUtil.sendFeedStation(getActivity());
        AdWordsUtil.sendFeedStation(getActivity());
        try {
            if (mAdAdapter != null) {
                mAdAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // Decides the layout, data source, row count and view types that NewsAdapter uses.
        isTabletLandscape = isLandscape( );

        setIsPagingEnabled(IS_PAGING_ENABLED);


    }

    @Override
    public void onStart() {
        super.onStart();
        // Recomputed on every start because the adapter reads this flag on each getCount, getItem
        // and getView call.
        isTabletLandscape = isLandscape( );

        // getView() is null before the fragment's view exists, so the background is only set once
        // there is a view.
        if (getView() != null) {
            getView().setBackgroundColor(getResources().getColor(R.color.background_feed));
        }

    }

    /**
     * Returns the plain NewsAdapter, or, when the activity reports big ads enabled, a
     * MoPubAdAdapter that wraps it with server-side ad positions and a static renderer bound to
     * native_feed_ad_layout. The cast requires the hosting activity to be a
     * SoundTrackerAdActivity.
     */
    @Override
    protected ItemAdapter initItemAdapter(List<News> objects) {
        boolean isNativeAdsEnabled = ((SoundTrackerAdActivity)getActivity()).isBigAdsEnabled();
        ItemAdapter result = new NewsAdapter(getActivity());

        if (isNativeAdsEnabled) {
            ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_feed_ad_layout)
                    .titleId(R.id.native_ad_title)
                    .textId(R.id.native_ad_text)
                    .callToActionId(R.id.native_ad_cta)
                    .mainImageId(R.id.native_ad_main_image)
                    .iconImageId(R.id.native_ad_icon_image)
                    .build();

            MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                    MoPubNativeAdPositioning.serverPositioning();

            MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

            // Kept in mAdAdapter so initDataFinished can load ads into it and onResume can refresh
            // it.
            mAdAdapter = new MoPubAdAdapter(getActivity(), result, adPositioning);
            mAdAdapter.registerAdRenderer(adRenderer);
            result = mAdAdapter;
        }

        return result;
    }

    @Override
    protected void initDataFinished() {
        super.initDataFinished();

        if (mAdAdapter != null) {
            mAdAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID");
        }
    }


    @Override
    protected ArrayList<News> getObjects(boolean forceRefresh) {
        int unread = 0;
        ArrayList<News> news = super.getObjects(forceRefresh);
        HashSet<Long> stationIds = new HashSet<Long>();
        
        // An explicit Iterator is used so that items can be removed while walking the list without
        // a ConcurrentModificationException.
        for (Iterator<News> iterator = news.iterator(); iterator.hasNext();) {
            News item = iterator.next();

            if (isActivityEvent(item.getType()) || item.getStation() == null) {
                iterator.remove();
            } else {
                if (item.getStation() != null
                        && stationIds.contains(item.getStation().getStationId())) {
                    iterator.remove();
                    // Skipping ahead here keeps duplicate items out of the unread count.
                    continue;
                } else if (item.getStation() != null) {
                    stationIds.add(item.getStation().getStationId());
                }

                if (getUser() != null && !item.isViewed()) {
                    unread++;
                }
            }
        }

        // A separate list that holds the same News objects. Removing grouped entries from it
        // leaves news and mNews intact, but children added here are visible on those shared
        // objects through mNews as well.
        newsGroup = new ArrayList<>(news);

        // Group up to two other stations of the same owner under one item
        for (int i = 0; newsGroup.size() > i; i++) {
            News newsItem = newsGroup.get(i);
            // Every kept item needs a non-null owner, because getOwner().getId() is called without
            // a check.
            long ownerId = newsItem.getOwner().getId();

            // A match is removed and j is decremented, so the item that slid into slot j is
            // checked next. Example: owners A0,B1,A2,A3,A4 give row A0 with children A2 and A3,
            // leaving A0,B1,A4.
            for (int j = i + 1; newsGroup.size() > j; j++) {
                long itemOwnerId = newsGroup.get(j).getOwner().getId();

                if (itemOwnerId == ownerId && newsItem.getChildren().size() < 2
                        && newsItem.getStation() != null
                        && newsGroup.get(j).getStation() != null
                        && newsItem.getStation().getStationId() !=
                            newsGroup.get(j).getStation().getStationId()) {
                    News childItem = newsGroup.remove(j--);
                    newsItem.getChildren().add(childItem);
                } else if (newsItem.getChildren().size() == 2) {
                    break;
                }
            }
        }

        newsGroup.trimToSize();
        // Built from the filtered list rather than newsGroup, so mNews still contains the items
        // that became children.
        mNews = news.toArray(new News[news.size()]);
        // Must run after mNews is assigned, because it iterates mNews.
        initStationTag();
        countnews = unread;
        return news;
    }

    @Override
    protected ArrayList<News> getObjects(boolean forceRefresh, int offset, int count) {

        int unread = 0;
        ArrayList<News> news = super.getObjects(forceRefresh, offset, count);
        // Rebuilt from scratch on every page from the list the base class returned.
        newsGroup = new ArrayList<>(news);

        for (int i = 0; newsGroup.size() > i; i++) {
            News item = newsGroup.get(i);
            long ownerId = item.getOwner().getId();

            for (int j = i + 1; newsGroup.size() > j; j++) {
                long newsOwnerId = newsGroup.get(j).getOwner().getId();

                if (newsOwnerId == ownerId && item.getChildren().size() < 2
                        && item.getStation() != null
                        && newsGroup.get(j).getStation() != null
                        && item.getStation().getStationId() !=
                            newsGroup.get(j).getStation().getStationId()) {
                    News childItem = newsGroup.remove(j--);
                    item.getChildren().add(childItem);
                } else if (item.getChildren().size() == 2) {
                    break;
                }
            }
        }

        newsGroup.trimToSize();
        mNews = news.toArray(new News[news.size()]);
        Log.d("tag", "mNews: " + mNews);
        Log.d("tag", "mNews lenght: " + mNews.length);
        initStationTag();
        countnews = unread;
        return news;
    }

    /**
     * For a signed-in user, marks an item liked and its station tagged when the user's id appears
     * among its likers, stopping at the first match. With no user nothing changes, so any earlier
     * flags stay as they were.
     */
    private void initStationTag() {
        Friend user = getUser();

        if (user != null) {
            for (News item: this.mNews) {
                for (Friend friend: item.getLikers()) {
                    if (user.getId() == friend.getId() && item.getStation() != null) {
                        item.getStation().setTagged(true);
                        item.isLiked = true;
                        break;
                    }
                }
            }
        }
    }

    private static final class EmptyNativeResponse {

    }

    /**
     * Caches the view references of one row so that recycled rows skip findViewById. The array
     * sizes fix three comment slots and five liker avatars per row. Child holders fill only their
     * title, cover and ribbon fields.
     */
    final private class ViewHolder {
        public TextView viewAllComments;
        public TextView[] comments = new TextView[3];
        public TextView[] users = new TextView[3];
        public ImageView[] likers = new ImageView[5];
        public ImageView moreLikers, ownerImage;
        public ImageView commentImage, likeImage;
        public TextView ownerName, ownerLocation;
        public EditText commentInput;
        public TextView eventTime;
        public TextView stationTitle;
        public SquareImageView stationCover;
        public ImageButton playStation;
        public ImageView ribbonImage;
        public LinearLayout adFeedPlaceholder;
        public LinearLayout commentsBackground;
        /**
         * In tablet landscape getView always adds two entries, even for rows with fewer children,
         * and fills them by index up to the child count.
         */
        public ArrayList<ViewHolder> childHolders = new ArrayList<>();
    }

    /**
     * Adapter that reads newsGroup in tablet landscape and mNews otherwise. Its three listeners
     * are created once and shared by all rows, which tell themselves apart through the tags on
     * their views.
     */
    final private class NewsAdapter extends ItemAdapter {
        private View.OnClickListener mActionsHolder = createActionsHolder();
        private View.OnKeyListener mKeyListener = createKeyListener();
        private View.OnClickListener mChildActionHolder = getChildActionHolder();

        /**
         * Tapping a child cover in a grouped row promotes that child to be the row's main item and
         * moves the former main item into the children. Example: main M with children C1 and C2;
         * tapping C1 gives C1 with children M and C2, and tapping C2 gives C2 with children M and
         * C1.
         */
        private View.OnClickListener getChildActionHolder() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.station_cover:
                            ListStationId tag = (ListStationId) v.getTag();
                            // tag.pos is the newsGroup row index written by populateChildren.
                            News newsItem = newsGroup.get(tag.pos);
                            News childItem = newsItem.getChildren().get(0);
                            News childRemoved = null;
                            int count = newsItem.getChildren().size();

                            if (count == 2) {
                                childRemoved = newsItem.getChildren().get(1);
                                childRemoved.getChildren().clear();
                            }

                            // Every involved children list is cleared before the new group is
                            // built, so groups stay one level deep and the promoted item does not
                            // keep stale children.
                            childItem.getChildren().clear();
                            newsItem.getChildren().clear();

                            try {
                                if (childItem.getStation() != null
                                        && childItem.getStation().getStationId() == tag.stationId) {
                                    childItem.getChildren().add(newsItem);

                                    if (count == 2) {
                                        childItem.getChildren().add(childRemoved);
                                    }

                                    newsGroup.set(tag.pos, childItem);
                                } else {
                                    childRemoved.getChildren().add(newsItem);
                                    childRemoved.getChildren().add(childItem);
                                    newsGroup.set(tag.pos, childRemoved);
                                }

                                // The child count is unchanged by the swap, so the row keeps its
                                // view type and its child slots.
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        break;
                    }

                }
            };
        }

        public NewsAdapter(Context c) {
            super(c);
            // countnews is read only here, so a count computed later reaches the badge only when a
            // new adapter is created.
            if (countnews > 0) {
                ((TextView) getActionBarActivity().findViewById(R.id.unread_news_size))
                        .setText(Integer.toString(countnews));
            }
        }

        private View.OnKeyListener createKeyListener() {
            return new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    boolean isShowed = false;

                    // On key down, Back or Enter sends the comment, and without a user the sign-in
                    // dialog is shown. Back's key up is consumed and closes the screen once, while
                    // Enter still propagates because false is returned.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            if (getUser() == null) {
                                prepareAndShowSignInDialog();
                                return false;
                            }

                            // sendComment reads the CommentObject tag that populate set on this
                            // EditText.
                            sendComment(view);
                        }
                    }
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        getActionBarActivity().onBackPressed();
                        isShowed = true;
                    }

                    // true, which consumes the event, is returned only for Back's key up.
                    return isShowed;
                }
            };
        }

        @Override
        public int getItemViewType(int position) {
            // In tablet landscape the view type is the group's child count, so a row view is only
            // recycled for a group with the same child slots.
            return isTabletLandscape ? newsGroup.get(position).getChildren().size() : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return isTabletLandscape ? newsGroup.size() : mNews.length;
        }

        @Override
        public Object getItem(int position) {
            return isTabletLandscape ? newsGroup.get(position) : mNews[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                int layoutId = getLayoutId();

                convertView = getActionBarActivity().getLayoutInflater().inflate(layoutId, null, false);
                if (isTabletLandscape) {
                    holder.childHolders.add(new ViewHolder());
                    holder.childHolders.add(new ViewHolder());

                    ViewGroup layout_1 = (ViewGroup) convertView.findViewById(R.id.station_layout_1);
                    // The parent block is added before initItem runs, so the main-item ids resolve
                    // inside slot 1.
                    layout_1.addView(getActionBarActivity().getLayoutInflater()
                            .inflate(R.layout.feed_station_parent, null, false));

                    initItem(convertView, holder);
                    // Overrides the eventTime that initItem found with the row-level group time
                    // view.
                    holder.eventTime = (TextView) convertView.findViewById(R.id.group_event_time);

                    // A group with no children gets no child blocks, and slots 2 and 3 stay empty.
                    switch (newsGroup.get(position).getChildren().size()) {
                        case 1:
                            ViewGroup layout_2 = (ViewGroup) convertView.findViewById(R.id.station_layout_2);
                            layout_2.addView(getActionBarActivity().getLayoutInflater()
                                    .inflate(R.layout.feed_station_child, null, false));
                            // The search starts at station_layout_2, not the whole row, so ids
                            // shared with the parent block, such as station_cover, resolve to the
                            // child's own views.
                            initChildItem(convertView.findViewById(R.id.station_layout_2),
                                    holder.childHolders.get(0));

                            break;
                        case 2:
                            ViewGroup layout_22 = (ViewGroup) convertView.findViewById(R.id.station_layout_2);
                            layout_22.addView(getActionBarActivity().getLayoutInflater()
                                    .inflate(R.layout.feed_station_child, null, false));
                            initChildItem(convertView.findViewById(R.id.station_layout_2),
                                    holder.childHolders.get(0));

                            ViewGroup layout_3 = (ViewGroup) convertView.findViewById(R.id.station_layout_3);
                            layout_3.addView(getActionBarActivity().getLayoutInflater()
                                    .inflate(R.layout.feed_station_child, null, false));
                            initChildItem(convertView.findViewById(R.id.station_layout_3),
                                    holder.childHolders.get(1));
                            break;
                    }
                } else {
                    initItem(convertView, holder);
                }

                // Stores the holder so later recycled calls can take the branch below.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (isTabletLandscape) {
                convertView = populate(convertView, parent, position, holder,
                        newsGroup.get(position), false);

                // The child count is at most two, so the childHolders index is always within the
                // two entries added at inflation.
                for (int i = 0; i < newsGroup.get(position).getChildren().size(); i++) {
                    News news = newsGroup.get(position).getChildren().get(i);
                    convertView = populateChildren(convertView, parent, position,
                            holder.childHolders.get(i), news);
                }
            } else {
                News news;
                news = mNews[position];
                convertView = populate(convertView, parent, position, holder, news, false);
            }

            // Runs for every bound row, recycled ones included, so scrolling drives the badge
            // down.
            checkCounter(position);

            return convertView;
        }

        private int getLayoutId() {
            int layoutId;

            if (isTabletLandscape) {
                layoutId = R.layout.tablet_feed_station_item;
            } else {
                layoutId = R.layout.feed_station_item;
            }

            return layoutId;
        }

        /**
         * Decrements the unread badge as rows at or after next are bound, re-parsing the badge
         * text on every call. Example: badge 3 and next 1. Binding position 1 gives 2 with next 1;
         * position 2 gives 1 with next 2; binding position 1 again leaves 1 because 1 is below
         * next.
         */
        private void checkCounter(int position) {
            tx = (TextView) getActionBarActivity().findViewById(R.id.unread_news_size);

            if (tx != null && tx.getText() != null) {
                sCounter = tx.getText().toString();
            }

            if (tx != null && !TextUtils.isEmpty(sCounter)) {
                // parseInt throws on non-numeric text; this class writes only digits or an empty
                // string to the badge.
                counter = Integer.parseInt(sCounter);

                if (position >= next && counter > 0 && !TextUtils.isEmpty(sCounter)) {
                    counter--;
                    tx.setText(Integer.toString(counter));
                    next = position;
                } else if (counter == 0) {
                    // A badge at zero is blanked, and the empty check above then skips it on later
                    // calls.
                    tx.setText("");
                }

            }
        }

        /**
         * Looks up every main-row view. populate uses most of these without null checks, so the
         * inflated layout must contain all of these ids.
         */
        private void initItem(View v, ViewHolder holder) {
            holder.ownerName = (TextView) v.findViewById(R.id.owner_name);
            holder.ownerLocation = (TextView) v.findViewById(R.id.owner_location);
            holder.ownerImage = (ImageView) v.findViewById(R.id.owner_image);
            holder.stationTitle = (TextView) v.findViewById(R.id.station_title);
            holder.eventTime = (TextView) v.findViewById(R.id.event_time);
            holder.stationCover = (SquareImageView) v.findViewById(R.id.station_cover);
            holder.playStation = (ImageButton) v.findViewById(R.id.play_station);
            holder.viewAllComments = (TextView) v.findViewById(R.id.view_all_comments);
            holder.commentInput = (EditText) v.findViewById(R.id.comment_input);
            holder.commentImage = (ImageView) v.findViewById(R.id.comment_image);
            holder.likeImage = (ImageView) v.findViewById(R.id.like_image);
            holder.ribbonImage = (ImageView) v.findViewById(R.id.ribbon);
            holder.commentsBackground = (LinearLayout) v.findViewById(R.id.comments_box);
            holder.likers[0] = (ImageView) v.findViewById(R.id.friend_1);
            holder.likers[1] = (ImageView) v.findViewById(R.id.friend_2);
            holder.likers[2] = (ImageView) v.findViewById(R.id.friend_3);
            holder.likers[3] = (ImageView) v.findViewById(R.id.friend_4);
            holder.likers[4] = (ImageView) v.findViewById(R.id.friend_5);
            holder.moreLikers = (ImageView) v.findViewById(R.id.more_likers);
            holder.users[0] = (TextView) v.findViewById(R.id.user_1);
            holder.users[1] = (TextView) v.findViewById(R.id.user_2);
            holder.users[2] = (TextView) v.findViewById(R.id.user_3);
            holder.comments[0] = (TextView) v.findViewById(R.id.comment_1);
            holder.comments[1] = (TextView) v.findViewById(R.id.comment_2);
            holder.comments[2] = (TextView) v.findViewById(R.id.comment_3);
            holder.adFeedPlaceholder = (LinearLayout) v.findViewById(R.id.adFeedPlaceholder);
        }

        /**
         * Child blocks have no owner, comment or liker views, so only the title, cover and ribbon
         * are bound.
         */
        private void initChildItem(View v, ViewHolder holder) {
            holder.stationTitle = (TextView) v.findViewById(R.id.station_title);
            holder.stationCover = (SquareImageView) v.findViewById(R.id.station_cover);
            holder.ribbonImage = (ImageView) v.findViewById(R.id.ribbon);
        }

        final public View populate(View view, ViewGroup parent, int position, ViewHolder holder,
                                   News news, boolean isChild) {
            AQuery aq = getAquery().recycle(view);

            if (!isChild) {
                populateOwner(view, parent, position, holder, aq, news);
                populateComments(holder, news);
                populateLikers(view, parent, position, holder, aq, news);
            }

            populateStation(view, parent, position, holder, aq, news, isChild);

            if (holder.eventTime != null) {
                holder.eventTime.setText(news.initTime(getActionBarActivity()));
            }

            // Click targets carry either a row position (Integer) or a CommentObject.
            // createActionsHolder casts by view id, so each view must keep the tag type its id
            // expects.
            // In tablet landscape the row position is a newsGroup index, so the item's mNews index
            // is looked up for the tags read back from mNews.
            int newsPos = position;
            // The match is by reference, so it finds this exact News object in mNews; in the phone
            // layout the loop does not run. Example: with groups A0(A2,A3), B1, A4, row 2 holds A4
            // and gets newsPos 4.
            for (int i = 0; isTabletLandscape && i < mNews.length; i++) {
                if (mNews[i] == news)
                    newsPos = i;
            }
            CommentObject commentObject = new CommentObject(holder.commentInput, newsPos);

            holder.commentInput.setOnKeyListener(mKeyListener);

            holder.likeImage.setTag(newsPos);
            holder.commentImage.setTag(commentObject);
            holder.commentInput.setTag(commentObject);
            holder.ownerImage.setTag(newsPos);
            holder.ownerLocation.setTag(newsPos);
            // Keeps the row position because the play handler indexes newsGroup in tablet
            // landscape and mNews otherwise.
            holder.playStation.setTag(position);
            holder.viewAllComments.setTag(newsPos);
            holder.moreLikers.setTag(newsPos);
            holder.likeImage.setOnClickListener(mActionsHolder);
            holder.ownerLocation.setOnClickListener(mActionsHolder);
            holder.ownerImage.setOnClickListener(mActionsHolder);
            holder.likeImage.setOnClickListener(mActionsHolder);
            holder.commentImage.setOnClickListener(mActionsHolder);
            holder.playStation.setOnClickListener(mActionsHolder);
            holder.viewAllComments.setOnClickListener(mActionsHolder);
            // For items without a station the ribbon keeps whatever visibility a recycled row had.
            if (news.getStation() != null) {
                holder.ribbonImage.setVisibility(news.getStation().isPremiumContent()
                        ? View.VISIBLE
                        : View.GONE);
            }

            return view;
        }

        final public View populateChildren(View view, ViewGroup parent, int position,
                                           ViewHolder holder, News news) {
            AQuery aq = getAquery().recycle(view);
            populateStation(view, parent, position, holder, aq, news, true);

            // Fallback lookup from the whole row when the child holder has no cover or ribbon
            // reference yet.
            if (holder.stationCover == null || holder.ribbonImage == null) {
                initChildItem(view, holder);
            }

            if (news.getStation() != null) {
                holder.stationCover.setTag(new ListStationId(position, news.getStation().getStationId()));
            }

            holder.stationCover.setOnClickListener(mChildActionHolder);

            if (news.getStation() != null) {
                holder.ribbonImage.setVisibility(news.getStation().isPremiumContent()
                        ? View.VISIBLE
                        : View.GONE);
            }

            return view;
        }

        private void populateStation(View view, ViewGroup parent, int position, ViewHolder holder,
                                     AQuery aq, News news, boolean isChild) {
            try {
                if (news.getInfoImage() != null) {
                    if (aq.shouldDelay(position, view, parent, news.getInfoImage())) {
                        aq.id(holder.stationCover).image(R.drawable.transparent_rectangle);
                    } else {
                        aq.id(holder.stationCover).image(news.getInfoImage(), true, true, 0, 0, null, 0);
                    }
                }

                if (!isChild) {
                    // Every main row is reset to the play icon first, because a recycled row may
                    // still show pause; only the current station then gets its real state.
                    aq.id(R.id.play_station).image(R.drawable.feed_play_station);
                }

                if (isCurrentStation(news)) {
                    initPlayImage(view);
                }

                holder.stationTitle.setText(news.getSubTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Compares station ids rather than objects, so a different News instance for the playing
         * station still matches.
         */
        private boolean isCurrentStation(News news) {
            return UIFacade.getStation() != null && news != null
                    && news.getStation() != null
                    && UIFacade.getStation().getStationId() == news.getStation().getStationId();
        }

        private void populateOwner(View view, ViewGroup parent, int position, ViewHolder holder,
                                   AQuery aq, News news) {
            Friend friend = news.getOwner();

            if (friend != null) {
                if (aq.shouldDelay(position, view, parent, friend.getOwnerImageURL())) {
                    aq.id(holder.ownerImage).image(R.drawable.default_user_image);
                } else {
                    aq.id(holder.ownerImage).image(friend.getOwnerImageURL(), true, true, 0, 0, null, 0);
                }
            }

            if (friend != null && getUser() != null && friend.getId() == getUser().getId()) {
                holder.ownerName.setText(R.string.you);
            } else {
                holder.ownerName.setText(friend.getName());
            }

            if (news.getCity() != null && news.getLocation().trim().length() > 2) {
                holder.ownerLocation.setVisibility(View.VISIBLE);
                holder.ownerLocation.setText(news.getLocation());
            } else {
                holder.ownerLocation.setVisibility(View.INVISIBLE);
            }
        }

        private void populateLikers(View view, ViewGroup parent, int position, ViewHolder holder,
                                    AQuery aq, News news) {
            ArrayList<Friend> likers = news.getLikers();
            int likersCount = likers.size();

            if (news.getNumTags() > 5) {
                holder.moreLikers.setVisibility(View.VISIBLE);
            } else {
                holder.moreLikers.setVisibility(View.INVISIBLE);
            }

            for (int i = 0; i < 5; i++) {
                if (likersCount - i - 1 >= 0) {
                    String imageUrl = likers.get(i).getOwnerImageURL60();
                    holder.likers[i].setTag(likers.get(i));
                    holder.likers[i].setOnClickListener(mActionsHolder);

                    if (aq.shouldDelay(position, view, parent, imageUrl)) {
                        aq.id(holder.likers[i]).image(R.drawable.default_user_image);
                    } else {
                        aq.id(holder.likers[i]).image(imageUrl, true, true, 0, 0, null, 0);
                    }

                    aq.id(holder.likers[i]).visible();
                } else {
                    aq.id(holder.likers[i]).invisible();
                    holder.likers[i].setTag(null);
                    holder.likers[i].setOnClickListener(null);
                }
            }
            if (news.isLiked) {
                holder.likeImage.setImageResource(R.drawable.like_image);
            } else {
                holder.likeImage.setImageResource(R.drawable.ic_like);
            }

            if (news.getNumTags() - 5 > 0) {
                holder.moreLikers.setOnClickListener(mActionsHolder);
            } else {
                holder.moreLikers.setOnClickListener(null);
            }
        }

        private void populateComments(ViewHolder holder, News news) {
            // Slot choice follows commentCount, not the list size. The first two slots show the
            // first two comments, and the third shows the last comment in the list. Example: six
            // comments show c1, c2 and c6, plus view-all. The if blocks test disjoint counts, so
            // exactly one of them runs. commentCount must not exceed the list size, or get throws
            // IndexOutOfBoundsException.
            holder.viewAllComments.setVisibility(View.INVISIBLE);

            ArrayList<Comment> comments = news.getComments();
            int commentsCount = news.getCommentCount();

            if(commentsCount == 0) {
                hideComment(holder, 0);
                hideComment(holder, 1);
                hideComment(holder, 2);
            } if(commentsCount == 1) {
                showFirst(holder, comments);
                hideComment(holder, 1);
                hideComment(holder, 2);
            } if (commentsCount == 2) {
                showFirst(holder, comments);
                showSecond(holder, comments.get(1));
                hideComment(holder, 2);
            } if (commentsCount == 3) {
                showFirst(holder, comments);
                showSecond(holder, comments.get(1));
                showThird(holder, comments);
            } if (commentsCount > 3) {
                showFirst(holder, comments);
                showSecond(holder, comments.get(1));
                showThird(holder, comments);
            }

            if (commentsCount >= 4) {
                holder.viewAllComments.setVisibility(View.VISIBLE);
            } else {
                holder.viewAllComments.setVisibility(View.GONE);
            }
        }

        private void showThird(ViewHolder holder, ArrayList<Comment> comments) {
            // Uses the last entry, so a comment just sent locally lands in the third slot once
            // there are three or more.
            holder.users[2].setText(comments.get(comments.size() - 1).getOwnerName());
            holder.comments[2].setText(comments.get(comments.size() - 1).getComment());
            showComment(holder, 2);
        }

        private void hideComment(ViewHolder holder, int index) {
            holder.users[index].setVisibility(View.GONE);
            holder.comments[index].setVisibility(View.GONE);
        }

        private void showComment(ViewHolder holder, int index) {
            holder.users[index].setVisibility(View.VISIBLE);
            holder.comments[index].setVisibility(View.VISIBLE);
        }

        private void showSecond(ViewHolder holder, Comment comment) {
            holder.users[1].setText(comment.getOwnerName());
            holder.comments[1].setText(comment.getComment());
            showComment(holder, 1);
        }

        private void showFirst(ViewHolder holder, ArrayList<Comment> comments) {
            holder.users[0].setText(comments.get(0).getOwnerName());
            holder.comments[0].setText(comments.get(0).getComment());
            showComment(holder, 0);
        }

        public void sendComment(View v) {
            // pos in the tag is an mNews index. Empty text does nothing. For an item with a
            // station, the new comment is added locally and commentCount is set to the list size,
            // so the redraw shows it at once while SendCommentTask posts it in the background. The
            // tag is cleared afterwards; populate sets it again on the next bind.
            CommentObject commentObject = (CommentObject) v.getTag();
            News news = mNews[commentObject.pos];
            String commentText = commentObject.inputView.getText().toString();

            if (!TextUtils.isEmpty(commentText)) {
                if (news.getStation() != null) {
                    Comment sendedComment = createCommentItem(commentText, news.getStation().getStationId());
                    commentObject.inputView.setText("");
                    news.getComments().add(sendedComment);
                    news.setCommentCount(news.getComments().size());
                    executeTask(new SendCommentTask(), sendedComment);
                }

                getListView().invalidateViews();
                v.setTag(null);
            }
        }

        private Comment createCommentItem(String message, long itemId) {
            // Requires a signed-in user, because getUser() is dereferenced for the name and image.
            // The timestamp is the current time in sDateFormat with "@" appended.
            Comment comment = new Comment();

            comment.setComment(message);
            comment.setObjectId(itemId);
            comment.setType("station");
            comment.setCreatedTs(FmStringUtil.sDateFormat
                    .format(Calendar.getInstance().getTime())
                    .concat("@"));
            comment.setOwnerImageURL(getUser().getOwnerImageURL());
            comment.setOwnerName(getUser().getName());

            return comment;
        }

        private View.OnClickListener createActionsHolder() {
            // One listener for all row actions. It turns the view's tag into a News item according
            // to the view id; premium stations need a valid subscription from a server check
            // before the action runs, and other items run the action directly. Liker avatar ids
            // leave news null, so they skip the premium check.
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    News news = null;

                    switch (v.getId()) {
                        case R.id.station_cover:
                        case R.id.owner_image:
                        case R.id.owner_location:
                        case R.id.view_all_comments:
                        case R.id.more_likers:
                        case R.id.like_image:
                            // The cast unboxes an Integer tag, so these views must carry an
                            // Integer, as populate sets.
                            int pos = (int) v.getTag();
                            news = mNews[pos];
                            break;
                        case R.id.comment_image:
                            CommentObject commentObject = (CommentObject) v.getTag();
                            news = mNews[commentObject.pos];
                            break;
                        case R.id.play_station:
                            int position = (int) v.getTag();
                            if (isTabletLandscape) {
                                news = newsGroup.get(position);
                            } else {
                                news = mNews[position];
                            }
                            break;
                    }


                    if (news != null && news.getStation() != null
                            && news.getStation().isPremiumContent()) {
                        // Copied into finals so the asynchronous callback can pass the owner
                        // details to the premium dialog.
                        final String friendImageUrl = news.getOwner().getImageUrl();
                        final String friendName = news.getOwner().getName();
                        final String country = news.getLocation();

                        SubscriptionUtils.checkSubscriptionOnServer(getActionBarActivity(),
                                getUser(), new SubscriptionUtils.OnSubscriptionCheckedListener() {
                            @Override
                            public void onSubscriptionUpdated(Friend updatedFriend) {
                                // A null friend from the check means there is no signed-in
                                // account, so the sign-in dialog is shown instead.
                                if (updatedFriend == null) {
                                    prepareAndShowSignInDialog();
                                } else if (SubscriptionUtils.
                                        isSubscriptionOrTrialValidAndUpdated(
                                                updatedFriend.getPurchasedSubscriptionInfo())) {
                                    handleClick(v);
                                } else {
                                    SubscriptionUtils.showGoPremiumDialog(
                                            getActionBarActivity(),
                                            friendImageUrl,
                                            friendName,
                                            country);
                                }
                            }
                        });
                    } else {
                        handleClick(v);
                    }
                }

                // Every action except play needs a signed-in user and otherwise opens the sign-in
                // dialog.
                private void handleClick(View v) {
                    switch (v.getId()) {
                        case R.id.comment_image:
                            if (getUser() == null) {
                                prepareAndShowSignInDialog();
                            } else {
                                sendComment(v);
                            }

                            break;
                        case R.id.more_likers:
                            if (getUser() == null) {
                                prepareAndShowSignInDialog();
                            } else {
                                showLikers(v);
                            }

                            break;
                        case R.id.owner_location:
                            if (getUser() == null) {
                                prepareAndShowSignInDialog();
                            } else {
                                showNearby(v);
                            }

                            break;
                        case R.id.owner_image:
                            if (getUser() == null) {
                                prepareAndShowSignInDialog();
                            } else {
                                showFriendInfo(v);
                            }

                            break;
                        case R.id.play_station:
                            playStation(v);
                            break;
                        case R.id.view_all_comments:
                            if (getUser() == null) {
                                prepareAndShowSignInDialog();
                            } else {
                                showComments(v);
                            }

                            break;
                        case R.id.friend_1:
                        case R.id.friend_2:
                        case R.id.friend_3:
                        case R.id.friend_4:
                        case R.id.friend_5:
                            if (getUser() == null) {
                                prepareAndShowSignInDialog();
                            } else {
                                showFriend(v);
                            }

                            break;
                        case R.id.like_image:
                            if (getUser() == null) {
                                prepareAndShowSignInDialog();
                            } else {
                                int pos = (int) v.getTag();
                                // numTags is adjusted locally first, never below zero, and
                                // actionTagStation then flips the liked state and sends the tag or
                                // untag request. Example: numTags 5 and not liked gives 6, so
                                // more-likers appears after the redraw.
                                News notification = mNews[pos];

                                if (notification.isLiked) {
                                    if (notification.getNumTags() > 0) {
                                        notification.setNumTags(notification.getNumTags() - 1);
                                    }
                                } else {
                                    notification.setNumTags(notification.getNumTags() + 1);
                                }

                                if (mNews[pos].getStation() != null) {
                                    actionTagStation(mNews[pos].getStation(), (ImageView) v, pos);
                                }

                                getListView().invalidateViews();
                            }
                            break;
                    }
                }

                private void showLikers(View v) {
                    // Opens the likers screen by station id; nothing happens for items without a
                    // station.
                    int pos = (int) v.getTag();
                    News newsItem = mNews[pos];

                    if(newsItem.getStation() != null) {
                        Navigator.showLikers(getActionBarActivity(),
                                newsItem.getStation().getStationId());
                    }
                }

                private void showFriend(View v) {
                    // The tag is the Friend that populateLikers set on the avatar.
                    Friend liker = (Friend) v.getTag();
                    Navigator.showFriendInfo(getActionBarActivity(), liker);
                }

                private void showComments(View v) {
                    // Comments open only for non-activity items that have a station.
                    int pos = (int) v.getTag();
                    News newsItem = mNews[pos];

                    if(!isActivityEvent(newsItem.getType()) && newsItem.getStation() != null) {
                        Navigator.showComments(getActionBarActivity(), newsItem.getStation());
                    }
                }

                private void playStation(View v) {
                    // Tapping the current station toggles pause and play, but only while
                    // isStationActive reports true. Any other station starts through a chain:
                    // analytics, reset of the previous button, image preload, loading spinner,
                    // FeedItemUpdateTask, copying owner data onto the station, and setting it in
                    // UIFacade.
                    if (v != null) {
                        int pos = (int) v.getTag();
                        News news = null;

                        if (isTabletLandscape) {
                            news = newsGroup.get(pos);
                        } else {
                            news = mNews[pos];
                        }

                        SoundTrackerMusicService service = SoundTrackerMusicService.getInstance();

                        if (isCurrentStation(news)) {
                            if (isStationActive()) {
                                if (service.isPaused()) {
                                    service.startCurrentPlayer();
                                    SoundTrackerMusicService
                                            .action(PlayerAction.PlayerActionType.PLAY);
                                } else {
                                    service.pauseCurrentPlayer();
                                    SoundTrackerMusicService
                                            .action(PlayerAction.PlayerActionType.PAUSE);
                                }

                                initPlayImage(v);
                            }
                        } else {
                            GAUtil.stationStart(getApplicationContext(), news);

                            if (news.getStation() != null && getUser() != null) {
                                MixpanelUtil.trackStationStartFromFeed(getUser().getId(), news
                                        .getStation().getStationId());
                            }

                            FUtil.playFeedMusic();

                            if (mActiveNewsItem != null) {
                                ((ImageButton) mActiveNewsItem)
                                        .setImageResource(R.drawable.feed_play_station);
                            }

                            // A detached view used only so AQuery fetches and caches the station
                            // image ahead of playback.
                            ImageViewForFeed image =
                                    new ImageViewForFeed(getApplicationContext());
                            AQuery aQuery = new AQuery(image);

                            if (news.getStation() != null) {
                                aQuery.id(image).image(news.getStation().getImageUrlQuality("a"), true, true);
                            }

                            getAquery().id(v).image(R.drawable.feed_play_background);

                            // The button's parent must contain loading_station_progress_bar;
                            // FeedItemUpdateTask hides it again through this field.
                            mLoadingView = (View) v.getParent();
                            mLoadingView.findViewById(R.id.loading_station_progress_bar)
                                    .setVisibility(View.VISIBLE);

                            if (news.getStation() != null) {
                                Station station = news.getStation();
                                executeTask(new FeedItemUpdateTask(), station);

                                // A null object creator throws inside this block; the error is
                                // printed and the station still becomes the current one below.
                                try {
                                    if(news.getCity() != null) {
                                        station.setOwnerLocation(news.getObjectCreator().getCity());
                                    }
                                    station.setOwnerImage(news.getMainImage());
                                    station.setX(news.getX());
                                    station.setY(news.getY());
                                    station.setOwner(news.getObjectCreator());
                                    station.setOwnerName(news.getTitle());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                UIFacade.setStation(station);
                            }

                            // Remembered so the next start of a different station resets this
                            // button's icon.
                            mActiveNewsItem = v;
                            UIFacade.setFriend(news.getObjectCreator());
                        }
                    }
                }

                private void showFriendInfo(View v) {
                    // pos is an mNews index set in populate.
                    int pos = (int) v.getTag();
                    News n = mNews[pos];
                    Navigator.showFriendInfo(getActionBarActivity(), n.getOwner());
                }

                private void showNearby(View v) {
                    // Opens the nearby screen at the item's coordinates and location text.
                    int position = (int) v.getTag();
                    News notification = mNews[position];
                    Navigator.showNearby(getActionBarActivity(), notification.getX(),
                            notification.getY(), notification.getLocation());
                }
            };
        }

        /**
         * The icon and toast are set first from the state before the toggle. Untagging sends a
         * delete request and removes the user from the likers of both mNews[pos] and
         * mSourceNews.get(pos). Tagging sends a tag request, records analytics and adds the user
         * to the likers.
         */
        private final void actionTagStation(Station station, ImageView imageView, int pos) {
            tagStationView(station, imageView);

            if (station.isTagged()) {
                executeTask(new DeleteStationTagTask(), station.getStationId());
                mNews[pos].isLiked = false;
                station.setTagged(false);
                removeUserFromLikers(mNews[pos].getLikers().iterator());
                removeUserFromLikers(mSourceNews.get(pos).getLikers().iterator());
            } else {
                executeTask(new StationTagTask(), station.getStationId());
                GAUtil.likeStation(getActionBarActivity(), station);
                FUtil.trackEvent("Stations", "Like Station");
                mNews[pos].isLiked = true;
                station.setTagged(true);
                mNews[pos].getLikers().add(getUser());

                if (getUser() != null) {
                    MixpanelUtil.categoryType = "Station Activity (From Feed)";
                    MixpanelUtil.trackLikeStation(getUser().getId(), station.getStationId());
                }
            }
        }

        /**
         * Removes only the first liker whose id equals the signed-in user's; a user must be signed
         * in.
         */
        private void removeUserFromLikers(Iterator<Friend> iterator) {
            Friend user = getUser();

            while (iterator.hasNext()) {
                if (iterator.next().getId() == user.getId()) {
                    iterator.remove();
                    break;
                }
            }
        }

        /**
         * Shows the state that will hold after the toggle: a station tagged before the toggle gets
         * the unliked icon and toast.
         */
        private final void tagStationView(Station station, ImageView imageView) {
            if (station.isTagged()) {
                imageView.setImageResource(R.drawable.ic_like);
                CustomToast.show(getApplicationContext(),
                        getApplicationContext().getString(R.string.unlike_station));
            } else {
                imageView.setImageResource(R.drawable.like_image);
                CustomToast.show(getActionBarActivity(),
                        getActionBarActivity().getString(R.string.you_like));
            }
        }

        /**
         * Sets the play or pause icon from the service's paused state; with no service the icon is
         * left unchanged.
         */
        private void initPlayImage(View view) {
            AQuery aq = getAquery().recycle(view);
            SoundTrackerMusicService service = getService();

            if (service != null) {
                if (service.isPaused()) {
                    aq.id(R.id.play_station).image(R.drawable.feed_play_station);
                } else {
                    aq.id(R.id.play_station).image(R.drawable.feed_pause_station);
                }
            }
        }

        /**
         * Pairs a row's comment input with its mNews index so sendComment can find both from a
         * single tag.
         */
        class CommentObject {
            EditText inputView;
            int pos;

            public CommentObject(EditText inputView, int pos) {
                this.inputView = inputView;
                this.pos = pos;
            }
        }

        /**
         * Tag for a child cover: the newsGroup row index plus the child's station id.
         */
        private class ListStationId {
            int pos;
            long stationId;

            public ListStationId(int pos, long stationId) {
                this.pos = pos;
                this.stationId = stationId;
            }
        }
    }

    /**
     * Loads the station image, waits 2 s, then polls every 2 s, at most 10 times, while the music
     * service exists and has no current song, so the total wait is about 22 s at most. Example: a
     * song that appears at 5 s is seen at the check after the 6 s sleep. It then hides the
     * spinner, sets the pause icon and refreshes the menu.
     */
    private class FeedItemUpdateTask extends AsyncTask<Station, Void, Void> {

        private final int amountOfAttempt = 10;
        private final int iterationTimeMs = 2 * 1000;

        @Override
        protected Void doInBackground(Station... params) {
            int counter = 0;
            Station station = params[0];

            //This way we load station image to local storage.
            Station.loadStationImage(getApplicationContext(), station);

            try {
                // This first wait always happens, even when a song is already playing.
                Thread.sleep(iterationTimeMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The loop also ends early when the music service is null.
            while (counter < amountOfAttempt
                    && UIFacade.getMusicService() != null
                    && UIFacade.getMusicService().getCurrentSong() == null) {
                counter++;
                try {
                    Thread.sleep(iterationTimeMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Works on the shared mLoadingView, the parent of the play button pressed most
            // recently.
            if (mLoadingView != null) {
                mLoadingView.findViewById(R.id.loading_station_progress_bar)
                        .setVisibility(View.INVISIBLE);

                ((ImageButton)mLoadingView.findViewById(R.id.play_station))
                        .setImageResource(R.drawable.feed_pause_station);
            }

            // The activity may be gone by the time the task finishes, so the menu is refreshed
            // only when it still exists.
            if (getActionBarActivity() != null) {
                getActionBarActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Runs the analytics calls and the DAO addComment off the UI thread; a user must be signed in,
     * because getUser() is dereferenced.
     */
    protected class SendCommentTask extends AsyncTask<Comment, Void, Void> {
        @Override
        protected Void doInBackground(Comment... params) {
            GAUtil.sendComment(getActionBarActivity(), String.valueOf(getUser().getId()));
            FUtil.commentStation();
            SoundTrackerDAO.getInstance().addComment(params[0]);
            return null;
        }
    }
}
