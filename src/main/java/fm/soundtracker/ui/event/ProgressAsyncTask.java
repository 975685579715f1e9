/*
 * Runs background work behind a modal progress dialog that shows text supplied by the subclass.
 * The dialog and the running task are held in static fields, so all instances share one slot.
 * Starting a task cancels whichever task holds the slot and replaces its dialog, and finishing or
 * cancelling clears it.
 */
package fm.soundtracker.ui.event;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * {@link AsyncTask} wrapper that shows a progress dialog
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	
	private static ProgressDialog mDialog;
	private static ProgressAsyncTask sTask;
	
	private static DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			cancelCurrentTask();
		}
	};
	private static DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			cancelCurrentTask();
		}
	};
	/**
	 * Cancels with interruption and clears the slot before dismissing, so it does nothing harmful
	 * when no task is running.
	 */
	public static void cancelCurrentTask() {
		try {
            if (sTask != null) {
                sTask.cancel(true);
                sTask = null;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismissDialog();
	}
	
	/**
	 * If dismiss throws one of these window errors, the exception is swallowed and the field stays
	 * set.
	 */
	public static void dismissDialog() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e){
		}
	}
	
	private Activity mContext;
	
	private boolean mCancelOnClose = false;

	public ProgressAsyncTask(Activity context, boolean cancelOnClose) {
		super();
		
		mContext = context;
		mCancelOnClose = cancelOnClose;
	}
	
	public Activity getCurrentContext(){
		return mContext;
	}
	
	protected abstract String getText();
	
	@Override
	protected void onPreExecute() {
		// Runs first so that only one task holds the dialog slot at a time.
		cancelCurrentTask();
		
		try {
			mDialog = ProgressDialog.show(mContext, null, getText());
			
			mDialog.setCancelable(true);
			// Without cancelOnClose the back key still closes the dialog, but the task keeps
			// running.
			if (mCancelOnClose)
				mDialog.setOnCancelListener(mCancelListener);
			
			sTask = this;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// If showing the dialog fails here, the task still claims the slot and the dialog
				// is shown again from the UI thread.
				sTask = this;

				// retry showing the dialog on the UI thread
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mDialog = ProgressDialog.show(mContext, null, getText());
							
							mDialog.setCancelable(true);
							if (mCancelOnClose)
								mDialog.setOnCancelListener(mCancelListener);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e1) {
				e.printStackTrace();
			} 
		}
	}
	
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		dismissDialog();
		// Drops the activity reference once the work is done.
		mContext = null;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A task cancelled after a newer one replaced it must not close the newer task's dialog.
		if (sTask == null || sTask == this)
			dismissDialog();
	}
}
