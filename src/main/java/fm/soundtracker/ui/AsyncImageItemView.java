/*
 * A greendroid row view that looks up its image and title views once, then shows an
 * AsyncImageItem's title each time it is bound. The image view is found but not filled in here.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.lang.ref.SoftReference;

public class AsyncImageItemView extends FrameLayout implements ItemView {

	private SoftReference<TextView> mAsyncTitleView;
	private ImageView mAsyncImageView;

	private static AQuery sAquery;

	public AsyncImageItemView(Context context) {

		// Chains to the two-argument constructor and then calls initAquery, which has an empty
		// body; the other constructors skip that call.
		this(context, null);
		initAquery(context);
	}

	public AsyncImageItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AsyncImageItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	private void initAquery(Context context) {
	}

	@Override
	public void prepareItemView() {

		mAsyncImageView = (ImageView) findViewById(R.id.async_image_item);

		mAsyncTitleView = new SoftReference<TextView>((TextView) findViewById(R.id.async_image_item_title));

	}

	@Override
	public void setObject(Item object) {
		// Any item that is not an AsyncImageItem throws ClassCastException.
		final AsyncImageItem item = (AsyncImageItem) object;
		mAsyncTitleView.get().setText(item.drawableTitle);

	}

}
