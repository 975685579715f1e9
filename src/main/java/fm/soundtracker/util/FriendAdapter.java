/*
 * Binds a list of Friend objects to rows of friend_cell_layout and turns taps on those rows into
 * actions. getView inflates or reuses a row, resets it through setVisibility, and tags each
 * clickable view with its row position. It then fills in the picture, name, city, online flag and
 * up to five recently listened station images loaded through AQuery. The single listener
 * mActionHolder reads that tag back to find the friend and, by view id, opens the friend's info, a
 * nearby map, a chat, or the player after a premium check, or starts a follow or unfollow. Those
 * actions run as ProgressAsyncTasks handed to the fragment, which change its data container in the
 * background and update the button afterwards.
 */
package fm.soundtracker.util;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.fragments.BaseFragment;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.ui.CircleOnAirImageView;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;

import java.util.ArrayList;

public class FriendAdapter extends ItemAdapter {

    /**
     * Supplies everything the adapter uses: the activity for inflating and animations, the
     * signed-in user, the AQuery instance, the data container, and task execution.
     */
    protected BaseFragment fragment;
    /**
     * Held by reference, so getCount, getItem and the click listener all see the same list the
     * caller passed in.
     */
    protected ArrayList<Friend> friends;
    /**
     * Holder of the row bound most recently by getView; setVisibility works on this field, so it
     * must be assigned before that call.
     */
    protected ViewHolder holder;
    /**
     * One listener is shared by every clickable view in every row, so the row is not captured when
     * the listener is created. Instead getView stores the position as each view's tag, and this
     * listener looks it up again on each tap.
     */
    View.OnClickListener mActionHolder = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // The tag is the position set in getView. For example, a tap on station_2 in row 3
            // gives friends.get(3), and that friend's station at index 1.
            final int position = (Integer) v.getTag();
            final Friend friend =  friends.get(position);
            final Animation animation = AnimationUtils.loadAnimation(fragment.getActionBarActivity(), R.anim.btn_anim);
            switch (v.getId()) {
                case R.id.gd_thumbnail:
                    v.startAnimation(animation);
                    Navigator.showFriendInfo(fragment.getActionBarActivity(), friend);
                    break;
                case R.id.gd_plus:
                    v.startAnimation(animation);
                    // Following needs a signed-in user, so without one the sign-in dialog is shown
                    // instead.
                    if(fragment.getUser() == null){
                        fragment.prepareAndShowSignInDialog();
                    }else{
                        // A tap on your own row does nothing here, matching getView, which hides
                        // this button for that row.
                        if(fragment.getUser().getId() != friend.getId()){
                            // The current flag picks the task. A friend not yet followed gets
                            // FollowFriendTask, and one already followed gets UnfollowFriendTask.
                            if(!friend.isFollowing()){
                                fragment.executeTask(new FollowFriendTask(v, friend, true));
                            }else{
                                fragment.executeTask(new UnfollowFriendTask(v, friend, true));
                            }
                        }
                    }
                    break;
                case R.id.location:
                    // The map label is the city when one is set and the address otherwise, so a
                    // friend with an empty city still gets a name on the map.
                    showNearby(friend.getX(), friend.getY(), TextUtils.isEmpty(friend.getCity())? friend.getAddress() : friend.getCity(), v, animation);
                    break;
                case R.id.gd_chat:
                    v.startAnimation(animation);
                    if(fragment.getUser() == null){
                        fragment.prepareAndShowSignInDialog();
                    }else{
                        if(fragment.getUser().getId() != friend.getId()){
                            fragment.executeTask(new OpenChatsTask(v,friend, true));
                        }
                    }
                    break;
                case R.id.station_1:
                    v.startAnimation(animation);
                    // Each station button maps to a fixed index in the friend's last-listened
                    // list. getView only makes the button at index n visible when the list has
                    // more than n entries.
                    checkPremium(friend.getLastListenedStations().get(0), friend);
                    break;
                case R.id.station_2:
                    v.startAnimation(animation);
                    checkPremium(friend.getLastListenedStations().get(1), friend);
                    break;
                case R.id.station_3:
                    v.startAnimation(animation);
                    checkPremium(friend.getLastListenedStations().get(2), friend);

                    break;
                case R.id.station_4:
                    v.startAnimation(animation);
                    checkPremium(friend.getLastListenedStations().get(3), friend);
                    break;
                case R.id.station_5:
                    v.startAnimation(animation);
                    checkPremium(friend.getLastListenedStations().get(4), friend);
                    break;
                default: break;
            }

        }
    };


    /**
     * The fragment must already be attached, because the base adapter is built from its activity
     * right away.
     */
    public FriendAdapter(BaseFragment fragment, ArrayList<Friend> friends) {
        super(fragment.getActionBarActivity());

        this.friends = friends;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int i) {
        return friends.get(i);
    }

    @Override
    public int getItemViewType(int i) {
        // All rows use one layout, so any recycled view passed to getView already carries a
        // ViewHolder tag.
        return 0;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A null view means no row is being recycled. The layout is inflated and its child views
        // are looked up once and cached in a new holder stored as the view's tag.
        if (view == null) {
            view = fragment.getActionBarActivity().getLayoutInflater().inflate(R.layout.friend_cell_layout, null);

            holder = new ViewHolder();
            holder.thumbnail = (CircleOnAirImageView) view.findViewById(R.id.gd_thumbnail);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.location = (TextView) view.findViewById(R.id.location);
            holder.online = (ImageView) view.findViewById(R.id.online);
            holder.chatButton = (ImageView) view.findViewById(R.id.gd_chat);
            holder.plusButton = (ImageView) view.findViewById(R.id.gd_plus);
            holder.station1 = (ImageView) view.findViewById(R.id.station_1);
            holder.station2 = (ImageView) view.findViewById(R.id.station_2);
            holder.station3 = (ImageView) view.findViewById(R.id.station_3);
            holder.station4 = (ImageView) view.findViewById(R.id.station_4);
            holder.station5 = (ImageView) view.findViewById(R.id.station_5);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Any exception while binding is only printed, and the row is returned as far as it was
        // filled in.
        try {
            // Recycled rows still show the previous friend's data. The name is cleared, and
            // setVisibility hides the optional parts, so each part below is shown only when this
            // friend has data for it.
            holder.name.setText("");
            setVisibility();

            // Each clickable view gets this row's position again on every bind, because a recycled
            // view may have last held a different position.
            holder.thumbnail.setTag(i);
            holder.thumbnail.setOnClickListener(mActionHolder);
            holder.location.setTag(i);
            holder.location.setOnClickListener(mActionHolder);
            holder.chatButton.setTag(i);
            holder.chatButton.setOnClickListener(mActionHolder);
            holder.plusButton.setTag(i);
            holder.plusButton.setOnClickListener(mActionHolder);
            holder.station1.setTag(i);
            holder.station1.setOnClickListener(mActionHolder);
            holder.station2.setTag(i);
            holder.station2.setOnClickListener(mActionHolder);
            holder.station3.setTag(i);
            holder.station3.setOnClickListener(mActionHolder);
            holder.station4.setTag(i);
            holder.station4.setOnClickListener(mActionHolder);
            holder.station5.setTag(i);
            holder.station5.setOnClickListener(mActionHolder);
            Friend friend = friends.get(i);
            // recycle points the shared AQuery at this row, so the following aq.id calls find
            // views inside it.
            AQuery aq = fragment.getAquery().recycle(view);
            // Chat and follow are hidden for the user's own row. INVISIBLE keeps the space they
            // take up, so the row layout does not shift.
            if(fragment.getUser() != null && fragment.getUser().getId() == friend.getId()) {
                holder.chatButton.setVisibility(View.INVISIBLE);
                holder.plusButton.setVisibility(View.INVISIBLE);
            } else {
                holder.chatButton.setVisibility(View.VISIBLE);
                holder.plusButton.setVisibility(View.VISIBLE);
            }

            // Draws the on-air state on the round thumbnail according to whether the friend is
            // live.
            if (friend.isLive()) {
                ((CircleOnAirImageView) aq.id(holder.thumbnail).getView()).setOnAir(true);
            } else {
                ((CircleOnAirImageView) aq.id(holder.thumbnail).getView()).setOnAir(false);
            }

            if (!TextUtils.isEmpty(friend.getOwnerImageURL())) {
                aq.id(holder.thumbnail).image(friend.getOwnerImageURL());
            } else {
                // Without an image URL, the thumbnail is cleared so it does not keep a recycled
                // row's picture.
                aq.id(holder.thumbnail).clear();
            }

            // Sets the follow button icon from the friend's flag: check_ok when already followed,
            // plus_btn_invite otherwise.
            if (friend.isFollowing())
                holder.plusButton.setImageResource(R.drawable.check_ok);
            else
                holder.plusButton.setImageResource(R.drawable.plus_btn_invite);

            if (!TextUtils.isEmpty(friend.getName())) {
                holder.name.setText(friend.getName());
            }

            if (!TextUtils.isEmpty(friend.getCity())) {

                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(friend.getCity());
            }

            // The online flag is compared as the text "true", so any other value, including null,
            // leaves the indicator hidden.
            if (friend.getOnline() != null && friend.getOnline().equals("true")) {
                holder.online.setVisibility(View.VISIBLE);
            }

            // A null station list skips this block, leaving all five station views hidden by
            // setVisibility.
            if (friend.getLastListenedStations() != null){

                // The nesting shows one view per station up to five and hides the rest. For
                // example, 2 stations shows station1 and station2, and the else branch at the
                // third level hides station3 to station5. More than five entries still show only
                // five.
                int numStations = friend.getLastListenedStations().size();
                if(numStations > 0){
                    holder.station1.setVisibility(View.VISIBLE);
                    // During fast scrolling, AQuery's shouldDelay asks to postpone network loads.
                    // A transparent placeholder is shown then, and the real image is loaded with
                    // memory and file caching once scrolling allows.
                    if(aq.shouldDelay(i, view, viewGroup, friend.getLastListenedStations().get(0).getImageUrl()))
                        aq.id(holder.station1).image(R.drawable.transparent_rectangle);
                    else
                        aq.id(holder.station1).image(friend.getLastListenedStations().get(0).getImageUrl(), true, true, 0, 0, null, 0);

                    if(numStations > 1){
                        holder.station2.setVisibility(View.VISIBLE);
                        if(aq.shouldDelay(i, view, viewGroup, friend.getLastListenedStations().get(1).getImageUrl()))
                            aq.id(holder.station2).image(R.drawable.transparent_rectangle);
                        else
                            aq.id(holder.station2).image(friend.getLastListenedStations().get(1).getImageUrl(), true, true, 0, 0, null, 0);
                        if(numStations > 2){
                            holder.station3.setVisibility(View.VISIBLE);
                            if(aq.shouldDelay(i, view, viewGroup, friend.getLastListenedStations().get(2).getImageUrl()))
                                aq.id(holder.station3).image(R.drawable.transparent_rectangle);
                            else
                                aq.id(holder.station3).image(friend.getLastListenedStations().get(2).getImageUrl(), true, true, 0, 0, null, 0);
                            if(numStations > 3){
                                holder.station4.setVisibility(View.VISIBLE);
                                if(aq.shouldDelay(i, view, viewGroup, friend.getLastListenedStations().get(3).getImageUrl()))
                                    aq.id(holder.station4).image(R.drawable.transparent_rectangle);
                                else
                                    aq.id(holder.station4).image(friend.getLastListenedStations().get(3).getImageUrl(), true, true, 0, 0, null, 0);
                                if(numStations > 4){
                                    holder.station5.setVisibility(View.VISIBLE);
                                    if(aq.shouldDelay(i, view, viewGroup, friend.getLastListenedStations().get(4).getImageUrl()))
                                        aq.id(holder.station5).image(R.drawable.transparent_rectangle);
                                    else
                                        aq.id(holder.station5).image(friend.getLastListenedStations().get(4).getImageUrl(), true, true, 0, 0, null, 0);
                                } else {
                                    holder.station5.setVisibility(View.GONE);
                                }
                            } else {
                                holder.station4.setVisibility(View.GONE);
                                holder.station5.setVisibility(View.GONE);
                            }
                        } else {
                            holder.station3.setVisibility(View.GONE);
                            holder.station4.setVisibility(View.GONE);
                            holder.station5.setVisibility(View.GONE);
                        }

                    } else {
                        holder.station2.setVisibility(View.GONE);
                        holder.station3.setVisibility(View.GONE);
                        holder.station4.setVisibility(View.GONE);
                        holder.station5.setVisibility(View.GONE);
                    }
                } else {
                    holder.station1.setVisibility(View.GONE);
                    holder.station2.setVisibility(View.GONE);
                    holder.station3.setVisibility(View.GONE);
                    holder.station4.setVisibility(View.GONE);
                    holder.station5.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Hides every optional view of the current holder, so getView can turn back on only what the
     * bound friend has.
     */
    protected void setVisibility() {

        holder.online.setVisibility(View.GONE);
        holder.location.setVisibility(View.GONE);
        holder.station1.setVisibility(View.GONE);
        holder.station2.setVisibility(View.GONE);
        holder.station3.setVisibility(View.GONE);
        holder.station4.setVisibility(View.GONE);
        holder.station5.setVisibility(View.GONE);
    }

    /**
     * Animates the tapped view and opens the nearby screen centred on the given coordinates with
     * the given label.
     */
    protected void showNearby(double x, double y, String locationName, final View v, Animation animation) {
        v.startAnimation(animation);
        Navigator.showNearby(fragment.getActionBarActivity(), x, y, locationName);
    }

    /**
     * A premium station first asks the server about the current user's subscription. The callback
     * then opens the player if the subscription or trial is valid, or shows the go-premium dialog
     * with the tapped friend's picture, name and city. Stations that are not premium open the
     * player directly.
     */
    private void checkPremium(final Station station, final Friend friend){

        if(station.isPremiumContent()){

            SubscriptionUtils.checkSubscriptionOnServer(fragment.getActionBarActivity(),
                    fragment.getUser(),
                    new SubscriptionUtils.OnSubscriptionCheckedListener() {
                        @Override
                        public void onSubscriptionUpdated(Friend user) {

                            if(SubscriptionUtils.isSubscriptionOrTrialValidAndUpdated(user.getPurchasedSubscriptionInfo())){
                                showPlayer(station, friend);
                            } else {
                                SubscriptionUtils.showGoPremiumDialog(fragment.getActionBarActivity(), friend.getImageUrl(), friend.getName(), friend.getCity());
                            }
                        }
                    });


        } else {
            showPlayer(station, friend);
        }
    }

    /**
     * Marks the friend as the station's owner and stores the station, the station for comments and
     * the current user in UIFacade before the player screen is opened for that friend.
     */
    private void showPlayer(Station station,  Friend friend){

        station.setOwner(friend);
        UIFacade.setStation(station);
        UIFacade.setStationForComments(station);
        UIFacade.setFriend(fragment.getUser());
        Navigator.showPlayer(fragment.getActivity(), friend);
    }

    /**
     * Caches the child views of one row, so findViewById runs only when a row is inflated.
     */
    protected final class ViewHolder {
        public CircleOnAirImageView thumbnail;
        public TextView name;
        public TextView location;
        public ImageView online;
        public ImageView chatButton;
        public ImageView plusButton;
        public ImageView station1;
        public ImageView station2;
        public ImageView station3;
        public ImageView station4;
        public ImageView station5;

    }

    /**
     * Looks up the local inbox thread for the friend and opens the chat with it. The tapped view
     * is made unclickable while the lookup runs, so repeated taps do not start more tasks.
     */
    private class OpenChatsTask extends ProgressAsyncTask<Void, Void, Long> {
        private Friend friend;
        private View view;


        public OpenChatsTask(View view, Friend friend, boolean cancelOnClose) {
            super(fragment.getActionBarActivity(), cancelOnClose);
            this.friend = friend;
            this.view = view;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            view.setClickable(false);
        }

        protected Long doInBackground(Void... params) {
            SoundTrackerDAO db = SoundTrackerDAO.getInstance(fragment.getActionBarActivity());
            // The thread id comes from the local SoundTrackerDAO inbox, looked up by the friend's
            // id.
            long threadId = db.getUserExistInInbox(friend.getId());
            return  threadId;
        }

        @Override
        protected void onPostExecute(Long threadId) {
            super.onPostExecute(threadId);
            // Navigation and making the view clickable again both happen only while the fragment
            // is still visible.
            if(fragment.isVisible()){
                Navigator.showChat(fragment.getActionBarActivity(), threadId, friend);
                view.setClickable(true);
            }
        }

        @Override
        protected String getText() {
            return fragment.getString(R.string.loading);
        }
    }

    /**
     * Reuses UnfollowFriendTask's fields, its disabling of the button in onPreExecute, its loading
     * text and its re-enabling in onPostExecute, and replaces only the background work.
     */
    public class FollowFriendTask extends UnfollowFriendTask {


        public FollowFriendTask(View view, Friend friend, boolean cancelOnClose) {
            super(view, friend, cancelOnClose);
        }

		@Override
		protected Void doInBackground(Void... params) {
			// The suggested list is read before the DAO call, so the friend can be taken out of it
			// if the follow succeeds.
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance(fragment.getApplicationContext());
			ArrayList<Friend> sFriends = fragment.getDataContainer().getFriends(FriendsObjectsContainer.Type.suggested);
			// Local state changes only when addFriend reports success. The friend then leaves the
			// suggested list, joins following, the following count goes up by one, and the flag is
			// set for the icon.
			if(dao.addFriend(friend)){
				if(friend != null){
                    GAUtil.sendFollowUser(fragment.getActionBarActivity(), String.valueOf(friend.getId()));
                    FUtil.followUser();
					if(sFriends != null && sFriends.contains(friend)){
						sFriends.remove(friend);
					}
					fragment.getDataContainer().addFriend(friend,FriendsObjectsContainer.Type.following);
					fragment.getDataContainer().setFollowingCount(fragment.getDataContainer().getFollowingCount() + 1);
					friend.setFollowing(true);
				}
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			// This super call runs UnfollowFriendTask.onPostExecute, which makes the button
			// clickable again and sets the icon from the following flag. The next line must come
			// after it so the icon matches the flag.
			super.onPostExecute(result);
            ((ImageView)view).setImageResource(friend.isFollowing() ? R.drawable.check_ok : R.drawable.plus_btn_invite);
		}
	}

    /**
     * The button is disabled before the background work and enabled again afterwards. Its icon is
     * then set from the friend's following flag, so it shows the result even if the DAO call
     * failed.
     */
    private class UnfollowFriendTask extends ProgressAsyncTask<Void, Void, Void> {
        protected Friend friend;
        protected View view;

        public UnfollowFriendTask(View view, Friend friend, boolean cancelOnClose) {
            super(fragment.getActionBarActivity(), cancelOnClose);
            this.friend = friend;
            this.view = view;

        }

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          view.setClickable(false);

        }


        @Override
        protected Void doInBackground(Void... params) {
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(fragment.getActionBarActivity());
            ArrayList<Friend> sFriends = fragment.getDataContainer().getFriends(FriendsObjectsContainer.Type.suggested);
            // This mirrors FollowFriendTask. Only a successful deleteFriend puts the friend back
            // into suggested, if it is not already there, removes them from following, lowers the
            // count by one and clears the flag.
            if(dao.deleteFriend(friend)){
                if(sFriends != null && !sFriends.contains(friend)){
                    sFriends.add(friend);
                }

                fragment.getDataContainer().removeFriend(friend,FriendsObjectsContainer.Type.following);
                fragment.getDataContainer().setFollowingCount(fragment.getDataContainer().getFollowingCount() - 1);
                friend.setFollowing(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs after super.onPostExecute, so the button becomes usable again only once the
            // base task's own end step has run.
            view.setClickable(true);
            ((ImageView)view).setImageResource(friend.isFollowing() ? R.drawable.check_ok : R.drawable.plus_btn_invite);
        }

        @Override
        protected String getText() {
            // The text shown by ProgressAsyncTask's progress display while the task runs.
            return fragment.getString(R.string.loading);
        }
    }

    /**
     * Asks the local DAO whether the friend is followed and syncs both the flag and the button
     * icon with the answer.
     */
    private class CheckFollowingTask extends ProgressAsyncTask<Void, Void, Integer> {
        protected Friend friend;
        protected View view;

        public CheckFollowingTask(View view, Friend friend, boolean cancelOnClose) {
            super(fragment.getActionBarActivity(), cancelOnClose);
            this.friend = friend;
            this.view = view;

        }


        @Override
        protected Integer doInBackground(Void... params) {
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(fragment.getActionBarActivity());
            int isFollow = dao.isFollowing(friend.getId());
            return isFollow;
        }

        @Override
        protected void onPostExecute(Integer value) {
            super.onPostExecute(value);
            // A result of 0 means the friend is not followed; any other value counts as followed.
            if (value == 0) {
                friend.setFollowing(false);
                ((ImageView)view).setImageResource(R.drawable.plus_btn_invite);
            } else {
                friend.setFollowing(true);
                ((ImageView)view).setImageResource(R.drawable.check_ok);
            }
        }

        @Override
        protected String getText() {
            // The same loading text the other tasks in this adapter show while they run.
            return fragment.getString(R.string.loading);
        }
    }
}
