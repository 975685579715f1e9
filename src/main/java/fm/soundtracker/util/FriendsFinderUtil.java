/*
 * Suggests friends for the current user from three sources and asks the backend which of them are
 * registered users, returning either a list of Friend records or just a count. The sources are
 * device contact emails, the accounts the user follows on Twitter (fetched live with the stored
 * OAuth token) and Facebook friend ids supplied by UIFacade. Each public method first resolves the
 * user through getUser. The two login checks then set how many identifiers are sent, with a lower
 * cap when another network is also linked. When there is nothing to send, a method returns an
 * empty list or zero without calling the backend.
 */
package fm.soundtracker.util;

import android.app.Activity;
import android.util.Log;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public final class FriendsFinderUtil {

    /**
     * The private constructor keeps this class static-only.
     */
    private FriendsFinderUtil() {
    }

    /**
     * Sends at most MAX contact emails to findUsers as one comma-joined string. An empty email
     * list returns a new empty list without any backend call.
     */
    public static ArrayList<Friend> getSuggestedFriendsFromContacts(Activity activity) throws NullPointerException {
        final Friend user = getUser(activity);

        // The cap is 500 emails, or 250 when the user has a Facebook or Twitter id as well.
        int MAX = 500;
        if (isLoggedOnFacebook(user) || isLoggedOnTwitter(user)) {
            MAX = 250;
        }

        ArrayList<String> emails = ContactsUtil.getAvailableEmailList(activity, MAX);
        if (!emails.isEmpty()) {
            StringBuilder emailsData = new StringBuilder();

            // Every email gets a trailing comma, so "a@x" and "b@y" become "a@x,b@y,".
            for (String mail : emails) {
                emailsData.append(mail).append(",");
            }

            return SoundTrackerDAO.getInstance(activity).findUsers(emailsData.toString());
        } else {
            return new ArrayList<Friend>();
        }
    }

    /**
     * Counterpart of getSuggestedFriendsFromContacts with the same cap and payload, but it calls
     * findUsersCount and returns 0 when there are no emails.
     */
    public static int getSuggestedFriendsFromContactsCount(Activity activity) throws NullPointerException {
        final Friend user = getUser(activity);

        int MAX = 500;
        if (isLoggedOnFacebook(user) || isLoggedOnTwitter(user)) {
            MAX = 250;
        }

        ArrayList<String> emails = ContactsUtil.getAvailableEmailList(activity, MAX);
        if (!emails.isEmpty()) {
            StringBuilder emailsData = new StringBuilder();

            for (String mail : emails) {
                emailsData.append(mail).append(",");
            }

            return SoundTrackerDAO.getInstance(activity).findUsersCount(emailsData.toString());
        } else {
            return 0;
        }
    }


    /**
     * Prefers the user held by UIFacade and falls back to the application's getUser_2 when that is
     * null; UIFacade.getUser is called twice.
     */
    private static Friend getUser(Activity activity) {
        return UIFacade.getUser() != null ? UIFacade.getUser() : getApplication(activity).getUser_2();
    }

    private static SoundTrackerApplication getApplication(Activity activity) {
        // This cast throws ClassCastException unless the activity's application is a
        // SoundTrackerApplication.
        return (SoundTrackerApplication) activity.getApplication();
    }


    private static String[] uids;

    public static void setTwitterFriendsUids(String[] uids) {
        // Stores the caller's array reference as given.
        FriendsFinderUtil.uids = uids;
    }

    /**
     * Runs only when the user has a Twitter id and UIFacade holds a handle with a non-null token
     * and secret. Otherwise, or when any exception is thrown (TwitterException included), it
     * returns an empty list after printing the stack trace.
     */
    public static ArrayList<Friend> getSuggestedTwitterFriends(Activity activity) throws NullPointerException {

        final Friend user = getUser(activity);
        Log.d("getSuggestedTwitterFriends", "---called " + isLoggedOnTwitter(user));
        try {
            if (isLoggedOnTwitter(user)) {
                if (isLoggedOnFacebook(user)) {
                }

                // This local shadows the static uids field, so the array stored by
                // setTwitterFriendsUids is not read here.
                String[] uids = null;
                Twitter twitter = new TwitterFactory().getInstance();

                if (UIFacade.getTwitterHandle() != null && UIFacade.getTwitterHandle().getToken() != null && UIFacade.getTwitterHandle().getSecret() != null) {
                    Log.d("getSuggestedTwitterFriends", "---start");
                    AccessToken at = new AccessToken(UIFacade.getTwitterHandle().getToken(), UIFacade.getTwitterHandle().getSecret());
                    twitter.setOAuthConsumer(AuthUtils.TWITTER_CONSUMER_KEY, AuthUtils.TWITTER_CONSUMER_SECRET);
                    twitter.setOAuthAccessToken(at);
                    // Cursor -1 asks for the first page of followed-account ids, and only that
                    // page is fetched.
                    IDs ids = twitter.getFriendsIDs(-1);
                    long[] idslong = ids.getIDs();
                    uids = new String[idslong.length];
                    for (int i = 0; i < idslong.length; i++) {
                        // Each numeric id is sent as its decimal string, so 12345L becomes
                        // "12345".
                        uids[i] = String.valueOf(idslong[i]);
                    }
                }
                // Concatenating the array logs its reference, or "null", rather than the ids.
                Log.d("getSuggestedTwitterFriends", "---uids " + uids);
                if (uids != null && uids.length > 0) {
                    return SoundTrackerDAO.getInstance(activity).getTwFriends(uids);
                } else {
                    return new ArrayList<Friend>();
                }
            } else {
                return new ArrayList<Friend>();
            }
        }
        catch (TwitterException te) {
            te.printStackTrace();
            return new ArrayList<Friend>();
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Friend>();
        }
    }

    /**
     * Same flow as getSuggestedTwitterFriends, but it asks getTwFriendsCount and yields 0 wherever
     * the list version yields an empty list.
     */
    public static int getSuggestedTwitterFriendsCount(Activity activity) throws NullPointerException {

        final Friend user = getUser(activity);
        Log.d("getSuggestedTwitterFriends", "---called " + isLoggedOnTwitter(user));
        try {
            if (isLoggedOnTwitter(user)) {
                if (isLoggedOnFacebook(user)) {
                }

                String[] uids = null;
                Twitter twitter = new TwitterFactory().getInstance();

                if (UIFacade.getTwitterHandle() != null && UIFacade.getTwitterHandle().getToken() != null && UIFacade.getTwitterHandle().getSecret() != null) {
                    Log.d("getSuggestedTwitterFriends", "---start");
                    AccessToken at = new AccessToken(UIFacade.getTwitterHandle().getToken(), UIFacade.getTwitterHandle().getSecret());
                    twitter.setOAuthConsumer(AuthUtils.TWITTER_CONSUMER_KEY, AuthUtils.TWITTER_CONSUMER_SECRET);
                    twitter.setOAuthAccessToken(at);
                    IDs ids = twitter.getFriendsIDs(-1);
                    long[] idslong = ids.getIDs();
                    uids = new String[idslong.length];
                    for (int i = 0; i < idslong.length; i++) {
                        uids[i] = String.valueOf(idslong[i]);
                    }

                }
                Log.d("getSuggestedTwitterFriends", "---uids " + uids);
                if (uids != null && uids.length > 0) {
                    return SoundTrackerDAO.getInstance(activity).getTwFriendsCount(uids);
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
        catch (TwitterException te) {
            te.printStackTrace();
            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Faces no try/catch, unlike the Twitter methods. Only users with a Facebook id are handled,
     * and at most MAX of their friend ids are sent to getFbFriends.
     */
    public static ArrayList<Friend> getSuggestedFaceBookFriends(Activity activity) throws NullPointerException {

        final Friend user = getUser(activity);
        String[] uids;
        if (isLoggedOnFacebook(user)) {
            // The cap is 750 ids, or 500 when Twitter is also linked.
            int MAX = 750;
            if (isLoggedOnTwitter(user)) {
                MAX = 500;
            }

            uids = UIFacade.getFbFriendsUids(activity);

            // Keeps the first MAX ids; for example, 900 ids with both networks linked are cut to
            // the first 500.
            if (uids.length > MAX) {
                String[] tmpUids = new String[MAX];
                System.arraycopy(uids, 0, tmpUids, 0, MAX);
                uids = tmpUids;
            }

            if (uids.length > 0) {
                return SoundTrackerDAO.getInstance(activity).getFbFriends(uids);
            } else {
                return new ArrayList<Friend>();
            }
        } else {
            return new ArrayList<Friend>();
        }
    }

    /**
     * Counterpart of getSuggestedFaceBookFriends with the same cap and truncation, returning
     * getFbFriendsCount or 0.
     */
    public static int getSuggestedFaceBookFriendsCount(Activity activity) throws NullPointerException {

        final Friend user = getUser(activity);
        String[] uids;
        if (isLoggedOnFacebook(user)) {
            int MAX = 750;
            if (isLoggedOnTwitter(user)) {
                MAX = 500;
            }

            uids = UIFacade.getFbFriendsUids(activity);

            if (uids.length > MAX) {
                String[] tmpUids = new String[MAX];
                System.arraycopy(uids, 0, tmpUids, 0, MAX);
                uids = tmpUids;
            }

            if (uids.length > 0) {
                return SoundTrackerDAO.getInstance(activity).getFbFriendsCount(uids);

            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }


    /**
     * An id counts as linked only with at least two characters, so "" or "7" give false. A null
     * user throws inside the try and also gives false, after a printed stack trace.
     */
    private static boolean isLoggedOnTwitter(Friend user) {
        try {
            return user.getTwUid() != null && user.getTwUid().length() > 1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies the same two-character rule and null-user handling as isLoggedOnTwitter, but to the
     * Facebook id.
     */
    private static boolean isLoggedOnFacebook(Friend user) {
        try {
            return user.getFbUid() != null && user.getFbUid().length() > 1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
