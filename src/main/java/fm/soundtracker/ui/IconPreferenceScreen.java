package fm.soundtracker.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.soundtracker.R;

public class IconPreferenceScreen extends Preference {

    private boolean mHighlight;

    private Drawable mIcon;

    public IconPreferenceScreen(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public IconPreferenceScreen(Context context, AttributeSet attrs,
	    int defStyle) {
	super(context, attrs, defStyle);

	setLayoutResource(R.layout.preference_icon);

	// The icon is the icon attribute of the ActionBar styleable.
	TypedArray a = context.obtainStyledAttributes(attrs,
		R.styleable.ActionBar, defStyle, 0);
	Drawable icon = a.getDrawable(R.styleable.ActionBar_icon);
	a.recycle();
	mIcon = icon;

    }

    @Override
    public void onBindView(View view) {
	super.onBindView(view);

	final TextView titleView = (TextView) view
		.findViewById(android.R.id.title);

	final ImageView iconView = (ImageView) view
		.findViewById(R.id.preference_icon);
	// With no icon set, or no icon view in the layout, the layout's own image is left as it is.
	if ((iconView != null) && (mIcon != null)) {
	    iconView.setImageDrawable(mIcon);
	}

    }

    /**
     * Sets the icon. Only changes the icon if it is not equal to
     * the previous icon.
     * 
     * @param icon
     *            The icon.
     * @see #setIcon(int)
     */
    @Override
    public void setIcon(Drawable icon) {
	// Null-safe comparison, so notifyChanged runs only when the new icon differs from the current
	// one.
	if ((icon == null && mIcon != null)
		|| (icon != null && !icon.equals(mIcon))) {
	    this.mIcon = icon;
	    notifyChanged();
	}
    }

    @Override
    public void setIcon(int icon) {
	mIcon = getContext().getResources().getDrawable(icon);
	notifyChanged();
    }

    /**
     * Returns the icon or null if no icon has been set.
     * 
     * @return the icon or null.
     */
    @Override
    public Drawable getIcon() {
	return mIcon;
    }

    /**
     * Always rebinds, even when the value is unchanged.
     */
    public void setHighlighted(boolean highlight) {
	mHighlight = highlight;
	notifyChanged();
    }

}
