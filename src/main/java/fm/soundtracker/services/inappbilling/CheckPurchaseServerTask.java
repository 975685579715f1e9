/*
 * Checks in the background whether the purchase server is ready for the ten-station product,
 * showing a progress dialog that cannot be cancelled while it waits. Back on the UI thread, and
 * only while the fragment is still visible, it opens the store for the user if the server is
 * ready. Otherwise it shows an alert whose OK button leads to the login screen.
 */
package fm.soundtracker.services.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class CheckPurchaseServerTask extends AsyncTask<Void, Void, Boolean> {

    private Activity mActivity;
    private Fragment mFragment;
    private Friend mUser;
    private ProgressDialog pd;

    public CheckPurchaseServerTask(Activity context, Fragment fragment, Friend user, boolean cancelOnClose){
        this.mActivity = context;
        this.mFragment = fragment;
        this.mUser = user;
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(mActivity);
        pd.setTitle(mActivity.getResources().getString(R.string.app_name_title));
        pd.setMessage(mActivity.getResources().getString(R.string.check_server));
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // The product ID is the same string as the SKU of AmazonItemSKUS.STATION_TEN.
        if (SoundTrackerDAO.getInstance().checkPurchaseServerReady("fm.soundtracker.products.stations.ten")) {
            return true;

        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // All result handling, including dismissing the progress dialog, happens only while the
        // fragment is visible.
        if (mFragment.isVisible()) {
            if (result) {
                Navigator.showStore(mActivity, mUser);
            } else {
                displayAlertDialog(mActivity.getResources().getString(R.string.app_name_title), mActivity.getResources().getString(R.string.auth_problem));
            }

            // Runs after the store navigation or alert has been started, so the progress dialog
            // closes in both cases.
            pd.dismiss();
        }
    }

    /**
     * The alert's only button always goes to login, whatever title and message are passed.
     */
    protected void displayAlertDialog(String title, String message) {
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Navigator.showLogin(mActivity);
                    }
                })
                .show();
    }
}
