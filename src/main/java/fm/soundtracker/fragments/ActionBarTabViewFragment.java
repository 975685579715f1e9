/*
 * Hosts child fragments in a CustomViewPager and mirrors them as action-bar tabs. Swiping, through
 * SwipePagerAdapter as page-change listener, and tab selection each update the other, and both
 * call onPageSelectedFragment. onResume rebuilds the tabs and selects startPage or the pager's
 * current item. onStop removes the tabs and restores standard navigation. During configuration
 * changes the pager state, pages and titles go into the bundle and are read back in
 * onActivityCreated.
 */
package fm.soundtracker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.ui.CustomViewPager;

import java.util.ArrayList;

/**
 * Provides implementation of fragment that supports swiping between different pages
 * shown as action bar tabs.
 */
public class ActionBarTabViewFragment extends BaseFragment implements ActionBar.TabListener {


    /**
     * The adapter for the pager
     */
    SwipePagerAdapter mAdapter;
    /**
     * The current position of the fragment.
     */
    private int currentPosition=0;

    public static final String TAG = "ActionBarTabViewFragment";

    /**
     * The children fragments.
     */
    private Fragment[] mPages;
    /**
     * Bundle keys used by onSaveInstanceState and onActivityCreated.
     */
    private static final String KEY_PAGES = "pages";
    private static final String KEY_TITLE = "title";

    /**
     * The view pager in the layout.
     */
    CustomViewPager pager;
    /**
     * The titles of tabs.
     */
    String[] mTitles;

    String mTitle;
    private static final String KEY_TITLES = "titles";
    /**
     * -1 means no start page, so onResume selects the pager's current item instead. startPage is
     * not reset afterwards, so every resume reselects it.
     */
    int startPage = -1;
    /**
     * Held from onActivityCreated until onResume applies it to the pager, then cleared.
     */
    private Parcelable mPagerState = null;
    private static final String KEY_PAGER_STATE = "pagerState";
    /**
     * Tab text for pages that were given no title.
     */
    private static final String NO_TITLE_SPECIFIED ="-";

    public ActionBarTabViewFragment() {}

    /**
     * Creates new instance with pre-initialized pages and tab titles
     */
    public ActionBarTabViewFragment(ArrayList<Fragment> pages, String[] titles, String title) {
        super();
        setPagesArray(pages);

        mTitle = title;

        // Pads titles up to the page count. Example: 3 pages and ["A"] give ["A", "-", "-"].
        // Otherwise the given array is used directly.
        if (mPages.length>titles.length) { // set special string to indicate that not all tab titles are set
            int i=0, j=0;
            mTitles = new String[mPages.length];
            while(i<mPages.length) {
                if (i<titles.length) {
                    mTitles[i] = titles[i].toString();
                } else {
                    mTitles[i] = NO_TITLE_SPECIFIED;
                }
                i++; j++;
            }
        } else {
            mTitles = titles;
        }
    }

    /**
     * Creates new instance with pre-initialized pages and tab titles and startIndex
     */
    public ActionBarTabViewFragment( final ArrayList<Fragment> pages, final String[] titles, final String title, int startPage) {
        this(pages, titles, title);
        // Runs after the delegated constructor, so it overrides the default of -1.
        this.startPage = startPage;
    }

    public void setStartPage(int start) {
        this.startPage = start;
    }



    /**
     * Creates new instance with pre-initialized pages and tab titles
     */
    public ActionBarTabViewFragment(ArrayList<Fragment> pages, ArrayList<String> titles, String title) {
         this(pages, titles.toArray(new String[titles.size()]), title);
    }

    /**
     * Converts array list to array, so it can be saved to a bundle
     */
    protected void setPagesArray(ArrayList<Fragment> pages) {
        mPages = pages.toArray(new Fragment[pages.size()]);
    }

    /**
     * Creates the adapter
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here, before onCreateView attaches it to the pager. It uses the child fragment
        // manager, so the pages are nested fragments.
        mAdapter = new SwipePagerAdapter(getChildFragmentManager());

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                Log.d(TAG, "onActivityCreated state: "+savedInstanceState);
                mPagerState =  savedInstanceState.getParcelable(KEY_PAGER_STATE);
                // Replaces the constructor's values. notifyDataSetChanged lets the adapter pick up
                // the new mPages. A failure is only logged, leaving the earlier values.
                mPages = (Fragment[]) savedInstanceState.getSerializable(KEY_PAGES);
                mTitles =  savedInstanceState.getStringArray(KEY_TITLES);
                mTitle = savedInstanceState.getString(KEY_TITLE);
                mAdapter.notifyDataSetChanged();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int selTab=0;
        // Kept in a field so onPageSelected and onStop can reach the action bar.
        actionBar = getActionBarActivity().getSupportActionBar();
        if (actionBar!=null && mTitles!=null) {
             actionBar.setTitle(mTitle);
             actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Clearing first stops repeated resumes from adding duplicate tabs.
            actionBar.removeAllTabs();

                for (int i =0; i < mTitles.length; i++) {
                    actionBar.addTab(actionBar.newTab().setText(mTitles[i]).setTabListener(this));
                }

            if (startPage != -1)
                selTab = startPage;
            else {
                selTab = getCurrentItem();
            }
            actionBar.setSelectedNavigationItem(selTab);
        }
        // Pager state is applied after the tabs are selected. pager is set by then because
        // onCreateView has run.
        if (mPagerState!=null)
            pager.onRestoreInstanceState(mPagerState);
        mPagerState = null;
        // Explicitly initialize the current page
        onPageSelectedFragment(pager.getCurrentItem());
    }
    ActionBar actionBar;

    /**
     * To be overriden.
     *
     * @param pos
     */
    public void onPageSelectedFragment(int pos) {
        try{
            //Show Ads region of UI
            Log.d(TAG, "pager ad show");
            View adView = getActivity().findViewById(R.id.adPlaceholder);
            if (adView != null)
                adView.setVisibility(View.VISIBLE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only during a configuration change; other saves leave these keys absent, so
        // onActivityCreated reads nulls.
        if (getActivity().isChangingConfigurations()) {
            try {
                outState.putParcelable(KEY_PAGER_STATE, pager.onSaveInstanceState());
                outState.putSerializable(KEY_PAGES, mPages);
                outState.putStringArray(KEY_TITLES, mTitles);
                outState.putString(KEY_TITLE, mTitle);
                Log.d(TAG, "onSaveInstanceState: "+ outState);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected int getCurrentItem() {
        return pager.getCurrentItem();
    }

    /**
     * The pager adapter
     */
    public class SwipePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        public SwipePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            // Returns the prebuilt instance. FragmentPagerAdapter asks for it only when the child
            // manager holds no fragment for that position.
            return mPages[position];
        }

        public int getCount() {
            int result=0;
            try {
                // A null mPages is caught here and reported as 0 pages.
                result= mPages.length;
            } catch(Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageSelected(int pos) {
            try {
                // currentPosition is only updated here and starts at 0. getCurrentFragment and
                // refreshFragment depend on it.
                currentPosition = pos;
                mPages[pos].setHasOptionsMenu(true);
                // Selecting a different tab goes through onTabSelected, which also calls
                // onPageSelectedFragment. The next call runs whether or not actionBar is null.
                if (actionBar!=null)
                    actionBar.setSelectedNavigationItem(pos);
                    onPageSelectedFragment(pos);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on mTitles
            return mTitles[position];
        }

        public Fragment getCurrentFragment() {

            return mPages[currentPosition];
        }
    }

    /**
     * The id for the view to be used as the layout.
     */
    protected int getLayoutId() {
        return R.layout.swipe_layout;
    }


    /**
     * The id of the view pager within the layout.
     */
    protected int getPagerId() {
        return R.id.view_pager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
            View v = inflater.inflate(getLayoutId(), container, false);
            pager = (CustomViewPager)v.findViewById(getPagerId());
            // One page on each side stays created while off screen.
            pager.setOffscreenPageLimit(getOffscreenPageLimit());
            // The adapter doubles as the page-change listener, keeping currentPosition and the
            // tabs in step with swipes.
            pager.setOnPageChangeListener(mAdapter);
            pager.setAdapter(mAdapter);
            return v;
    }

    /**
     * Number of offscreen pages to the left and to the
     * right.
     */
    protected int getOffscreenPageLimit() {
        return 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SwipeFragment", "SwipeFragment onActivityResult");
        // Results are forwarded to every page, as nested fragments host no activity of their own.
        // The null check stops the loop when no pages exist.
        for (int i = 0; mPages != null && i < mPages.length; i++) {
            mPages[i].onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void refreshFragment() {
        try {
            // The current page must be an AbsListFragment. ACTION_BAR makes the stations
            // fragment's getObjects refetch, with the plus entry. A failed cast is only logged.
            AbsListFragment fxx = (AbsListFragment) mAdapter.getCurrentFragment();
            fxx.lastMotionEvent = ActionEvent.ACTION_BAR;
            fxx.init(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // See ActionBar doc
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    // See ActionBar doc
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // pager is null before onCreateView, so only the page hook runs then.
        if (pager!=null)
            pager.setCurrentItem(tab.getPosition());
        onPageSelectedFragment(tab.getPosition());
    }

    // See ActionBar doc
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Removes the tabs and restores standard action bar navigation.
    */
    @Override
    public void onStop() {
        super.onStop();
        if (actionBar!=null) {
            actionBar.removeAllTabs();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        // -1 tells overrides that no page is selected.
        onPageSelectedFragment(-1);
    }
}
