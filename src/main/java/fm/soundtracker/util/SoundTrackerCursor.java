/*
 * Tracks a paging window over a list. A Bound holds the page size (count), the current offset, and
 * a running total of loaded items (heap). next moves offset and heap forward by one page and
 * previous moves them back by one page. When history mode is on, or the exists flag is false, next
 * and getCurrentBound return a fresh bound that covers everything loaded so far, starting from
 * offset zero.
 */
package fm.soundtracker.util;

public class SoundTrackerCursor {
	
    public static final int FEW = 5;
    public static final int MIDDLE = 12;
    public static final int MANY = 40;

    private Bound mBound;
    private boolean mIsHistoryState = true;
    private boolean isExists = true;
    
    public SoundTrackerCursor(int count) {
    	mBound = new Bound(count);
    }
    
    public boolean isExists() {
		return isExists;
	}
    
    public void setExists(boolean isExists) {
		this.isExists = isExists;
	}
    
    /**
     * Grows the page size by count, so later next and previous calls step by the new size.
     */
    public void setExists(boolean isExists, int count) {
    	setExists(isExists);
    	mBound.count += count;
	}

    /**
     * Sets offset and heap back to count and leaves history mode; with count 12 the first next
     * then gives offset 24 and heap 24.
     */
    public void reset() {
    	mBound.init(mBound.count);
    	mIsHistoryState = false;
    }

    public Bound next() {
    	if (isExists && !mIsHistoryState) {
    		mBound.offset+= mBound.count;
    		mBound.heap+= mBound.count;
    		return mBound;
    	}
    	else {
    		return getHeapBounds();
    	}
    }

    public Bound previous() {
    	// Steps back only if at least one page is recorded: with heap 12 and count 12 it goes to
    	// heap 0, and a further call leaves everything unchanged.
    	if (mBound.heap >= mBound.count) {
    		mBound.offset-= mBound.count;
    		mBound.heap-= mBound.count;
    	}
    	return mBound;
    }

    public Bound getCurrentBound() {
    	if (isExists && !mIsHistoryState) {
    		return mBound;
    	}
    	else {
    		return getHeapBounds();
    	}
    }

    public Bound getHeapBounds() {
    	// Bound(heap) sets count, offset and heap all to heap; the offset is then zeroed, so the
    	// bound spans items 0 to heap.
    	Bound bound = new Bound(mBound.getHeap());
    	bound.offset = 0;
    	return bound;
    }

    public void useHistory(boolean isHistoryState) {
        this.mIsHistoryState = isHistoryState;
    }

    public boolean isHistory() {
        return mIsHistoryState;
    }
    
	public class Bound {
		private int count;
		private int offset;
		private int heap;
		
		private Bound(int count) {
	    	init(count);
		}
		
		/**
		 * All three start equal to count, so the first page counts as already loaded and offset
		 * points just past it.
		 */
		private void init(int count) {
			this.count = count;
	    	this.offset = count;
	    	this.heap = count;
		}
		
		public int getCount() {
			return count;
		}
		
		public int getOffset() {
			return offset;
		}
		
		public int getHeap() {
			return heap;
		}
	}
}
