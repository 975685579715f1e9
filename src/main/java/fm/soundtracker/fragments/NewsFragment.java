/*
 * Hosts the news pager and chooses its pages from the login state. The constructor builds either
 * the news and activity pages, or those plus create-station for a signed-in user. onCreateView
 * shows a login banner that opens the login screen only for guests. When a page is selected, an ad
 * placeholder in the activity slides down out of view on the first page and back up on the others.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import fm.soundtracker.R;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.util.Navigator;

import java.util.ArrayList;

public final class NewsFragment extends ActionBarTabViewFragment {

    public static final String TAG = "NewsFragment";

    public NewsFragment() {

        // The page set is fixed when the fragment is constructed; logging in later changes it only
        // when a new NewsFragment is made.
        AppSettings prefs = new AppSettings(getApplicationContext());
        // A guest is someone with no user object and not logged in per the preferences. Either one
        // being present gives the three-page set.
        if (getUser()==null && !prefs.isLoggedIn()){
            mTitle = getApplicationContext().getString(R.string.news);
            // The title array and the page list must keep the same order and length, since each
            // title belongs to the page at its index.
            mTitles = new String[]{getApplicationContext().getString(R.string.news),
                    getApplicationContext().getString(R.string.activity)};
            ArrayList<Fragment> pages = new ArrayList<Fragment>();
            pages.add(new FeedStationFragment());
            pages.add(new UserActionsFragment());
            setPagesArray(pages);
        } else {
            mTitle = getApplicationContext().getString(R.string.news);
            mTitles = new String[]{getApplicationContext().getString(R.string.news),
                    getApplicationContext().getString(R.string.activity),
                    getApplicationContext().getString(R.string.create_station)};
            ArrayList<Fragment> pages = new ArrayList<Fragment>();
            pages.add(new FeedStationFragment());
            pages.add(new UserActionsFragment());
            pages.add(new CreateNewStationFragment());
            setPagesArray(pages);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Any exception, such as a layout without login_banner leading to a null view, is printed
        // and the view is returned without the banner changes.
        try{
            AppSettings prefs = new AppSettings(getApplicationContext());
            if (getUser()==null && !prefs.isLoggedIn()){
                v.findViewById(R.id.login_banner).setVisibility(View.VISIBLE);
                v.findViewById(R.id.login_banner).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.showLogin(getActionBarActivity());
                     }
                 });
            } else {
                v.findViewById(R.id.login_banner).setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return v;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.swipe_layout_signin_banner;
    }

    @Override
    protected int getOffscreenPageLimit() {
        return 2;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPageSelectedFragment(final int pos) {
        // The decision uses the pager's current item, not the pos argument.
        int currentPosition = pager.getCurrentItem();
        final LinearLayout adPlaceolder = (LinearLayout)getActivity().findViewById(R.id.adPlaceholder);
        if (adPlaceolder != null){
            // The isAdded check avoids animating once the fragment has left its activity.
            if (currentPosition == 0 && isAdded()){
                Log.d(TAG, "pager ad hide");
                // The Y offset goes from 0 to 1.0 of the placeholder's own height, so it slides
                // down by its full height in 150 ms. GONE is set only when the animation ends, so
                // it stays visible while moving.
                TranslateAnimation animate = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);

                animate.setDuration(150);
                animate.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) { adPlaceolder.setVisibility(View.GONE); }
                    public void onAnimationStart(Animation animation) {}
                    public void onAnimationRepeat(Animation animation) {}
                });
                adPlaceolder.startAnimation(animate);

            }else {
                // When already hidden, the placeholder is made visible first and slides up from
                // one height below. Otherwise any running slide is cleared and the placeholder is
                // kept visible.
                if (adPlaceolder.getVisibility() == View.GONE){
                    adPlaceolder.setVisibility(View.VISIBLE);
                    TranslateAnimation animate = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f);

                    animate.setDuration(150);
                    adPlaceolder.startAnimation(animate);
                } else {
                    adPlaceolder.clearAnimation();
                    adPlaceolder.setVisibility(View.VISIBLE);
                }
            }

        }
    }

}
