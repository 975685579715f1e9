/*
 * Lets the user pick a sign-in method or skip sign-in. The layout shows one of two button groups,
 * depending on whether Google Play services is available, and only the first group has the Google+
 * button. onClick records the choice through FUtil and then calls the matching sign-in method
 * inherited from LoginFragment. The instance is retained across configuration changes.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.util.FUtil;

public class LoginChooserFragment extends LoginFragment {

    public static final String TAG = "login_chooser";

    /**
     * Context of the parent view, captured in onCreateView; it stays null when the view is
     * inflated without a container.
     */
    public Context mContext;

    /**
     * Passes the settings to LoginFragment, which keeps them in mSettings for the sign-in flows.
     */
    public LoginChooserFragment(AppSettings mySett) {
        super(mySett);

    }

    public LoginChooserFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the fragment and its fields survive configuration changes such as rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mMainLayout = inflater.inflate(R.layout.choose_login, container, false);

        if (container != null) {
            mContext = container.getContext();
        }

        // The skip button is wired in both layouts; which other buttons are wired depends on Play
        // services.
        initButton(R.id.skip_button, mMainLayout);
        //ACTUAL LAYOUT WITH GOOGLE PLUS BUTTON
        if (GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(getActivity()) ==
                ConnectionResult.SUCCESS) {
            // With Play services available, the default button group, including Google+, is used
            // as it is.
            initButton(R.id.login_google_plus, mMainLayout);
            initButton(R.id.login_soundtracker, mMainLayout);
            initButton(R.id.login_twitter, mMainLayout);
            initButton(R.id.login_facebook, mMainLayout);

        }
        //LAYOUT WITHOUT GOOGLE PLUS BUTTON
        else {
            // Without Play services, the default group is hidden and a twin group without Google+
            // is shown; its buttons carry their own ids.
            mMainLayout.findViewById(R.id.login_buttons).setVisibility(View.GONE);
            mMainLayout.findViewById(R.id.login_buttons_without_google).setVisibility(View.VISIBLE);
            initButton(R.id.login_soundtracker_without_google, mMainLayout);
            initButton(R.id.login_twitter_without_google, mMainLayout);
            initButton(R.id.login_facebook_without_google, mMainLayout);
        }

        return mMainLayout;
    }

    /**
     * Sets this fragment as the click handler; ids absent from the layout are skipped instead of
     * failing.
     */
    private void initButton(int buttonId, View mMainLayout) {
        View button = mMainLayout.findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The two button groups share their handling: each empty case falls through to its
        // _without_google twin, so both ids run the same FUtil call and sign-in method.
        switch (v.getId()) {
            case R.id.skip_button: {
                //Skip login and open the root activity
                Intent intent;
                intent = new Intent(getActivity(), SoundTrackerRootActivity.class);
                intent.putExtra("skipLogin", true);
                // Clear-top together with new-task starts the root activity fresh with skipLogin
                // set to true, and the chooser's activity is then finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
            break;
            case R.id.login_google_plus: {
                FUtil.signInGooglePlus();
                signInGooglePlus();
            }
            break;
            case R.id.login_soundtracker: {
            }
            case R.id.login_soundtracker_without_google: {
                // Email/password sign-in opens the Soundtracker login screen rather than logging
                // in with saved credentials.
                FUtil.signInSoundtracker();
                signInSoundtrackerScreen();
            }
            break;
            case R.id.login_twitter: {
            }
            case R.id.login_twitter_without_google: {
                FUtil.signInTwitter();
                signInTwitterDialog();
            }
            break;
            case R.id.login_facebook: {
            }
            case R.id.login_facebook_without_google: {
                FUtil.signInFacebook();
                signInFacebook();
            }
            break;
            default:
                break;
        }
    }
}
