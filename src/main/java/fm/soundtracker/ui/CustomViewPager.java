/*
 * A ViewPager subclass that adds no behaviour; it offers only the XML-inflation constructor.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public final class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
