/*
 * Row view for OnAirAsyncImageItem that adds an on-air label on top of the async image row.
 * prepareItemView looks up the label once, and setObject then shows or hides it per bound item.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fm.soundtracker.R;

import greendroid.widget.item.Item;

public class OnAirAsyncImageItemView extends AsyncImageItemView {

    TextView onAir;
    
    public OnAirAsyncImageItemView(Context context) {
       super(context);
    }

    public OnAirAsyncImageItemView(Context context, AttributeSet attrs) {
	super(context, attrs, 0);
    }

    public OnAirAsyncImageItemView(Context context, AttributeSet attrs,
	    int defStyle) {
	super(context, attrs, defStyle);
    }
	
    @Override
    public void prepareItemView() {
	super.prepareItemView();
	// Must run before setObject, or onAir stays null when setObject changes its visibility.
	onAir = (TextView)findViewById(R.id.onAir);
    }
    
    @Override
    public void setObject(Item object) {
	super.setObject(object);
	
	// Any other Item type throws ClassCastException here. A null item passes the cast and takes
	// the else branch.
	OnAirAsyncImageItem background = (OnAirAsyncImageItem)object;

	if(background!=null && background.isOnAir()) {
	    onAir.setVisibility(View.VISIBLE);
	}else {
	    // INVISIBLE rather than GONE keeps the label's space, so rows with and without the badge
	    // keep the same layout.
	    onAir.setVisibility(View.INVISIBLE);
	}

	
    }

}
