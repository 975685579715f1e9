/*
 * Shows the user's activity feed as a paged list of news rows and routes taps on them to players,
 * comments, friend profiles or sign-in. The getObjects methods fetch pages through SoundTrackerDAO
 * into mSourceNews, share the list through the data container when a user is signed in, and copy
 * it into the mNews array. NewsAdapter reads only that array, so mNews must be rebuilt after every
 * change to mSourceNews. Taps on row images go through one shared listener, which checks premium
 * content and subscription before handing off to the per-view and per-type dispatch. The static
 * feedToActivity drops station-creation items and merges repeated likes from one owner into a
 * single row.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerFriendsSearchActivity;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.News;
import fm.soundtracker.data.Station;
import fm.soundtracker.data.Tag;
import fm.soundtracker.immutables.PlaybackType;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SubscriptionUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UserActionsFragment extends PlaySongFragment {

    /**
     * Handed to the superclass in onCreate to turn paging on for this list.
     */
    private static final boolean IS_PAGING_ENABLED = true;

    public static final String TAG = "UserActionsFragment";

    /**
     * Created in initItemAdapter and null before that, which onItemClickListener checks for.
     */
    private NewsAdapter mAdapter;

    /**
     * One listener shared by every clickable view in every row; it keeps no per-row state and
     * finds the news position or Station from the tapped view's tag.
     */
    private OnClickListener mActionsHolder;

    /**
     * Returns the same literal as TAG.
     */
    public static String getTAG() {
        return "UserActionsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsPagingEnabled(IS_PAGING_ENABLED);
        // Page size: each paged request asks the server for 20 news items.
        setCount(20);
    }

    /**
     * The objects argument is ignored because the adapter reads mNews directly, so getObjects must
     * have filled mNews before the list asks for a count.
     */
    @Override
    protected ItemAdapter initItemAdapter(List<News> objects) {
        mAdapter = new NewsAdapter(getApplicationContext());
        return mAdapter;
    }

    @Override
    protected void afterReloadData() {
        // mNews is a fresh array after each load, so the list must be told to re-read getCount and
        // getItem.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Unpaged load: the list is fetched again only on refresh (isReversed) or when nothing is held
     * yet; otherwise the current list is reused as is.
     */
    @Override
    protected ArrayList<News> getObjects(boolean isReversed) {

        if ((isReversed) || (mSourceNews == null) || (mSourceNews.size() == 0)) {
            // Signed-in users go through the shared data container, so a feed loaded once is
            // reused; without a user the feed is always fetched and never cached.
            if (getUser() != null) {
                // Refetches when the container is empty or a refresh was requested, and stores the
                // result so other readers of the container see it.
                if ((getDataContainerBeta().getNews().size() == 0) || (isReversed)) {
                    mSourceNews = loadNews();
                    getDataContainerBeta().setNews(mSourceNews);
                } else {
                    mSourceNews = getDataContainerBeta().getNews();
                }
            } else {
                mSourceNews = loadNews();
            }
        }

        // The array is the adapter's view of the data; returning mSourceNews alone would leave
        // rows showing the old items.
        mNews = mSourceNews.toArray(new News[mSourceNews.size()]);
        return mSourceNews;
    }

    /**
     * Paged load: a refresh or an empty list restarts from the first page, while later calls
     * append the next page to the existing list.
     */
    @Override
    protected ArrayList<News> getObjects(boolean isReversed, int offset, int count) {
        if ((isReversed) || (mSourceNews == null) || (mSourceNews.size() == 0)) {
            resetOffset();
            if (getUser() != null) {
                // Fetches when the container holds fewer items than this page would need; with
                // offset 0 and count 20 and 15 cached items, 15 < 20 so the server is asked.
                if ((getDataContainerBeta()
                        .getNews()
                        .size() < (offset + count)) || (isReversed)) {
                    mSourceNews = loadNews(getOffset(), count);
                    getDataContainerBeta().setNews(mSourceNews);
                } else {
                    mSourceNews = getDataContainerBeta().getNews();
                    // Moves the offset to the start of the last full page already held; with count
                    // 20 and 45 cached items, 45 / 20 = 2, minus 1 gives 1, times 20 gives 20, so
                    // the partial third page is fetched again next time.
                    int restoredOffset = getCount() * (mSourceNews.size() / getCount() - 1);
                    setOffset(restoredOffset);
                }
            } else {
                mSourceNews = loadNews(getOffset(), count);
            }
        } else {
            // Appends the requested page and writes the grown list back so the container stays in
            // step with what is shown.
            mSourceNews.addAll(loadNews(offset, count));
            getDataContainerBeta().setNews(mSourceNews);
        }
        mNews = mSourceNews.toArray(new News[mSourceNews.size()]);
        return mSourceNews;
    }

    /**
     * Any failure in the DAO call is logged and turned into an empty list, so a failed page simply
     * adds nothing; the boolean tells the DAO whether a user is signed in.
     */
    protected ArrayList<News> loadNews(int offset, int count) {
        ArrayList<News> news;

        try {
            news = SoundTrackerDAO.getInstance().getNews(getUser() != null, offset, count);
        } catch (Exception e) {
            e.printStackTrace();
            news = new ArrayList<News>();
        }
        return news;
    }

    /**
     * Same as the paged loader but without offset and count; errors also yield an empty list.
     */
    protected ArrayList<News> loadNews() {
        ArrayList<News> news;

        try {
            news = SoundTrackerDAO.getInstance().getNews(getUser() != null);
        } catch (Exception e) {
            e.printStackTrace();
            news = new ArrayList<News>();
        }
        return news;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.activity;
    }

    /**
     * Binds the outer fragment's mNews array to rows of a single view type, using a ViewHolder per
     * row and AQuery for images.
     */
    private final class NewsAdapter extends ItemAdapter {

        public NewsAdapter(final Context context) {
            super(context);
            // Building an adapter also rebuilds the shared listener, so each new adapter replaces
            // the one bound to earlier rows.
            mActionsHolder = createActionsHolder();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Reads the array built by getObjects, which must not be null when the list first asks.
         */
        @Override
        public int getCount() {
            return mNews.length;
        }

        @Override
        public Object getItem(int position) {
            return mNews[position];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary
            // calls to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no
            // need to re-inflate it. We only inflate a new View when the convertView
            // supplied by ListView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView =
                        getActionBarActivity()
                                .getLayoutInflater()
                                .inflate(R.layout.feed_activity_item, null, false);

                // Creates a ViewHolder and stores references to the children
                // views we want to bind data to.
                initItem(convertView, holder);
                // The row root carries the ViewHolder; child views get their own tags in populate,
                // so these tags do not collide.
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the child views.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            return populate(convertView, parent, position, holder);
        }

        /**
         * Looks up every child once per inflated row; the four event_image ids fill the fixed
         * four-slot array that populate loops over.
         */
        private void initItem(View v, ViewHolder holder) {
            holder.ownerName = (TextView) v.findViewById(R.id.owner_name);
            holder.ownerImage = (ImageView) v.findViewById(R.id.owner_image);
            holder.eventTime = (TextView) v.findViewById(R.id.event_time);
            holder.eventsPanel = (LinearLayout) v.findViewById(R.id.events_panel);
            holder.eventDescription = (TextView) v.findViewById(R.id.event_description);
            holder.songControl = (ImageView) v.findViewById(R.id.song_control);
            holder.ribbonImage = (ImageView) v.findViewById(R.id.ribbon);
            holder.eventImage = (ImageView) v.findViewById(R.id.event_image);
            holder.friendImage = (ImageView) v.findViewById(R.id.friend_image);

            holder.eventImages[0] = (ImageView) v.findViewById(R.id.event_image1);
            holder.eventImages[1] = (ImageView) v.findViewById(R.id.event_image2);
            holder.eventImages[2] = (ImageView) v.findViewById(R.id.event_image3);
            holder.eventImages[3] = (ImageView) v.findViewById(R.id.event_image4);

        }

        /**
         * Populates an old or a new view.
         */
        public final View populate(View v, ViewGroup parent, final int pos, ViewHolder holder) {
            // A position outside the current array returns the view untouched, keeping whatever
            // the recycled row showed before.
            if ((mNews != null) && (pos < mNews.length) && (pos >= 0)) {

                // AQuery is re-pointed at this row so its image calls and delay checks apply to
                // the recycled view.
                AQuery aq = getAquery().recycle(v);
                News news = mNews[pos];

                // Both images start hidden because recycled rows keep earlier visibility; the type
                // checks below decide which one shows.
                aq.id(holder.eventImage).invisible();
                aq.id(holder.friendImage).invisible();


                // Placeholder bitmap taken from AQuery's cache, used below in place of a network
                // image while loading is delayed.
                SoftReference<Bitmap> bm =
                        new SoftReference<Bitmap>(aq.getCachedImage(ImageStubUtil.getRndUserStubResId()));
                if ((news.getOwner().getOwnerImageURL() != null)) {
                    // shouldDelay is true while the list is flinging and the image is not cached,
                    // so a default picture is shown and the download is left for later.
                    if (aq.shouldDelay(pos, v, parent, news.getOwner().getOwnerImageURL())) {
                        aq.id(holder.ownerImage).image(R.drawable.default_user_image);
                    } else {
                        // Loads the owner picture with memory and file caching enabled.
                        aq.id(holder.ownerImage).image(news.getOwner().getOwnerImageURL(),
                                true, true, 0, 0, null, 0);
                    }
                }


                // Items whose owner id matches the signed-in user show the "you" string instead of
                // the news title.
                if ((news.getOwner() != null) && (getUser() != null)
                        && (news.getOwner().getId() == getUser().getId())) {
                    holder.ownerName.setText(R.string.you);
                } else {
                    holder.ownerName.setText(news.getTitle());
                }

                if (news.getStation() != null) {
                    // A ribbon marks stations flagged as premium content.
                    holder.ribbonImage.setVisibility(news.getStation().isPremiumContent() ? View.VISIBLE : View.GONE);
                }

                // The presence check uses the info image but the small variant is what gets
                // loaded; friend news put it in the friend slot, all others in the event slot.
                if (news.getInfoImage() != null) {
                    if (aq.shouldDelay(pos, v, parent, news.getSmallInfoImage())) {
                        if (news.getType().equals(News.Type.newFriend)) {
                            aq.id(holder.friendImage).image(bm.get());
                        } else {
                            aq.id(holder.eventImage).image(bm.get());
                        }
                    } else {
                        if (news.getType().equals(News.Type.newFriend)) {
                            aq.id(holder.friendImage)
                                    .image(news.getSmallInfoImage());
                        } else {
                            aq.id(holder.eventImage)
                                    .image(news.getSmallInfoImage());
                        }
                    }
                }

                // Likes merged by feedToActivity: more than one liked station switches the row
                // from a single image to a grid of thumbnails.
                if (news.getType().equals(News.Type.createStationTag)) {
                    if (news.getLickedStations().size() > 1) {
                        holder.eventsPanel.setVisibility(View.VISIBLE);
                        holder.eventImage.setVisibility(View.INVISIBLE);
                        holder.friendImage.setVisibility(View.INVISIBLE);

                        ArrayList<Station> stations = news.getLickedStations();

                        // Exactly four slots; stations beyond the fourth are not shown and unused
                        // slots are hidden.
                        for (int i = 0; i < 4; i++) {

                            if (i < stations.size()) {
                                if (aq.shouldDelay(pos, v, parent, stations.get(i).getImageUrl())) {
                                    aq.id(holder.eventImages[i]).image(
                                            getResources().getDrawable(R.drawable.background_cover));
                                } else {
                                    aq.id(holder.eventImages[i])
                                            .image(stations.get(i).getImageUrl());
                                }
                                holder.eventImages[i].setVisibility(View.VISIBLE);
                                holder.eventImages[i].setOnClickListener(mActionsHolder);


                                // The station takes the news creator as owner so the click handler
                                // can open the player with that owner and fill the premium dialog
                                // from it.
                                Station station = stations.get(i);
                                station.setOwner(news.getObjectCreator());
                                // This Station tag is what the listener reads for the four grid
                                // ids.
                                holder.eventImages[i].setTag(station);
                            } else {
                                holder.eventImages[i].setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        holder.eventsPanel.setVisibility(View.GONE);
                        holder.eventImage.setVisibility(View.VISIBLE);
                        holder.friendImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.eventsPanel.setVisibility(View.GONE);
                    if (news.getType().equals(News.Type.newFriend)) {
                        holder.eventImage.setVisibility(View.INVISIBLE);
                        holder.friendImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.eventImage.setVisibility(View.VISIBLE);
                        holder.friendImage.setVisibility(View.INVISIBLE);
                    }
                }


                // Song favourites get a play/pause button for their first tag; it shows pause only
                // when this tag's id equals mPlayingClipPosition and playback is START or
                // PREPARED.
                if (news.getType().equals(News.Type.createSongTag) && !news.getTags().isEmpty()) {
                    Tag tag = news.getTags().get(0);
                    if ((mPlayingClipPosition == tag.getId()) &&
                            ((playbackType == PlaybackType.START) || (playbackType == PlaybackType.PREPARED))) {
                        holder.songControl.setImageResource(R.drawable.pause_song);
                    } else {
                        holder.songControl.setImageResource(R.drawable.play_song);
                    }
                    // The Tag stored here is what playSong starts when the button is tapped.
                    holder.songControl.setTag(tag);
                    holder.songControl.setOnClickListener(mActionsHolder);
                    holder.eventImage.setOnClickListener(null);
                    holder.friendImage.setOnClickListener(null);
                    holder.songControl.setVisibility(View.VISIBLE);
                } else {
                    holder.songControl.setVisibility(View.INVISIBLE);
                }


                // Stays empty for createStation, which has no description.
                int resIdDescription = R.string.empty_string;

                switch (news.getType()) {
                    case createStation:                 break;
                    case createStationTag:              resIdDescription = R.string.liked_your_station;          break;
                    case createStationComment:          resIdDescription = R.string.commented_your_station;      break;
                    case createSongTag:                 resIdDescription = R.string.added_to_favorites;          break;
                    case nowPlaying:                    resIdDescription = R.string.played_station;              break;
                    case shareStation:                  resIdDescription = R.string.shared_your_station;         break;
                    case newFriend:                     resIdDescription = R.string.friend_with;                 break;
                }
                holder.eventDescription.setText(resIdDescription);


                // The time text is formatted by the news item using the activity.
                holder.eventTime.setText(news.initTime(getActionBarActivity()));

                // Save the news position to all the views so we will be able to access
                // it later in the click listener.
                holder.ownerImage.setTag(Integer.valueOf(pos));
                holder.eventImage.setTag(Integer.valueOf(pos));
                holder.friendImage.setTag(Integer.valueOf(pos));

                // Make the views clickable. The listener is mActionsHolder
                holder.ownerImage.setOnClickListener(mActionsHolder);
                holder.eventImage.setOnClickListener(mActionsHolder);
                holder.friendImage.setOnClickListener(mActionsHolder);
            }

            return v;
        }

        /**
         * Resolves the tapped view to a news item (position tag) or a station (grid tags), then
         * gates premium content: no user means a sign-in dialog, a user means an asynchronous
         * server subscription check. Views matching neither case, such as song_control, leave both
         * null and go straight to handleClick.
         */
        private OnClickListener createActionsHolder() {
            return new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    int position;
                    News n = null;
                    Station station = null;
                    switch (v.getId()) {
                        case R.id.owner_image:
                        case R.id.event_image:
                        case R.id.friend_image:
                            // Integer tag set by populate for the owner, event and friend images.
                            position = ((Integer) v.getTag()).intValue();
                            n = mNews[position];
                            break;
                        case R.id.event_image1:
                        case R.id.event_image2:
                        case R.id.event_image3:
                        case R.id.event_image4:
                            station = (Station) v.getTag();
                            break;
                        default:
                            break;
                    }


                    // Premium applies if either the tapped grid station or the news item's station
                    // is flagged as premium content.
                    if (((station != null) && (station.isPremiumContent())) ||
                            ((n != null) && (n.getStation() != null) && (n.getStation().isPremiumContent()))) {
                        // Dialog details come from the news owner and title when a row image was
                        // tapped, otherwise from the owner assigned to the grid station in
                        // populate.
                        String friendImageUrl;
                        if (n != null) {
                            friendImageUrl = n.getOwner().getImageUrl();
                        } else {
                            friendImageUrl = station.getOwner().getImageUrl();
                        }
                        String friendName;
                        if (n != null) {
                            friendName = n.getOwner().getName();
                        } else {
                            friendName = station.getOwner().getName();
                        }
                        String country;
                        if (n != null) {
                            country = n.getTitle();
                        } else {
                            country = station.getTitle();
                        }
                        if (getUser() != null) {


                            // Final copies so the anonymous callback below can capture them.
                            final String finalFriendImageUrl = friendImageUrl;
                            final String finalFriendName = friendName;
                            final String finalCountry = country;
                            // The click is replayed from the callback only when the returned
                            // user's subscription or trial is valid; otherwise the go-premium
                            // dialog shows the gathered owner image, name and title.
                            SubscriptionUtils.checkSubscriptionOnServer(getActionBarActivity(),
                                    getUser(), new SubscriptionUtils.OnSubscriptionCheckedListener() {
                                        @Override
                                        public void onSubscriptionUpdated(Friend user) {
                                            if (SubscriptionUtils.isSubscriptionOrTrialValidAndUpdated(
                                                    user.getPurchasedSubscriptionInfo())) {
                                                handleClick(v);
                                            } else {
                                                SubscriptionUtils.showGoPremiumDialog(getActionBarActivity(),
                                                        finalFriendImageUrl,
                                                        finalFriendName, finalCountry);
                                            }
                                        }
                                    });
                        } else {
                            prepareAndShowSignInDialog();
                        }
                    } else {
                        handleClick(v);
                    }
                }
            };
        }

        /**
         * Performs the real action for a tapped view, chosen by its id; runs either directly or
         * after the subscription check.
         */
        private void handleClick(View v) {
            switch (v.getId()) {
                case R.id.owner_image:
                    // Friend profiles are only opened for signed-in users.
                    if (getUser() != null) {
                        showFriendInfo(v);
                    } else {
                        prepareAndShowSignInDialog();
                    }
                    break;
                case R.id.event_image:
                case R.id.friend_image:
                    chooseActionByType(v);
                    break;
                case R.id.song_control:
                    playSong(v);
                    break;
                case R.id.event_image1:
                case R.id.event_image2:
                case R.id.event_image3:
                case R.id.event_image4:
                    Station station = (Station) v.getTag();
                    // The station is stored for both the player and comments before the player
                    // opens with the station's owner.
                    UIFacade.setStation(station);
                    UIFacade.setStationForComments(station);
                    Navigator.showPlayer(getActionBarActivity(), station.getOwner());
                    break;
            }
        }

        /**
         * Starts the Tag stored on the play button; an IOException is only logged.
         */
        private void playSong(View v) {
            Tag song = (Tag) v.getTag();
            try {
                startNewClip(song);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        /**
         * Maps the tapped image back to its news item through the position tag.
         */
        private void chooseActionByType(View v) {
            int position = ((Integer) v.getTag()).intValue();
            News n = mNews[position];
            chooseActionByType(n);
        }

        /**
         * Also called for row taps via onItemClickListener; null news does nothing, and
         * shareStation has no action.
         */
        public void chooseActionByType(News news) {

            if (news != null) {
                switch (news.getType()) {
                    case createStation:
                        playStation(news);
                        break;
                    case createStationTag:
                        playStation(news);
                        break;
                    case createStationComment:
                        // show station player -> comments
                        if (getUser() != null) {
                            UIFacade.setStationForComments(news.getStation());
                            Navigator.showComments(getActionBarActivity());
                        } else {
                            prepareAndShowSignInDialog();
                        }
                        break;
                    case createSongTag:
                        try {
                            // Plays the first tag; an empty tag list throws here and is caught and
                            // logged like any other failure.
                            startNewClip(news.getTags().get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case nowPlaying:
                        playStation(news);
                        break;
                    case shareStation:
                        break;
                    case newFriend:
                        if (getUser() != null) {
                            Navigator.showFriendInfo(getActionBarActivity(), news.getFriend());
                        } else {
                            prepareAndShowSignInDialog();
                        }
                        break;
                }
            }
        }

        /**
         * Copies the news location, main image, coordinates and title onto the station before
         * storing it, and opens the player with no owner, unlike the grid path.
         */
        private void playStation(News news) {
            Station s = news.getStation();
            s.setOwnerLocation(news.getCity());
            s.setOwnerImage(news.getMainImage());
            s.setX(news.getX());
            s.setY(news.getY());
            s.setOwnerName(news.getTitle());
            UIFacade.setStation(s);
            Navigator.showPlayer(getActionBarActivity(), null);
        }

        /**
         * Opens comments for the tagged news station unless FedFragment treats the type as an
         * activity event.
         */
        private void showStationComments(View v) {
            int position = ((Integer) v.getTag()).intValue();
            News n = mNews[position];
            if (!FedFragment.isActivityEvent(n.getType())) {
                Navigator.showComments(getActionBarActivity(), n.getStation());
            }
        }

        /**
         * Opens the profile of the owner of the tagged news item.
         */
        private void showFriendInfo(View v) {
            int position = ((Integer) v.getTag()).intValue();
            News n = mNews[position];
            Navigator.showFriendInfo(getActionBarActivity(), n.getOwner());
        }

        /**
         * Opens the nearby view at the tagged news item's coordinates and location.
         */
        private void showNearby(View v) {
            int position = ((Integer) v.getTag()).intValue();
            News n = mNews[position];
            Navigator.showNearby(getActionBarActivity(), n.getX(), n.getY(), n.getLocation());
        }
    }

    /**
     * One per inflated row, stored as the row's tag so lookups happen only once.
     */
    private static final class ViewHolder {
        /**
         * Four slots, matching event_image1 to event_image4 and the grid loop bound.
         */
        public ImageView[] eventImages = new ImageView[4];
        public LinearLayout eventsPanel;
        public TextView ownerName;
        public ImageView ownerImage;
        public ImageView ribbonImage;
        public TextView eventTime;
        public TextView eventDescription;
        public ImageView eventImage;
        public ImageView friendImage;
        public ImageView songControl;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both tracking helpers are notified each time the fragment resumes.
        GAUtil.sendFeedActivity(getActivity());
        AdWordsUtil.sendFeedActivity(getActivity());
    }

    /**
     * Filter and groupBy the Activity for the server Feed
     */
    public static ArrayList<News> feedToActivity(ArrayList<News> sourceNews) {
        HashMap<Long, News> likersIds = new HashMap<Long, News>();

        // Iterator.remove lets items leave the list during the loop without a
        // ConcurrentModificationException.
        for (Iterator<News> iterator = sourceNews.iterator(); iterator.hasNext();) {
            News item = iterator.next();
            News.Type type = item.getType();
            if (type.equals(News.Type.createStation)) {
                iterator.remove();
            } else {
                boolean likerExists = false;
                if (item.getType().equals(News.Type.createStationTag)) {
                    // Owners are keyed by id, so the first createStationTag item seen for an owner
                    // becomes that owner's group head.
                    likerExists = likersIds.containsKey(item.getOwner().getId());
                    if (!likerExists) {
                        likersIds.put(item.getOwner().getId(), item);
                    }
                }
                if (item.getType().equals(News.Type.createStationTag) && likerExists) {
                    likersIds.get(item.getOwner().getId()).getLickedStations()
                            .add(item.getStation());
                    iterator.remove();
                }
            }
        }
        return sourceNews;
    }

    @Override
    public void onLoadFinished(Loader<List<News>> arg0, List<News> data) {
        super.onLoadFinished(arg0, data);
        if (isVisible()) {
            emptyActivity(mObjects.size() != 0);
        }
    }

    /**
     * Shows the empty-state layout when no items exist and wires its find-friends button to open
     * the friend search for a result with request code 101.
     */
    private void emptyActivity(boolean activityExists) {
        getView().findViewById(R.id.no_activity_layout)
                .setVisibility(activityExists ? View.GONE : View.VISIBLE);
        if (!activityExists) {
            getView().findViewById(R.id.find_friends).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActionBarActivity(),
                            SoundTrackerFriendsSearchActivity.class);
                    getActionBarActivity().startActivityForResult(i, 101);
                }
            });
        }
    }

    /**
     * Row taps reuse the same per-type dispatch as image taps.
     */
    @Override
    protected void onItemClickListener(News item, int position) {
        if (mAdapter != null) {
            mAdapter.chooseActionByType(item);
        }
    }

    /**
     * Results, including code 101 from the friend search, are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(getClass().getName(), "requestCode " + requestCode + " resultCode "
                + resultCode);
    }

}
