/*
 * Image button kept square: onMeasure passes the width spec as the height spec as well.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public final class SquareWidthImageButton extends ImageButton {

	public SquareWidthImageButton(Context context) {
		super(context);
	}
	
	public SquareWidthImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareWidthImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an exact width of 120 px the height spec is also exact 120 px, so the button
		// measures 120×120.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
