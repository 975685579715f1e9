/*
 * Base fragment for product search grids that adds a station-credit banner to AbsListFragment.
 * onStart finds the banner views in the host activity, and updateCounter fills them from the
 * user's purchased stations and subscription on every resume and after every activity result.
 * Subclasses read currentCreditStations, set by updateCounter, to decide whether a tap may create
 * a station, and call displayAlertDialog to send users to login.
 */
package fm.soundtracker.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.soundtracker.R;
import fm.soundtracker.services.inappbilling.CheckPurchaseServerTask;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SubscriptionUtils;

public abstract class SearchProductFragment<T> extends AbsListFragment<T> {
    protected TextView stationsCounterBanner = null;
    /**
     * Remaining station credits as last read by updateCounter; 0 until it first runs.
     */
    protected int currentCreditStations = 0;
    LinearLayout mBannerLayout = null;

    @Override
    protected int getListLayoutId() {
        return R.layout.simple_grid;
    }

    @Override
    protected int getAbsListViewId() {
        return R.id.grid;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The banner lives in the activity layout rather than this fragment's view, so it is
        // looked up through the activity; onStart runs before onResume, so these are set before
        // updateCounter uses them.
        mBannerLayout = (LinearLayout) getActionBarActivity().findViewById(R.id.banner_layout);
        stationsCounterBanner = (TextView) getActionBarActivity().findViewById(R.id.stations_remaining);
        Log.d("SearchProductFragment", "SearchProductFragment onStart");
    }


    /**
     * Does nothing here; subclasses such as SearchGenreFragment handle taps.
     */
    @Override
    protected void onItemClickListener(T object, int position) {

    }

    /**
     * With a valid subscription the banner is hidden; otherwise a count of exactly 1 uses the
     * singular string, 2 or more the formatted string (3 fills in 3), and 0 or less shows a
     * recharge prompt on another background whose tap starts a purchase check.
     */
    protected void updateCounter() {
        try {
            this.currentCreditStations = getUser().getPurchasedStationsInfo().getRemainingStations();
            if ((getUser()!= null) && (SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(getUser().getPurchasedSubscriptionInfo()))) {
                mBannerLayout.setVisibility(View.GONE);
            } else {
                if (currentCreditStations > 0) {
                    if (currentCreditStations == 1) {
                        stationsCounterBanner.setText(R.string.pf_1_stations_remaining);
                    } else {
                        stationsCounterBanner.setText(String.format(getString(R.string.pf_stations_remaining), currentCreditStations));
                    }
                    mBannerLayout.setBackgroundColor(Color.parseColor("#2570A1"));
                } else {
                    mBannerLayout.setBackgroundColor(Color.parseColor("#80a600"));
                    stationsCounterBanner.setText(R.string.pf_recharge_now);
                    stationsCounterBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SearchProductFragment.this.executeTask(new CheckPurchaseServerTask(getActionBarActivity(),  SearchProductFragment.this, SearchProductFragment.this.getUser(), false));
                        }
                    });
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * OK always opens login, whatever the message; the button label is the literal "ok".
     */
    protected void displayAlertDialog(String title, String alertMessage) {
        new AlertDialog.Builder(getActionBarActivity()).setTitle(title).setMessage(alertMessage).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Navigator.showLogin(getActionBarActivity());
            }
        }).show();
    }


    @Override
    public void onResume() {
        super.onResume();
        updateCounter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the progress dialog through ProgressAsyncTask's static method when the screen
        // pauses.
        ProgressAsyncTask.dismissDialog();
    }

    public void showCreateStation(boolean animate) {
        replaceTopFragment(new CreateStationMapFragment(), animate, "create_station_map");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Credits may have changed while another activity ran, so the banner is refreshed.
        updateCounter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the up arrow and makes the home button clickable, without the logo.
     */
    protected void initAB(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }
}
