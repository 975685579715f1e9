// Stand-in for GreenDroid (greendroid.widget.AsyncImageView): an ImageView that loads the picture
// at a URL in the background (through AQuery) and tells a listener how loading went.
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.IOException;

public class AsyncImageView extends ImageView {

    public interface OnImageViewLoadListener {
        void onLoadingStarted(AsyncImageView imageView);

        void onLoadingFailed(AsyncImageView imageView, Throwable throwable);

        void onLoadingEnded(AsyncImageView imageView, Bitmap image);
    }

    private String mUrl;
    private boolean mLoaded;
    private OnImageViewLoadListener mOnImageViewLoadListener;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
        mOnImageViewLoadListener = listener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Starts loading url into this view; a later call wins over a load still running. Null only
     * forgets the current URL.
     */
    public void setUrl(String url) {
        // Giving the URL already shown loads it again here; GreenDroid's AsyncImageView returns at
        // once when that URL's bitmap is already loaded.
        mUrl = url;
        mLoaded = false;
        // Null keeps the current picture here, while GreenDroid shows its default image for a null
        // or empty URL.
        if (url == null) {
            return;
        }
        if (mOnImageViewLoadListener != null) {
            mOnImageViewLoadListener.onLoadingStarted(this);
        }
        new AQuery(getContext()).ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
            @Override
            public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                if (!url.equals(mUrl)) {
                    return;
                }
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                    mLoaded = true;
                    if (mOnImageViewLoadListener != null) {
                        mOnImageViewLoadListener.onLoadingEnded(AsyncImageView.this, bitmap);
                    }
                } else if (mOnImageViewLoadListener != null) {
                    mOnImageViewLoadListener.onLoadingFailed(AsyncImageView.this,
                            new IOException(status.getCode() + " " + status.getMessage()));
                }
            }
        });
    }
}
