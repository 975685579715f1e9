/*
 * Shows a user's stations as a grid of cover images, loaded in pages of 20 through the base
 * class's paging. setOwner has to be called before any load, because getObjects reads the owner's
 * id for every DAO request. A refresh resets the offset and fetches from the start, and other
 * loads use the page bounds the base class passes in. Each station becomes an image item with a
 * random stub cover, its image URL and its name.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.ui.AsyncImageItem;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public class FriendStationsGridFragment extends AbsTrendyStationsListFragment {
	private static final boolean IS_PAGING_ENABLED = true;

	/**
	 * Page size handed to the base class through setCount in onCreate.
	 */
	private static final int COUNT = 20;
	/**
	 * -1 means no title; onCreate sets the action bar title only for any other value.
	 */
	private int mTitleId = -1;
	
	public final static String TAG = "FriendStationsGridFragment";

	public void setOwner(Friend owner) {
		mOwner = owner;
	}

	@Override
	protected int getAbsListViewId() {
		return R.id.grid;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void init(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setRetainInstance(false);
		} catch (IllegalStateException e) {
		}
		if (mTitleId != -1) {
			getActionBarActivity().getSupportActionBar().setTitle(mTitleId);
		}
		setIsPagingEnabled(IS_PAGING_ENABLED);
		setCount(COUNT);
	}

	@Override
	public Loader<List<Station>> onCreateLoader(int id, Bundle args) {
		return super.onCreateLoader(id, args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The grid layout's header row is hidden on this screen.
		v.findViewById(R.id.list_header).setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onLoadFinished(Loader<List<Station>> loader,
			List<Station> data) {
		super.onLoadFinished(loader, data);
	}

	@Override
	protected ArrayList<Station> getObjects(boolean refresh, int firstPage, int secondPage) {
		try {
			// On refresh the offset is reset first, so getOffset() supplies the start and
			// firstPage is not used.
			if (refresh) {
				resetOffset();
				mBufferedItemList = SoundTrackerDAO.getInstance().getStations(
						mOwner.getId(), getOffset(), secondPage);
			} else {
				mBufferedItemList = SoundTrackerDAO.getInstance().getStations(
						mOwner.getId(), firstPage, secondPage);
			}
		} catch (Exception e) {
			// Any failure is printed, and the previous buffer is returned unchanged.
			e.printStackTrace();
		}
		return mBufferedItemList;
	}

	@Override
	protected Item getListItem(Station object) {
		return new AsyncImageItem(ImageStubUtil.getRndCoverStubResId(),
				object.getImageUrl(), object.getName());
	}

	@Override
	protected int getListLayoutId() {
		return R.layout.grid;
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// After the base reload, the current buffer is pushed into the list.
		refreshList(mBufferedItemList);
	}
}
