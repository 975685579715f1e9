/*
 * A greendroid thumbnail item that carries extra row data (time, location, type, online status,
 * emotion and plus-button flags) and click listeners, which ExtThumbnailItemView reads when it
 * binds a row. It also supplies the image URL, placeholder id and target view id for async image
 * loading. Its row is inflated from a layout that the constructors can replace.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;

import greendroid.widget.item.ThumbnailItem;
import greendroid.widget.itemview.ItemView;

public class ExtThumbnailItem extends ThumbnailItem implements IAsyncImageItem {

	public interface OnImageClickListener {
		public void onImageClick(View v);
	}

	public interface OnPlusClickListener {
		public void onPlusClick(View v);
	}

	/**
	 * Defaults to ext_thumbnail_item_view; the constructors that take a layout override it, and
	 * newView inflates whatever is set.
	 */
	private int itemLayout = R.layout.ext_thumbnail_item_view;

	/**
	 * Package-private, so ExtThumbnailItemView reads it directly; a value longer than one
	 * character makes the row show the time icon.
	 */
	String time;
	private String type = null;
	private String location = null;
	private boolean onlineStatus = false;

	private OnImageClickListener mOnImageClickListener;
	private OnPlusClickListener mOnPlusClickListener;

	private boolean mUseEmotions = false;
	private boolean mShowPlusButton = false;

	/**
	 * Takes no layout argument, so the default layout is used.
	 */
	public ExtThumbnailItem(String text, String subtitle, int drawableId, String drawableURL, String time) {
		super(text, subtitle, drawableId, drawableURL);
		this.time = time;
	}

	public ExtThumbnailItem(String text, String subtitle, int drawableId, String time, int layout) {
		super(text, subtitle, drawableId);
		this.time = time;
		itemLayout = layout;
	}

	public ExtThumbnailItem(String text, String subtitle, int drawableId, String drawableURL, String time, int layout) {
		super(text, subtitle, drawableId, drawableURL);
		this.time = time;
		itemLayout = layout;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getImageUrl() {
		return drawableURL;
	}

	/**
	 * The drawable id also serves as the placeholder and fallback image for async loading.
	 */
	public int getPlaceholderId() {
		return drawableId;
	}

	/**
	 * The async image is always loaded into the gd_thumbnail view.
	 */
	public int getAsyncImageViewId() {
		return R.id.gd_thumbnail;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Always returns null.
	 */
	public String getCounter() {
		return null;
	}

	/**
	 * Always returns false, whatever onlineStatus holds, so AsyncItemAdapter's online_status
	 * marker stays invisible for these items; the row view reads isOnlineStatus instead.
	 */
	public boolean isOnline() {
		return false;
	}

	public OnImageClickListener getOnImageClickListener() {
		return mOnImageClickListener;
	}

	public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
		this.mOnImageClickListener = onImageClickListener;
	}

	/**
	 * The row view copies both listeners on each setObject, so a change here takes effect at the
	 * next bind.
	 */
	public OnPlusClickListener getmOnPlusClickListener() {
		return mOnPlusClickListener;
	}

	public void setmOnPlusClickListener(OnPlusClickListener mOnPlusClickListener) {
		this.mOnPlusClickListener = mOnPlusClickListener;
	}

	public boolean isShowPlusButton() {
		return mShowPlusButton;
	}

	public void setShowPlusButton(boolean mShowPlusButton) {
		this.mShowPlusButton = mShowPlusButton;
	}

	/**
	 * The body is empty, so calling it has no effect.
	 */
	public void setTitleBoxVisibility(int visibility) {

	}

	/**
	 * When true, the row runs EmotionsUtil on the subtitle after setting its text.
	 */
	public void setUseEmotions(boolean b) {
		mUseEmotions = b;
	}

	public boolean isUseEmotions() {
		return mUseEmotions;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {

		// createCellFromXml inflates itemLayout as a new row view for this item.
		return createCellFromXml(context, itemLayout, parent);
	}

	public boolean isOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(boolean onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

}
