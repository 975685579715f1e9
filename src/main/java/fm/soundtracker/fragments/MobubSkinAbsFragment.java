/*
 * Loads a banner ad into a view that the subclass names by id, then tells the subclass when the ad
 * has arrived. onStart does this only when ads are enabled for the activity. It finds the view in
 * the activity's layout, registers this fragment as the banner listener and starts the load.
 * onBannerLoaded forwards the load to skinBannerLoaded, and onDestroy releases the view. The
 * failure, click, expand and collapse callbacks do nothing.
 */
package fm.soundtracker.fragments;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import fm.soundtracker.SoundTrackerAdActivity;

public abstract class MobubSkinAbsFragment extends PlayerActionFragment implements MoPubView.BannerAdListener{
    private MoPubView moPubSkinView;

    /**
     * Get Skin view id of MoPub place holder
     */
    public abstract int getMopubSkinViewId();
    /**
     * Called from onBannerLoaded on each successful load, so a subclass can show or lay out the
     * skin only once an ad exists.
     */
    public abstract void skinBannerLoaded();

    @Override
    public void onStart() {
        super.onStart();

        if (!SoundTrackerAdActivity.isAdsEnabled(getActivity())) {
            return;
        }
        moPubSkinView = (MoPubView) getActivity().findViewById(getMopubSkinViewId());

        // The id is looked up in the whole activity, not this fragment's view. If that layout
        // lacks it, no ad is requested and the field stays null, so onDestroy skips destroy.
        if (moPubSkinView != null) {
            moPubSkinView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");

            moPubSkinView.setBannerAdListener(this);
            moPubSkinView.loadAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (moPubSkinView != null) {
            moPubSkinView.destroy();
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        skinBannerLoaded();
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }
}
