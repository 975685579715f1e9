/*
 * Hosts a list of page fragments in a swipeable pager with one title per page; the pages and
 * titles are set through the constructors. onCreate keeps the instance across configuration
 * changes, builds the SwipePagerAdapter on the child fragment manager and sets the action bar
 * title. onCreateView wires that adapter to the pager as both its adapter and its page listener.
 * The adapter records the selected page, which the refresh menu item uses to reload only that
 * page; activity results go to every page.
 */
package fm.soundtracker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.ui.CustomViewPager;

import java.util.ArrayList;

public class SwipeFragment extends BaseFragment {
	
	public static final String TAG = "swipe";
	
	private static final CharSequence NO_SPECIFIED = "-";
	
	SwipePagerAdapter mAdapter;
	ArrayList<Fragment> mPages;
	CharSequence[] mTitles;
	String mTitle;
	
	private int currentPosition = 0;
	
	public SwipeFragment() {
	}
	
	/**
	 * Titles are copied per page and padded with "-" when the list is shorter: three pages and
	 * titles [a, b] give [a, b, -]. Extra titles are dropped.
	 */
	public SwipeFragment(ArrayList<Fragment> pages, ArrayList<String> titles, String title) {
		this.mPages = pages;
		this.mTitle = title;
		
		mTitles = new CharSequence[mPages.size()];
		for (int i = 0; i < mPages.size(); i++) {
			if (i < titles.size()) {
				mTitles[i] = titles.get(i);
			} else {
				mTitles[i] = NO_SPECIFIED;
			}
		}
	}
	
	public SwipeFragment(ArrayList<Fragment> pages, CharSequence[] titles, String title) {
		this.mPages = pages;
		this.mTitle = title;
		// The array is copied and padded only when it is shorter than the page list; otherwise it
		// is kept as passed, extra entries included.
		if(mPages.size() > titles.length) {
			mTitles = new CharSequence[mPages.size()];
			for (int i = 0, j = 0; i < mPages.size(); i++, j++) {
				if (i < titles.length) {
					mTitles[i] = titles[i];
				} else {
					mTitles[i] = NO_SPECIFIED;
				}
			}
		} else {
			this.mTitles = titles;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps the page list and titles, which only the constructors set,
		// across activity recreation.
		setRetainInstance(true);
		mAdapter = new SwipePagerAdapter(getChildFragmentManager());
		ActionBar actionBar = getActionBarActivity().getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(mTitle);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.swipe_layout, container, false);
		
		CustomViewPager pager = (CustomViewPager) v.findViewById(R.id.view_pager);
		// Keeps one page on each side of the current one alive.
		pager.setOffscreenPageLimit(1);
		pager.setOnPageChangeListener(mAdapter);
		pager.setAdapter(mAdapter);
		
		return v;
	}
	
	public class SwipePagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		public SwipePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mPages.get(position);
		}

		@Override
		public int getCount() {
			// Returns 0 when mPages is null, as after the no-argument constructor, because the
			// failing size call is caught.
			int count = 0;
			try {
				count = mPages.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The recorded index drives the refresh action, and the selected page is marked as
			// having an options menu.
			currentPosition = position;
			mPages.get(position).setHasOptionsMenu(true);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("SwipeFragment", "SwipeFragment onActivityResult");
		// Every page receives the result, whichever one started the request, before the base class
		// handles it.
		for (int i = 0; i < mPages.size(); i++) {
			mPages.get(i).onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item != null) {
				switch (item.getItemId()) {
				case R.id.menu_refresh:
					// Refresh reloads only the current page: it is cast to AbsListFragment, tagged
					// as triggered from the action bar and re-initialised with a forced reload.
					// Any exception, a failed cast included, is printed, and the item still goes
					// to the base class.
					if (mPages != null && currentPosition < mPages.size()) {
						AbsListFragment frg = (AbsListFragment) mPages.get(currentPosition);
						frg.lastMotionEvent = ActionEvent.ACTION_BAR;
						frg.init(true);
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return super.onOptionsItemSelected(item);
	}

}
