/*
 * Twitter sign-in dialog built around TwitterWebView. init sets up the window, then starts the web
 * sign-in at once. The web view reports back through onSuccess, onError or onCancel. Each outcome
 * dismisses the dialog and tells the AuthUtils.OnLoginListener. Only newInstance sets that
 * listener, and every outcome path, including user cancel, calls it.
 */
package fm.soundtracker.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;

import fm.soundtracker.R;
import fm.soundtracker.auth.TwitterHandle;
import fm.soundtracker.data.Friend;
import fm.soundtracker.util.AuthUtils;

import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterDialog extends Dialog implements
		TwitterWebView.TwitterLoginResponseListener {

	/**
	 * Callback URL given to the web view's sign-in.
	 */
	public static final String CALLBACK_URL = "twitter://cancel";
	/**
	 * Passed with CALLBACK_URL to signIn as its callback flag.
	 */
	public static final boolean DUMMY_CALLBACK_URL = true;

	private TwitterWebView mWebView;
	private AuthUtils.OnLoginListener loginListener;

	public TwitterDialog(Context context) {
		super(context);
		init(context);
	}

	public TwitterDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	protected TwitterDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	/**
	 * Order matters: the left-icon feature is requested before setContentView, and its drawable is
	 * set only after content exists.
	 */
	private void init(Context context) {

		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.sign_in_twitter);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.twitter_logo);
		setTitle(context.getString(R.string.btn_sign_in_with_twitter));
		setCancelable(true);

		mWebView = (TwitterWebView) findViewById(R.id.web_view);
		mWebView.requestFocus(View.FOCUS_DOWN);

		// Sign-in begins while the dialog is being built, before show().
		mWebView.signIn(AuthUtils.TWITTER_CONSUMER_KEY,
				AuthUtils.TWITTER_CONSUMER_SECRET, CALLBACK_URL,
				DUMMY_CALLBACK_URL, this);

		// A back press or outside cancel, and cancel() from onCancel below, all report a login
		// error before dismissing.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				loginListener.onLoginError();
				dialogInterface.dismiss();
			}
		});

	}

	/**
	 * Sets loginListener; the callbacks and cancel listener depend on it.
	 */
	public static TwitterDialog newInstance(AuthUtils.OnLoginListener loginListener, Context context) {
		TwitterDialog f = new TwitterDialog(context, getTheme());
		f.loginListener = loginListener;
		return f;
	}

	/**
	 * Holo dialog theme on Honeycomb and later, classic dialog theme before that.
	 */
	private static int getTheme() {

		int theme;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			theme = android.R.style.Theme_Dialog;
		else
			theme = android.R.style.Theme_Holo_Dialog;
		return theme;
	}

	@Override
	public void onSuccess(TwitterWebView view,
			AccessToken accessToken, User twitterUser) {
		if (twitterUser != null) {
			Friend user = new Friend();

			// Token and secret come from UIFacade's TwitterHandle, not from the accessToken
			// argument.
			TwitterHandle twitterHandle = UIFacade.getTwitterHandle();

			user.setTwitterSecret(twitterHandle.getSecret());
			user.setTwitterToken(twitterHandle.getToken());
			user.setTwUid(String.valueOf(twitterUser.getId()));
			user.setName(twitterUser.getName());
			// Splits on single spaces: "Ada King Lovelace" gives first name "Ada" and last name
			// "King", and the third word is dropped. "Cher" sets no last name.
			String[] name = twitterUser.getName().split(" ");
			user.setFirstName(name[0]);
			if (name.length>1) {
				user.setLastName(name[1]);
			}
			loginListener.onLoginSuccess(user);
			dismiss();
		} else {
			loginListener.onLoginError();
			dismiss();
		}

	}

	@Override
	public void onError(TwitterWebView view,
			TwitterWebView.TwitterResponse response) {
		loginListener.onLoginError();
		dismiss();
	}

	/**
	 * cancel() fires the cancel listener set in init, which reports the error and dismisses.
	 */
	@Override
	public void onCancel() {
		cancel();
	}

}
