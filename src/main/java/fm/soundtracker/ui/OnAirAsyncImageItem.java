/*
 * Async image list item that also carries an on-air flag and inflates its own row layout, which
 * OnAirAsyncImageItemView reads.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.view.ViewGroup;

import fm.soundtracker.R;

import greendroid.widget.itemview.ItemView;

public class OnAirAsyncImageItem extends AsyncImageItem {

    protected boolean onAir;

    public OnAirAsyncImageItem(int drawableId, String drawableURL,
	    String drawableTitle, boolean onAir) {
	super(drawableId, drawableURL, drawableTitle);
	this.onAir = onAir;
    }

    /**
     * Overrides the parent's row layout so each row gets the on-air variant.
     */
    @Override
    public ItemView newView(Context context, ViewGroup parent) {
	return createCellFromXml(context, R.layout.onair_asyncimage_item_view,
		parent);
    }

    public boolean isOnAir() {
	return onAir;
    }

}
