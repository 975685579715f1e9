/*
 * A circular image view that, when set on air, draws an overlay bitmap scaled to the view's size
 * on top of the image drawn by BaseCircleImageView. The scaled overlay is cached and rebuilt only
 * when the view's size no longer matches it.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import fm.soundtracker.R;

public final class CircleOnAirImageView extends BaseCircleImageView {

	private boolean onAir = false;
	/**
	 * Holds the overlay already scaled to the current width and height, so frames of the same size
	 * reuse it.
	 */
	private Bitmap overlay;

	public CircleOnAirImageView(Context context) {
		super(context);
		init(context);
	}

	public CircleOnAirImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CircleOnAirImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The overlay is drawn only when there is a drawable and on-air is set.
		if (getDrawable() != null) {
			if (onAir) {
				try {

					// Example: if the view grows from 100x100 to 120x120, the cached bitmap no
					// longer matches, so it is decoded and scaled again.
					if (overlay == null || overlay.getWidth() != getWidth() || overlay.getHeight() != getHeight()) {
						overlay = BitmapFactory.decodeResource(getContext().getResources(),
								R.drawable.on_air_circle_overlay);
						overlay = Bitmap.createScaledBitmap(overlay, getWidth(), getHeight(), true);
					}
					canvas.drawBitmap(overlay, new Matrix(), null);

				} catch (Error e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Sets current on air status and refreshes view.
	 * 
	 * @param onAir
	 */
	public void setOnAir(boolean onAir) {
		this.onAir = onAir;
		// invalidate schedules onDraw, which then adds or leaves out the overlay.
		invalidate();
	}

}
