/*
 * Shows a list of image URLs as swipeable pages. getInstance stores the array in the fragment
 * arguments and in a shared static field. onCreateView reads it back from the arguments and
 * inflates the pager. The page adapter is attached only when an AsyncTask finishes. MyPagerAdapter
 * inflates an ImageView for each page and loads its URL with AQuery. MyFragmentPagerAdapter would
 * give each page its own ImageFragment instead.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;

import fm.soundtracker.R;

public class ImageViewerFragment extends BaseFragment{
    /**
     * Static, so every instance shares the array, and each getInstance call or view creation
     * replaces it for all of them.
     */
    static String[] sImages;

    private ViewPager mPager;
    private PagerAdapter mAdapter;

    public static ImageViewerFragment getInstance(String[] images){
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setImages(images);
        return fragment;
    }

    private void setImages(String[] images){
        ImageViewerFragment.sImages = images;
        Bundle args = new Bundle();
        args.putStringArray("images", images);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The array is taken back from the arguments, which a re-created fragment keeps.
        sImages = getArguments().getStringArray("images");
        Log.d("Images on Create", ""+sImages.length);
        View view = inflater.inflate(R.layout.view_pager, container, false);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // Both adapters read sImages directly, so the page count follows whatever array was stored
        // last.
        mAdapter = new MyPagerAdapter();

        // The task does nothing in the background, so its only effect is that onPostExecute sets
        // the adapter on the main thread after this view has been returned.
        new SetAdapterTask().execute();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
      }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter{
      public MyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
      }

      @Override
      public Fragment getItem(int position) {
        // Each page gets a new ImageFragment carrying its own URL in its arguments.
        return ImageFragment.getInstance(sImages[position]);
      }

      @Override
      public int getCount() {
      	return sImages.length;
      }
	}

    private class MyPagerAdapter extends PagerAdapter{

        public int getCount() {
            Log.d("Images count", ""+sImages.length);
            return sImages.length;
        }

        public Object instantiateItem(View collection, int position) {
            // The layout is inflated without a parent and its root is cast straight to ImageView,
            // so the image layout's root must be an ImageView.
            ImageView view = (ImageView) ((LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image, null);
            AQuery aq = new AQuery(getActionBarActivity());
            // AQuery loads the URL into this page's view; the page is then inserted at index 0 of
            // the pager.
            aq.id(view).image(sImages[position]);
            ((ViewPager) collection).addView(view,0);

            return view;
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        public boolean isViewFromObject(View view, Object object) {
            // The returned page view serves as its own key, so the pager matches views by
            // identity.
            return view==((View)object);
        }

        public Parcelable saveState() {
            // No state is saved, so the pager rebuilds its pages from sImages.
            return null;
        }
    }

    private class SetAdapterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once the empty background step ends, attaching
            // MyPagerAdapter to the pager.
            mPager.setAdapter(mAdapter);
        }
    }
}
