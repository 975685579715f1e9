// Stand-in for GreenDroid (greendroid.widget.itemview.ThumbnailItemView): a picture left of a
// text and subtitle; the picture comes from drawableURL when set, else from drawableId.
package greendroid.widget.itemview;

import android.content.Context;
import android.widget.LinearLayout;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.item.ThumbnailItem;

public class ThumbnailItemView extends LinearLayout implements ItemView {

    private AsyncImageView mThumbnailView;
    private SubtitleItemView mTextsView;

    public ThumbnailItemView(Context context) {
        super(context);
    }

    @Override
    public void prepareItemView() {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        mThumbnailView = new AsyncImageView(getContext());
        addView(mThumbnailView, new LayoutParams(size, size));
        mTextsView = new SubtitleItemView(getContext());
        mTextsView.prepareItemView();
        addView(mTextsView);
    }

    @Override
    public void setObject(Item item) {
        ThumbnailItem thumbnailItem = (ThumbnailItem) item;
        mTextsView.setObject(thumbnailItem);
        // drawableId shows until the URL's picture arrives
        mThumbnailView.setImageResource(thumbnailItem.drawableId);
        mThumbnailView.setUrl(thumbnailItem.drawableURL);
    }
}
