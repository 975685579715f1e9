/*
 * Image view that clips its drawing to a circle centred in its bounds, with the shorter side as
 * the diameter, while the image itself is drawn by ImageView as usual.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to the largest circle the view holds.
 */
public class BaseCircleImageView extends ImageView {

	/**
	 * Reused on every draw, so drawing does not allocate a new path each frame.
	 */
	private final Path mCircle = new Path();

	public BaseCircleImageView(Context context) {
		super(context);
	}

	public BaseCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		mCircle.reset();
		// The radius is half the shorter side; a 200 by 120 view gets a circle of radius 60 at
		// (100, 60).
		mCircle.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		// Saving first and restoring to that count afterwards keeps the clip from reaching
		// whatever the parent draws after this view.
		int saved = canvas.save();
		canvas.clipPath(mCircle);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
