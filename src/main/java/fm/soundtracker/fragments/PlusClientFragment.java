/*
 * Keeps one Google+ client per activity in a retained fragment with no UI, found under TAG, and
 * turns the client's connection callbacks into onSignedIn or onSignInFailed on the host activity.
 * signIn stores a request code and connects; a failure that has a resolution starts that
 * resolution under the same code, and the activity must pass its onActivityResult to
 * handleOnActivityResult, where an OK result reconnects and any other result reports failure.
 * mRequestCode is -1 whenever no sign-in is pending.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

/**
 * Headless, retained fragment that holds the Google+ client of its activity and runs the sign-in,
 * including the resolution the user confirms. The activity implements OnSignInListener.
 */
public class PlusClientFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	public static final String TAG = "PlusClientFragment";

	/**
	 * Argument keys under which the scopes and visible activities reach onCreate, where the client
	 * is built.
	 */
	private static final String ARG_SCOPES = "scopes";
	private static final String ARG_VISIBLE_ACTIVITIES = "visibleActivities";

	public interface OnSignInListener {
		void onSignedIn(PlusClient plusClient);

		void onSignInFailed();
	}

	private PlusClient mPlusClient;
	/** Request code of the running sign-in, or -1 when none runs. */
	private int mRequestCode = -1;

	/**
	 * Returns the activity's fragment, adding one the first time.
	 */
	public static PlusClientFragment getPlusClientFragment(FragmentActivity activity, String[] scopes,
			String[] visibleActivities) {
		// Checked up front because every sign-in outcome is reported by casting the activity to
		// OnSignInListener.
		if (!(activity instanceof OnSignInListener)) {
			throw new IllegalArgumentException("The activity must implement OnSignInListener");
		}
		// Reuses the fragment already added under TAG; the arguments given on a later call are
		// ignored.
		PlusClientFragment fragment = (PlusClientFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new PlusClientFragment();
			Bundle args = new Bundle();
			args.putStringArray(ARG_SCOPES, scopes);
			args.putStringArray(ARG_VISIBLE_ACTIVITIES, visibleActivities);
			fragment.setArguments(args);
			// Added without a view; the client is only built later, in onCreate, once the
			// transaction has run.
			activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commit();
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so the client and a pending request code survive a configuration change of the
		// activity.
		setRetainInstance(true);
		// This fragment serves as both the connection callback and the failure listener of the
		// client.
		PlusClient.Builder builder = new PlusClient.Builder(getActivity(), this, this);
		Bundle args = getArguments();
		if (args != null) {
			String[] scopes = args.getStringArray(ARG_SCOPES);
			String[] visibleActivities = args.getStringArray(ARG_VISIBLE_ACTIVITIES);
			if (scopes != null) {
				builder.setScopes(scopes);
			}
			if (visibleActivities != null) {
				builder.setVisibleActivities(visibleActivities);
			}
		}
		mPlusClient = builder.build();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disconnects only an open connection when the fragment is finally destroyed.
		if (mPlusClient.isConnected()) {
			mPlusClient.disconnect();
		}
	}

	public void signIn(int requestCode) {
		// Stored before connecting, so that onConnectionFailed can start a resolution under this
		// code and handleOnActivityResult can recognise its result.
		mRequestCode = requestCode;
		if (mPlusClient.isConnected()) {
			// Already connected: reports success at once instead of waiting for a callback that
			// will not come.
			onConnected(null);
		} else {
			mPlusClient.connect();
		}
	}

	public void signOut() {
		// Clears the pending code, so a failure arriving later is reported instead of being
		// resolved.
		mRequestCode = -1;
		if (mPlusClient.isConnected()) {
			// Clears the default account before disconnecting, so the next sign-in does not
			// silently reuse the same account.
			mPlusClient.clearDefaultAccount();
			mPlusClient.disconnect();
		}
	}

	public boolean isAuthenticated() {
		return mPlusClient.isConnected();
	}

	public PlusClient getClient() {
		return mPlusClient;
	}

	/**
	 * Takes the result of the resolution this fragment started; returns false for other requests.
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a pending request with a matching code is handled; other requests go back to the
		// activity's own handling.
		if (mRequestCode == -1 || requestCode != mRequestCode) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			// The user resolved the problem, so the client connects again and onConnected or
			// onConnectionFailed reports the outcome.
			mPlusClient.connect();
		} else {
			mRequestCode = -1;
			notifyFailed();
		}
		return true;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The sign-in is over, so later failures are no longer treated as part of it.
		mRequestCode = -1;
		if (getActivity() instanceof OnSignInListener) {
			((OnSignInListener) getActivity()).onSignedIn(mPlusClient);
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A resolution is started only while a sign-in is pending, a resolution exists and the
		// fragment is attached; the return leaves mRequestCode set so the result can be matched
		// later.
		if (mRequestCode != -1 && result.hasResolution() && getActivity() != null) {
			try {
				result.startResolutionForResult(getActivity(), mRequestCode);
				return;
			} catch (IntentSender.SendIntentException e) {
				// If the resolution cannot be started, control falls through and the sign-in is
				// reported as failed.
				e.printStackTrace();
			}
		}
		mRequestCode = -1;
		notifyFailed();
	}

	private void notifyFailed() {
		// instanceof is false for a null activity, so a detached fragment tells no one.
		if (getActivity() instanceof OnSignInListener) {
			((OnSignInListener) getActivity()).onSignInFailed();
		}
	}
}
