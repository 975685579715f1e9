/*
 * Image view for feed rows whose requestLayout is a no-op, so changing its image or size never
 * asks the parent to lay out again.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class ImageViewForFeed extends ImageView {

    public ImageViewForFeed(Context context) {
	super(context);
    }

    public ImageViewForFeed(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public ImageViewForFeed(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    /**
     * Empty on purpose: layout requests from this view are dropped, so new images only redraw in
     * place.
     */
    @Override
    public void requestLayout() {

    }

}
