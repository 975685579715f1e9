/*
 * Login screen for SoundTracker accounts built on LoginFragment and retained across configuration
 * changes. onCreateView inflates the form, sends all five buttons to onClick, and fills in email
 * and password from AppSettings when a login is saved. onClick starts Facebook or SoundTracker
 * sign-in, saving the typed credentials before the latter, opens the forgot-password activity or
 * the sign-up fragment, or counts taps on the server switcher.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerForgotPasswordActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.webservices.connectivity.SoundTrackerConnection;

public class SoundTrackerLoginFragment extends LoginFragment {
    public static final String TAG = "soundtracker_login";
    /**
     * Switcher taps since the last server change; it stays between 0 and 3.
     */
    int countTaps = 0;

    /**
     * Android needs a public no-argument constructor to recreate fragments; on this path mSettings
     * is created later in onCreateView.
     */
    public SoundTrackerLoginFragment() {
    }

    public SoundTrackerLoginFragment(AppSettings settings) {
        super(settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps mSettings and countTaps across configuration changes such as rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_soundtracker, container, false);
        // AQuery is recycled onto the new root so the id lookups below search this view.
        AQuery aq = getAquery().recycle(v);
        aq.id(R.id.login_facebook).clicked(this);
        aq.id(R.id.login_soundtracker).clicked(this);
        aq.id(R.id.forgot_password).clicked(this);
        aq.id(R.id.sign_up_soundtracker).clicked(this);
        aq.id(R.id.server_switcher).clicked(this);
        aq.id(R.id.email).getEditText().setOnFocusChangeListener(getOnFocusChangeListener());
        aq.id(R.id.password).getEditText().setOnFocusChangeListener(getOnFocusChangeListener());
        // Covers the no-argument constructor, where no settings were passed in.
        if (mSettings == null){
            mSettings = new AppSettings(getActionBarActivity());
        }
        // An empty saved login leaves the form blank; otherwise both the email and the stored
        // password are filled in.
        if (mSettings.getSoundTrackerLogin().length() != 0){
            aq.id(R.id.email).getEditText().setText(mSettings.getSoundTrackerLogin());
            aq.id(R.id.password).getEditText().setText(mSettings.getSoundTrackerPassword());
        }
        // When the login button gains focus, the soft keyboard is hidden using that button's
        // window token.
        aq.id(R.id.login_soundtracker).getButton().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                                         @Override
                                                                         public void onFocusChange(View v, boolean hasFocus) {
                                                                             if (hasFocus){
                                                                                 InputMethodManager imm = (InputMethodManager) getActionBarActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                                 imm.hideSoftInputFromWindow(aq.id(R.id.login_soundtracker).getButton().getWindowToken(), 0 );
                                                                             }
                                                                         }

        }
        );
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_facebook:
                this.signInFacebook();
                break;
            case R.id.login_soundtracker:
                // The typed email and password are saved before login starts, so they fill the
                // form next time.
                mSettings.setSoundTrackerLogin(mAquery.id(R.id.email).getEditable().toString());
                mSettings.setSoundTrackerPassword(mAquery.id(R.id.password).getEditable().toString());
                this.loginSoundtracker();
                break;
            case R.id.server_switcher:
                // every fourth tap toggles between the stage and production servers
                if (countTaps == 3){
                    countTaps = 0;
                    // The direction comes from mSettings.isProduction(), and the toast names the
                    // server just chosen: a production setting switches to Stage.
                    if (mSettings.isProduction()){
                        SoundTrackerConnection.setActiveServer(false);
                        CustomToast.show(getActionBarActivity(),"Stage");
                    }else{
                        SoundTrackerConnection.setActiveServer(true);
                        CustomToast.show(getActionBarActivity(), "Production");
                    }
                } else{
                    countTaps++;
                }
                break;
            case R.id.forgot_password:
                Intent myIntent = new Intent(this.getActionBarActivity(), SoundTrackerForgotPasswordActivity.class);
                this.startActivity(myIntent);
                break;
            case R.id.sign_up_soundtracker:
                // Passes the same settings object to the sign-up fragment and animates the
                // replacement.
                this.replaceTopFragment(new SoundtrackerUserDataFragment(mSettings), true, "soundtracker_signup");
                break;
        }
    }
}
