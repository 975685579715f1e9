/*
 * Runs a forgot-password request off the UI thread with SoundTrackerDAO and shows a loading
 * ProgressDialog while it runs. The first string passed to execute is handed to forgotPassword. On
 * success it shows a toast and finishes the activity. On failure it shows an alert through
 * SoundTrackerForgotPasswordActivity, so the task must be built with that activity.
 */
package fm.soundtracker;

import android.app.Activity;
import android.app.ProgressDialog;

import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

class ForgotPasswordAsyncTask extends ProgressAsyncTask<String, Void, Boolean> {
	ProgressDialog pd;
	Activity context;

	public ForgotPasswordAsyncTask(Activity context) {
		super(context, true);
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pd = ProgressDialog.show(context, "", context.getResources()
				.getString(R.string.loading));
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return SoundTrackerDAO.getInstance().forgotPassword(params[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (pd != null) {
			pd.dismiss();
		}

		if (result) {
			// The isFinishing checks stop a toast or alert from being shown for an activity that
			// is already closing.
			if (!context.isFinishing()) {
				CustomToast.show(context,
						context.getString(R.string.fg_sent_email));
				context.finish();
			}
		} else {
			if (!context.isFinishing()) {
				((SoundTrackerForgotPasswordActivity) context).simpleAlert(
						R.string.forgot_password,
						R.string.fg_problem_sending, false);
			}
		}
	}

	@Override
	protected String getText() {
		return null;
	}
}
