/*
 * Signs users in with Facebook through the Facebook Android SDK's Session and Request classes,
 * manages Graph API permissions, and offers Twitter sign-in dialogs and status posting through
 * twitter4j. An instance holds the activity it was built with and the login listener that
 * connectToFacebook stores; statusCallback, FacebookTask and ReloginFacebookTask all report to
 * that listener. Once a read session opens, a me request fetches the user, records birthday and
 * gender for analytics and hands a Friend to the listener. The two asynchronous permission helpers
 * keep their listener in a static field read when the response arrives, so the listener set last
 * is notified.
 */
package fm.soundtracker.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.androidquery.AQuery;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import fm.soundtracker.R;
import fm.soundtracker.analytics.google.Dimension;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.TwitterDialogFragment;
import fm.soundtracker.ui.TwitterDialog;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * This utility class provides authentication methods for Facebook and Twitter SSO services.
 */
public class AuthUtils {

   public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
   public static final String GOOGLE_PLUS_DIALOG_TAG = "google_plus_dialog";
   public static final String TWITTER_DIALOG_TAG = "twitter_dialog";

   /**
    * Static and shared by every instance: set by removeFacebookPermission and
    * checkPermissionPresence, and read only inside their request callbacks, so a second call made
    * before the first response arrives redirects the first result to the newer listener.
    */
   private static OnPermissionRemovedListener mFacebookPermissionRemovedListener;
   private static OnPermissionPresenceListener mFacebookPermissionPresenceListener;

   private OnLoginListener mTwitterListener;

   /**
    * Set only by the ActionBarActivity constructor; with the Activity constructor it stays null
    * and getActivity falls back to the plain activity field, but the Twitter dialog fragment code
    * and statusCallback read this field directly.
    */
   private ActionBarActivity mActivity;

   /**
    * Needed Permissions for read operations.
    */
   public static final String FACEBOOK_READ_PERMISSIONS[] = 
      new String[] {"email", "user_friends", "user_birthday"};

   /**
    * Checked as a whole by isSessionWriteAccess through isSubsetOf, and passed as the permission
    * list of every publish request.
    */
   public static final String FACEBOOK_WRITE_PERMISSIONS[] = 
      new String[] {"publish_actions"};
   
   public static final int FACEBOOK_REQUEST_CODE_SHARE = 110;

   /**
    * The Activity overloads of requestFacebookPublishPermissions look for this text inside the
    * string form of the session's permission collection rather than testing membership.
    */
   public static final String FACEBOOK_WRITE_PERMISSION = new String("publish_actions");

   /**
    * A single permission name; isSessionWritePagesAccess and
    * requestFacebookPublishPagesPermissions wrap it with Arrays.asList into a one-element list.
    */
   public static final String FACEBOOK_WRITE_PAGES_PERMISSIONS = "manage_pages";
   
   public static final int FACEBOOK_WRITE_PAGES_REQUEST_CODE = 7429573;

   /** Stores a friend logged in using Facebook */
   private static Friend user;

   public static final int ACTIVITY_SSO = 1000;
   /**
    * Request code set on the publish-permission request made by the Fragment overload of
    * requestFacebookPublishPermissions.
    */
   public static final int FACEBOOK_REQUEST_CODE = 64206;

   //API URLs 
   private static String FACEBOOK_AUTH_URL = "https://graph.facebook.com/me/";
   private static String FACEBOOK_FRIENDS_URL = FACEBOOK_AUTH_URL + "friends/";
   private static String TWITTER_AUTH_URL = "http://api.twitter.com/1.1/friends/ids.json";

   public static String TWITTER_ID_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";
   private static String TWITTER_ID_EXT_URL = "https://api.twitter.com/oauth/authorize";
   public static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
   public static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

   public static String FACEBOOK_PERMISSION = "email,user_friends,user_birthday,publish_actions";

   //Variable for twitter handling 
   Activity activity;//Activity for twitter related work 

   /**
    * Stores only mActivity; the plain activity field stays null, which getActivity accounts for.
    */
   public AuthUtils(ActionBarActivity activity) {
      this.mActivity = activity;
   }

   /**
    * Constructor to make activity call.
    * @param activity
    */
   public AuthUtils(Activity activity) {
      // Leaves mActivity null, so code paths that use mActivity directly have no activity here.
      this.activity = activity;
   }

   /**
    * Must be set through connectToFacebook before statusCallback, FacebookTask or
    * ReloginFacebookTask deliver a result, since each calls it without a null check.
    */
   private OnLoginListener mFacebookListener;

   /**
    * Created lazily by initAquery for the activity returned by getActivity.
    */
   private AQuery mAQuery;

   /**
    * Connects to Facebook and opens a session with read permissions.
    * The result is delivered to the listener through {@link #statusCallback}.
    */
   public void connectToFacebook(OnLoginListener listener) {
      // Stored before any session is opened because statusCallback may fire as soon as openForRead
      // runs.
      mFacebookListener = listener;
      Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
      Session session = Session.getActiveSession();
            
      // With no active session, one is built for APP_ID and made active; if the builder found a
      // cached token (CREATED_TOKEN_LOADED) it is opened for read right away with the read
      // permissions.
      if (session == null) {
         session = new Session.Builder(getActivity()).setApplicationId(APP_ID).build();
         Session.setActiveSession(session);
         if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
             session.openForRead(new Session.OpenRequest(getActivity())
                    .setCallback(statusCallback)
                    .setPermissions(FACEBOOK_READ_PERMISSIONS));
         }
      }
           
      // A session that is neither opened nor closed, such as a new one in CREATED state, is opened
      // on itself; an OPENED or CLOSED session instead goes through openActiveSession with the
      // login UI allowed, which makes a fresh active session and reports to the same
      // statusCallback.
      if (!session.isOpened() && !session.isClosed()) {
         session.openForRead(new Session.OpenRequest(getActivity())
              .setCallback(statusCallback)
              .setPermissions(FACEBOOK_READ_PERMISSIONS));
      } else {
         Session.openActiveSession(getActivity(), true, Arrays.asList(FACEBOOK_READ_PERMISSIONS), statusCallback);
      }
   }
   
   // Get current activity 
   private Activity getActivity(){
      // Prefers the ActionBarActivity when one was given; otherwise the plain Activity from the
      // other constructor.
      return mActivity == null ? activity: mActivity; 
   }
   
   /**
    * Gated by the app's stored flag, not by the session's granted permissions; the flag is set as
    * soon as the request is issued, before the user answers, so later calls return without asking
    * again. Any exception is printed and swallowed.
    */
   public static final void requestFacebookPublishPermissions(Fragment fragment, Context context) {
     try{
       if(!AppSettings.isFacebookWritePermissions(context)){
          // Check for publish permissions
          Session session = Session.getActiveSession();
          if (session != null) {
                Session.NewPermissionsRequest request = new Session
                      .NewPermissionsRequest(fragment, Arrays.asList(FACEBOOK_WRITE_PERMISSIONS));
                request.setRequestCode(FACEBOOK_REQUEST_CODE);
                session.requestNewPublishPermissions(request);
                AppSettings.allowFacebookWritePermissions(context);
          }
       }
   }catch (Exception e) {
       e.printStackTrace();
   }
}
   
    public static final void requestFacebookPublishPermissions(Activity activity) {
        try {
            Session session = Session.getActiveSession();
            // Skips the request when the text of the granted permission collection already
            // contains publish_actions; with no active session nothing happens.
            if ((session != null) && !session.getPermissions().toString().contains(FACEBOOK_WRITE_PERMISSION)) {
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList(FACEBOOK_WRITE_PERMISSIONS)));
                Session.setActiveSession(session);
            }
        } catch (Exception e) {
            e.printStackTrace();
   }
  }
   
   /**
    * Same check as the overload above but tags the request with the caller's code for
    * onActivityResult, and has no try block, so exceptions reach the caller.
    */
   public static final void requestFacebookPublishPermissions(Activity activity, int reqCode) {
      Session session = Session.getActiveSession();
      if ((session != null) && !session.getPermissions().toString().contains(FACEBOOK_WRITE_PERMISSION)) {
         session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList(FACEBOOK_WRITE_PERMISSIONS)).setRequestCode(reqCode));
         Session.setActiveSession(session);
      }
   }
    
    /**
     * Asks for manage_pages whenever a session exists, without first checking
     * isSessionWritePagesAccess; exceptions are printed and swallowed.
     */
    public static final void requestFacebookPublishPagesPermissions(Activity activity) {
        try {
            Session session = Session.getActiveSession();
            if (session != null) {
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList(FACEBOOK_WRITE_PAGES_PERMISSIONS)));
                Session.setActiveSession(session);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * True when every element of subset is in superset; an empty subset gives true. Example:
    * ["publish_actions"] against ["email","publish_actions"] is true, against ["email"] is false.
    */
   private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {   
      for (String string : subset) {
         if (!superset.contains(string)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Removes user's Facebook permission.
    * @param session
    * @param permission
    * @param listener - callback set upon permission removal
    */
   public static void removeFacebookPermission(Session session, String permission, OnPermissionRemovedListener listener) {
      mFacebookPermissionRemovedListener = listener;
      // Graph path of one permission, e.g. "/me/permissions/publish_actions" for the write
      // permission, sent with DELETE.
      String permissions_path = "/me/permissions/" + permission;
      Request request = new Request(
        session, 
        permissions_path, 
        null,
        HttpMethod.DELETE); 

      request.setCallback(new Request.Callback() {
         @Override
         public void onCompleted(Response response) {
            if (response != null) {
               GraphObject graphObject = response.getGraphObject();
               if (graphObject != null) {
                  try {
                     // The DELETE answer is a bare value, which the SDK's graph object holds under
                     // this key; the listener hears only a true result, while false, a missing key
                     // (JSONException, printed) or a null response or graph object notifies
                     // nothing.
                     boolean permissionRemoved = graphObject.getInnerJSONObject().getBoolean("FACEBOOK_NON_JSON_RESULT");
                     if (permissionRemoved) {
                        mFacebookPermissionRemovedListener.onPermissionRemoved();
                     }
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
            }
         }
      });

      request.executeAsync();
   }

   /**
    * Checks if a user has granted publish permissions
    * @param session
    * @return
    */
   public static boolean isSessionWriteAccess(Session session) {
       // Stays false when the session or its permission collection is null, since the resulting
       // NullPointerException is caught.
       boolean isWriteAccess = false;
        try {
            Collection<String> permissions = session.getPermissions();
            isWriteAccess = isSubsetOf(Arrays.asList(FACEBOOK_WRITE_PERMISSIONS), permissions);
        } catch (NullPointerException e){
             e.printStackTrace();
        }
      return isWriteAccess;
   }
    /**
     * Checks if a user has granted publish pages permissions
     * @param session
     * @return
     */
    public static boolean isSessionWritePagesAccess(Session session) {
       
       // No null guard here, unlike isSessionWriteAccess, so a null session throws to the caller.
       Collection<String> permissions = session.getPermissions();
       return isSubsetOf(Arrays.asList(FACEBOOK_WRITE_PAGES_PERMISSIONS), permissions);
    }
   /**
    * Checks permission's presence
    * @param session
    * @param permission
    * @param listener - callback set upon permission presence check
    */
   public static void checkPermissionPresence(Session session, final String permission, OnPermissionPresenceListener listener) {
      mFacebookPermissionPresenceListener = listener;
      String permissions_path = "/me/permissions";
      Request request = new Request(
        Session.getActiveSession(), 
        permissions_path, 
        null,
        HttpMethod.GET); 

      request.setCallback(new Request.Callback() {
         @Override
         public void onCompleted(Response response) {
            boolean isPresent = false;
            if (response != null) {
               GraphObject graphObject = response.getGraphObject();
               if (graphObject != null) {
                  // Only the first element of the data array is inspected, for a key equal to the
                  // permission name; exactly one of the two listener methods runs whenever the
                  // response carries a graph object, and none when it does not.
                  JSONArray permissions = graphObject.getInnerJSONObject().optJSONArray("data");
                  if (permissions.optJSONObject(0).has(permission)) {
                     isPresent = true;                 
                  }
                  Log.d("tag", "facebook permission: " + isPresent);
                  if (isPresent) {
                     mFacebookPermissionPresenceListener.onPermissionPresent();
                  } else {
                     mFacebookPermissionPresenceListener.onPermissionAbsent();
                  }
               }
            }
         }
      });

      request.executeAsync();
   }

   /**
    * A callback for Facebook authorization.
    * 
    */
   public final Session.StatusCallback statusCallback = new Session.StatusCallback() {
      // Ignores state and exception and acts only on an opened session, so closing or failed
      // transitions produce no listener call.
      @Override
      public void call(final Session session, SessionState state, Exception exception) {
         
         if (session.isOpened()) {
            Request.newMeRequest(session, new Request.GraphUserCallback() {
               @Override
               public void onCompleted(GraphUser user, Response response) {
                  if (user != null) {
                     // Friend loading and analytics recording happen before the listener is told
                     // of success.
                     FacebookUtil.loadFriends(mActivity);
                     saveUserInfo(user);
                     Friend friend = copyUserInfo(user, response);

                     if (friend != null) {
                        mFacebookListener.onLoginSuccess(friend);
                     } else { 
                        mFacebookListener.onLoginError();
                     }
                     
                  } else {
                     mFacebookListener.onLoginError();
                  }
               }
               
               private void saveUserInfo(GraphUser user) {
                  // For each attribute the GAUtil call comes first and the FUtil call then gets
                  // the matching Dimension.BUFFERED_ constant.
                  GAUtil.initAge(user.getBirthday());
                  FUtil.initAge(Dimension.BUFFERED_AGE);
                  GAUtil.initGender((String) user.getProperty("gender"));
                  FUtil.initGender(Dimension.BUFFERED_GENDER);
               }
            }).executeAsync();
         }
      }
   };

   /**
    * Names and id come from the typed GraphUser, but email is read from the raw JSON with
    * optString, so a user without an email gets empty text instead of an exception. This path
    * neither sets the static user nor logs in to the server.
    */
   private Friend copyUserInfo(GraphUser fbUser, Response response) {
      GraphObject graphObj = response.getGraphObject();
      
      String email = graphObj.getInnerJSONObject().optString("email");

      Friend user = new Friend();
      user.setFirstName(fbUser.getFirstName());
      user.setLastName(fbUser.getLastName());
      user.setEmail(email);
      user.setFbUid(fbUser.getId());

      return user;
   }

   /**
    * Posts a message to Twitter wall.
    * @param msg
    * @throws Exception
    */
   public static final void sendTweet(String msg) throws Exception {
      // Does nothing without a stored Twitter handle; otherwise builds a new Twitter instance per
      // call from the consumer key, secret and stored token, and any twitter4j failure propagates
      // through the throws clause.
      if (UIFacade.getTwitterHandle() != null) {
         AccessToken accessToken = new AccessToken(UIFacade.getTwitterHandle().getToken(),
                                                   UIFacade.getTwitterHandle().getSecret());
         Twitter twitter = new TwitterFactory().getInstance();

         twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
         twitter.setOAuthAccessToken(accessToken);
         twitter.updateStatus(msg);
      }
   }
   
   public void authTwitter(OnLoginListener listener) {
      //TODO Implement Twitter Authorization
   }

   public void signInTwitter(OnLoginListener listener) {
   }

   /**
    * Takes Facebook friend's ids from facebook object response.
    * 
    * @param context
    * @param object - response in a form <code>{"data": [ {"id": "1234567890"}, {"id": "234567891"}, {"id": "345678901"} ]}</code>
    */
   private void facebookFriendsProcess(Context context, String object) {
      try {
         JSONObject obj = new JSONObject(object);
         // getString returns the data array's JSON text, which is parsed again into a JSONArray.
         JSONArray arr = new JSONArray(obj.getString("data"));
         Log.d("EEEE", "eeee 2 " + arr);

         // Sized to the array, e.g. the three entries in the documented example give three ids;
         // any JSON error skips the store below, leaving the previously saved ids unchanged.
         String[] friends = new String[arr.length()];
         for (int i = 0; i < arr.length(); i++) {
            friends[i] = arr.getJSONObject(i).getString("id");
         }

         UIFacade.setFbFriendsUids(context, friends);

      } catch (JSONException e) {
         Log.w("Facebook", "JSON Error in response");
      }
   }

   /**
    * Needs all four of first_name, last_name, email and id; if any is missing, JSONException ends
    * the method before anything is stored or the server login is tried. Returns the friend when the
    * server login succeeds, else null.
    */
   private Friend facebookRequestProcess(String object) {
      try {
         JSONObject obj = new JSONObject(object);
         String firstName = obj.getString("first_name");
         String lastName = obj.getString("last_name");
         String email = obj.getString("email");
         String userId = obj.getString("id");

         Friend friend = new Friend();
         friend.setFirstName(firstName);
         friend.setLastName(lastName);
         friend.setEmail(email);
         friend.setFbUid(userId);

         // Saved in the static field before the server login, so ReloginFacebookTask can retry
         // with this Friend even when the login below fails.
         user = friend;

         SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActivity());
         // A blocking call; it runs on the background thread because this method is reached only
         // through FacebookTask.doInBackground.
         boolean isLogged = dao.loginFacebook(friend);

         if (isLogged) {
            return friend;
         }
      } catch (JSONException e) {
         Log.w("Facebook", "JSON Error in response");
      }
      return null;
   }

   private void initAquery() {
      if (mAQuery == null) {
         mAQuery = new AQuery(getActivity());
      }
   }

   /**
    * Expects {"ids":[...]}; getString turns each entry into text, so {"ids":[12,34]} gives
    * ["12","34"]. A missing or malformed ids array returns null, not an empty array.
    */
   private String[] getFriendsIds(JSONObject jsonObject) {
      String[] ids = null;
      try {
         JSONArray friendArr = jsonObject.getJSONArray("ids");
         ids = new String[friendArr.length()];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = friendArr.getString(i);
         }

      } catch (JSONException e) {
         e.printStackTrace();
         ids = null;
      }

      return ids;
   }

   /**
    * Runs facebookFriendsProcess off the UI thread; execute must be given the friends JSON as its
    * first argument.
    */
   public class FacebookFriendsTask extends AsyncTask<String, Void, Void> {
      Context context;

      public FacebookFriendsTask(Context context) {
         this.context = context;
      }

      @Override
      protected Void doInBackground(String... strings) {
         facebookFriendsProcess(context, strings[0]);
         return null;
      }
   }

   /**
    * Runs facebookRequestProcess in the background behind a progress dialog whose cancel-on-close
    * behaviour the caller chooses, then reports to mFacebookListener.
    */
   public class FacebookTask extends ProgressAsyncTask<String, Void, Friend> {

      public FacebookTask(Activity context, boolean cancelOnClose) {
         super(context, cancelOnClose);
      }

      @Override
      protected String getText() {
         // Uses the outer class's activity, not the context given to the constructor, for the
         // progress text.
         return getActivity().getString(R.string.loading);
      }

      @Override
      protected Friend doInBackground(String... strings) {
         return facebookRequestProcess(strings[0]);
      }

      @Override
      protected void onPostExecute(Friend friend) {
         // The listener hears the result on the UI thread, after the progress dialog is dismissed.
         super.onPostExecute(friend);
         if (friend != null) {
            mFacebookListener.onLoginSuccess(friend);
         } else {
            mFacebookListener.onLoginError();
         }
      }
   }

   /**
    * Success carries the Friend built from the Facebook user; error carries no detail.
    */
   public interface OnLoginListener {
      public void onLoginSuccess(Friend user);

      public void onLoginError();
   }

   public interface OnPermissionRemovedListener {
      public void onPermissionRemoved();
   }


   /**
    * Exactly one method is called per answered presence check.
    */
   public interface OnPermissionPresenceListener {
      public void onPermissionPresent();
      public void onPermissionAbsent();
   }

   /**
    * Retries the server login with the Friend stored by the last facebookRequestProcess, and
    * reports on the UI thread.
    */
   private class ReloginFacebookTask extends AsyncTask<Void, Void, Boolean> {
      @Override
      protected Boolean doInBackground(Void... voids) {
         SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActivity());
         boolean isLogged = dao.loginFacebook(user);
         return isLogged;
      }

      @Override
      protected void onPostExecute(Boolean isLogged) {
         // Auto-unboxed from the Boolean result of doInBackground.
         if (isLogged) {
            mFacebookListener.onLoginSuccess(user);
         } else {
            mFacebookListener.onLoginError();
         }
      }
   }
   /**
    * Needs the ActionBarActivity constructor: with only the plain Activity, mActivity is null, and
    * that exception, like any other here, is printed and turned into onLoginError on the same
    * listener.
    */
   public void signInTwitterDialog(OnLoginListener listener) {
           
      try {
         FragmentTransaction ft =  removeTwitterDialog();
         ft.addToBackStack(null);            
         
         // Create and show the dialog.
         TwitterDialogFragment twitterDialog = TwitterDialogFragment.newInstance(listener);
         twitterDialog.show(mActivity.getSupportFragmentManager(), TWITTER_DIALOG_TAG);
      } catch (Exception e){
         e.printStackTrace();    
         listener.onLoginError();
         
      }
   }

   /**
    * Uses a plain dialog built from the given context, so it does not depend on mActivity or a
    * fragment manager.
    */
   public void signInTwitterDialog(OnLoginListener listener, Context context) {
      TwitterDialog twitterDialog = TwitterDialog.newInstance(listener,context);
      twitterDialog.show();
   }
   
   /**
    * Throws if mActivity is null; otherwise returns an uncommitted transaction that already
    * removes any dialog under TWITTER_DIALOG_TAG.
    */
   private FragmentTransaction removeTwitterDialog() throws Exception {
      FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
      Fragment prev = mActivity
            .getSupportFragmentManager()
            .findFragmentByTag(TWITTER_DIALOG_TAG);
      if (prev != null) {
         ft.remove(prev);
      }
      return ft;
   }
}
