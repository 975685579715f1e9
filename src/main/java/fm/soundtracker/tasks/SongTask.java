package fm.soundtracker.tasks;

import android.app.Activity;

import fm.soundtracker.listeners.SongActionListener;
import fm.soundtracker.ui.event.ProgressAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for song actions run with progress UI. The listener list is shared by all instances.
 */
public abstract class SongTask extends ProgressAsyncTask<Long, Long, Long> {

	/**
	 * Static: one list for every SongTask subclass. Listeners stay registered until removeListener
	 * is called.
	 */
	protected static final List<SongActionListener> mSongActionListeners = new ArrayList<SongActionListener>();
	
	// ID constant for when an error occurs
	protected static final long ERROR_ID = -1l;
	
	// ID constant for when the user hasn't acted on a song
	protected static final long DEFAULT_ID = 0l;
		
	/**
	 * Constructor.
	 * @param context - Activity using this
	 * @param cancelOnClose - passed on to the progress task
	 */
	public SongTask(Activity context, boolean cancelOnClose) {
		super(context, cancelOnClose);
	}
    
	/**
	 * Add a song action listener, unless it is already registered.
	 * @param listener - SongActionListener
	 */
	public static void addListener(SongActionListener listener) {
		// contains uses equals, so an equal listener is never held twice.
		if(!mSongActionListeners.contains(listener)) {
			mSongActionListeners.add(listener);
		}
	}

	/**
	 * Remove a song action listener from listening.
	 * @param listener - SongActionListener
	 */
	public static void removeListener(SongActionListener listener) {
		mSongActionListeners.remove(listener);
	}
	
	@Override
	protected void onPostExecute(Long tagId) {
		super.onPostExecute(tagId);
	}
}
