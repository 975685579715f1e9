/*
 * Builds a dialog that asks for a promo code and redeems it in the background. The builder holds
 * the activity and user. The OK listener reads the trimmed text and, if it is not empty, starts
 * UsePromocodeTask. The task calls SoundTrackerDAO.usePromocode off the UI thread and then shows a
 * success or error toast. Throughout, the context is the builder's themed context on Honeycomb and
 * later, and the application context before that.
 */
package fm.soundtracker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.DisplayUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

/**
 * A Builder, not a Dialog: callers construct it and call show().
 */
public class PromocodeDialog extends AlertDialog.Builder {

    Activity activity;
    Friend user;

    public PromocodeDialog(final Activity activity, Friend user) {
	super(activity);
	this.activity = activity;
	this.user = user;

	setTitle(R.string.enter_promocode);
	
	// Views take the builder's context on newer platforms so they follow the dialog theme.
	final EditText input = new EditText(
		android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? this.getContext() : this.activity
			.getApplicationContext());
	input.setHint(R.string.promocode);
	input.setText("");

	// 10 dp converted to pixels for the current screen density.
	int pixel = DisplayUtils.convertDpToPixel(
		android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? this
			.getContext() : this.activity.getApplicationContext(),
		10);
	FrameLayout container = new FrameLayout(
		android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? this.getContext() : this.activity
			.getApplicationContext());
	// The bottom padding is half the rest, for example 20 px sides and 10 px bottom on a density-2
	// screen.
	container.setPadding(pixel, pixel, pixel, pixel / 2);
	container.addView(input);
	setView(container);

	setPositiveButton(android.R.string.ok,
		new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int whichButton) {
			// Trimming means input of only spaces counts as empty and is ignored without any
			// message.
			String promocode = input.getText().toString()
				.trim();
			if (!TextUtils.isEmpty(promocode)) {
			    // The request is sent with the user and code held by this builder; the dialog
			    // itself closes on OK whether or not a task starts.
			    new UsePromocodeTask(PromocodeDialog.this.activity)
				    .execute(promocode);
			}
		    }
		});

	// The listener does nothing; the button still closes the dialog by default.
	setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		
	    }
	    
	});
    }

    @Override
    public AlertDialog show() {
	AlertDialog myDialog = super.show();
	
	
	
	return myDialog;
    }

    /**
     * Network call with a progress indicator from ProgressAsyncTask; its result picks which toast
     * to show.
     */
    private class UsePromocodeTask extends ProgressAsyncTask<String, Void, Boolean> {

	public UsePromocodeTask(Activity context) {
	    super(context, false);
	}

	@Override
	protected Boolean doInBackground(String... params) {

	    final SoundTrackerDAO soundTrackerDAO = SoundTrackerDAO
		    .getInstance(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? PromocodeDialog.this
			    .getContext() : PromocodeDialog.this.activity
			    .getApplicationContext());

	    // params[0] is the single trimmed code passed to execute().
	    return soundTrackerDAO.usePromocode(
		    PromocodeDialog.this.activity, PromocodeDialog.this.user, params[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    if (result) {
		CustomToast.show(
			android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? PromocodeDialog.this
				.getContext() : PromocodeDialog.this.activity
				.getApplicationContext(),
			(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? PromocodeDialog.this
				.getContext() : PromocodeDialog.this.activity
				.getApplicationContext()).getString(R.string.promocode_success));
	    } else {
		CustomToast.show(
			android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? PromocodeDialog.this
				.getContext() : PromocodeDialog.this.activity
				.getApplicationContext(),
			(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? PromocodeDialog.this
				.getContext() : PromocodeDialog.this.activity
				.getApplicationContext()).getString(R.string.promocode_error));
	    }
	    // Runs after the toast so the base class can finish its own post-execute handling.
	    super.onPostExecute(result);
	}

	@Override
	protected String getText() {
	    // Label shown by the base class while the request is running.
	    return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? PromocodeDialog.this
		    .getContext() : PromocodeDialog.this.activity
		    .getApplicationContext()).getString(R.string.loading);
	}

    }

}
