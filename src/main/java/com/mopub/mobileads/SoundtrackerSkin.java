/*
 * Loads a full-screen skin banner for MoPub. The server extras give one image URL for landscape
 * and one for portrait, and the URL that matches the current orientation is downloaded with
 * AQuery. The image is then stretched to the display size, faded in and reported to the banner
 * listener. The listener is stored at load time, and the ImageView is kept in a field so
 * onInvalidate can detach it later.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mopub.common.util.Views;

import fm.soundtracker.util.DisplayUtils;

import java.util.Map;

/**
 * MoPub SDK CUSTOM EVENT for SoundTracker custom Skin Ads.
 */
class SoundtrackerSkin extends CustomEventBanner {

    /**
     * Server-extra keys for the landscape and portrait background image URLs; both must be present
     * or loading fails with a configuration error.
     */
    private static final String AD_BG_IMAGE_LAND = "SKP_BG_L";
    private static final String AD_BG_IMAGE_PORT = "SKP_BG_P";
    /**
     * Kept from loadBanner so the asynchronous download callback can report success or failure.
     */
    private CustomEventBannerListener mBannerListener;

    /**
     * The banner view handed to the listener and later removed from its parent in onInvalidate;
     * null until an ad with valid extras starts loading.
     */
    ImageView iv;

    @Override
    protected void loadBanner(final Context context,
                              CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> localExtras,
                              Map<String, String> serverExtras) {

        mBannerListener = customEventBannerListener;

        if (extrasAreValid(serverExtras)) {
            String bgImageLand = serverExtras.get(AD_BG_IMAGE_LAND);
            String bgImagePort = serverExtras.get(AD_BG_IMAGE_PORT);

            iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            iv.setLayoutParams(lp);

            String bgImage = null;
            // Any orientation other than landscape, including square or undefined, takes the
            // portrait image.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bgImage = bgImageLand;
            } else {
                bgImage = bgImagePort;
            }

            AQuery aq = new AQuery(context);
            aq.ajax(bgImage, Bitmap.class, new AjaxCallback<Bitmap>() {

                @Override
                public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                    try{
                        // A failed download gives a null bitmap, which is reported as
                        // ADAPTER_NOT_FOUND instead of thrown.
                        if (bitmap == null || iv == null) {
                            if (mBannerListener != null) {
                                mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_NOT_FOUND);
                            }
                            return;
                        }

                        // Scales to the full display width and height without filtering, so the
                        // aspect ratio is not kept.
                        bitmap = Bitmap.createScaledBitmap(bitmap, DisplayUtils.getDisplayWidth(context), DisplayUtils.getDisplayHeight(context), false);

                        iv.setImageBitmap(bitmap);

                        // Fades the image in from fully transparent to opaque over 200
                        // milliseconds.
                        final Animation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(200);
                        iv.startAnimation(animation);

                        if (mBannerListener != null) {
                            mBannerListener.onBannerLoaded(iv);
                        }
                    }
                    catch(Exception e){
                        // Any exception while scaling or showing the image is reported the same
                        // way as a missing bitmap.
                        if (mBannerListener != null) {
                            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_NOT_FOUND);
                        }
                    }
                }
            });

        } else {
            // If either key is missing, loading fails at once and no download is attempted.
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        // Remove the view from its parent.
        Views.removeFromParent(iv);
    }

    /**
     * Only key presence is checked, so an empty or null URL value still passes.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        return serverExtras.containsKey(AD_BG_IMAGE_LAND) && serverExtras.containsKey(AD_BG_IMAGE_PORT);
    }

}
