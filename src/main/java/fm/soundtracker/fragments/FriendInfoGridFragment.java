/*
 * Shows a friend's profile: a header with avatar, blurred avatar background, online mark, location
 * and mood, above a swipeable pager with stations, followers and following pages. setFriend must
 * come before onCreate, which starts UserProfileTask with the friend's id and rebuilds the pages
 * with that friend as owner. When the profile arrives, its counts, location, mood and online flag
 * are copied into mFriend, the tab titles get counts, and init fills the header and starts
 * CheckFollowingTask. Follow, chat and location clicks then run tasks that share the followed
 * flag, mFriend and the suggested-friends list.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Profile;
import fm.soundtracker.interfaces.FriendsObjectsContainer;
import fm.soundtracker.ui.CustomViewPager;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageBlurUtils;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;

/**
 * One onClick serves the follow, chat and location views, told apart by view id.
 */
public class FriendInfoGridFragment extends BaseFragment implements View.OnClickListener {


    public static final String TAG = "FriendInfoGridFragmentNew";

    public static final int OPTIONS_ICON_GROUP_ID = 2;
    /**
     * Menu item id that onOptionsItemSelected matches; it has the same value, 2, as
     * OPTIONS_ICON_GROUP_ID.
     */
    public static final int LIST_ICON_ID = 2;

    private static final int TEXT_VIEW_SIZE_THRESHOLD = 1000;
    /**
     * Whether the signed-in user follows mFriend. CheckFollowingTask sets it, and a successful
     * follow or unfollow task flips it. It picks which task the follow button starts and which
     * icon changeFollowState draws.
     */
    private boolean followed = false;
    /**
     * The friend set through setFriend on this instance; all tasks and views below read it from
     * here.
     */
    private Friend mFriend;
    /**
     * Index of the page last reported by onPageSelected.
     */
    private int currentPosition = 0;
    private ImageButton mFollowBtn;

    /**
     * Suggested-friends list from the data container, read in init. A successful follow removes
     * mFriend from it, and a successful unfollow adds it back, but only when wasSuggested is set.
     */
    private ArrayList<Friend> sFriends;
    /**
     * True when mFriend was in the suggested list at init time. It stays false when that list is
     * null.
     */
    private boolean wasSuggested;

    SwipePagerAdapter mAdapter;
    /**
     * Root view kept from onCreateView so init can run from a task callback. init falls back to
     * getView when this is null.
     */
    View view;
    /**
     * Tab titles indexed by page position, matching mPages: 0 stations, 1 followers, 2 following.
     */
    CharSequence[] mTitles;
    ArrayList<Fragment> mPages;


    /**
     * Reports a profile view through FUtil each time the fragment starts, so it runs again
     * whenever the fragment comes back to the foreground.
     */
    public void onStart() {
        super.onStart();
        FUtil.profileView();
    }

    /**
     * Runs before setFriend can be called on this instance, so these pages get no friend.
     */
    public FriendInfoGridFragment() {
        createFragments();
    }


    /**
     * Call before the fragment is created: onCreate reads mFriend to start the profile load and to
     * give the pages an owner.
     */
    public void setFriend(Friend user) {
        mFriend = user;
    }


    /**
     * Replaces mTitles and mPages with new objects. The titles start without counts;
     * UserProfileTask later puts the counts in front of them.
     */
    private void createFragments() {
        mTitles = new CharSequence[]{getApplicationContext().getString(R.string.stations),
                getApplicationContext().getString(R.string.followers),
                getApplicationContext().getString(R.string.following)};
        mPages = new ArrayList<>();
        FriendStationsGridFragment mStations = new FriendStationsGridFragment();
        FollowersListFragment mFollowers = new FollowersListFragment();
        FollowingListFragment mFollowing = new FollowingListFragment();

        // Pages get an owner only when a friend is already set. With no friend they are added
        // without one.
        if (mFriend != null) {
            mStations.setOwner(mFriend);
            mFollowers.setOwner(mFriend);
            mFollowing.setOwner(mFriend);
        }

        mPages.add(mStations);
        mPages.add(mFollowers);
        mPages.add(mFollowing);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the host activity's result as OK, so its caller gets RESULT_OK when it finishes.
        getActionBarActivity().setResult(Activity.RESULT_OK);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        mAdapter = new SwipePagerAdapter(getChildFragmentManager());
        if (mFriend != null) {
            executeTask(new UserProfileTask(), mFriend.getId());
        }
        // Built again here, after setFriend, so these pages carry the owner. The adapter reads
        // mPages lazily, so it uses this list.
        createFragments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.new_user_profile, container, false);
        // On the user's own profile, follow and chat are hidden; INVISIBLE keeps their layout
        // space.
        if (mFriend != null && mFriend.equals(getUser())) {
            view.findViewById(R.id.follow_action).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.chat_action).setVisibility(View.INVISIBLE);
        }
        CustomViewPager pager = (CustomViewPager) view.findViewById(R.id.view_pager);
        pager.setOffscreenPageLimit(1);
        // The adapter also listens for page changes, so it can track the selected page.
        pager.setOnPageChangeListener(mAdapter);
        pager.setAdapter(mAdapter);
        // The final limit is 2, so from any of the three pages both others stay alive, and no page
        // is torn down after its first load.
        pager.setOffscreenPageLimit(2);
        PagerTabStrip pagerStrips = (PagerTabStrip) view.findViewById(R.id.pager_title_strip);
        pagerStrips.setDrawFullUnderline(true);

        return view;
    }


    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
        if (actionBar != null) {
            if (!TextUtils.isEmpty(mFriend.getName())) {
                actionBar.setTitle(mFriend.getName());
            }

            if (!TextUtils.isEmpty(mFriend.getAddress())) {
                actionBar.setSubtitle(mFriend.getAddress());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            getActionBarActivity().getSupportActionBar().setSubtitle(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the header from mFriend. It is called from UserProfileTask.onPostExecute after the
     * profile is merged, so it shows fresh values. If there is neither a stored view nor getView,
     * nothing happens.
     */
    protected void init() {
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            if (getActionBarActivity() != null) {
                initActionBar(getActionBarActivity().getSupportActionBar());
            }
            AQuery aq = new AQuery(view);

            // The two true flags turn on AQuery's memory and file caches. The custom callback
            // replaces AQuery's default image setting, so the bitmap is set by hand below.
            aq.id(R.id.avatar).image(mFriend.getOwnerImageURL(), true, true, 0, R.id.avatar, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                        try {

                            // Use a blurred, tinted copy of the avatar as the page background
                            Bitmap blurredBitmap = ImageBlurUtils.blurfast2(bm.copy(Bitmap.Config.RGB_565, true), 5);

                            BitmapDrawable backGround = new BitmapDrawable(getActionBarActivity().getResources(), blurredBitmap);
                            // SRC_ATOP draws the overlay colour over the blurred pixels, tinting
                            // the background.
                            backGround.setColorFilter(getResources().getColor(R.color.background_white_overlay), PorterDuff.Mode.SRC_ATOP);

                            int android = Build.VERSION.SDK_INT;
                            // setBackground exists from API 16; older devices use
                            // setBackgroundDrawable.
                            if (android >= 16) {
                                view.setBackground(backGround);
                            } else {
                                view.setBackgroundDrawable(backGround);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

            // Online is stored as the string "true" or "false" by UserProfileTask. Null or any
            // other value hides the mark.
            if (mFriend.getOnline() != null && mFriend.getOnline().equals("true")) {
                aq.id(R.id.online_image).visible();
            } else {
                aq.id(R.id.online_image).invisible();
            }
            String postedBy = mFriend.getMood();
            TextView locationTv = aq.id(R.id.location).getTextView();

            if (locationTv != null) {
                // The address needs at least two characters to show. For example, a null or
                // one-character address hides the view.
                if (mFriend.getAddress() != null && mFriend.getAddress().length() > 1) {
                    locationTv.setVisibility(View.VISIBLE);
                    locationTv.setText(mFriend.getAddress());
                } else {
                    locationTv.setVisibility(View.INVISIBLE);
                }
            }


            // An empty mood leaves the mood view in its layout state.
            if (!TextUtils.isEmpty(postedBy)) {
                ((TextView) view.findViewById(R.id.mood)).setText(postedBy);
                ((TextView) view.findViewById(R.id.mood)).setVisibility(View.VISIBLE);
            }

            sFriends = getDataContainer().getFriends(FriendsObjectsContainer.Type.suggested);
            if (sFriends != null) {
                wasSuggested = sFriends.contains(mFriend);
            }


            mFollowBtn = (ImageButton) view.findViewById(R.id.follow_action);
            mFollowBtn.setOnClickListener(this);

            view.findViewById(R.id.chat_action).setOnClickListener(this);
            view.findViewById(R.id.location).setOnClickListener(this);

            // The follow icon is not drawn from cached data; it waits for the server check.
            initFollowButtons();

        }
    }


    private void initFollowButtons() {
        executeTask(new CheckFollowingTask());
    }

    @Override
    public void onClick(View v) {

        Animation btnAnim = AnimationUtils.loadAnimation(getActionBarActivity(), R.anim.btn_anim);
        v.startAnimation(btnAnim);
        switch (v.getId()) {
            case R.id.location:
                Navigator.showNearby(getActionBarActivity(), mFriend.getX(), mFriend.getY(), mFriend.getAddress());
                break;


            case R.id.follow_action:
                // With no signed-in user, a sign-in dialog is shown instead, and no task runs.
                if (getUser() == null) {
                    prepareAndShowSignInDialog();
                    break;
                }
                if (!followed) {
                    executeTask(new FollowFriendTask());
                } else {
                    executeTask(new UnfollowFriendTask());
                }
                break;
            case R.id.chat_action:
                if (getUser() == null) {
                    prepareAndShowSignInDialog();
                    break;
                }
                executeTask(new OpenChatsTask());

                break;
        }
    }


    /**
     * The icon shows the action the next tap will do: when following, the unfollow icon.
     */
    private void changeFollowState(boolean isFollowing) {
        Log.d("Profile", "state " + isFollowing);
        if (isFollowing) {
            mFollowBtn.setImageResource(R.drawable.unfollow_person);
        } else {
            mFollowBtn.setImageResource(R.drawable.follow_person);
        }
    }

    /**
     * Shows the spinner with the given id and disables the follow button, so a second follow tap
     * can't start another task while one runs. Nothing happens if the view is gone or holds no
     * such bar.
     */
    private void showProgressFor(int resId) {
        if (getView() != null) {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(resId);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                mFollowBtn.setEnabled(false);
            }
        }
    }


    /**
     * Reverses showProgressFor under the same conditions, re-enabling the follow button.
     */
    private void hideProgressFor(int resId) {
        if (getView() != null) {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(resId);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
                mFollowBtn.setEnabled(true);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case LIST_ICON_ID:
                FriendInfoListFragment New_page = new FriendInfoListFragment(mFriend);
                replace(New_page, "friends_list");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves pages from mPages and titles from mTitles, and records the selected page.
     */
    public class SwipePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {


        public SwipePagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the fragment for a position is not yet in
            // the fragment manager. Pages already attached are reused even if mPages changes.
            return mPages.get(position);
        }

        @Override
        public int getCount() {
            // Any exception while reading mPages, for example when it is null, gives 0 pages.
            int size = 0;
            try {
                size = mPages.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return size;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            currentPosition = arg0;
            // The selected page joins the options menu and keeps that setting after the user
            // swipes away.
            mPages.get(arg0).setHasOptionsMenu(true);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        public CharSequence getPageTitle(int pos) {
            // The pager strip reads these again after notifyDataSetChanged, which is how the
            // counted titles appear.
            return mTitles[pos];
        }
    }


    /**
     * Reuses mChanged and the progress handling of UnfollowFriendTask, and replaces the server
     * call and result handling with the follow versions.
     */
    public class FollowFriendTask extends UnfollowFriendTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressFor(R.id.follow_progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
            mChanged = dao.addFriend(mFriend);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Local lists, count and analytics change only when the server reports success.
            if (mChanged) {
                if (mFriend != null) {
                    GAUtil.sendFollowUser(getActionBarActivity(), String.valueOf(mFriend.getId()));
                    FUtil.followUser();
                    followed = !followed;
                    if (wasSuggested) {
                        // The friend moves from the suggested list to the following list, and the
                        // stored following count goes up by one.
                        sFriends.remove(mFriend);
                    }
                    getDataContainer().addFriend(mFriend, FriendsObjectsContainer.Type.following);
                    getDataContainer().setFollowingCount(getDataContainer().getFollowingCount() + 1);
                }
            }
            // Runs on success and failure alike, so the spinner is hidden and the icon redrawn
            // from followed.
            hideProgressFor(R.id.follow_progress);
            changeFollowState(followed);
        }
    }


    private class UnfollowFriendTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the UI thread.
         */
        boolean mChanged;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressFor(R.id.follow_progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
            mChanged = dao.deleteFriend(mFriend);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mChanged) {
                // The friend goes back into the suggested list only if it came from there.
                if (wasSuggested) {
                    sFriends.add(mFriend);
                }
                // If the call fails, followed is unchanged, so changeFollowState below redraws the
                // same icon.
                followed = !followed;

                // Mirrors the follow task: the friend leaves the following list and the count
                // drops by one.
                getDataContainer().removeFriend(mFriend, FriendsObjectsContainer.Type.following);
                getDataContainer().setFollowingCount(getDataContainer().getFollowingCount() - 1);
            }
            hideProgressFor(R.id.follow_progress);
            changeFollowState(followed);
        }
    }


    /**
     * Asks the server whether the user follows mFriend. A result of 1 means following.
     */
    private class CheckFollowingTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
            int following = dao.isFollowing(mFriend.getId());

            return following;
        }


        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1) {
                followed = true;
                changeFollowState(followed);
            } else {
                followed = false;
                changeFollowState(followed);
                // The own-profile case applies when mFriend has the same id as getUser().
                if (mFriend.equals(getUser())) {
                    // On the user's own profile the state is set to followed.
                    followed = true;
                    changeFollowState(followed);
                } else {
                    followed = false;
                    changeFollowState(followed);
                }
            }
        }
    }


    /**
     * params[0] is the friend id passed by onCreate.
     */
    private class UserProfileTask extends AsyncTask<Long, Void, Profile> {

        @Override
        protected Profile doInBackground(Long... params) {
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
            return dao.getProfile(params[0]);
        }

        @Override
        protected void onPostExecute(Profile userProfile) {
            // A null profile leaves the titles without counts and skips init, so the header stays
            // unfilled.
            if (userProfile != null) {


                mFriend.setNumFollowers(userProfile.getNumFollowers());
                mFriend.setNumFollowing(userProfile.getNumFollowing());
                mFriend.setAddress(userProfile.getLocation());
                mFriend.setLocation(userProfile.getX(), userProfile.getY());
                mFriend.setMood(userProfile.getMood());
                // The profile gives online as an int: 1 becomes "true", any other value "false",
                // the form init checks.
                String isOnline = userProfile.getOnline() == 1 ? "true" : "false";
                mFriend.setOnline(isOnline);

                // For example, a station count of 12 gives the title "12 " followed by the
                // stations string. The follower and following titles use the counts just copied
                // into mFriend.
                mTitles[0] = userProfile.getStationCount() + " " + getApplicationContext().getString(R.string.stations);
                mTitles[1] = mFriend.getNumFollowers() + " " + getApplicationContext().getString(R.string.followers);
                mTitles[2] = mFriend.getNumFollowing() + " " + getApplicationContext().getString(R.string.following);
                mAdapter.notifyDataSetChanged();
                // init runs after the merge, so the header shows the loaded location, mood and
                // online state.
                init();
            }
        }
    }


    /**
     * Looks up the chat id for the friend from the inbox, then opens the chat screen with it.
     */
    private class OpenChatsTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected void onPreExecute() {
            showProgressFor(R.id.chat_progress);
        }

        @Override
        protected Long doInBackground(Void... params) {

            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
            long chatId = dao.getUserExistInInbox(mFriend.getId());
            return chatId;


        }

        @Override
        protected void onPostExecute(Long chatId) {
            // If the fragment is no longer visible when the lookup ends, it neither navigates nor
            // hides the spinner.
            if (isVisible()) {
                Navigator.showChat(getActionBarActivity(), chatId, mFriend);
                hideProgressFor(R.id.chat_progress);
            }
        }
    }
}
