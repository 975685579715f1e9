/*
 * Extends the list fragment with a grid mode: mState, STATE_GRID by default, selects the layout,
 * the list view id and the item builder. The two options items switch mState and call init(false,
 * true), which restarts the loader and rebuilds the view through the subclass.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import fm.soundtracker.R;

import greendroid.widget.item.Item;

public abstract class AbsListGridFragment<T> extends AbsListFragment<T> {
	
	public final static int OPTIONS_ICON_GROUP_ID = 1;
	public final static int LIST_ICON_ID = 1;
	public final static int GRID_ICON_ID = 2;

	
	public static final int STATE_LIST = 1;
	public static final int STATE_GRID = 2;
	
	private int mState = STATE_GRID;
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
	}
	
	@Override
	protected int getAbsListViewId() {
		return (mState == STATE_LIST) ? super.getAbsListViewId() : getGridViewId();
	}
	
	@Override
	protected int getLayoutId() {
		return (mState == STATE_GRID) ? getGridLayoutId(): super.getLayoutId();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.menu_refresh) {
	    	lastMotionEvent = ActionEvent.ACTION_BAR;
	        init( true );
	    } else if (item.getItemId() == LIST_ICON_ID) {
	    	// The LIST_ICON_ID item switches to grid mode, and GRID_ICON_ID switches to list mode.
	    	setState(STATE_GRID);
	    	init(false, true);
	    } else if (item.getItemId() == GRID_ICON_ID) {
	    	setState(STATE_LIST);
	    	init(false, true);
	    }
	    
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected Item getItem(T obj) {
		// The item type follows mState, so switching mode needs the adapter rebuilt to take
		// effect.
		return (mState == STATE_LIST) ? super.getItem(obj) : getGridItem(obj);
	}
	
	public void setState(int state){
		mState = state;
	}
	
	protected abstract int getGridLayoutId();
	
	protected abstract int getGridViewId();
	
	protected abstract Item getGridItem(T object);
}
