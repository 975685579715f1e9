/*
 * Binds a list of Friend objects to reusable friend_cell_layout rows, each with an avatar and
 * on-air state, name, city, an online marker, follow and chat buttons, and up to five recently
 * listened station images. getView reuses a row's ViewHolder, resets it through setVisibility,
 * re-applies the friend's data and tags every clickable child with its list position. One shared
 * listener reads that tag back to find the friend and, by view id, opens info, nearby, chat or
 * player screens, or starts a follow or unfollow task. The tasks call the DAO in the background
 * and keep the fragment's friend lists and following count in step.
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
import fm.soundtracker.fragments.AmazonBaseFragment;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.ui.CircleOnAirImageView;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;

import java.util.ArrayList;

public class AmazonFriendAdapter extends ItemAdapter {

	/**
	 * Backing list; the positions stored as view tags index straight into it when a click arrives.
	 */
	protected ArrayList<Friend> friends;
	/**
	 * Hosting fragment; supplies the activity, the signed-in user, the AQuery instance, the data
	 * container and task execution.
	 */
	protected AmazonBaseFragment fragment;
	/**
	 * Holder of the row most recently bound in getView; setVisibility and its overrides act on
	 * this field, so they only make sense while getView is binding a row.
	 */
	protected ViewHolder holder;
	
	/**
	 * Single listener for every clickable child of every row: the friend comes from the Integer
	 * position tag that getView sets on each view, and the action comes from the view id.
	 */
	View.OnClickListener mActionHolder = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Friend friend = friends.get(position);
			// The same press animation is played on the tapped view in each handled case, except
			// location, where it is handed to showNearby to play or skip.
			Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.btn_anim);
			switch (v.getId()) {
			
				
			case R.id.gd_thumbnail:
				v.startAnimation(animation);
				
				
				Navigator.showFriendInfo(fragment.getActivity(), friend);
				break;
				
				
			case R.id.gd_plus:
				v.startAnimation(animation);
				
				// user could be null on BaseFragment creation
				if (fragment.getUser() != null && fragment.getUser().getId() != friend.getId()) {
					// Reached only when a user is loaded and the row is not the user's own; the
					// task is chosen from the flag last stored on the Friend, which the task flips
					// only after a successful server call.
					if (!friend.isFollowing()) {
						fragment.executeTask(new FollowFriendTask(v, friend, true));
					} else {
						fragment.executeTask(new UnfollowFriendTask(v, friend, true));
					}
				}

				break;
			// No animation is started here; showNearby receives it so a subclass can skip both the
			// animation and the navigation.
			case R.id.location:
				
				showNearby(friend.getX(), friend.getY(), friend.getCity(), v, animation);
				
				
				break;
			case R.id.gd_chat:
				v.startAnimation(animation);
				// Chat opens only for another user, as with follow; OpenChatsTask first looks up
				// the existing inbox conversation id.
				if (fragment.getUser() != null && fragment.getUser().getId() != friend.getId()) {
					fragment.executeTask(new OpenChatsTask(v, friend, true));
				}
				break;
			// Each station view maps to the same index in getLastListenedStations: station_1 is
			// index 0, up to station_5 at index 4; getView shows a station view only when that
			// index exists in the list.
			case R.id.station_1:
				v.startAnimation(animation);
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
				
			default:
				break;
			}
			
		}
	};
	
	/**
	 * The list is kept by reference, so changes made to it elsewhere appear at the next getCount
	 * and getView; the fragment must already have an activity, as it is passed to the superclass.
	 */
	public AmazonFriendAdapter(AmazonBaseFragment fragment, ArrayList<Friend> friends) {
		super(fragment.getActivity());
		
		this.friends = friends;
		this.fragment = fragment;
		
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	/**
	 * Every row uses the single friend_cell_layout, so one view type is reported.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		// A null convertView means there is no row to recycle: inflate one and cache its child
		// views in a new ViewHolder stored as the row's tag; otherwise reuse the cached holder.
		if (convertView == null) {
			
			convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.friend_cell_layout, null);
			holder = new ViewHolder();
	
			holder.thumbnail = (CircleOnAirImageView) convertView.findViewById(R.id.gd_thumbnail);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.location = (TextView) convertView.findViewById(R.id.location);
			holder.online = (ImageView) convertView.findViewById(R.id.online);
			holder.chatButton = (ImageView) convertView.findViewById(R.id.gd_chat);
			holder.plusButton = (ImageView) convertView.findViewById(R.id.gd_plus);
			holder.station1 = (ImageView) convertView
					.findViewById(R.id.station_1);
			holder.station2 = (ImageView) convertView
					.findViewById(R.id.station_2);
			holder.station3 = (ImageView) convertView
					.findViewById(R.id.station_3);
			holder.station4 = (ImageView) convertView
					.findViewById(R.id.station_4);
			holder.station5 = (ImageView) convertView
					.findViewById(R.id.station_5);
			

			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Any exception while binding is printed and the row is still returned, possibly only
		// partly filled.
		try {
			// The name is cleared and optional views are hidden first, because a recycled row
			// still shows the previous friend and the later steps mostly only switch views on.
			holder.name.setText("");
			setVisibility();
			
			// Tags are rewritten on every bind so a recycled view reports its new position to
			// mActionHolder.
			holder.thumbnail.setTag(position);
			holder.thumbnail.setOnClickListener(mActionHolder); 
			
			holder.location.setTag(position);
			holder.location.setOnClickListener(mActionHolder);
			
			holder.chatButton.setTag(position);
			holder.chatButton.setOnClickListener(mActionHolder); 
			
			holder.plusButton.setTag(position);
			holder.plusButton.setOnClickListener(mActionHolder); 
			
			holder.station1.setTag(position);
			holder.station1.setOnClickListener(mActionHolder); 
			
			holder.station2.setTag(position);
			holder.station2.setOnClickListener(mActionHolder);
			
			holder.station3.setTag(position);
			holder.station3.setOnClickListener(mActionHolder);
			
			holder.station4.setTag(position);
			holder.station4.setOnClickListener(mActionHolder);
			
			holder.station5.setTag(position);
			holder.station5.setOnClickListener(mActionHolder);
			
			Friend friend = friends.get(position);
	
			// recycle points the fragment's AQuery at this row, so the following aq.id calls find
			// views inside convertView.
			AQuery aq = fragment.getAquery().recycle(convertView);
	
			// On the signed-in user's own row chat and plus are hidden; otherwise chat is shown
			// and plus keeps the state setVisibility gave it.
			if (fragment.getUser() != null && fragment.getUser().getId() == friend.getId()) {
				holder.chatButton.setVisibility(View.INVISIBLE);
				holder.plusButton.setVisibility(View.INVISIBLE);
			}
			else {
				holder.chatButton.setVisibility(View.VISIBLE);
			}
			
			if (friend.isLive()) {
				((CircleOnAirImageView) aq.id(holder.thumbnail).getView()).setOnAir(true);
			} else {
				((CircleOnAirImageView) aq.id(holder.thumbnail).getView()).setOnAir(false);
			}
			
			// An empty URL clears the thumbnail so a recycled row does not keep another friend's
			// avatar.
			if (!TextUtils.isEmpty(friend.getOwnerImageURL())) {
				aq.id(holder.thumbnail).image(friend.getOwnerImageURL());
			} else {
				aq.id(holder.thumbnail).clear();
			}
			
			
			
			// check_ok marks a followed friend and plus_btn_invite one not yet followed; the
			// follow tasks set the same two images.
			if (friend.isFollowing()) {
				holder.plusButton.setImageResource(R.drawable.check_ok);
			} else {
				holder.plusButton.setImageResource(R.drawable.plus_btn_invite);
			}
			
			if (!TextUtils.isEmpty(friend.getName())) {
				holder.name.setText(friend.getName());
			} 
			
			
			// With an empty city the location view stays GONE from setVisibility and keeps no old
			// text on screen.
			if (!TextUtils.isEmpty(friend.getCity())) {
				holder.location.setVisibility(View.VISIBLE);
				holder.location.setText(friend.getCity());
			} 
			
			// Online is a string; only the exact text "true" shows the marker, while null or any
			// other value leaves it hidden.
			if (friend.getOnline() != null) {
				if (friend.getOnline().equals("true")) {
					holder.online.setVisibility(View.VISIBLE);
				}
			}
			
			// Station slots fill in order and any slot past the list size is set GONE; for example
			// a list of 2 shows station1 and station2 and hides station3 to station5. A null list
			// leaves all five hidden as setVisibility left them.
			if (friend.getLastListenedStations() != null) {
				int numStations = friend.getLastListenedStations().size();
				if (numStations > 0) {
					holder.station1.setVisibility(View.VISIBLE);
					// show a placeholder while the list is scrolling fast
					if (aq.shouldDelay(position, convertView, parent, friend.getLastListenedStations().get(0).getImageUrl())) {
						aq.id(holder.station1).image(
								R.drawable.transparent_rectangle);
					} else {
						// The flags request memory and file caching; the zeros and null mean no
						// target width, fallback image, preset bitmap or animation.
						aq.id(holder.station1).image(
								friend.getLastListenedStations().get(0).getImageUrl(), true, true, 0, 0, null, 0);
					}
					if (numStations > 1) {
						holder.station2.setVisibility(View.VISIBLE);
						if (aq.shouldDelay(position, convertView, parent, friend.getLastListenedStations().get(1).getImageUrl())) {
							aq.id(holder.station2).image(
									R.drawable.transparent_rectangle);
						} else {
							aq.id(holder.station2).image(
									friend.getLastListenedStations().get(1).getImageUrl(), true, true, 0, 0, null, 0);
						}
						if (numStations > 2) {
							holder.station3.setVisibility(View.VISIBLE);
							if (aq.shouldDelay(position, convertView, parent, friend.getLastListenedStations().get(2).getImageUrl())) {
								aq.id(holder.station3).image(
										R.drawable.transparent_rectangle);
							} else {
								aq.id(holder.station3).image(
										friend.getLastListenedStations().get(2).getImageUrl(), true, true, 0, 0, null, 0);
							}
							if (numStations > 3) {
								holder.station4.setVisibility(View.VISIBLE);
								if (aq.shouldDelay(position, convertView, parent, friend.getLastListenedStations().get(3).getImageUrl())) {
									aq.id(holder.station4).image(
											R.drawable.transparent_rectangle);
								} else {
									aq.id(holder.station4).image(
											friend.getLastListenedStations().get(3).getImageUrl(), true, true, 0, 0, null, 0);
								}
								if (numStations > 4) {
									holder.station5.setVisibility(View.VISIBLE);
									if (aq.shouldDelay(position, convertView, parent, friend.getLastListenedStations().get(4).getImageUrl())) {
										aq.id(holder.station5).image(
												R.drawable.transparent_rectangle);
									} else {
										aq.id(holder.station5).image(
												friend.getLastListenedStations().get(4).getImageUrl(), true, true, 0, 0, null, 0);
									}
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
			
		return convertView;
	}
	
	/**
	 * Baseline state for a recycled row: the plus button shown, the optional views hidden.
	 * Subclasses extend it to hide more views.
	 */
	protected void setVisibility() {
		holder.plusButton.setVisibility(View.VISIBLE);
		holder.online.setVisibility(View.GONE);
		holder.location.setVisibility(View.GONE);
		holder.station1.setVisibility(View.GONE);
		holder.station2.setVisibility(View.GONE);
		holder.station3.setVisibility(View.GONE);
		holder.station4.setVisibility(View.GONE);
		holder.station5.setVisibility(View.GONE);
		
	}
	
	/**
	 * Plays the press animation and opens the nearby screen at the friend's coordinates with the
	 * city as its label.
	 */
	protected void showNearby(double x, double y, String locationName, View v, Animation animation) {
		v.startAnimation(animation);
		
		Navigator.showNearby(fragment.getActivity(), x, y, locationName);
	}
	
	/**
	 * Reuses the unfollow task's constructor, click blocking and progress text.
	 * super.onPostExecute re-enables the button and sets the image from the following flag, then,
	 * if the friend is now followed, the image is set to the followed one again.
	 */
	public class FollowFriendTask extends UnfollowFriendTask {

		public FollowFriendTask(View view, Friend friend, boolean cancelOnClose) {
			super(view, friend, cancelOnClose);
		}

		/**
		 * On a successful addFriend the friend leaves the suggested list, joins following, the
		 * count rises by one and the flag is set, so onPostExecute shows check_ok; a failed call
		 * changes nothing.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			SoundTrackerDAO dao = SoundTrackerDAO
					.getInstance(fragment.getApplicationContext());

			ArrayList<Friend> sFriends = fragment.getDataContainer().getFriends(
					FriendsObjectsContainer.Type.suggested);

			// add friend
			if (dao.addFriend(friend)) {
				if (friend != null) {
					GAUtil.sendFollowUser(
							fragment.getActivity(),
							String.valueOf(friend.getId()));
					FUtil.followUser();

					if (sFriends != null && sFriends.contains(friend)) {
						sFriends.remove(friend);
					}

					fragment.getDataContainer().addFriend(friend,
							FriendsObjectsContainer.Type.following);
					// The count is read and written back through the container, e.g. 4 becomes 5.
					fragment.getDataContainer().setFollowingCount(
							fragment.getDataContainer().getFollowingCount() + 1);

					friend.setFollowing(true);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (friend.isFollowing()) {
				((ImageView) view).setImageResource(R.drawable.check_ok);
			}
		}
	}
	
	/**
	 * Blocks clicks on the tapped button while the server call runs, then re-enables it and picks
	 * its image from the friend's following flag; FollowFriendTask reuses all of this and replaces
	 * only the background call.
	 */
	private class UnfollowFriendTask extends
			ProgressAsyncTask<Void, Void, Void> {

		protected Friend friend;
		protected View view;

		public UnfollowFriendTask(View view, Friend friend,
				boolean cancelOnClose) {
			super(fragment.getActivity(), cancelOnClose);
			this.friend = friend;
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Blocking clicks until onPostExecute stops a second tap from starting an overlapping
			// task for the same friend.
			view.setClickable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// On a successful deleteFriend the friend goes back into suggested if not already
			// there, leaves following and the count drops, e.g. 5 to 4; a failed call leaves all
			// lists and the flag as they were.
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance(fragment
					.getActivity());

			ArrayList<Friend> sFriends = fragment.getDataContainer().getFriends(
					FriendsObjectsContainer.Type.suggested);

			// remove friend
			if (dao.deleteFriend(friend)) {
				if (sFriends != null && !sFriends.contains(friend)) {
					sFriends.add(friend);
				}

				fragment.getDataContainer().removeFriend(friend,
						FriendsObjectsContainer.Type.following);
				fragment.getDataContainer().setFollowingCount(
						fragment.getDataContainer().getFollowingCount() - 1);

				friend.setFollowing(false);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			view.setClickable(true);
			((ImageView) view).setImageResource(friend.isFollowing() ? R.drawable.check_ok : R.drawable.plus_btn_invite);
		}

		/**
		 * Supplies the loading string to the base class's progress display.
		 */
		@Override
		protected String getText() {
			return fragment.getString(R.string.loading);
		}
	}
	
	/**
	 * Asks the DAO whether the user follows the friend and makes the flag and button image match
	 * the answer: 0 means not following, any other value means following.
	 */
	private class CheckFollowingTask extends
			ProgressAsyncTask<Void, Void, Integer> {

		protected Friend friend;
		protected View view;

		public CheckFollowingTask(View view, Friend friend, boolean cancelOnClose) {
			super(fragment.getActivity(), cancelOnClose);
			this.friend = friend;
			this.view = view;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance(fragment
					.getActivity());
			int isFollow = dao.isFollowing(friend.getId());
			return isFollow;
		}

		@Override
		protected void onPostExecute(Integer value) {
			super.onPostExecute(value);
			if (value == 0) {
				friend.setFollowing(false);
				((ImageView) view).setImageResource(R.drawable.plus_btn_invite);
			}
			else {
				friend.setFollowing(true);
				((ImageView) view).setImageResource(R.drawable.check_ok);
			}
		}
		
		@Override
		protected String getText() {
			return fragment.getString(R.string.loading);
		}

	}
	
	/**
	 * Looks up the inbox conversation id for the friend in the background, then opens the chat
	 * screen with that id.
	 */
	private class OpenChatsTask extends ProgressAsyncTask<Void, Void, Long> {

		private Friend friend;
		private View view;

		public OpenChatsTask(View view, Friend friend, boolean cancelOnClose) {
			super(fragment.getActivity(), cancelOnClose);
			this.friend = friend;
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			view.setClickable(false);
		}

		@Override
		protected Long doInBackground(Void... params) {
			long chatId = SoundTrackerDAO.getInstance(
					fragment.getActivity()).getUserExistInInbox(
					friend.getId());

			return chatId;
		}

		@Override
		protected void onPostExecute(Long chatId) {
			super.onPostExecute(chatId);

			// The chat opens only if the fragment is still visible when the lookup returns;
			// otherwise no navigation happens and the view stays as onPreExecute left it.
			if (fragment.isVisible()) {
				Navigator.showChat(fragment.getActivity(), chatId, friend);

				view.setClickable(true);
			}
		}

		@Override
		protected String getText() {
			return fragment.getString(R.string.loading);
		}
	}
	
	/**
	 * Free stations open the player at once; premium ones first refresh the signed-in user's
	 * subscription from the server and, in the callback, open the player only if the subscription
	 * or trial is valid, otherwise show the go-premium dialog built from the friend's image, name
	 * and city.
	 */
	private void checkPremium(final Station station, final Friend friend) {
		if(station.isPremiumContent()) {
			
			SubscriptionUtils.checkSubscriptionOnServer(fragment.getActivity(), fragment.getUser(), new SubscriptionUtils.OnSubscriptionCheckedListener() {

				@Override
				public void onSubscriptionUpdated(Friend user) {
					if(SubscriptionUtils.isSubscriptionOrTrialValidAndUpdated(user.getPurchasedSubscriptionInfo()))
						showPlayer(station, friend);
					else {

						
						SubscriptionUtils.showGoPremiumDialog(fragment.getActivity(), friend.getImageUrl(), friend.getName(), friend.getCity());
						
					}
				}
			});
			
			
		}else
			showPlayer(station, friend);
	}


	/**
	 * Sets the friend as the station's owner and fills UIFacade with the station and the signed-in
	 * user before navigating, so that state is in place when the player screen opens.
	 */
	private void showPlayer(Station station, Friend friend) {
		station.setOwner(friend);
		UIFacade.setStation(station);
		UIFacade.setStationForComments(station);
		UIFacade.setFriend(fragment.getUser());

		Navigator.showPlayer(fragment.getActivity(), friend);
	}
	
	/**
	 * Cached child views of one row, created once per inflated row and kept as its tag.
	 */
	final protected class ViewHolder {
		public CircleOnAirImageView thumbnail;
		public TextView name;
		public TextView location;
		public ImageView chatButton;
		public ImageView plusButton;
		public ImageView online;
		public ImageView station1;
		public ImageView station2;
		public ImageView station3;
		public ImageView station4;
		public ImageView station5;

	}

}
