/*
 * Static navigation helpers that move the user between screens, with no state of their own. Each
 * method either builds an Intent with extras and starts an Activity, or, when given a
 * SoundTrackerRootActivity, swaps that activity's top fragment through replaceTopFragment. Many
 * screens have both forms. The plain Activity or base-activity overload usually relaunches the
 * root with CLEAR_TOP|NEW_TASK and a boolean extra naming the screen, such as "my_stations",
 * "product_chooser" or "following". The root overload builds the fragments directly. Several
 * methods fire GAUtil, AdWordsUtil and FUtil tracking calls before navigating, and a few exchange
 * data through statics on UIFacade, SoundTrackerMusicService and SoundTrackerBaseActivity.
 */
package fm.soundtracker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import fm.soundtracker.AmazonNearbyMapActivity;
import fm.soundtracker.AppReleaseSettings;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerArtistActivity;
import fm.soundtracker.SoundTrackerArtistFromMusicInfoActivity;
import fm.soundtracker.SoundTrackerBaseActivity;
import fm.soundtracker.SoundTrackerChatActivity;
import fm.soundtracker.SoundTrackerChatChooserActivity;
import fm.soundtracker.SoundTrackerCommentsActivity;
import fm.soundtracker.SoundTrackerCreateStationArtistActivity;
import fm.soundtracker.SoundTrackerCreateStationDiscoveryActivity;
import fm.soundtracker.SoundTrackerCreateStationGenreActivity;
import fm.soundtracker.SoundTrackerDiscoveryResultActivity;
import fm.soundtracker.SoundTrackerFriendInfoActivity;
import fm.soundtracker.SoundTrackerFriendsActivity;
import fm.soundtracker.SoundTrackerFriendsSearchActivity;
import fm.soundtracker.SoundTrackerIAPamazonActivity;
import fm.soundtracker.SoundTrackerIAPdefaultActivity;
import fm.soundtracker.SoundTrackerInboxTabletActivity;
import fm.soundtracker.SoundTrackerLocationActivity;
import fm.soundtracker.SoundTrackerLoginActivity;
import fm.soundtracker.SoundTrackerNearbyActivity;
import fm.soundtracker.SoundTrackerPlayerActivity;
import fm.soundtracker.SoundTrackerProfileActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.SoundTrackerSettingsActivity;
import fm.soundtracker.SoundTrackerSongHistoryActivity;
import fm.soundtracker.SoundTrackerStationLikersActivity;
import fm.soundtracker.SoundTrackerStationListenersActivity;
import fm.soundtracker.SoundTrackerStationOnAirListenersActivity;
import fm.soundtracker.analytics.google.CreateStationEventType;
import fm.soundtracker.elrario.ElrarioData;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.fragments.ActionBarTabViewFragment;
import fm.soundtracker.fragments.CreateNewStationFragment;
import fm.soundtracker.fragments.DiscoveryMusicFragment;
import fm.soundtracker.fragments.DiscoveryResultsHistoryMusicFragment;
import fm.soundtracker.fragments.EditProfileFragment;
import fm.soundtracker.fragments.FavoriteSongsFragment;
import fm.soundtracker.fragments.FollowersListFragment;
import fm.soundtracker.fragments.FollowingListFragment;
import fm.soundtracker.fragments.FriendInfoGridFragment;
import fm.soundtracker.fragments.InboxListFragment;
import fm.soundtracker.fragments.LikedStationsFragment;
import fm.soundtracker.fragments.NearbyFragment;
import fm.soundtracker.fragments.NewsFragment;
import fm.soundtracker.fragments.PremiumChartsListFragment;
import fm.soundtracker.fragments.PremiumFragment;
import fm.soundtracker.fragments.ProductChooserFragment;
import fm.soundtracker.fragments.SearchArtistFragment;
import fm.soundtracker.fragments.StationsGridFragment;
import fm.soundtracker.fragments.TrendyStationsGridFragment;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

import java.util.ArrayList;

/**
 * Every member is static, so callers never create an instance. Java picks among the overloads by
 * the declared type of the argument, so a root activity held in an Activity variable takes the
 * Intent path, not the fragment path.
 */
public class Navigator {

    /**
     * Relaunches the root activity with CLEAR_TOP|NEW_TASK, which clears the activities stacked
     * above the root in its task, and sends Exit=true and Play=false for the root to act on. The
     * calling activity is not finished here.
     */
    public static void exitPressed(final Activity activity) {
        Intent intent = new Intent(activity, SoundTrackerRootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Exit", true);
        intent.putExtra("Play", false);
        activity.startActivity(intent);
    }

    /**
     * Returns false when the press has been handled by showing the exit dialog, and true when the
     * caller should go on with its default back behaviour. The dialog appears only for the root
     * activity while a music service exists and is not paused; any other activity, a null service
     * or paused playback returns true at once.
     */
    public static boolean backPressed(final Activity activity) {
        if (activity instanceof SoundTrackerRootActivity) {
            final SoundTrackerMusicService ms = UIFacade.getMusicService();
            if (ms != null && !ms.isPaused()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.exit_message));
                // Cancel only closes the dialog, so the root stays open and playback continues.
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // "No" stops playback first and only then finishes the root, so the service is
                // shut down before the screen goes away.
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stopPlayer(activity);
                        activity.finish();
                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // "Yes" keeps the service running and only sets the shared static notify
                        // flag on SoundTrackerBaseActivity before finishing.
                        SoundTrackerBaseActivity.shouldNotify = true;
                        activity.finish();
                    }
                });
                builder.show();
                // show() does not block, so this returns at once and the button callbacks do the
                // finishing later.
                return false;
            }

        }
        return true;
    }

    /**
     * Closes the service, clears the static sService reference so it no longer points at the
     * closed instance, then asks the system to stop the service with the KILL_SERVICE action. A
     * null service makes this a no-op, and any exception is printed and swallowed so the exit path
     * still reaches finish().
     */
    private static void stopPlayer(Activity activity) {
        try {
            if (UIFacade.getMusicService() != null) {
                UIFacade.getMusicService().close();
                SoundTrackerMusicService.sService = null;
                Intent intent = new Intent(activity, SoundTrackerMusicService.class);
                intent.setAction("fm.soundtracker.intent.KILL_SERVICE");
                activity.stopService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic form: starts the profile activity with no extras.
     */
    public static void showProfile(Activity activity) {
        activity.startActivity(new Intent(activity, SoundTrackerProfileActivity.class));
    }

    /**
     * Root form: shows the edit-profile fragment in place, backed by a new AppSettings on the
     * application context, sets the action-bar title, and then records the three tracking events.
     */
    public static void showProfile(SoundTrackerRootActivity activity) {
        activity.replaceTopFragment(new EditProfileFragment(new AppSettings(activity.getApplicationContext())),
                false, "edit_profile");
        activity.getSupportActionBar().setTitle(R.string.profile);
        FUtil.editProfile();
        GAUtil.sendEditProfile(activity.getApplicationContext());
        AdWordsUtil.sendEditProfile(activity.getApplicationContext());
    }


    public static void showSettings(SoundTrackerRootActivity rootActivity) {
        // Reloads the settings class from the "SoundTracker" shared preferences opened in mode 0
        // (MODE_PRIVATE) before the settings screen starts.
        SoundTrackerSettingsActivity.updateSettings(rootActivity.getSharedPreferences("SoundTracker", 0));
        rootActivity.startActivity(new Intent(rootActivity, SoundTrackerSettingsActivity.class));
    }

    /**
     * Does nothing at all, neither tracking nor navigation, unless checkLocationProviders returns
     * true. On success it shows a two-tab view whose titles ("my", "liked") line up by index with
     * the fragment list.
     */
    public static void showMyStations(SoundTrackerRootActivity activity) {
        if (SoundTrackerLocationActivity.checkLocationProviders(activity, true)) {
            GAUtil.sendStations(activity);
            AdWordsUtil.sendStations(activity);
            FUtil.myStations();
            final String[] titles = new String[]{activity.getString(R.string.my), activity.getString(R.string.liked)};
            final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            // The first tab depends on the purchased-stations info. When the info exists and
            // reports 0 stations, artist search is shown. A null info or any nonzero count, for
            // example 3, shows the user's station grid instead.
            if (activity.getUser_2().getPurchasedStationsInfo() != null
                    && activity.getUser_2().getPurchasedStationsInfo().getTotalStationsCount() == 0) {
                fragments.add(new SearchArtistFragment());
            } else {
                fragments.add(new StationsGridFragment(activity.getUser_2()));
            }
            fragments.add(new LikedStationsFragment());
            activity.replaceTopFragment(new ActionBarTabViewFragment(fragments, titles, activity.getString(R.string.stations)),
                    false, "ActionBarTabViewFragment");
        }
    }

    /**
     * Builds Following and Followers tabs for the given owner, in that order, so the titles array
     * must keep the same order. startPage is passed straight through to the tab view as the
     * initial page.
     */
    public static void showFriendsRoot(SoundTrackerRootActivity activity, Friend owner, int startPage) {
        GAUtil.sendFriends(activity);
        AdWordsUtil.sendFriends(activity);
        String[] titles = new String[]{activity.getString(R.string.following), activity.getString(R.string.followers)};
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        FollowingListFragment followingListFragment = new FollowingListFragment();
        followingListFragment.setOwner(owner);
        fragments.add(followingListFragment);
        FollowersListFragment followersListFragment = new FollowersListFragment();
        followersListFragment.setOwner(owner);
        fragments.add(followersListFragment);
        ActionBarTabViewFragment fragment = new ActionBarTabViewFragment(fragments, titles, activity.getString(R.string.friends), startPage);
        activity.replaceTopFragment(fragment, false, "ActionBarTabViewFragment");
    }

    /**
     * Two tabs: the discovery screen first and its results history second, matching the titles
     * order.
     */
    public static void showRecognizeMusic(SoundTrackerRootActivity activity) {
        GAUtil.sendRecognize(activity);
        AdWordsUtil.sendRecognize(activity);
        String[] titles = new String[]{activity.getString(R.string.discovery), activity.getString(R.string.results)};
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new DiscoveryMusicFragment());
        fragments.add(new DiscoveryResultsHistoryMusicFragment());
        activity.replaceTopFragment(new ActionBarTabViewFragment(fragments, titles, activity.getString(R.string.recognize)),
                false, "ActionBarTabViewFragment");
    }

    /**
     * Marks the bundle with user=true and returns the same bundle so the call can be chained.
     */
    private static Bundle addUserContext(final Bundle bundle) {
        bundle.putBoolean("user", true);
        return bundle;
    }

    /**
     * The followers argument is used as the key of a boolean extra set to true, so the caller
     * decides which flag the friends screen receives.
     */
    public static void showFriends(Activity activity, final Friend owner, final String followers) {
        Intent intent = new Intent(activity, SoundTrackerFriendsActivity.class);
        intent.putExtra("owner", owner);
        intent.putExtra(followers, true);
        activity.startActivity(intent);
    }

    public static void showSongDiscoveryResults(final Activity activity, final ElrarioData data, final boolean addNewSong) {
        // Shorthand that passes action 0.
        showSongDiscoveryResults(activity, data, addNewSong, 0);
    }

    /**
     * Clears any activities above an existing results screen and passes the action code, the
     * recognition data and the add-new-song flag as extras.
     */
    public static void showSongDiscoveryResults(final Activity activity, final ElrarioData data, final boolean addNewSong, final int action) {
        Intent intent = new Intent(activity, SoundTrackerDiscoveryResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ResultActivityExtraAction", action);
        intent.putExtra("ElrarioData", data);
        intent.putExtra("AddNewSong", addNewSong);
        activity.startActivity(intent);
    }

    /**
     * Same as the three-argument form but without the extra flag key.
     */
    public static void showFriends(Activity activity, final Friend owner) {
        Intent intent = new Intent(activity, SoundTrackerFriendsActivity.class);
        intent.putExtra("owner", owner);
        activity.startActivity(intent);
    }

    public static void showInbox(SoundTrackerRootActivity activity) {
        GAUtil.sendInbox(activity);
        AdWordsUtil.sendInbox(activity);
        // On tablets the inbox is a separate activity; on phones it replaces the root's top
        // fragment and retitles the action bar.
        if (SoundTrackerApplication.IS_TABLET) {
            //inbox tablet case
            Intent intent = new Intent(activity, SoundTrackerInboxTabletActivity.class);
            activity.startActivity(intent);
        } else {
            //inbox phone case
            activity.replaceTopFragment(new InboxListFragment(), false, "inbox");
            activity.getSupportActionBar().setTitle(R.string.inbox);
        }
    }

    /**
     * Root form of starting station creation. It is gated on the location-provider check, begins
     * create-station step tracking and logs the CREATE_STATION_START event with the current user,
     * then shows the product chooser in place.
     */
    public static void showArtistSearch(SoundTrackerRootActivity activity) {
        if (SoundTrackerLocationActivity.checkLocationProviders(activity, true)) {
            GAUtil.sendCreateStation(activity);
            AdWordsUtil.sendCreateStation(activity);
            GAUtil.startTrackCreateStationSteps(activity);
            AdWordsUtil.startTrackCreateStationSteps(activity);
            GAUtil.createStationEvents(activity, CreateStationEventType.CREATE_STATION_START, activity.getUser_2());
            FUtil.createNewStationStart();
            activity.replaceTopFragment(new ProductChooserFragment(), false, "product_chooser");
            activity.getSupportActionBar().setTitle(R.string.create_station);
        }
    }

    /**
     * Shows the create-station fragment in place; unlike showArtistSearch, it fires no tracking
     * and has no location gate.
     */
    public static void showCreateStation(SoundTrackerRootActivity activity) {
        activity.replaceTopFragment(new CreateNewStationFragment(), false, "CreateNewStationFragment");
        activity.getSupportActionBar().setTitle(R.string.create_station);
    }

    /**
     * Like the artist and discovery variants below, this clears the task above the target and
     * sends following=true.
     */
    public static void showCreateStationGenre(final SoundTrackerBaseActivity activity) {
        final Intent intent = new Intent(activity, SoundTrackerCreateStationGenreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("following", true);
        activity.startActivity(intent);
    }

    public static void showCreateStationArtist(final SoundTrackerBaseActivity activity) {
        final Intent intent = new Intent(activity, SoundTrackerCreateStationArtistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("following", true);
        activity.startActivity(intent);
    }

    public static void showCreateStationDiscovery(final SoundTrackerBaseActivity activity) {
        final Intent intent = new Intent(activity, SoundTrackerCreateStationDiscoveryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("following", true);
        activity.startActivity(intent);
    }

    /**
     * Base-activity form. It runs the same tracking sequence as the root form, but passes true to
     * the provider check only while the activity is not finishing, and then relaunches the root
     * with product_chooser=true instead of swapping a fragment.
     */
    public static void showArtistSearch(SoundTrackerBaseActivity activity) {
        if (SoundTrackerLocationActivity.checkLocationProviders(activity, !activity.isFinishing())) {
            GAUtil.sendCreateStation(activity);
            AdWordsUtil.sendCreateStation(activity);
            GAUtil.startTrackCreateStationSteps(activity);
            AdWordsUtil.startTrackCreateStationSteps(activity);
            GAUtil.createStationEvents(activity, CreateStationEventType.CREATE_STATION_START, activity.getUser_2());
            FUtil.createNewStationStart();
            final Intent intent = new Intent(activity, SoundTrackerRootActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("product_chooser", true);
            activity.startActivity(intent);
        }
    }

    public static void showFollowers(SoundTrackerBaseActivity activity) {
        Intent intent = new Intent(activity, SoundTrackerRootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra key is the followers fragment's TAG constant, set to true.
        intent.putExtra(FollowersListFragment.TAG, true);
        activity.startActivity(intent);
    }

    public static void showFollowing(SoundTrackerBaseActivity activity) {
        Intent intent = new Intent(activity, SoundTrackerRootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Asks the root for the following list through the literal "following" key.
        intent.putExtra("following", true);
        activity.startActivity(intent);
    }

    /**
     * Intent form of showMyStations. It has no location gate here and sends my_stations=true to
     * the root.
     */
    public static void showMyStations(Activity activity) {
        Intent intent = new Intent(activity, SoundTrackerRootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("my_stations", true);
        activity.startActivity(intent);
    }

    /**
     * Relaunches the root with the premium flag; country is forwarded as given, including null.
     */
    public static void showPremium(SoundTrackerBaseActivity activity, String country) {
        Intent intent = new Intent(activity, SoundTrackerRootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SwipePremiumFragment", true);
        intent.putExtra("country", country);
        activity.startActivity(intent);
    }

    /**
     * Asynchronous: navigation happens only inside the callback, after the server subscription
     * check. The callback's user parameter shadows the outer one, so the result of the check
     * decides the branch. A null user or a subscription that is neither valid nor in trial opens
     * the subscription activity instead.
     */
    public static void showPremium(final SoundTrackerRootActivity activity, Friend user, final String country) {
        SubscriptionUtils.checkSubscriptionOnServer(activity, user, new SubscriptionUtils.OnSubscriptionCheckedListener() {
            @Override
            public void onSubscriptionUpdated(Friend user) {
                if (user != null &&
                        SubscriptionUtils.isSubscriptionOrTrialValidAndUpdated(user.getPurchasedSubscriptionInfo())) {

                    final ArrayList<String> titles = new ArrayList<String>();
                    final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
                    final Bundle bundle = new Bundle();
                    // country goes into the bundle only when it is non-empty, so null or "" leaves
                    // the charts fragment with an empty argument bundle.
                    if (!TextUtils.isEmpty(country)) {
                        bundle.putString("country", country);
                    }
                    PremiumChartsListFragment premiumChartsListFragment = new PremiumChartsListFragment();
                    premiumChartsListFragment.setArguments(bundle);
                    fragments.add(premiumChartsListFragment);

                    // Tab order is charts then trending, and the titles are added in the same
                    // order.
                    fragments.add(new TrendyStationsGridFragment());
                    titles.add(activity.getString(R.string.charts));
                    titles.add(activity.getString(R.string.trending));
                    PremiumFragment swipeFragment = new PremiumFragment(fragments, titles, activity.getString(R.string.charts));
                    activity.replaceTopFragment(swipeFragment, false, "swipe");
                } else {

                    SubscriptionUtils.startSubscriptionActivity(activity);
                }
            }

        });
    }

    /**
     * Both update and login carry the same value. showComments=true opens the player on its
     * comments.
     */
    public static void showPlayerComments(Activity activity, boolean update) {
        Intent intent = new Intent(activity, SoundTrackerPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("update", update);
        intent.putExtra("login", update);
        intent.putExtra("showComments", true);
        activity.startActivity(intent);
        // The slide transition is set right after startActivity, as the platform requires for it
        // to apply to this launch.
        activity.overridePendingTransition(R.anim.animation_activity_enter_right, R.anim.animation_activity_exit_left);
    }

    /**
     * Same launch as showPlayerComments but without the showComments extra.
     */
    public static void showPlayer(Activity activity, boolean update) {
        Intent intent = new Intent(activity, SoundTrackerPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("update", update);
        intent.putExtra("login", update);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.animation_activity_enter_right, R.anim.animation_activity_exit_left);
    }


    public static void showPlayer(Activity activity, Friend owner) {
        // A null activity is ignored silently instead of starting anything.
        if (activity != null) {
            Intent intent = new Intent(activity, SoundTrackerPlayerActivity.class);
            intent.putExtra("owner", owner);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.animation_activity_enter_right, R.anim.animation_activity_exit_left);
        }
    }

    public static void showFriendInfo(Activity activity, final Friend friend) {
        Intent intent = new Intent(activity, SoundTrackerFriendInfoActivity.class);
        intent.putExtra("owner", friend);
        // Started for a result with request code 5, so the caller's onActivityResult must match on
        // 5.
        activity.startActivityForResult(intent, 5);
    }

    /**
     * Root form: shows the friend's info grid in place instead of as a separate activity.
     */
    public static void showFriendInfo(SoundTrackerRootActivity activity, final Friend friend) {
        FriendInfoGridFragment friendFragment = new FriendInfoGridFragment();
        friendFragment.setFriend(friend);
        activity.replaceTopFragment(friendFragment, false, "FriendInfoGridFragmentNew");
    }

    public static void showArtist(Activity activity) {
        Intent intent = new Intent(activity, SoundTrackerArtistActivity.class);
        activity.startActivity(intent);
    }

    public static void showArtistFromGetMusicInfo(Activity activity, long artistId) {
        Intent intent = new Intent(activity, SoundTrackerArtistFromMusicInfoActivity.class);
        // artistId is sent as a long extra.
        intent.putExtra("artistId", artistId);
        activity.startActivity(intent);
    }

    public static void showComments(Activity activity) {
        Intent intent = new Intent(activity, SoundTrackerCommentsActivity.class);
        activity.startActivity(intent);
    }

    public static void showComments(Activity activity, final Station station) {
        Intent intent = new Intent(activity, SoundTrackerCommentsActivity.class);
        // The station travels through the static UIFacade.stationForComments rather than the
        // Intent, with station=true as the marker. It is stored before startActivity so the new
        // screen can read it. A null station starts nothing and leaves the static unchanged.
        if (station != null) {
            intent.putExtra("station", true);
            UIFacade.stationForComments = station;
            activity.startActivity(intent);
        }
    }

    public static void showChat(Activity activity, long object_id, Friend owner) {
        Intent intent = new Intent(activity, SoundTrackerChatActivity.class);
        intent.putExtra("owner", owner);
        // object_id is sent under the "chat_id" key.
        intent.putExtra("chat_id", object_id);
        activity.startActivity(intent);
    }

    public static void showChatChooser(Activity activity, final Friend friend) {
        Intent intent = new Intent(activity, SoundTrackerChatChooserActivity.class);
        intent.putExtra("owner", friend);
        activity.startActivity(intent);
    }

    public static void showLogin(Activity activity) {
        Intent intent = new Intent(activity, SoundTrackerLoginActivity.class);
        // Uses the explicit LOGIN action so the login activity can tell this entry apart.
        intent.setAction("fm.soundtracker.intent.LOGIN");
        activity.startActivity(intent);
    }

    public static void showNews(Activity activity) {
        // Relaunches the root with no screen extra.
        Intent intent = new Intent(activity, SoundTrackerRootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    /**
     * Root form: shows the news fragment in place.
     */
    public final static void showNews(SoundTrackerRootActivity activity) {
        NewsFragment newsFragment = new NewsFragment();
        activity.replaceTopFragment(newsFragment, false, "NewsFragment");
    }

    /**
     * Records the favorites events before showing the favorites fragment.
     */
    public static void showFavorites(SoundTrackerRootActivity activity) {
        GAUtil.sendFavorites(activity);
        AdWordsUtil.sendFavorites(activity);
        activity.replaceTopFragment(new FavoriteSongsFragment(), false, "favorites");
    }

    public static void showNearby(SoundTrackerRootActivity activity, final double latitude, final double longitude) {
        Log.d("Navigator", "Navigator showNearby1 lat:" + latitude + " lon" + longitude);
        // A position of exactly (0, 0) is treated as having no fix and shows the location-services
        // popup. For example, lat 0, lon 0 opens the popup, while lat 0, lon 12.5 goes on to the
        // provider check.
        if (latitude == 0 && longitude == 0) {
            Log.d("Navigator", "Navigator showNearby1 2");
            SoundTrackerLocationActivity.showLocationServicesPopup(activity);
        } else if (SoundTrackerLocationActivity.checkLocationProviders(activity, true)) {
            Log.d("Navigator", "Navigator showNearby1 3");
            // Map choice, in order: when MapUtils reports that the maps app is installed, the
            // fragment is shown in place. Otherwise, if the alternative map is supported, its
            // activity is started. In any other case the fragment is shown in place anyway.
            if (MapUtils.isGoogleMapsInstalled(activity)) {
                Log.d("Navigator", "Navigator showNearby2 1");
                Fragment fragment = new NearbyFragment(latitude, longitude);
                final Bundle bundle = new Bundle();
                // The fragment receives user=true in its arguments in addition to the coordinates
                // passed to its constructor.
                bundle.putBoolean("user", true);
                fragment.setArguments(bundle);
                activity.replaceTopFragment(fragment, false, "nearby");
            } else if (MapUtils.isAmazonMapSupported()) {
                Log.d("Navigator", "Navigator showNearby2 2");
                Intent intent = new Intent(activity, AmazonNearbyMapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } else {
                Log.d("Navigator", "Navigator showNearby2 3");
                Fragment fragment = new NearbyFragment(latitude, longitude);
                final Bundle bundle = new Bundle();
                bundle.putBoolean("user", true);
                fragment.setArguments(bundle);
                activity.replaceTopFragment(fragment, false, "nearby");
            }
        }
    }


    /**
     * Intent form: it applies the same (0, 0) and provider checks, then starts the nearby activity
     * with CLEAR_TOP only (no NEW_TASK). A null or empty address is sent as "".
     */
    public static void showNearby(Activity activity, double latitude, double longitude, String address) {
        Log.d("Navigator", "Navigator showNearby2 1");
        if (latitude == 0 && longitude == 0) {
            Log.d("Navigator", "Navigator showNearby2 2");
            SoundTrackerLocationActivity.showLocationServicesPopup(activity);
        } else if (SoundTrackerLocationActivity.checkLocationProviders(activity, true)) {
            Log.d("Navigator", "Navigator showNearby2 3");
            Intent intent = new Intent(activity, SoundTrackerNearbyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("location_name", TextUtils.isEmpty(address) ? "" : address);
            activity.startActivity(intent);
        }
    }

    public static void showTrendyStations(SoundTrackerRootActivity activity) {
        // Passes the trending string resource id so the grid can use it as its title.
        activity.replaceTopFragment(new TrendyStationsGridFragment(R.string.trending),
                false, "trendy_stations");
    }

    public static void showFriendsSearch(Activity activity) {
        Intent intent = new Intent(activity, SoundTrackerFriendsSearchActivity.class);
        // Started for a result with request code 101, which the caller must match.
        activity.startActivityForResult(intent, 101);
    }

    public static void showLikers(Activity activity, long stationId) {
        Intent intent = new Intent(activity, SoundTrackerStationLikersActivity.class);
        intent.putExtra("stationId", stationId);
        // addFlags on a new Intent has the same effect here as setFlags, since no flags were set
        // before.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void showListeners(Activity activity, long stationId) {
        Intent intent = new Intent(activity, SoundTrackerStationListenersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("stationId", stationId);
        activity.startActivity(intent);
    }

    /**
     * Same pattern as showListeners, but opens the on-air listeners screen for the given station
     * id.
     */
    public static void showOnAirListeners(Activity activity, long stationId) {
        Intent intent = new Intent(activity, SoundTrackerStationOnAirListenersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("stationId", stationId);
        activity.startActivity(intent);
    }

    /**
     * Opens song history, clearing any activities above an existing instance.
     */
    public static void showSongHistory(Activity activity) {
        Intent intent = new Intent(activity, SoundTrackerSongHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Chooses the in-app purchase activity from the build's AppReleaseSettings.STORE value:
     * Store.GOOGLE selects the default activity and Store.AMAZON the other one. The user is then
     * passed as an extra.
     */
    public static void showStore(Activity activity, Friend user) {
        Class<?> classTolaunch = null;
        if (AppReleaseSettings.STORE == AppReleaseSettings.Store.GOOGLE) {
            classTolaunch = SoundTrackerIAPdefaultActivity.class;
        } else if (AppReleaseSettings.STORE == AppReleaseSettings.Store.AMAZON) {
            classTolaunch = SoundTrackerIAPamazonActivity.class;
        }
        Intent intent = new Intent(activity, classTolaunch);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

}
