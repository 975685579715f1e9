/*
 * A row view for ExtThumbnailItem. prepareItemView finds the child views once and attaches click
 * handlers. setObject, called on each bind, copies the item's listeners and fills in the title,
 * then either the location or the subtitle, the plus button, time and time icon, thumbnail
 * visibility and online marker. The subtitle, location, time icon and online views are
 * null-checked, so a layout may leave them out. The title, thumbnail, plus button and time views
 * must exist.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fm.soundtracker.R;
import fm.soundtracker.util.EmotionsUtil;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ExtThumbnailItemView extends RelativeLayout implements ItemView {

	private TextView mTextView;
	private TextView mSubtitleView;
	private TextView mLocationView;
	private ImageView mThumbnailView;
	private ImageView mTimeIconView;
	private TextView mTimeView;
	private ImageView mPlusButton;
	private ImageView mOnline;

	Context context;

	/**
	 * These listeners belong to the item currently bound to this row. Callbacks
	 * receive this row view, not the item.
	 */
	private ExtThumbnailItem.OnImageClickListener mOnImageClickListener;
	private ExtThumbnailItem.OnPlusClickListener mOnPlusClickListener;

	public ExtThumbnailItemView(Context context) {
		this(context, null);
		this.context = context;
	}

	public ExtThumbnailItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public ExtThumbnailItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public void prepareItemView() {
		mTextView = (TextView) findViewById(R.id.gd_text);
		mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);

		mLocationView = (TextView) findViewById(R.id.location);

		mThumbnailView = (ImageView) findViewById(R.id.gd_thumbnail);
		// The handler reads the field at click time, so it calls the listener of the item bound
		// last.
		mThumbnailView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnImageClickListener != null) {
					mOnImageClickListener.onImageClick(ExtThumbnailItemView.this);
				}
			}
		});
		mTimeView = (TextView) findViewById(R.id.gd_time);

		mTimeIconView = (ImageView) findViewById(R.id.time_icon);

		mPlusButton = ((ImageView) findViewById(R.id.gd_plus));
		// Like the thumbnail handler, this one uses whichever plus listener the latest setObject
		// stored.
		mPlusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnPlusClickListener != null) {
					mOnPlusClickListener.onPlusClick(ExtThumbnailItemView.this);
				}
			}
		});

		mOnline = (ImageView) findViewById(R.id.gd_online);
	}

	@Override
	public void setObject(Item object) {
		// prepareItemView must have run first; an item that is not an ExtThumbnailItem throws
		// ClassCastException.
		final ExtThumbnailItem item = (ExtThumbnailItem) object;

		// Copied on every bind, nulls included, so a recycled row never keeps the previous item's
		// listeners.
		mOnPlusClickListener = item.getmOnPlusClickListener();
		mOnImageClickListener = item.getOnImageClickListener();

		mTextView.setText(item.text);

		// Example: location "NY" hides the subtitle and shows the location. A location of "X", an
		// empty one or null shows the subtitle instead.
		if (item.getLocation() != null && item.getLocation().length() > 1) {
			if (mSubtitleView != null) {
				// INVISIBLE rather than GONE, so the hidden view keeps its space in the layout.
				mSubtitleView.setVisibility(View.INVISIBLE);
			}
			if (mLocationView != null) {
				mLocationView.setVisibility(View.VISIBLE);
				mLocationView.setText(item.getLocation());
			}
		} else {
			if (mLocationView != null) {
				mLocationView.setVisibility(View.INVISIBLE);
			}
			if (mSubtitleView != null) {
				mSubtitleView.setVisibility(View.VISIBLE);
				mSubtitleView.setText(item.subtitle);

				// Emotions are applied only on the subtitle path, after its text has been set.
				if (item.isUseEmotions()) {
					EmotionsUtil.applyEmotions(mSubtitleView, getResources());
				}

			}
		}

		if (item.isShowPlusButton()) {
			mPlusButton.setVisibility(View.VISIBLE);
		} else {
			// GONE removes the plus button from the layout entirely.
			mPlusButton.setVisibility(View.GONE);
		}

		mTimeView.setText(item.time);

		// The time icon is shown only for times longer than one character; otherwise it is
		// hidden.
		if (mTimeIconView != null && item.time != null && item.time.length() > 1) {
			mTimeIconView.setVisibility(View.VISIBLE);

		} else if (mTimeIconView != null) {
			mTimeIconView.setVisibility(View.GONE);
		}

		// With no URL the thumbnail is hidden; otherwise it is shown.
		if (item.drawableURL == null) {
			mThumbnailView.setVisibility(View.GONE);
		} else {
			mThumbnailView.setVisibility(View.VISIBLE);
		}

		// Each bind sets the marker explicitly, so a recycled row never shows a stale online
		// state.
		if (mOnline != null) {
			if (item.isOnlineStatus()) {
				mOnline.setVisibility(View.VISIBLE);
			} else {
				mOnline.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Gives callers the child views, for example inside the click callbacks, which receive this
	 * row view.
	 */
	public View getThumbnailView() {
		return mThumbnailView;
	}

	public View getPlusButtonlView() {
		return mPlusButton;
	}

}
