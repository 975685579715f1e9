/*
 * Shows Twitter sign-in in a dialog that wraps a TwitterWebView. The web view is taken from the
 * inflated layout in onCreateDialog, and sign-in starts in onResume, which runs later. Each result
 * callback reports to the OnLoginListener, with success building a Friend and error or cancel
 * calling onLoginError, and every callback then dismisses the dialog. The listener is set only
 * through newInstance, so it is null after the system recreates the fragment, and the callbacks
 * then just dismiss.
 */
package fm.soundtracker.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import fm.soundtracker.R;
import fm.soundtracker.auth.TwitterHandle;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.TwitterWebView;
import fm.soundtracker.util.AuthUtils;

import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterDialogFragment extends DialogFragment implements TwitterWebView.TwitterLoginResponseListener {
    private TwitterWebView mWebView;

    public static final boolean DUMMY_CALLBACK_URL = true;
    /**
     * Passed to signIn together with DUMMY_CALLBACK_URL.
     */
    public static final String CALLBACK_URL = "twitter://cancel";
    private AuthUtils.OnLoginListener loginListener;

    public static TwitterDialogFragment newInstance(AuthUtils.OnLoginListener loginListener) {
        TwitterDialogFragment f = new TwitterDialogFragment();
        // The listener is held in a field and isn't saved in the arguments.
        f.loginListener = loginListener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int theme;
        // Before Honeycomb the plain dialog theme is used, and the Holo dialog theme from then on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Dialog;
        } else {
            theme = android.R.style.Theme_Holo_Dialog;
        }
        setStyle(STYLE_NORMAL, theme);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and relies on mWebView having been set by onCreateDialog.
        mWebView.signIn(AuthUtils.TWITTER_CONSUMER_KEY, AuthUtils.TWITTER_CONSUMER_SECRET, CALLBACK_URL, DUMMY_CALLBACK_URL, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.sign_in_twitter, null);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.twitter_logo)
                .setTitle(R.string.btn_sign_in_with_twitter)
                .setView(view).create();
        mWebView = (TwitterWebView) view.findViewById(R.id.web_view);
        mWebView.requestFocus(View.FOCUS_DOWN);
        return dialog;
    }

    @Override
    public void onSuccess(TwitterWebView view, AccessToken accessToken, User twitterUser) {
        // A null user is reported as a login error.
        if (twitterUser != null) {
            Friend user = new Friend();
            TwitterHandle twitterHandle = TwitterHandle.getInstance(getActivity());
            // The token and secret are read from TwitterHandle and not from the accessToken
            // argument.
            user.setTwitterSecret(twitterHandle.getSecret());
            user.setTwitterToken(twitterHandle.getToken());
            user.setTwUid(String.valueOf(twitterUser.getId()));
            user.setName(twitterUser.getName());
            // The name is split on single spaces, so "Ann Marie Lee" gives first name Ann and last
            // name Marie, and later words are dropped.
            String[] name = twitterUser.getName().split(" ");
            user.setFirstName(name[0]);
            if (name.length > 1) {
                user.setLastName(name[1]);
            }
            if (loginListener != null) {
                loginListener.onLoginSuccess(user);
            }
        } else if (loginListener != null) {
            loginListener.onLoginError();
        }
        dismiss();
    }

    @Override
    public void onError(TwitterWebView view, TwitterWebView.TwitterResponse response) {
        if (loginListener != null) {
            loginListener.onLoginError();
        }
        dismiss();
    }

    @Override
    public void onCancel() {
        if (loginListener != null) {
            loginListener.onLoginError();
        }
        dismiss();
    }
}
