/*
 * Base class for sign-in screens, driving Soundtracker, Facebook, Twitter and Google+ logins and
 * the steps that follow them. The sign-in methods record the chosen account type in mSettings,
 * creating it when it is null, then start an auth helper or a background task. Successful paths
 * end in initCurrentUser, which refreshes the user from SoundTrackerDAO, publishes it to the
 * application and UIFacade, merges profile counters and sends analytics. navigateUser then opens
 * the next screen and finishes the host activity. The background tasks call getActionBarActivity
 * and getString, so they rely on the fragment still being attached when they run.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerGooglePlusRegistrationActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Profile;
import fm.soundtracker.tasks.signin.SoundtrackerLoginViaFacebook;
import fm.soundtracker.tasks.signin.SoundtrackerLoginViaGooglePlus;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.AuthUtils;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.TwitterUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerConnection;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.io.ByteArrayOutputStream;

public abstract class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Uploads one bitmap as the profile picture off the UI thread, and skips a null first
     * argument. LoginSoundtrackerTask also calls uploadPhoto directly on its own background
     * thread, which is why the UI feedback goes through runOnUiThread.
     */
    protected class UploadPhotoTask extends AsyncTask<Bitmap, Void, Void>{
        @Override
        protected Void doInBackground(Bitmap... params) {
            if(params[0] != null){
                uploadPhoto(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param){

        }

        /**
         * Reports the upload to GA and FUtil first. It then scales the bitmap to 200x200 without
         * filtering, so the aspect ratio is not kept, encodes it as JPEG at quality 100 and posts
         * the bytes under the field name "image". On success the current user is read again from
         * the server and stored on the application; on failure a toast appears only while the
         * fragment is visible.
         */
        public void uploadPhoto(Bitmap pr) {
            GAUtil.uploadPhoto(getActionBarActivity(), null);
            FUtil.uploadImage();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(pr, 200, 200, false);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            try {
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // The scaled bitmap is recycled once its bytes have been copied out, before the
                // network call.
                scaledBitmap.recycle();

                boolean res = SoundTrackerDAO
                        .getInstance(getActionBarActivity()).uploadProfilePicture(
                                "image", byteArray);
                if (res) {
                    SoundTrackerApplication app = (SoundTrackerApplication) getActionBarActivity().getApplication();
                    Friend myFriend = app.getUser_2();
                    myFriend = SoundTrackerDAO.getInstance().getUserInfo(myFriend);
                    app.setUser(myFriend);
                } else {
                    if(isVisible()){
                        getActionBarActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // Running out of memory inside the try block shows the image-too-big message, but
                // only while the fragment is visible.
                if(isVisible()){
                    getActionBarActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.image_too_big),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        }
    }

    /**
     * Logs in with an email and a password passed as the two execute arguments. It can then upload
     * a profile picture on the same background thread.
     */
    protected class LoginSoundtrackerTask extends ProgressAsyncTask<String, Void, Boolean> {
        private boolean mHaveImage = false;

        public LoginSoundtrackerTask(Activity context) {
            super(context, true);
        }

        public LoginSoundtrackerTask(Activity context, boolean image) {
            super(context, true);
            // When true, doInBackground uploads mProfilePicture right after the login call,
            // whether or not the login succeeded.
            mHaveImage = image;
        }

        @Override
        protected String getText() {
            return getString(R.string.login);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the email and params[1] the password, in the order loginSoundtracker
            // passes them.
            Boolean isLogged = login(params[0], params[1]);
            if(mHaveImage){
                new UploadPhotoTask().uploadPhoto(mProfilePicture);
            }
            return isLogged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result); 
            if(result){
                // UIFacade.getUser() holds the user set by initCurrentUser during login, so this
                // navigates with the refreshed user rather than the credentials object.
                navigateUser(UIFacade.getUser());
            } else {
                Toast.makeText(getApplicationContext(), R.string.email_password_not_match,
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Background form of onLoginSuccess: it initializes the given user off the UI thread and then
     * navigates. navigateUser does not read its argument, so a null result from initCurrentUser
     * still navigates.
     */
    private class OnLoginSuccessTask extends AsyncTask<Friend, Void, Friend>{

        @Override
        protected Friend doInBackground(Friend... params) {
            Friend friend = params[0];
            return initCurrentUser(friend);
        }

        @Override
        protected void onPostExecute(Friend user) {
            navigateUser(user);
        }
    }

    /**
     * Picture to upload; LoginSoundtrackerTask reads it when it was created with image set to
     * true.
     */
    protected Bitmap mProfilePicture;
    /**
     * Saved login settings, shared with subclasses and handed to SoundTrackerLoginFragment;
     * several methods create them when they are null.
     */
    protected AppSettings mSettings;

    public LoginFragment(AppSettings appSett) {
        super();
        mSettings = appSett;
    }

    public LoginFragment() {
        super();

        // Any exception while building the settings here is caught and printed; the sign-in
        // methods create mSettings again if it is still null.
        try {
            if (mSettings == null) {
                mSettings = new AppSettings(getActionBarActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Initializes the logged-in user in the background and then navigates on.
     *
     * @param user
     */
    protected void onLoginSuccess(Friend user) {
        executeTask(new OnLoginSuccessTask(), user);
    }

    protected void signInFacebook() {

        // Shown as a cancelable, indeterminate spinner; it is dismissed at the end of this method
        // through runOnUiThread.
        final ProgressDialog progressDialog = ProgressDialog.show(getActionBarActivity(), "", getString(R.string.loading), true,
                true);

        if (mSettings == null) {
            mSettings = new AppSettings(getActionBarActivity());
        }

        FUtil.signInFacebook();

        mSettings.setLoginType(AppSettings.Account.facebook);
        try {
            // Any active Facebook session is closed and its token cleared, so the user goes
            // through a fresh Facebook login; failures here are only printed.
            Session s = Session.getActiveSession();
            if (s != null) {
                s.closeAndClearTokenInformation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AuthUtils authUtils = new AuthUtils(getActionBarActivity());
        authUtils.connectToFacebook(new AuthUtils.OnLoginListener() {

            @Override
            public void onLoginSuccess(Friend user) {
                // Two stages: the Facebook id is stored, then SoundtrackerLoginViaFacebook
                // exchanges the Facebook user for a Soundtracker account, and its success starts
                // InitUserTask.
                mSettings.setFacebookId(user.getFbUid());

                executeTask(new SoundtrackerLoginViaFacebook(getActionBarActivity(), true,
                        new AuthUtils.OnLoginListener() {

                            @Override
                            public void onLoginSuccess(Friend user) {
                                executeTask(new InitUserTask(getActionBarActivity()), user);
                                // The GA sign-in event needs the user's id, so it is sent only for
                                // a non-null user.
                                if (user != null) {
                                    GAUtil.sendFacebookSignIn(getActionBarActivity(), String.valueOf(user.getId()));
                                }
                            }

                            @Override
                            public void onLoginError() {
                                if(isVisible()) {
                                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        , user);
            }

            @Override
            public void onLoginError() {
                if(isVisible()) {
                    Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Dismissal is posted to the UI thread once connectToFacebook has been called, and happens
        // only if the dialog is still showing, since the user may have cancelled it.
        getActionBarActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    protected void loginTwitter() {

        if (mSettings == null) {
            mSettings = new AppSettings(getActionBarActivity());
        }


        // The Twitter logged-in flag is cleared before authorization and set again only by
        // LoginTwitterTask after the server login succeeds.
        mSettings.setTwitterLoggedIn(false);
        mSettings.setLoginType(AppSettings.Account.twitter);

        final AuthUtils authUtils = new AuthUtils(getActionBarActivity());
        authUtils.authTwitter(new AuthUtils.OnLoginListener() {

            @Override
            public void onLoginSuccess(Friend user) {
                mSettings.setTwitterId(user.getTwUid());

                loginTwitter(user);
            }

            @Override
            public void onLoginError() {
                // On an auth error the stored Twitter handle, if there is one, is de-authorized.
                if (UIFacade.getTwitterHandle() != null) {
                    UIFacade.getTwitterHandle().unauth(getApplicationContext());
                }
            }
        });

    }

    protected void loginSoundtracker() {
        if (mSettings == null) {
            mSettings = new AppSettings(getActionBarActivity());
        }

        mSettings.setLoginType(AppSettings.Account.soundtracker);
        // Uses the credentials saved in mSettings; the two strings become params[0] and params[1]
        // of LoginSoundtrackerTask.
        executeTask(new LoginSoundtrackerTask(getActionBarActivity()),
                mSettings.getSoundTrackerLogin(),
                mSettings.getSoundTrackerPassword());

    }

    protected void signInSoundtrackerScreen() {
        // Opens the email/password screen and hands it the same settings object, so values set
        // there land in these settings.
        SoundTrackerLoginFragment loginFragment = new SoundTrackerLoginFragment(mSettings);
        replaceTopFragment(loginFragment, true, "soundtracker_login");
    }

    /**
     * Wraps the credentials in a Friend that also carries any stored Twitter and Facebook ids,
     * then runs the blocking login below. It makes network calls, so it must run off the UI
     * thread, as in LoginSoundtrackerTask.
     */
    public boolean login(String userName, String password) {
        Friend user = createUser(userName, password);

        return login(user);
    }

    public void loginTwitter(Friend user) {
        // Cleared here and set to true only in LoginTwitterTask's success callback.
        mSettings.setTwitterLoggedIn(false);
        executeTask(new LoginTwitterTask(getActionBarActivity()), user);
    }

    class LoginTwitterTask extends ProgressAsyncTask<Friend, Void, Friend> {

        String msg = "";

        public LoginTwitterTask(Activity context) {
            super(context, true);
        }

        @Override
        protected String getText() {
            return getActionBarActivity().getString(R.string.loading);
        }

        @Override
        protected Friend doInBackground(Friend... params) {

            // A one-element array lets the anonymous listener hand its result back. user[0] is
            // read right after loginTwitter returns, so a user is returned only if the listener
            // ran before that return.
            final Friend user[] = new Friend[1];

            TwitterUtil.loginTwitter(params[0], new TwitterUtil.OnLoginListener() {

                @Override
                public void onLoginSuccess(Friend tmp_user) {
                    user[0] = initCurrentUser(tmp_user);
                    mSettings.setTwitterId(tmp_user.getTwUid());
                    mSettings.setTwitterLoggedIn(true);
                    GAUtil.sendTwitterSignIn(getActionBarActivity(), String.valueOf(user[0].getId()));
                }

                @Override
                public void onLoginFail(Friend userTmp) {
                    // msg is kept for the error toast in onPostExecute, and a new DAO session
                    // labelled with the failure is started.
                    msg = getString(R.string.email_password_not_match);
                    SoundTrackerDAO.getInstance(getApplicationContext()).newSession("Login failed");
                    Log.d(getClass().getName(), "Twitter login Fail");
                }

                @Override
                public void onLoginError(Exception pEx) {
                    msg = getString(R.string.email_password_not_match);
                    SoundTrackerDAO.getInstance(getApplicationContext()).newSession("Login error");
                    Log.d(getClass().getName(), "Twitter login Error");
                }
            });
            return user[0];
        }

        @Override
        protected void onPostExecute(Friend user) {
            super.onPostExecute(user);
            if (user != null) {
                navigateUser(user);
            } else {
                // The activity may be gone by now, so the toast is skipped when it is null; msg is
                // empty unless a failure callback ran.
                if(getActionBarActivity() != null)
                    CustomToast.show(getActionBarActivity(), getActionBarActivity().getString(R.string.error) + "\n" + msg);
            }

        }
    }

    private static final int REQUEST_CODE_RESOLVE_ERR = 123;
    private Dialog mConnectionProgressDialog;
    private ConnectionResult mConnectionResult;

    /**
     * Runs initCurrentUser for a user already authenticated by the Facebook or Google+ login task
     * while showing progress. It then navigates, or shows an error toast when the result is null.
     */
    class InitUserTask extends
            ProgressAsyncTask<Friend, Void, Friend> {

        String msg = "";

        public InitUserTask(Activity context) {
            super(context, true);
        }

        @Override
        protected String getText() {
            return getActionBarActivity().getString(R.string.loading);
        }

        @Override
        protected Friend doInBackground(Friend... params) {
            return initCurrentUser(params[0]);
        }

        @Override
        protected void onPostExecute(Friend user) {
            super.onPostExecute(user);
            if (user != null) {
                navigateUser(user);
            } else {
                if(getActionBarActivity() != null) {
                    CustomToast.show(getActionBarActivity(), getActionBarActivity().getString(R.string.error));
                }
            }
        }
    }

    /**
     * Picks the next screen. When getSignUpStatus is false, the status is saved and news opens;
     * otherwise, if a music service and a station are both present, news and then the player open;
     * otherwise only news opens. The host activity is finished in every branch, and the user
     * argument is not read.
     */
    protected void navigateUser(Friend user) {
        SoundTrackerDAO.getInstance(getApplicationContext());
        if (!SoundTrackerDAO.getInstance().getSignUpStatus(getApplicationContext())) {
            SoundTrackerDAO.getInstance().saveSignUpStatus(getApplicationContext());

            Navigator.showNews(getActionBarActivity());
        } else {
            if(UIFacade.getMusicService() != null && UIFacade.getStation() != null){
                // finish is called before the two Navigator calls, which still use this activity
                // as their context; the return skips the finish at the end.
                getActionBarActivity().finish();
                Navigator.showNews(getActionBarActivity());
                Navigator.showPlayer(getActionBarActivity(), true);
                return;
            } else {
                Navigator.showNews(getActionBarActivity());
            }
        }
        getActionBarActivity().finish();
    }

    /**
     * Refreshes the user from the server, stores it on the application and in UIFacade, copies
     * gender, mood and follower counts from the profile into it, marks mSettings logged in and
     * sends GA and Mixpanel sign-in data. It returns the same Friend it stored, or null if storing
     * it, merging the profile or the Mixpanel step throws. It blocks on network calls, so it runs
     * in background tasks.
     */
    protected Friend initCurrentUser(Friend user) {
        try {

                Log.d("initCurrentUser", "-----initCurrentUser1 ");
                // If this throws a NullPointerException, the catch below keeps the passed-in user
                // and carries on with it.
                user = SoundTrackerDAO.getInstance().getUserInfo(user);
                Log.d("initCurrentUser", "-----initCurrentUser2 ");

                /**
                 * Track to GA soundtracker sign-in
                 */
                if (mSettings.getLoginType().equals(AppSettings.Account.soundtracker)) {
                    // Only Soundtracker logins are tracked here; the Facebook, Twitter and Google+
                    // paths send their own GA sign-in events.
                    GAUtil.sendSoundtrackerSignIn(getActionBarActivity(), String.valueOf(user.getId()));
                }

        } catch (NullPointerException e) {
            /**
             * Track to GA soundtracker sign-in
             */
            if (user != null)
                GAUtil.sendSoundtrackerSignIn(getActionBarActivity(), String.valueOf(user.getId()));
            // A NullPointerException from getUserInfo or the login-type check still sends the GA
            // sign-in event when a user is at hand, then processing continues.
            e.printStackTrace();
        }
        Friend result = null;
        try {
            SoundTrackerApplication app = (SoundTrackerApplication) getActionBarActivity().getApplication();
            app.setUser(user);
            // result is the same object as user, so the profile fields set below also change what
            // the application and UIFacade hold.
            result = user;
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        Profile cur_user = SoundTrackerDAO.getInstance().getProfile(user.getId());
        try {
            UIFacade.setUser(user);
            if (result != null) {
                result.setGender(cur_user.getGender());
                result.setMood(cur_user.getMood());
                result.setNumFollowers(cur_user.getNumFollowers());
                result.setNumFollowing(cur_user.getNumFollowing());

                // The following count is also stored in the application's shared data container.
                SoundTrackerApplication.getDataContainer().setFollowingCount(cur_user.getNumFollowing());
                mSettings.setLoggedIn(true);


                GAUtil.initUserId(result);
                GAUtil.initLogState();
                GAUtil.FIND_FRIENDS_LAUNCH_FLAG = true;
                GAUtil.findFriendsLaunch(getApplicationContext(), result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            // The profile's values are saved before the check; only when
            // registrationConditionSatisfied passes are a Mixpanel profile and a sign-in event
            // created.
            MixpanelUtil.saveRegistrationConditionParameters(cur_user);

            if (MixpanelUtil.registrationConditionSatisfied()) {
                MixpanelUtil.createUserProfile(result, cur_user);
                MixpanelUtil.trackSignIn(mSettings.getLoginType(), result.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }


    /**
     * Builds the credential object sent to loginUser: the email and password plus the Twitter and
     * Facebook ids remembered in mSettings.
     */
    protected Friend createUser(String userName, String password) {
        Friend user = new Friend();
        user.setEmail(userName);
        user.setPassword(password);
        user.setTwUid(mSettings.getTwitterId());
        user.setFbUid(mSettings.getFacebookId());
        return user;
    }

    protected boolean login(Friend user) {
        boolean loggedIn = false;
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());

        // A new connection is placed in the DAO's static field before each login attempt,
        // replacing the previous one.
        SoundTrackerDAO.sConnection = new SoundTrackerConnection(getApplicationContext());
        try {
            // The return value depends only on loginUser, and exceptions are printed and reported
            // as false; initCurrentUser runs here on the calling thread for its effects on the
            // application and UIFacade.
            if (dao.loginUser(user)) {
                initCurrentUser(user);
                loggedIn = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return loggedIn;
    }

    /**
     * Clears a field's hint when it gains focus; the listener casts its view to EditText, so
     * attach it only to EditText fields.
     */
    protected View.OnFocusChangeListener getOnFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) v).setHint("");
                }
            }
        };
    }

    /**
     * Shows the Twitter sign-in dialog. On success the Twitter id is saved and
     * loginTwitter(Friend) finishes the server login; errors are ignored here.
     */
    public void signInTwitterDialog() {
        if (mSettings == null) {
            mSettings = new AppSettings(getActionBarActivity());
        }

        mSettings.setLoginType(AppSettings.Account.twitter);

        final AuthUtils.OnLoginListener authUtilsListener = new AuthUtils.OnLoginListener() {

            @Override
            public void onLoginSuccess(Friend user) {
                mSettings.setTwitterId(user.getTwUid());
                loginTwitter(user);
            }

            @Override
            public void onLoginError() {

            }

        };
        AuthUtils authUtils = new AuthUtils(getActionBarActivity());
        authUtils.signInTwitterDialog(authUtilsListener);
    }

    /**
     * Marks Google+ as the login type and starts the registration activity; its result arrives in
     * onActivityResult under REQUEST_CODE_SIGNIN_GOOGLE_PLUS.
     */
    public void signInGooglePlus() {
        //// GOOGLE PLUS ////
        if (mSettings == null) {
            mSettings = new AppSettings(getActionBarActivity());
        }

        mSettings.setLoginType(AppSettings.Account.google_plus);

        Intent signinGooglePlusIntent = new Intent(getApplicationContext(),
                SoundTrackerGooglePlusRegistrationActivity.class);
        startActivityForResult(signinGooglePlusIntent, REQUEST_CODE_SIGNIN_GOOGLE_PLUS);
    }

    /**
     * Request code matched in onActivityResult; any other code, or a result that is not OK, is
     * ignored there.
     */
    private static final int REQUEST_CODE_SIGNIN_GOOGLE_PLUS = 333;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //GOOGLE PLUS LOGIN//
        if (requestCode == REQUEST_CODE_SIGNIN_GOOGLE_PLUS
                && resultCode == Activity.RESULT_OK) {
            Log.d("signInGooglePlus", "OKKKK");
            if (mSettings == null) {
                mSettings = new AppSettings(getActionBarActivity());
            }

            // The registration activity returns the Google+ user as the Parcelable extra "user";
            // its Google+ id is saved before the Soundtracker login.
            Friend user = data.getParcelableExtra("user");

            // store Google+ login settings
            mSettings.setGooglePlusId(user.getGooglePlusUid());
            mSettings.setGooglePlusLoggedIn(true);

            // As in the Facebook path, the Google+ user is exchanged for a Soundtracker account
            // and InitUserTask completes the login. The listener's user parameter shadows the
            // outer one and is whatever the login task reports.
            executeTask(new SoundtrackerLoginViaGooglePlus(getActionBarActivity(), true,
                            new AuthUtils.OnLoginListener() {
                                @Override
                                public void onLoginSuccess(Friend user) {
                                    executeTask(new InitUserTask(getActionBarActivity()), user);
                                    if (user != null) {
                                        GAUtil.sendGooglePlusSignIn(getActionBarActivity(), String.valueOf(user.getId()));
                                    }
                                }

                                @Override
                                public void onLoginError() {
                                    if(isVisible()) {
                                        Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                    , user);
        }
    }

}
