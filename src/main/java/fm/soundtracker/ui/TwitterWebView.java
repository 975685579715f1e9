/*
 * Runs a Twitter OAuth sign-in inside this WebView and reports the outcome to a listener. signIn
 * starts a TwitterOAuthTask, whose worker thread fetches a request token, has the UI thread load
 * the authorization page, then blocks until the nested WebViewClient sees the callback, a denial,
 * a page error or the interests page and wakes it. With the verifier taken from the callback URL,
 * the task gets an access token, stores a TwitterHandle in UIFacade and hands the token and user
 * to the listener. A progress dialog is shown while each page loads.
 */
package fm.soundtracker.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fm.soundtracker.R;
import fm.soundtracker.auth.TwitterHandle;
import fm.soundtracker.util.AuthUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterWebView extends WebView
{

	/**
	 * Gates every Log call here and also turns on the twitter4j.debug system property for each
	 * sign-in.
	 */
	public static final boolean debug = true;
	public static final String TAG = "TwitterWebView";
	private String mCallbackUrl;
	/**
	 * signIn stores the callback URL, dummy flag and listener here so that a task restarted from
	 * the interests page can be given the same values.
	 */
	private boolean dummyCallback;
	ProgressDialog progressDialog;
	TwitterLoginResponseListener mListener;

	/**
	 * Outcome handed to onPostExecute; SUCCESS goes to onSuccess and every other value goes to
	 * onError.
	 */
	public static enum TwitterResponse
	{
		SUCCESS,
		CANCELLED,
		REQUEST_TOKEN_ERROR,
		ACCESS_TOKEN_ERROR,
		AUTHORIZATION_ERROR,
	}

	public TwitterWebView(Context context)
	{
		super(context);

		initWebView(context);
	}

	public TwitterWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initWebView(context);
	}

	public TwitterWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initWebView(context);
	}

	/**
	 * Shared setup for all three constructors. JavaScript is enabled for the login page, and the
	 * cache is bypassed so each sign-in fetches fresh pages.
	 */
	private void initWebView(Context context)
	{
		WebSettings settings = getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(false);
		settings.setUseWideViewPort(true);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setScrollBarStyle(2);

		// Asks for focus on each press and release so text fields on the login page can take
		// keyboard input; returning false leaves the touch for the WebView to handle as usual.
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
	}

	/**
	 * Creates a new dialog only when none is showing, so the repeated onPageStarted calls of a
	 * redirect chain do not stack dialogs; any exception is printed and otherwise ignored.
	 */
	public void showProgress()
	{
		try {
			if ( progressDialog == null || !progressDialog.isShowing() )
				progressDialog = ProgressDialog.show( getContext(), getContext().getString( R.string.login ), getContext().getString( R.string.loading ) );
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void hideProgress()
	{
		try {
			if ( progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returning true lets the soft keyboard open for this view, which the login form needs.
	 */
	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	/**
	 * All string arguments and the listener are required; a null one throws
	 * IllegalArgumentException before any task starts. The arguments go to the task in the order
	 * that doInBackground unpacks them.
	 */
	public void signIn(String consumerKey, String consumerSecret, String callbackUrl, boolean dummyCallbackUrl, TwitterLoginResponseListener listener)
	{
		if (consumerKey == null || consumerSecret == null || callbackUrl == null || listener == null)
		{
			throw new IllegalArgumentException();
		}

		this.mCallbackUrl = callbackUrl;
		this.dummyCallback = dummyCallbackUrl;
		this.mListener = listener;
		TwitterOAuthTask task = new TwitterOAuthTask();
		executeTask(task, consumerKey, consumerSecret, this.mCallbackUrl, this.dummyCallback, listener);
	}

	/**
	 * One sign-in attempt. doInBackground runs on a worker thread and blocks in
	 * waitForAuthorization, while the WebViewClient methods run on the UI thread and write
	 * verifier and authorizationDone, which is why those two fields are volatile.
	 */
	private class TwitterOAuthTask extends AsyncTask<Object, Void, TwitterResponse>
	{

		private Twitter twitter;
		private RequestToken requestToken;
		private volatile String verifier;
		private AccessToken accessToken;
		private boolean dummyCallbackUrl;
		private User twitterUser = null;

		private volatile boolean authorizationDone;

		private String callbackUrl;

		private TwitterLoginResponseListener listener;

		@Override
		protected void onPreExecute()
		{
			setWebViewClient(new TwitterWebViewClient());
		}

		@Override
		protected TwitterResponse doInBackground(Object... args)
		{

			String consumerKey = (String) args[0];
			String consumerSecret = (String) args[1];
			callbackUrl = (String) args[2];
			dummyCallbackUrl = (Boolean) args[3];
			listener = (TwitterLoginResponseListener) args[4];

			if (debug)
			{
				Log.d(TAG, "CONSUMER KEY = " + consumerKey);
				Log.d(TAG, "CALLBACK URL = " + callbackUrl);
				Log.d(TAG, "DUMMY CALLBACK URL = " + dummyCallbackUrl);
				System.setProperty("twitter4j.debug", "true");
			}
			

			// Set up the twitter instance.
			twitter = new TwitterFactory().getInstance(); // No need to create a
															// configuration
															// object
			twitter.setOAuthConsumer(consumerKey, consumerSecret);

			// Request an request token.
			requestToken = getRequestToken();
			// A failed request token ends the attempt before any page is loaded.
			if (requestToken == null) return TwitterResponse.REQUEST_TOKEN_ERROR;

			// Do authorization.
			authorize();
			// authorize only queues onProgressUpdate on the UI thread; the worker then sleeps
			// until the web client calls notifyAuthorization.
			Log.d(TAG, "Waiting auth");
			waitForAuthorization();
			Log.d(TAG, "Waiting complete");
			// A denial, a page error and the interests-page restart all wake the thread without a
			// verifier, so they end here with AUTHORIZATION_ERROR.
			if (verifier == null) return TwitterResponse.AUTHORIZATION_ERROR;

			// Request an access token.
			accessToken = getAccessToken();
			if (accessToken == null) return TwitterResponse.ACCESS_TOKEN_ERROR;
			// The token is published to UIFacade before the credentials are checked, so later
			// getTwitterHandle calls use it.
			UIFacade.twitterhandle = new TwitterHandle(getContext(), accessToken.getToken(), accessToken.getTokenSecret());

			// Verify the credential.
			try
			{
				// A failure here is only printed; the result stays SUCCESS and twitterUser stays
				// null for onSuccess.
				twitterUser = twitter.verifyCredentials();
			}
			catch (TwitterException e)
			{
				e.printStackTrace();
			}
			return TwitterResponse.SUCCESS;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			// Runs on the UI thread after publishProgress, since loadUrl has to be called there.
			String authUrl = requestToken.getAuthorizationURL();
			if (debug) Log.d(TAG, "Loading the authorization URL: " + authUrl);
			loadUrl(authUrl);
		}

		@Override
		protected void onPostExecute(TwitterResponse result)
		{
			if (debug) Log.d(TAG, "onPostExecute: result = " + result);

			// A null result is reported as CANCELLED. Once cancel has been called, AsyncTask calls
			// onCancelled instead of this method, so a denied login reaches the listener only
			// through onCancel.
			if (result == null)
			{
				result = TwitterResponse.CANCELLED;
			}

			if (result == TwitterResponse.SUCCESS)
			{
				listener.onSuccess(TwitterWebView.this, accessToken, this.twitterUser);
			}
			else
			{
				listener.onError(TwitterWebView.this, result);
			}
		}

		private RequestToken getRequestToken()
		{
			RequestToken token = null;
			try
			{
				token = twitter.getOAuthRequestToken();
				if (debug) Log.d(TAG, "Got a request token.");
			}
			catch (TwitterException e)
			{
				e.printStackTrace();
				if (debug)
				{
					Log.e(TAG, "Failed to get a request token.", e);
				}
			}
			return token;
		}

		private void authorize()
		{
			publishProgress();
		}

		/**
		 * Rechecks the flag inside the lock before waiting. notifyAuthorization sets the flag
		 * first and can only notify after this thread releases the lock in wait, so no wake-up is
		 * missed. The outer loop swallows interrupts and spurious wake-ups and waits again.
		 */
		private void waitForAuthorization()
		{
			while (!authorizationDone)
			{
				synchronized (this)
				{
					try
					{
						if (debug)
						{
							Log.d(TAG, "Waiting for the authorization step to be done.");
						}
						if (!authorizationDone) wait();
					}
					catch (InterruptedException e)
					{}
				}
			}
			if (debug)
			{
				Log.d(TAG, "Finished waiting for the authorization step to be done.");
			}
		}

		private void notifyAuthorization()
		{
			authorizationDone = true;
			synchronized (this)
			{
				if (debug)
				{
					Log.d(TAG, "Notifying that the authorization step was done.");
				}
				notify();
			}
		}

		private AccessToken getAccessToken()
		{
			AccessToken token = null;
			try
			{
				token = twitter.getOAuthAccessToken(requestToken, verifier);
				if (debug) Log.d(TAG, "Got an access token for " + token.getScreenName());
			}
			catch (TwitterException e)
			{
				e.printStackTrace();
				if (debug)
				{
					Log.e(TAG, "Failed to get an access token.", e);
				}
			}
			return token;
		}

		private class TwitterWebViewClient extends WebViewClient
		{

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				if (debug)
				{
					Log.e(TAG, "onReceivedError: [" + errorCode + "] " + description);
				}
				notifyAuthorization();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Below Honeycomb the same URL checks are run from here, and a page they claim is
				// stopped.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					boolean result = shouldOverrideUrlLoading(view, url);
					if (result)
					{
						TwitterWebView.this.stopLoading();
					}
				}
				TwitterWebView.this.showProgress();
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				TwitterWebView.this.hideProgress();
			}

			public static final String HTTPS_WELCOME_INTERESTS = "https://mobile.twitter.com/welcome/interests";

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (debug)
				{
					Log.d(TAG, "Load URL: " + url);
				}
				boolean result = false;

				// Any URL containing "denied" counts as the user cancelling: the listener gets
				// onCancel, the task is cancelled, and its waiting thread is woken with no
				// verifier.
				if (url.contains("denied"))
				{
					result = true;
					// the user has clicked cancel button
					if (debug)
					{
						Log.d(TAG, "Closing webview url: " + url);
					}

					listener.onCancel();
					TwitterOAuthTask.this.cancel(false);
					notifyAuthorization();
				}
				else
					if (url.startsWith(callbackUrl) || url.contains("oauth_verifier") || url.startsWith(HTTPS_WELCOME_INTERESTS))
					{
						// Reaching this page abandons the current attempt and starts a new task
						// with the AuthUtils consumer key and secret and the stored callback
						// settings; returning false lets the page load.
						if (url.startsWith(HTTPS_WELCOME_INTERESTS))
						{
							TwitterOAuthTask.this.cancel(false);
							notifyAuthorization();
							executeTask(new TwitterOAuthTask(), AuthUtils.TWITTER_CONSUMER_KEY, AuthUtils.TWITTER_CONSUMER_SECRET, callbackUrl, dummyCallback, mListener);

							result = false;
						}
						else
						{
							// Callback URL is detected.
							if (debug)
							{
								Log.d(TAG, "Detected the callback URL: " + url);
							}

							Uri uri = Uri.parse(url);
							verifier = uri.getQueryParameter("oauth_verifier");
							if (debug)
							{
								Log.d(TAG, "oauth_verifier = " + verifier);
							}
							notifyAuthorization();

							// With a dummy callback URL, returning true keeps the WebView from
							// loading it; otherwise the callback page loads normally.
							result = dummyCallbackUrl;
						}
					}
					else
					{
						// OK. This web view can handle.
						if (debug)
						{
							Log.d(TAG, "Detected the callback URL: " + url);
						}
					}
				return result;
			}
		}
	}

	/**
	 * onCancel comes straight from the web client on denial; onError and onSuccess come from
	 * onPostExecute.
	 */
	public interface TwitterLoginResponseListener
	{
		public void onError(TwitterWebView webview, TwitterResponse result);

		public void onCancel();

		public void onSuccess(TwitterWebView webview, AccessToken accessToken, User twitterUser);
	}

	/**
	 * On Honeycomb and later the task goes to the thread pool, because it blocks its worker while
	 * the user is on the page and would otherwise hold up the default serial queue of AsyncTasks.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public <T> void executeTask(AsyncTask<T, ?, ?> task, T... params)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		else
		{
			task.execute(params);
		}
	}
}
