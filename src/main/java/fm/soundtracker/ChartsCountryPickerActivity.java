/*
 * Shows a list of chart countries and returns the one the user picks to the calling activity.
 * onCreate installs ChartsCountryPickerListFragment through replaceTopFragment. The fragment
 * builds a row per ChartsCountry from a list it caches in getDataContainerBeta(). A tap on a row
 * or on its flag image calls the activity's resultSuccess, which stores the country code under the
 * "country" extra and finishes. The Up button goes through onBackPressed, so it leaves without
 * setting a result here.
 */
package fm.soundtracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elrario.sdk.ElrarioSDK;

import fm.soundtracker.data.ChartsCountry;
import fm.soundtracker.fragments.AbsListFragment;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;

public class ChartsCountryPickerActivity extends ActionBarActivity {

    public static final String TAG = "ChartsCountryPickerActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// The action bar is set up before setContentView, and the fragment is placed only after the
	// layout exists, because replaceTopFragment targets R.id.content_frame from that layout.
	initActionBar(getSupportActionBar());
	setContentView(R.layout.main_fragment);

	ChartsCountryPickerListFragment fragment = new ChartsCountryPickerListFragment();
	// false keeps the first fragment off the back stack, so Back closes the activity instead of
	// leaving an empty frame.
	replaceTopFragment(fragment, false, ChartsCountryPickerListFragment.TAG);
	setTitle(R.string.country);
    }

    /**
     * Replace the fragment with the new frag
     * 
     * @param tr
     * @param fragment
     * @param addToBS
     * @param tag
     */
    public final void replaceTopFragment(FragmentTransaction tr, Fragment fragment,
	    boolean addToBS, String tag) {
	// An IllegalStateException from building or committing the transaction is caught and dropped,
	// for example a commit after the activity state was saved, so the fragment is then not
	// replaced.
	try {
	    tr.setCustomAnimations(android.R.anim.fade_in,
		    android.R.anim.fade_out, android.R.anim.slide_in_left,
		    android.R.anim.slide_out_right);
	    tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

	    // it must replace, not add.. if it add, many broken staff with
	    // openGL if the pref is not enabled for the device, GDroid and
	    // so on
	    tr.replace(R.id.content_frame, fragment, tag);
	    // Only when addToBS is true can Back undo this replacement, and the tag is used as the
	    // back stack entry name.
	    if (addToBS) {
		tr.addToBackStack(tag);
	    }
	    tr.commit();
	} catch (IllegalStateException ise) {
	}
    }

    protected void initActionBar(ActionBar mActionBar) {
	mActionBar.setDisplayHomeAsUpEnabled(true);
	mActionBar.setHomeButtonEnabled(true);
    }

    public final void replaceTopFragment(Fragment fragment, boolean addToBS,
	    String tag) {
	// A fresh transaction is opened for each call, since a committed transaction can't be reused.
	FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
	replaceTopFragment(tr, fragment, addToBS, tag);
    }

    /**
     * A non-null code gives RESULT_OK. A null code gives RESULT_CANCELED, with the "country" extra
     * still set to null, so callers must check the result code before they read the extra.
     */
    private void resultSuccess(String countryCode) {
	Intent data = new Intent();
	data.putExtra("country", countryCode);
	if (countryCode != null) {
	    setResult(Activity.RESULT_OK, data);
	} else {
	    setResult(Activity.RESULT_CANCELED, data);
	}
	finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	switch (item.getItemId()) {
	case android.R.id.home:
	    onBackPressed();
	    return true;

	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    public static class ChartsCountryPickerListFragment
	    extends
	    AbsListFragment<ChartsCountry>
	    implements fm.soundtracker.ui.ExtThumbnailItem.OnImageClickListener {

	public static final String TAG = "ChartsCountryPickerListFragment";

	@Override
	protected void init(View view) {
	}

	@Override
	protected Item getListItem(final ChartsCountry item) {

	    final String title = item.getName();

	    final String footnote;
	    // The footnote becomes two lines, for example likes 12 and listeners 40 give "12 " plus
	    // the likers string, a newline, then "40 " plus the listeners string.
	    String likers = item.getLikes() + " "
		    + this.getString(R.string.likers);
	    String listeners = item.getListeners() + " "
		    + this.getString(R.string.listeners);

	    footnote = likers + "\n" + listeners;

	    // The launcher icon is the local image for the thumbnail, while the flag URL supplies the
	    // remote image.
	    int imageSource = R.drawable.ic_launcher;
	    String imageUrl = item.getFlagImageUrl();

	    String imagePreviewUrl = null;

	    ExtThumbnailItem item2 = new ExtThumbnailItem(title, footnote,
		    imageSource, imageUrl, imagePreviewUrl,
		    R.layout.ext_thumbnail_item_view_transparent);

	    // Registering the fragment as the image listener makes a tap on the flag choose the
	    // country just as a row tap does.
	    item2.setOnImageClickListener(this);

	    return item2;
	}

	// ////////////////////////// DATA LOADING METHODS
	// //////////////////////////
	/**
	 * Loads the charts countries list synchronously
	 */
	protected void loadChartsCountries() {
	    SoundTrackerDAO dao = SoundTrackerDAO
		    .getInstance(getActionBarActivity());

	    final ArrayList<ChartsCountry> loadedChartsCountry = dao
		    .getChartsCountries();

	    // The loaded list becomes the fragment's buffer and is also stored in the data container,
	    // so later calls without forceReload can reuse it.
	    mBufferedItemList = loadedChartsCountry;
	    getDataContainerBeta().setChartsCountries(mBufferedItemList);
	}

	@Override
	protected ArrayList<ChartsCountry> getObjects(boolean forceReload) {

	    // The cached list is returned straight away only when no reload is forced and the
	    // container already holds at least one country; otherwise the list comes from
	    // loadChartsCountries through mBufferedItemList.
	    if (!forceReload
		    && getDataContainerBeta().getChartsCountries().size() > 0) {

		final ArrayList<ChartsCountry> loadedChartsCountry = getDataContainerBeta()
			.getChartsCountries();

		// use the cached list unless a reload is forced
		if (loadedChartsCountry.size() > 0) {
		    mBufferedItemList = loadedChartsCountry;
		    return mBufferedItemList;
		} else {
		    loadChartsCountries();
		}
	    } else {

		loadChartsCountries();
	    }

	    // load once more, as the server may return an empty list
	    loadChartsCountries();

	    return mBufferedItemList;
	}

	@Override
	protected ArrayList<ChartsCountry> getObjects(boolean forceReload,
		int offset, int limit) {
	    return null;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	    View view = super.onCreateView(inflater, container,
		    savedInstanceState);
	    // The shared list layout has a header that this picker hides.
	    view.findViewById(R.id.list_header).setVisibility(View.GONE);

	    return view;
	}

	protected int getListLayoutId() {

	    return R.layout.list_with_separator;
	}

	@Override
	protected void onItemClickListener(ChartsCountry item, int position) {
	    ((ChartsCountryPickerActivity) getActivity()).resultSuccess(item.getCode());
	}

	@Override
	public void onImageClick(View v) {
	    // The clicked image's list position indexes mObjects, the list the rows were built from,
	    // so no reload runs here.
	    final int position = this.getListView().getPositionForView(v);

	    ((ChartsCountryPickerActivity) getActivity()).resultSuccess(mObjects.get(position).getCode());

	}
    }

    @Override
    protected void onPause() {
	// The SDK pause and resume calls run only below API level 14, and both run before the matching
	// super call.
	if (Build.VERSION.SDK_INT < 14) {
	    ElrarioSDK.getInstance().onPause();
	}

	super.onPause();
    }

    @Override
    protected void onResume() {
	if (Build.VERSION.SDK_INT < 14) {
	    ElrarioSDK.getInstance().onResume();
	}

	super.onResume();
    }
}
