/*
 * Checks in the background whether the purchase server is ready for one product id, behind a
 * progress dialog. When it is ready, it opens the store for UIFacade's user; otherwise it shows an
 * alert whose OK button opens the login screen. The context must be an Activity, since both
 * outcomes cast it.
 */
package fm.soundtracker.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import fm.soundtracker.R;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class CheckPurchaseServerAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog pd;
	Context context;


	public CheckPurchaseServerAsyncTask(Context context,boolean cancelOnClose) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		// Created on the UI thread before doInBackground runs, and dismissed in onPostExecute.
		pd = new ProgressDialog(context);
		pd.setTitle(context.getString(R.string.app_name_title));
		pd.setMessage(context.getString(R.string.check_server));
		// Not cancelable, so the dialog stays up until the check returns.
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		if(SoundTrackerDAO.getInstance().checkPurchaseServerReady("fm.soundtracker.products.stations.ten"))
			return true;
		else
			return false;
	}

	@Override
	protected void onPostExecute(Boolean ready) {
		super.onPostExecute(ready);

		if(ready)
			Navigator.showStore((Activity)context, UIFacade.getUser());
		else{
			String title = context.getString(R.string.app_name_title);
			String reason = context.getResources().getString(R.string.auth_problem);

			displayAlertDialog(title, reason);
		}

		// Dismissed in both branches, after the navigation or the alert has started.
		pd.dismiss();
	}

	protected void displayAlertDialog(String title, String message){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title)
		.setMessage(message)
		.setPositiveButton("ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Tapping OK goes to login, and the alert offers no other button.
				Navigator.showLogin((Activity)context);
			}
		})
		.show();
	}
}
