/*
 * Adapter for greendroid item lists whose items also implement IAsyncImageItem. It reuses or
 * creates each row view, binds the item, and loads the row image through AQuery. While the list
 * scrolls fast, it shows the cached placeholder instead. For friend lists it toggles an online
 * marker, and in rows with a suggestion counter it shows the count only for a leading plus-button
 * item.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.immutables.DataType;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.List;

public final class AsyncItemAdapter extends ItemAdapter {

	public static int ASYNC_IMAGE_URL = 12;
	public static int ASYNC_IMAGE_ID = 13;

	public static String BUTTON_PLUS = "PLUS";

	private AQuery listAq;

	/**
	 * Stays UNSPECIFIED unless the four-argument constructor is used, so the online marker is
	 * handled only for DataType.FRIEND.
	 */
	private DataType dataType = DataType.UNSPECIFIED;

	public AsyncItemAdapter(Context context, int layoutResourceId, List<Item> items) {
		super(context, items);

		listAq = new AQuery(context);
	}

	public AsyncItemAdapter(Context context, int layoutResourceId, List<Item> items, DataType dataType) {
		super(context, items);

		listAq = new AQuery(context);

		this.dataType = dataType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Item tmpItem = (Item) getItem(position);
		// Every item must implement IAsyncImageItem, or this cast throws.
		final IAsyncImageItem item = (IAsyncImageItem) tmpItem;

		ItemView cell = (ItemView) convertView;
		// A recycled convertView was prepared when it was created, so prepareItemView runs only
		// for new cells.
		if (cell == null) {
			cell = tmpItem.newView(getContext(), null);
			cell.prepareItemView();
		}

		cell.setObject(tmpItem);

		// recycle points the shared AQuery at this cell, so image calls target the reused view.
		final AQuery aq = listAq.recycle((View) cell);
		Bitmap placeholder = aq.getCachedImage(item.getPlaceholderId());

		// While scrolling fast only the placeholder is shown; the real image loads once scrolling settles
		if (aq.shouldDelay(position, (View) cell, parent, item.getImageUrl())) {
			aq.id(item.getAsyncImageViewId()).image(placeholder);

		} else {
			// The arguments are: memory and file cache on, no target width, the placeholder id as
			// fallback, no preset bitmap, no animation.
			aq.id(item.getAsyncImageViewId()).image(item.getImageUrl(), true, true, 0, item
					.getPlaceholderId(), null, 0);
		}
	
			// Only layouts that contain a sugg_counter view get the counter logic below.
			View view = ((View) cell).findViewById(R.id.sugg_counter);
		if (dataType.equals(DataType.FRIEND)) {
			// Friend rows must contain an online_status view, because it is used without a null
			// check.
			View v = ((View) cell).findViewById(R.id.online_status);
			if (item.isOnline()) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}


		if (view != null) {
			Log.d(getClass().getName(), "View is not  null");
			TextView suggestCounter = (TextView) view;

			// Example: position 0 with type "PLUS" shows the suggested-friends count. Every other
			// row gets an empty counter, so a recycled view does not keep an old number.
			if (position == 0 && item.getType() != null && item.getType().equals(BUTTON_PLUS)) {

				suggestCounter.setText(Integer.toString(SoundTrackerApplication.getDataContainerBeta()
						.getSuggestedFriendsCount()));
				Log.d(getClass().getName(), "Counter populated");
			} else {
				suggestCounter.setText("");

			}
		}

		return (View) cell;
	}

	private void checkFriendOnline(IAsyncImageItem item, TextView cell) {
		if (item.isOnline()) {
			cell.setVisibility(View.VISIBLE);
		} else {
			cell.setVisibility(View.INVISIBLE);
		}
	}

}
