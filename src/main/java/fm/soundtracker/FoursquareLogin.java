package fm.soundtracker;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fm.soundtracker.ui.UIFacade;

/**
 * Foursquare sign-in in a web view (OAuth token flow). The token from the redirect goes to
 * UIFacade.foursquareAccessToken and the result is RESULT_OK; leaving without one cancels.
 */
public class FoursquareLogin extends Activity {

	private static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String CALLBACK_URL = "YOUR_FOURSQUARE_CALLBACK_URL";
	private static final String AUTHENTICATE_URL = "https://foursquare.com/oauth2/authenticate"
			+ "?client_id=" + CLIENT_ID + "&response_type=token&redirect_uri=" + Uri.encode(CALLBACK_URL);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				// The token comes in the fragment: CALLBACK_URL#access_token=TOKEN
				String fragment = Uri.parse(url).getFragment();
				if (fragment != null && fragment.startsWith("access_token=")) {
					UIFacade.foursquareAccessToken = fragment.substring("access_token=".length());
					setResult(RESULT_OK);
				}
				finish();
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(AUTHENTICATE_URL);
	}
}
