/*
 * Loads news items for a list fragment and turns each one into a thumbnail row showing its title,
 * subtitle, main image and age in hours. The feed comes from SoundTrackerDAO through a loading
 * method that turns any failure into an empty list. When a user is logged in, the loaded feed is
 * also stored in the data container, so a later reload can reuse that copy instead of refetching.
 * The paged getObjects starts over at the first page when forced or when nothing is loaded yet;
 * otherwise it appends the next page to mSourceNews.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.AppReleaseSettings;
import fm.soundtracker.R;
import fm.soundtracker.data.News;
import fm.soundtracker.tasks.LocationTask;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;

public abstract class FedFragment extends AbsListFragment<News> {

	/**
	 * Every item loaded so far, across all pages; it stays null until the first load, and the
	 * reload checks treat null the same as empty.
	 */
	protected ArrayList<News> mSourceNews;
	protected News[] mNews = new News[] {};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Request the current location outside the Google store build
		if(AppReleaseSettings.STORE != AppReleaseSettings.Store.GOOGLE)
			new LocationTask(getApplicationContext(), true).execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.list_header).setVisibility(View.GONE);
		return view;
	}

	@Override
	protected void init(View v) {
	}
	
	@Override
	protected int getListLayoutId() {
		return R.layout.list;
	}

	@Override
	protected void onItemClickListener(News object, int position) {
		
	}

	/**
	 * Groups the event types that a person produced, as opposed to the station events grouped
	 * below.
	 */
	public static final boolean isActivityEvent(News.Type event) {
		return event.equals(News.Type.createSongTag) || event.equals(News.Type.newFriend) || event.equals(News.Type.shareStation);
	}
	
	public static final boolean isStationEvent(News.Type event) {
		return event.equals(News.Type.createStation) || event.equals(News.Type.createStationTag) || event.equals(News.Type.createStationComment) || event.equals(News.Type.nowPlaying);
	}
	

	
	@Override
	protected Item getListItem(News obj) {
		return new ExtThumbnailItem(obj.getTitle(), obj.getSubTitle(), ImageStubUtil.getRndCoverStubResId(), obj.getMainImage(), FmStringUtil.getElapsedTimeInHours(obj.getCreatedTs(), getResources()));
	}

	@Override
	protected ArrayList<News> getObjects(boolean forceRefresh) {
		// Anonymous users always fetch again, because only a logged-in user's feed goes through
		// the container's copy.
		if (forceRefresh || mSourceNews == null || mSourceNews.size() == 0) {
			if (getUser() != null){
				if (getDataContainerBeta().getFeed().size() == 0 || forceRefresh) {
					getDataContainerBeta().setFeed(mSourceNews = loadFeed());
				} else {
					mSourceNews = getDataContainerBeta().getFeed();
				}
			}
			else
				mSourceNews = loadFeed();
			
		}
		return mSourceNews;
	}

	@Override
	protected ArrayList<News> getObjects(boolean forceRefresh, int offset,
			int count) {
		if (forceRefresh || mSourceNews == null || mSourceNews.size() == 0) {
			resetOffset();
				if (getUser() != null){
					// The cached feed is reused only when it already covers the requested window,
					// for example 40 cached items against offset 0 and count 20.
					if (getDataContainerBeta().getFeed().size() < offset + count || forceRefresh) {
						getDataContainerBeta().setFeed(mSourceNews = loadFeed(getOffset(), count));
					} else {
						//Get posts from local copy and update the offset with it
						mSourceNews = getDataContainerBeta().getFeed();
						// Points the offset at the start of the last full cached page, for example
						// a page size of 20 with 45 cached items gives 20 * (45 / 20 - 1) = 20.
						int restoredOffset = getCount() * ((mSourceNews.size() / getCount()) - 1);
						setOffset(restoredOffset);
					}
				}
				else
					mSourceNews = loadFeed(getOffset(), count);
		} else {
			// Later pages are appended and written back to the container when a user is logged in.
			mSourceNews.addAll(loadFeed(offset,count));
			if (getUser() != null)
				getDataContainerBeta().setFeed(mSourceNews);
		}
		return mSourceNews;
	}
	
	private ArrayList<News> loadFeed() {
		ArrayList<News> news;
		// The DAO is asked for the personal feed only when a user is logged in.
		try {
			news = SoundTrackerDAO.getInstance().getFeed(
					getUser() != null ? true : false);
		} catch (Exception e) {
			e.printStackTrace();
			news = new ArrayList<News>();
		}
		return news;
	}
	
	protected ArrayList<News> loadFeed(int offset, int count) {
		ArrayList<News> news;
		try {
			news = SoundTrackerDAO.getInstance().getFeed(
					getUser() != null ? true : false, offset, count);
		} catch (Exception e) {
			e.printStackTrace();
			news = new ArrayList<News>();
		}
		return news;
	}
}
