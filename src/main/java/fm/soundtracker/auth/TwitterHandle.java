/*
 * Keeps a Twitter token and secret in memory and mirrors them into the app's shared preferences
 * under the Twitter keys defined in AppSettings. The public constructor saves the pair at once,
 * getInstance rebuilds a handle from the saved pair, and unauth overwrites both with EMPTY and
 * wipes WebView cookies. A pair counts as linked only while token and secret differ, so storing
 * EMPTY for both is how unlinking is recorded.
 */
package fm.soundtracker.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import fm.soundtracker.data.AppSettings;

public class TwitterHandle {

	// placeholder stored for token and secret when no account is linked
	public static final String EMPTY = "-";

	String token;
	String tokenSecret;

	public TwitterHandle(Context context, String token, String secret) {
		this.token = token;
		this.tokenSecret = secret;

		// commit() writes synchronously, so a getInstance call made right after this constructor
		// already sees the new pair.
		storeToken(context, token, secret);

	}

	private void storeToken(Context context, String token, String secret) {
		SharedPreferences preferences = context.getSharedPreferences(
				AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();

		editor.putString(AppSettings.TWITTER_TOKEN_KEY, token).putString(
				AppSettings.TWITTER_SECRET_KEY, secret);
		editor.commit();

	}

	private TwitterHandle(String accessToken, String tokenSecret) {
		this.token = accessToken;
		this.tokenSecret = tokenSecret;
	}

	public static TwitterHandle getInstance(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
		String token = settings.getString(AppSettings.TWITTER_TOKEN_KEY,
				TwitterHandle.EMPTY);
		String secret = settings
				.getString(AppSettings.TWITTER_SECRET_KEY, EMPTY);
		// With neither key saved both reads fall back to EMPTY, the strings match and null is
		// returned instead of a handle.
		if (!token.equals(secret)) {
			return new TwitterHandle(token, secret);
		}
		return null;
	}

	public String getSecret() {
		return tokenSecret;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Is false after unauth, because token is null then, and also for a handle whose token and
	 * secret are the same string.
	 */
	public boolean authentificated() {
		if (token != null && !token.equals(tokenSecret))
			return true;
		return false;

	}
	
	public void unauth(Context context) {
		token = null;
		tokenSecret = null;
		
		// The sync manager is created before CookieManager is used, so cookies can be cleared even
		// if nothing else has set it up yet.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		storeToken(context, EMPTY, EMPTY);
		
	}
}
