/*
 * Shows a swipeable gallery of remote images whose URLs arrive as a string array in the
 * IMAGE_LINKS_EXTRA intent extra. onCreate reads the array into mLinks and attaches MyPagerAdapter
 * to the ViewPager. The adapter sizes the pager from mLinks and loads each page's image with
 * AQuery. mLinks is read by the adapter, so it must be set before the adapter is attached.
 */
package fm.soundtracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;

public class ImageViewerActivity extends SoundtrackerLowLevelActivity {

	public static final String IMAGE_LINKS_EXTRA = "fm.soundtracker.EXTRA_LINKS";
	private String[] mLinks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			mLinks = getIntent().getExtras().getStringArray(IMAGE_LINKS_EXTRA);
		}
		setContentView(R.layout.view_pager);

		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MyPagerAdapter());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes the viewer, and the item is still passed on to super.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			Log.d("Images count", "" + mLinks.length);
			// The page count is the number of links, so an empty array gives a pager with no
			// pages.
			return mLinks.length;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ImageView view = (ImageView) inflater.inflate(R.layout.image, null);
			AQuery aq = new AQuery(getApplicationContext());
			// AQuery loads the image at this URL into the inflated ImageView, using the
			// application context so the load is not tied to the activity.
			aq.id(view).image(mLinks[position]);

			((ViewPager) collection).addView(view, 0);

			// The view itself serves as the page key, which is why isViewFromObject can compare by
			// identity and destroyItem can cast the key back to a View to remove it.
			return view;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter saves no state of its own.
			return null;
		}

	}
}
