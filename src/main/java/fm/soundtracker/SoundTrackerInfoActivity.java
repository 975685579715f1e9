/*
 * Builds an about screen: a header showing the app version, six social icons that each open a
 * fixed web page, and a list of five actions (help, rate, feedback, terms, privacy). Each row is
 * an AboutItem whose action code is copied into the row's ViewHolder, and one shared click
 * listener reads that code back from the view tag to choose the action. Terms and privacy text are
 * read from raw resources and shown through InfoUtil. Most actions also log an event to one or
 * more tracking helpers.
 */
package fm.soundtracker;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.InfoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SoundTrackerInfoActivity extends SoundtrackerLowLevelActivity {

	/**
	 * Row model for the list, filled once in onCreate; the adapter reads its size and entries
	 * directly, so list order is on-screen order.
	 */
	ArrayList<AboutItem> mItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_header);

		ListView listView = (ListView) findViewById(R.id.list);

		mItems = new ArrayList<AboutItem>();

		// The third argument is the action code that the click listener switches on, not the list
		// index. The two match here, so adding or reordering rows means keeping these codes in
		// step with the switch in createItemClickListener.
		mItems.add(new AboutItem(R.drawable.ic_help, R.string.help, 0));
		mItems.add(new AboutItem(R.drawable.ic_rate_us, R.string.rate_us, 1));
		mItems.add(new AboutItem(R.drawable.ic_send_feedback,
				R.string.send_us_feedback, 2));
		mItems.add(new AboutItem(R.drawable.ic_terms_service,
				R.string.terms_of_use, 3));
		mItems.add(new AboutItem(R.drawable.ic_privacy_policy,
				R.string.privacy_policy, 4));

		// Must run after setContentView, since it looks up the version text view in the inflated
		// layout.
		populateAppVersion();

		final ImageView facebookImage = (ImageView) findViewById(R.id.facebook_image);
		final ImageView twitterImage = (ImageView) findViewById(R.id.twitter_image);
		final ImageView gplusImage = (ImageView) findViewById(R.id.gplus_image);
		final ImageView pinterestImage = (ImageView) findViewById(R.id.pinterest_image);
		final ImageView youtubeImage = (ImageView) findViewById(R.id.youtube_image);
		final ImageView instagramImage = (ImageView) findViewById(R.id.instagram_image);

		// Each icon gets its own listener that opens a fixed page in the browser and then logs the
		// click to two tracking helpers; the link is a compile-time constant of the anonymous
		// class.
		twitterImage.setOnClickListener(new View.OnClickListener() {
			private static final String link = "https://twitter.com/exampleradio";

			@Override
			public void onClick(View v) {
				goToWeb(link);
				FUtil.trackEvent("Twitter Link");
				GAUtil.clickOnTwitterLink(getApplicationContext());
			}
		});

		facebookImage.setOnClickListener(new View.OnClickListener() {
			private static final String link = "https://www.facebook.com/exampleradio?fref=ts";

			@Override
			public void onClick(View v) {
				goToWeb(link);
				FUtil.trackEvent("Facebook Link");
				GAUtil.clickOnFacebookLink(getApplicationContext());
			}
		});

		gplusImage.setOnClickListener(new View.OnClickListener() {
			private static final String link = "https://plus.google.com/+ExampleRadio/posts";

			@Override
			public void onClick(View v) {
				goToWeb(link);
				FUtil.trackEvent("GooglePlus Link");
				GAUtil.clickOnGoogleLink(getApplicationContext());
			}
		});

		pinterestImage.setOnClickListener(new View.OnClickListener() {
			private static final String link = "http://www.pinterest.com/exampleradio/";

			@Override
			public void onClick(View v) {
				goToWeb(link);
				FUtil.trackEvent("Pinterest Link");
				GAUtil.clickOnPinterestLink(getApplicationContext());
			}
		});

		youtubeImage.setOnClickListener(new View.OnClickListener() {
			private static final String link = "https://www.youtube.com/exampleradio";

			@Override
			public void onClick(View v) {
				goToWeb(link);
				FUtil.trackEvent("Youtube Link");
				GAUtil.clickOnYoutubeLink(getApplicationContext());
			}
		});

		instagramImage.setOnClickListener(new View.OnClickListener() {
			private static final String link = "http://instagram.com/exampleradio";

			@Override
			public void onClick(View v) {
				goToWeb(link);
				FUtil.trackEvent("Instagram Link");
				GAUtil.clickOnInstagramLink(getApplicationContext());
			}
		});

		// Only getCount and getView use mItems. Clicks are not handled through the list's item
		// callback but through a listener attached to each row view.
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mItems.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A row is inflated only when there is no recycled view; the holder and click
				// listener are attached once and stay with the view across reuse.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = getLayoutInflater().inflate(
							R.layout.about_item, null, false);
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
					holder.text = (TextView) convertView.findViewById(R.id.text);
					holder.position = position;
					convertView.setTag(holder);
					convertView.setOnClickListener(createItemClickListener());
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				AboutItem item = mItems.get(position);
				holder.image.setImageResource(item.drawableId);
				holder.text.setText(item.stringId);
				// Reset on every bind because a recycled view may have shown another item; the
				// click listener reads this field. For example, a view first built for row 0 and
				// rebound to row 3 must dispatch showTerms, not the help page.
				holder.position = item.position;

				return convertView;
			}

		};
		listView.setAdapter(adapter);

	}

	/**
	 * Dispatches a click on an about item by the position stored in its
	 * {@link ViewHolder}.
	 */
	private View.OnClickListener createItemClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the ViewHolder set in getView, so pos is the bound item's action
				// code.
				int pos = ((ViewHolder) v.getTag()).position;
				switch (pos) {
				case 0:
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://support.exampleradio.example/"));
					startActivity(intent);
					break;

				case 1:
					rateUs();
					break;

				case 2:
					sendFeedback();
					break;

				case 3:
					showTerms();
					break;

				case 4:
					showPrivacy();
					break;

				// Codes outside 0 to 4 do nothing.
				default:
					break;
				}

			}

			// Reads the full policy text from the raw resource on each click, shows it, then
			// reports the view to two trackers.
			private void showPrivacy() {
				InfoUtil.showInfo(SoundTrackerInfoActivity.this,
						getStringFromRaw(R.raw.privacy_policy));
				GAUtil.sendPrivacy(getApplicationContext());
				AdWordsUtil.sendPrivacy(getApplicationContext());
			}

			private void showTerms() {
				InfoUtil.showInfo(SoundTrackerInfoActivity.this,
						getStringFromRaw(R.raw.terms_of_use));
				GAUtil.sendTerms(getApplicationContext());
				AdWordsUtil.sendTerms(getApplicationContext());
			}

			// Sends to a fixed recipient with a fixed subject; the chooser lets the user pick the
			// sending app. The feedback event is logged before the chooser opens.
			private void sendFeedback() {
				final Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
				feedbackIntent.setType("plain/text");
				feedbackIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "feedback@exampleradio.example" });
				feedbackIntent.putExtra(Intent.EXTRA_SUBJECT,
						"Feedback from Android user");
				FUtil.sendFeedBack();
				startActivity(Intent.createChooser(feedbackIntent,
						getString(R.string.send_feedback_via)));
			}

			private void rateUs() {
				Intent intent;
				// There is one branch per release store; each opens that store's page and logs the
				// same rate event. A store value without a case here opens nothing.
				switch (AppReleaseSettings.STORE) {
				case GOOGLE:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://details?id=fm.soundtracker"));
					startActivity(intent);
					FUtil.rateUs();
					break;
				case AMAZON:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("http://www.amazon.com/gp/mas/dl/android?p=fm.soundtracker"));
					startActivity(intent);
					FUtil.rateUs();
					break;
				case NOOK:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("http://www.barnesandnoble.com/w/example-radio/0000000000#product-reviews-1"));
					startActivity(intent);
					FUtil.rateUs();
					break;
				case NOKIA:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("http://www.facebook.com/exampleradio"));
					startActivity(intent);
					FUtil.rateUs();
					break;
				case BLACKBERRY:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("http://appworld.blackberry.com/webstore/content/00000/?countrycode=US&lang=en"));
					startActivity(intent);
					FUtil.rateUs();
					break;
				case ANDROID_ALTERNATIVE:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("http://www.facebook.com/exampleradio"));
					startActivity(intent);
					FUtil.rateUs();
					break;
				}
			}

		};
	}

	/**
	 * Reads the whole resource into a buffer sized by available() and decodes it with the platform
	 * default charset. If reading throws, it prints the trace and returns null. The stream is
	 * closed in finally whether or not the read succeeded.
	 */
	private String getStringFromRaw(int id) {
		String text = null;
		InputStream in_s = null;
		try {
			Resources res = getResources();
			in_s = res.openRawResource(id);

			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			text = new String(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in_s != null) {
				try {
					in_s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return text;
	}

	/**
	 * Opens the URL with whichever app handles ACTION_VIEW for it.
	 */
	private void goToWeb(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Shows the version label, the version name and the version code in parentheses; for example,
	 * name 2.1 and code 45 give the label followed by "2.1 (45)". If the package lookup fails, the
	 * text view keeps its layout text.
	 */
	private void populateAppVersion() {

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			((TextView) findViewById(R.id.app_version)).setText(getString(R.string.version) + " " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
		} catch(PackageManager.NameNotFoundException nnfe) {
			// Don't show anything
		}

	}

	/**
	 * Keeps the base action bar setup and only replaces the title.
	 */
	@Override
	protected void initActionBar(ActionBar actionBar) {
		super.initActionBar(actionBar);
		actionBar.setTitle(R.string.about_app);
	}

	/**
	 * Holds an icon resource id, a label string resource id and the action code used by the click
	 * listener.
	 */
	private class AboutItem {
		int drawableId;
		int stringId;
		int position;

		public AboutItem(int drawableId, int stringId, int position) {
			this.drawableId = drawableId;
			this.stringId = stringId;
			this.position = position;
		}
	}

	/**
	 * Caches a row's child views plus the action code of the item it currently shows. Being
	 * static, it holds no reference to the activity.
	 */
	private static class ViewHolder {
		ImageView image;
		TextView text;
		int position;
	}

}
