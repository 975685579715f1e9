/*
 * Logs a user in to the service through Twitter, either on a background task or on the caller's
 * thread, and reports the outcome through a three-way listener. It also posts a tweet in the
 * background. The tweet joins the given text with a shortened station link and uses the token and
 * secret held by UIFacade. The asynchronous login keeps its DAO and listener in static fields.
 */
package fm.soundtracker.util;

import android.content.Context;
import android.os.AsyncTask;

import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * static twitter utility class
 */
public class TwitterUtil {

	/**
	 * Shared by loginTwitter and LoginTask; a second async login started before the first finishes
	 * replaces both, and the first task then reports to the new listener.
	 */
	private static OnLoginListener sListener;
	private static SoundTrackerDAO sDAO;
		
	
	public static void loginTwitter(Friend user, Context context, OnLoginListener listener) {
		sDAO = SoundTrackerDAO.getInstance(context);
		sListener = listener;
		new LoginTask().execute(user);
	}
	
	/**
	 * Runs on the caller's thread and uses the DAO instance obtained without a context, so it must
	 * not be called on the main thread if the DAO does network work.
	 */
	public static void loginTwitter(Friend user, OnLoginListener listener) {
		try {
			if (SoundTrackerDAO.getInstance().loginTwitter(user)) {
				listener.onLoginSuccess(user);
			} else {
				listener.onLoginFail(user);
			}
		} catch (Exception ex) {
			listener.onLoginError(ex);
		}
	}
	
	public static void tweetAsync(Context context, String text, long stationId) {
		TweetProperties properties = new TweetProperties(context, text, stationId);
		new TweetTask().execute(properties);
	}
	
	public static interface OnLoginListener {
		
		/**
		 * on successful login with soundtrack
		 * @param user
		 */
		public void onLoginSuccess(Friend user);
		
		/**
		 * fail of login with soundtrack
		 * @param user
		 */
		public void onLoginFail(Friend user);
		
		/**
		 * fail due to error 
		 * @param ex
		 */
		public void onLoginError(Exception ex);
	}
	
	/**
	 * Runs on a background thread; it posts only when a handle with both token and secret exists.
	 * Otherwise, or if the update fails, nothing is reported to the caller.
	 */
	private static void tweet(TweetProperties properties) {
		
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
		// Example: text "Now playing" with stationId 42 becomes "Now playing " plus the short URL
		// of the station/42 link.
		String textToTweet = properties.text + " " + dao.getShortUrl(String.format("http://www.radio-site.example/app/station/%s", properties.stationId));

		Twitter twitter = new TwitterFactory().getInstance();

		if(UIFacade.getTwitterHandle() != null && UIFacade.getTwitterHandle().getToken() != null && UIFacade.getTwitterHandle().getSecret() != null) {

			AccessToken at = new AccessToken(UIFacade.getTwitterHandle().getToken(), UIFacade.getTwitterHandle().getSecret());
			twitter.setOAuthConsumer(AuthUtils.TWITTER_CONSUMER_KEY, AuthUtils.TWITTER_CONSUMER_SECRET);
			twitter.setOAuthAccessToken(at);

			try {
				//Send an update to Twitter
				twitter.updateStatus(textToTweet );

			} catch (TwitterException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
	}

	private static class LoginTask extends AsyncTask<Friend, Void, Void> {

		@Override
		protected Void doInBackground(Friend... params) {
			try {
				// These callbacks run on the AsyncTask's background thread, so listeners must hand
				// any UI work back to the main thread.
				if(sDAO.loginTwitter(params[0])) {
					sListener.onLoginSuccess(params[0]);
				} else {
					sListener.onLoginFail(params[0]);
				}
			} catch (Exception ex) {
				sListener.onLoginError(ex);
			}
			return null;
		}

	}

	/**
	 * Bundles the inputs for TweetTask, since AsyncTask passes a single parameter type.
	 */
	private static class TweetProperties {
		public String text;

		public Context context;

		public long stationId;

		private TweetProperties(Context context, String text, long stationId) {
			this.text = text;
			this.context = context;
			this.stationId = stationId;
		}
	}

	private static class TweetTask extends AsyncTask<TweetProperties, Void, Void> {

		@Override
		protected Void doInBackground(TweetProperties... params) {
			tweet(params[0]);
			return null;
		}

	}
}
