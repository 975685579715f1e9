/*
 * Runs the first-start walkthrough as a seven-page ViewPager. The adapter is also the page
 * listener, and reaching the last page, the loading layout, stores a completion flag in shared
 * preferences and logs a Facebook tutorial-completion event. It then finishes the activity and
 * starts the login activity or the root activity, depending on AppSettings.isLoggedIn.
 */
package fm.soundtracker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AppEventsLogger;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerLoginActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.ui.CustomViewPager;

import java.util.ArrayList;

public final class TutorialFragment extends BaseFragment {

    public static final String TAG = "WalkthroughDialogFragment";
    /**
     * Filled by the SwipePagerAdapter constructor, so each new view gets a new list of page
     * fragments.
     */
    ArrayList<Fragment> mPages;
    SwipePagerAdapter mAdapter;
    private AppSettings mSettings;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Retained across configuration changes, so this onCreate is not run again on rotation.
        setRetainInstance(true);
        // Read when the last page is reached, to choose between the login screen and the root
        // screen.
        mSettings = new AppSettings(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.walkthrough, container, false);

        // The child fragment manager is new with each view, so the adapter is built with it.
        mAdapter = new SwipePagerAdapter(getChildFragmentManager());
        CustomViewPager mPager = (CustomViewPager) v.findViewById(R.id.view_pager);
        // Keeps one page on each side of the current page alive.
        mPager.setOffscreenPageLimit(1);

        // The adapter also listens for page changes, so its onPageSelected drives completion.
        mPager.setOnPageChangeListener(mAdapter);
        mPager.setAdapter(mAdapter);

        return v;
    }

    class SwipePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        public SwipePagerAdapter(FragmentManager fm) {
            super(fm);

            // Page order matters: the last entry, the loading layout, is the one whose selection
            // ends the tutorial.
            mPages = new ArrayList<>();
            mPages.add(new WalkthroughPattern(R.layout.tutorial_feed));
            mPages.add(new WalkthroughPattern(R.layout.tutorial_create_station));
            mPages.add(new WalkthroughPattern(R.layout.tutorial_menu_friends));
            mPages.add(new WalkthroughPattern(R.layout.tutorial_menu_nearby));
            mPages.add(new WalkthroughPattern(R.layout.tutorial_map));
            mPages.add(new WalkthroughPattern(R.layout.tutorial_menu_charts));
            mPages.add(new WalkthroughPattern(R.layout.loading));
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; FragmentPagerAdapter asks for it only when its
            // manager holds no fragment for that position.
            return mPages.get(position);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return null;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reaching the last page completes the tutorial
            if(position == mPages.size() - 1) {
                // A delay of 0 still defers the work until after the current page-change callback
                // has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is written to the SoundTracker preferences under tutorial1, and
                        // commit writes it synchronously before the activity finishes.
                        getActivity().getSharedPreferences("SoundTracker", 0).edit().putBoolean("tutorial1", true).commit();
                        sendFacebookCompleteTutorial();
                        // A user who isn't logged in goes to the login activity with the LOGIN
                        // action.
                        if (!mSettings.isLoggedIn()) {
                            // Escape early if we need to log in
                            getActionBarActivity().finish();
                            Intent loginIntent = new Intent(getActivity(), SoundTrackerLoginActivity.class);
                            loginIntent.setAction("fm.soundtracker.intent.LOGIN");
                            startActivity(loginIntent);
                        } else {
                            // A logged-in user goes to the root activity with skipLogin set, in a
                            // cleared task stack.
                            getActionBarActivity().finish();
                            Intent intent = new Intent(getActivity(), SoundTrackerRootActivity.class);
                            intent.putExtra("skipLogin", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }, 0);


            }
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {

        }

        /**
         * The event is logged as a success, with Tutorial as its content id.
         */
        private void sendFacebookCompleteTutorial() {
            Bundle parameters = new Bundle();
            parameters.putInt("fb_success", 1);
            parameters.putString("fb_content_id", "Tutorial");
            AppEventsLogger.newLogger(getActivity()).logEvent("fb_mobile_tutorial_completion", parameters);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here.
        return false;
    }
}
