// Stand-in for the MoPub SDK (com.mopub.mobileads.MoPubView): a banner slot. There is no ad
// server here, so every load ends in onBannerFailed(NO_FILL) and the slot stays empty.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String mAdUnitId;
    private String mKeywords;
    private BannerAdListener mBannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    /**
     * Makes no request and shows nothing: the listener gets NO_FILL on a later main-loop turn,
     * unlike MoPub, which fetches a banner from its ad server.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mBannerAdListener != null) {
                    mBannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mBannerAdListener = null;
        removeAllViews();
    }
}
