package fm.soundtracker.ui;

import android.content.Context;
import android.view.ViewGroup;

import fm.soundtracker.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * Grid item with a title and an image loaded from drawableURL; drawableId is shown until the image
 * arrives. Its view is an AsyncImageItemView.
 */
public class AsyncImageItem extends Item implements IAsyncImageItem {

	public int drawableId;
	public String drawableURL;
	public String drawableTitle;

	public AsyncImageItem(int drawableId, String drawableURL, String drawableTitle) {
		this.drawableId = drawableId;
		this.drawableURL = drawableURL;
		this.drawableTitle = drawableTitle;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.asyncimage_item_view, parent);
	}

	public int getAsyncImageViewId() {
		return R.id.async_image_item;
	}

	public int getPlaceholderId() {
		return drawableId;
	}

	public String getImageUrl() {
		return drawableURL;
	}

	public String getCounter() {
		return null;
	}

	public boolean isOnline() {
		return false;
	}

	public String getType() {
		return null;
	}
}
