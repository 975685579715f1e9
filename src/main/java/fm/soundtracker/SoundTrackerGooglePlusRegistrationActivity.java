/*
 * Signs the user in through a PlusClientFragment, then fetches an auth code on a background task
 * and hands the user's profile back to the calling activity. The first onResume starts sign-in.
 * onSignedIn stores the current person and account name and starts AuthTask. AuthTask's
 * onPostExecute either builds a Friend and finishes with RESULT_OK, or signs out. When the token
 * request needs user consent, the consent screen's result arrives in onActivityResult, which
 * restarts the task; mAuthTask is the shared handle that gets cancelled there and on destroy.
 */
package fm.soundtracker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.PlusClientFragment;

import java.io.IOException;

public class SoundTrackerGooglePlusRegistrationActivity extends SoundTrackerBaseActivity implements PlusClientFragment.OnSignInListener {

	/**
	 * Used both to start the consent intent inside AuthTask and to match its result in
	 * onActivityResult.
	 */
	private static final int REQUEST_AUTHORIZATION = 8889;

	public final static int REQUEST_CODE_PLUS_CLIENT_FRAGMENT = 0;
	private AsyncTask<Object, Void, String> mAuthTask;
	protected SignInButton mSignInButton;
	protected View.OnClickListener mPendingClick;
	protected View mPendingView;

	protected PlusClientFragment mPlus;
	protected Person mPlusPerson;
	protected String personEmail = "";
	/**
	 * Lets only the first onResume start sign-in, so returning from the consent screen or the
	 * fragment's own screens does not start it again.
	 */
	private boolean firstLaunch = true;

	public static final String TAG = "SoundTrackerGooglePlusRegistrationActivity";

	/**
	 * The "oauth2:server:client_id:...:api_scope:" form asks getToken for a code meant for a
	 * server, with the same two scopes as SCOPES joined by a space.
	 */
	public static final String SCOPE_STRING = "oauth2:server:client_id:"+
            "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"+
			":api_scope:"+ "https://www.googleapis.com/auth/plus.login" +" "+ "https://www.googleapis.com/auth/userinfo.email";


	public static final String[] SCOPES = new String[]{
        	"https://www.googleapis.com/auth/plus.login",
        	"https://www.googleapis.com/auth/userinfo.email"};


	public static final String[] VISIBLE_ACTIVITIES = new String[]{
	    "http://schemas.google.com/AddActivity",
	    "http://schemas.google.com/ReviewActivity"};


    /***
     * 	Lifecycle
     *
     */
    @Override
    public void onCreate(Bundle bundle) {
    	
    	super.onCreate(bundle);

    	getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Created here so the fragment exists before onResume calls signIn on it.
		mPlus = PlusClientFragment.getPlusClientFragment(this,
				SCOPES, VISIBLE_ACTIVITIES);
    }
	
   @Override
    protected void onResume() {
    	
           super.onResume();
           if(firstLaunch){
               mPlus.signIn(0);
           }
           firstLaunch = false;
   }

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		
		// A task that hit the consent screen returned a null code, so it is replaced with a fresh
		// one; with no task yet, signing in again leads to onSignedIn creating it.
		if (requestCode == REQUEST_AUTHORIZATION && responseCode == RESULT_OK) {
			if (mAuthTask != null) {
				Log.d(TAG, TAG+" onActivityResult 21");
				mAuthTask.cancel(true);
	            mAuthTask = new AuthTask().execute();
			} else {
				Log.d(TAG, TAG+" onActivityResult 22");
				mPlus.signIn(0);
			}
			Log.d(TAG, TAG+" onActivityResult 23");
		}

		// Applies to any request code, including the fragment's own, so a cancel anywhere shows
		// the error and finishes.
		if (responseCode == RESULT_CANCELED) {
			showError();
		}

		// Forwarded after this activity's own handling so the fragment can finish its own
		// resolution flow.
		mPlus.handleOnActivityResult(requestCode, responseCode, intent);
	}


	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so no result is set on a destroyed activity.
		resetTaskState();
	}



    /**
     * 	Functions
     *
     */
    public void onSignedIn(PlusClient plusClient) {
        if (plusClient.isConnected()) {
        	mPlusPerson = plusClient.getCurrentPerson();
        	personEmail = plusClient.getAccountName();
            // Kept so onActivityResult and onDestroy can cancel it.
            mAuthTask = new AuthTask().execute();
        }
    }

    public void onSignInFailed() {
        update();
    }
    
	public void update() {
        // Update the UI depending on whether the user is signed in.
        supportInvalidateOptionsMenu();
	}

    /**
     * Runs a click deferred until sign-in, then clears both fields so it runs only once.
     */
    protected void executePendingActions() {
        if (mPendingClick != null) {
            mPendingClick.onClick(mPendingView);
            mPendingClick = null;
            mPendingView = null;
        }
    }	


	/**
	 * Returns true only when already authenticated; otherwise it starts sign-in and returns false,
	 * leaving the caller to retry.
	 */
	protected boolean requireSignIn()
    {
        boolean ret = false;
        if(!mPlus.isAuthenticated())
        	mPlus.signIn(0);
        else
        	ret = true;
        return ret;
    }
	
	protected void resetTaskState() {
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
			mAuthTask = null;
		}
	}



	/**
	 * 	A class to perform the authorization request in background and
	 * 	then finish the current task redirection.
	 *
	 */
	private class AuthTask extends AsyncTask<Object, Void, String> {

		private boolean mFailed = false;

		@Override
		protected String doInBackground(Object... arg0) {
			String code = null;
            try {
            	Log.d(TAG, TAG+" onConnected 3 ->code REQUESTED");
    			// Called on the background thread because getToken blocks on the network.
    			code = GoogleAuthUtil.getToken(SoundTrackerGooglePlusRegistrationActivity.this, personEmail, SCOPE_STRING);
    			Log.d(TAG, TAG+" onConnected 4 ->code OK");
            } catch (IOException transientEx) {
            	// network or server error
            	transientEx.printStackTrace();
            	mFailed = true;
            } catch (UserRecoverableAuthException e) {
                // Recover
            	startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (GoogleAuthException authEx) {
            	authEx.printStackTrace();
            	mFailed = true;
            } catch (Exception e) {
            	e.printStackTrace();
                throw new RuntimeException(e);
            }
            // After the consent screen is started, code is null and mFailed stays false, so
            // onPostExecute signs out without an error and waits for onActivityResult.
            return code;
		}
		
		@Override
		protected void onPostExecute(String code) {
			// Needs the code, the person and a non-empty email; for example, a null person with a
			// valid code still takes the sign-out branch.
			if (code != null && mPlusPerson != null && !TextUtils.isEmpty(personEmail)) {
				Log.d(TAG, TAG+" onConnected 5");
    			Log.d(TAG, TAG+" id: "+mPlusPerson.getId());
    			Log.d(TAG, TAG+" displayname: "+mPlusPerson.getDisplayName());
    			Log.d(TAG, TAG+" name: "+mPlusPerson.getName());
    			Log.d(TAG, TAG+" token received");

				Friend user = new Friend();
				user.setGooglePlusToken(code);
				user.setEmail(personEmail);
				user.setGooglePlusUid(mPlusPerson.getId());
				user.setName(mPlusPerson.getDisplayName());
				user.setFirstName(mPlusPerson.getName().getGivenName());
				user.setLastName(mPlusPerson.getName().getFamilyName());
				loginGooglePlusSuccess(user);
			} else {
				// Signs out on every failure but shows the error only for network or auth
				// failures, not for a pending consent.
				mPlus.signOut();
				if (mFailed) {
					showError();
				}
			}
		}
	}


	private void loginGooglePlusSuccess(final Friend user) {
		String text = "id: " + user.getGooglePlusUid() + "\nmail: " + user.getEmail();
		Log.d("loginGooglePlus", text);
		
		Intent intent =  new Intent();
		// putExtra requires Friend to be Parcelable or Serializable for this to compile.
		intent.putExtra("user", user);
		setResult(RESULT_OK,intent);
		finish();
	}

	
	private void showError() {
		Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		// Clearing the default account before disconnecting makes the next sign-in ask for an
		// account again.
		if (mPlus != null && mPlus.getClient() != null && mPlus.getClient().isConnected()) {
			mPlus.getClient().clearDefaultAccount();
			mPlus.getClient().disconnect();
		}
		
		finish();
	}	
}
