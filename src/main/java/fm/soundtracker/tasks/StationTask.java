/*
 * Base for background station operations that take station ids and report Boolean success, and
 * onPostExecute takes no action on either result.
 */
package fm.soundtracker.tasks;

import android.os.AsyncTask;

public abstract class StationTask extends AsyncTask<Long, Void, Boolean> {
    
	public StationTask() {
		super();
	}
    
	@Override
	protected void onPostExecute(Boolean success) {
		if(!success) {
			// TODO: add error handling
		}
	}
}
