/*
 * Shows a progress dialog and forwards its dismissal to a listener passed to newInstance.
 * newInstance stores the title, message and listener in static fields. Each instance captures the
 * listener in onCreate. onDestroy clears the static listener only if it is still the one this
 * instance captured, so a listener set by a newer newInstance call survives.
 */
package fm.soundtracker.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Fragment that shows an indeterminate, non-cancelable progress dialog.
 */
public class ProgressDialogFragment extends DialogFragment {

	private static DialogInterface.OnDismissListener mDismissListener;
	
	/**
	 * The static fields are overwritten on each call, so the values from the latest call win.
	 */
	public static ProgressDialogFragment newInstance(String title, String msg, DialogInterface.OnDismissListener dismissListen) {
		mDismissListener = dismissListen;
		ProgressDialogFragment frag = new ProgressDialogFragment();
		Bundle args = new Bundle();
		mTitle = title;
		mMsg = msg;
		args.putString("title", title);
		args.putString("msg", msg);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * onCreateDialog reads these static values, so a dialog shows the title and message of the
	 * latest newInstance call.
	 */
	static String mTitle;
	static String mMsg;

	private DialogInterface.OnDismissListener mCreatedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCreatedListener = mDismissListener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDismissListener == mCreatedListener) {
			mDismissListener = null;
		}
		mCreatedListener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(mTitle);
		dialog.setMessage(mMsg);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setOnDismissListener(mDismissListener);
		return dialog;
	}

	/**
	 * Calls the listener after the base dismissal, and any exception it throws is caught and
	 * ignored.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mDismissListener != null) {
			try{
				mDismissListener.onDismiss(dialog);
			}catch(Exception e) {
				
			}
		}
	}

}
