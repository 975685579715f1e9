/*
 * Shows the artist currently held in UIFacade: its image, name, homepage, social link buttons and
 * a list of its events, with a blurred copy of the cached artist image as the screen background.
 * init wires the views, and onClick handles every tap. A view that carries a link tag opens that
 * link; any other view is handled by its id. getObjects asks ArtistUtil for the events once; on
 * success it stores them, updates the gig count and calls init(false). Creating a station goes
 * through a confirm dialog, then NewStationTask, which searches for the artist and creates the
 * station off the main thread before opening the player.
 */
package fm.soundtracker.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import fm.soundtracker.ImageViewerActivity;
import fm.soundtracker.R;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.artist.ArtistUtil;
import fm.soundtracker.artist.Event;
import fm.soundtracker.artist.OnArtistRequestListener;
import fm.soundtracker.artist.Relation;
import fm.soundtracker.data.Station;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.ui.SubtitleListDialog;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.ImageBlurUtils;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.HashMap;

public class ArtistInfoFragment extends AbsListFragment<Event> implements
		View.OnClickListener {

	public static final String TAG = "artist";
	private String[] mImages;
	private String homeLink;
	private ArrayList<Event> mEvents;
	private ArtistUtil mUtil;
	AQuery aq;
	/**
	 * Filled by initButton with each relation key whose button got a non-null link, mapped to that
	 * link.
	 */
	private HashMap<String, String> mUsedRelations = new HashMap<String, String>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getObjects dereferences mUtil, so it relies on this having run first.
		mUtil = new ArtistUtil(getActionBarActivity());
	}

	@Override
	protected void init(View view) {
		aq = new AQuery(getActionBarActivity());
		view.findViewById(R.id.btn_artist_add_station).setOnClickListener(this);
		initButton("facebook", (ImageView) view.findViewById(R.id.btn_artist_fb));
		initButton("twitter", (ImageView) view.findViewById(R.id.btn_artist_tw));
		initButton("myspace", (ImageView) view.findViewById(R.id.btn_artist_my_space));
		initButton("official homepage", (ImageView) view.findViewById(R.id.btn_artist_site));
		initButton("wikipedia", (ImageView) view.findViewById(R.id.btn_artist_wiki));
		getActionBarActivity().getSupportActionBar().setTitle(getString(R.string.artist));
		getActionBarActivity().getSupportActionBar().setSubtitle(null);
		// A one-element array because ImageViewerActivity receives a list of links through
		// EXTRA_LINKS.
		mImages = new String[1];
		mImages[0] = UIFacade.getArtist().getImageUrl();
		// Both AQuery cache flags are on, which is what lets getCachedImage below find this image
		// on a later visit; clicked(this) routes taps to the object_image case in onClick.
		aq.id(R.id.object_image).image(mImages[0], true, true, 0, R.drawable.background_cover).clicked(this);
		 aq.id(R.id.artist_name).text((UIFacade.getArtist().getName()));
		try {
		    // homeLink is reset before the lookup. When the artist has no "official homepage"
		    // relation, get returns null and reading .link throws, so the catch leaves homeLink
		    // empty and no click handler is set.
		    homeLink = "";
		    homeLink = (UIFacade.getArtist().getRelations().get("official homepage")).link;
		    aq.id(R.id.artist_site_www).text(homeLink.replace("http://", ""));
		    TextView txt = (TextView) view.findViewById(R.id.artist_site_www);
		    txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent myIntent = new Intent(Intent.ACTION_VIEW);
			    myIntent.setData(Uri.parse(homeLink));
			    startActivity(myIntent);
			}
		    });
		} catch (Exception e){
			e.printStackTrace();
		}
		try {
			// Only an image already in AQuery's cache is blurred. On a first visit, before the
			// download finishes, no task runs and the layout's own background stays. Both sides
			// must exceed 1 pixel.
			Bitmap bg = aq.getCachedImage(mImages[0]);
			if (bg != null && bg.getHeight() > 1 && bg.getWidth() > 1)
			{
				Log.d(TAG, "passing bitmap from 2 " + mImages[0]);
				executeTask(new BlurArtistBackgroundTask(bg));
			}
		} catch (Exception ex){ex.printStackTrace();}
	}
	
	
	@Override
	protected Item getListItem(Event obj) {
		// The subtitle puts city and date on two lines.
		Item item = new ExtThumbnailItem(obj.getName(), obj.getCity() + "\n"+ obj.getDate(), R.drawable.default_user_image, null, R.layout.ext_thumbnail_item_view_transparent);
		return item;
	}

	@Override
	protected ArrayList<Event> getObjects(boolean forceRefresh) {
		// Events are requested only while mEvents is null, and forceRefresh has no effect. The
		// call returns the current mEvents at once, which is null until onSuccess has run.
		if (mEvents == null && UIFacade.getArtist()!= null)
		{
			String id = UIFacade.getArtist().getId();
			mUtil.getEvents(id, new OnArtistRequestListener<ArrayList<Event>>() {

				@Override
				public void onSuccess(ArrayList<Event> result) {
					Log.d("Artist event", "init");
					// mEvents must be set before initGigsText, which takes its count from mEvents
					// rather than from its argument.
					mEvents = result;
					initGigsText(result);
					init(false);
				}

				// onNotFound and onError leave mEvents null, so the next getObjects call requests
				// the events again.
				@Override
				public void onNotFound() {
					
				}

				@Override
				public void onError() {
					
				}
			});
		}
		return mEvents;
	}

	@Override
	protected ArrayList<Event> getObjects(boolean forceRefresh, int offset, int count) {
		return null;
	}

	private void initGigsText(ArrayList list)
	{
		// The argument only gates the update. With no view yet, getView() returns null and the
		// exception is caught.
		if (list != null) {
			try {
				((TextView)getView().findViewById(R.id.gigs_text)).setText(
						mEvents.size() + " " + getString(R.string.gigs));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	protected int getListLayoutId() {
		return R.layout.artist_info;
	}
	
	@Override
	protected void onItemClickListener(Event object, int position) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The event URI is opened as text/html with request code 1.
		i.setDataAndType(Uri.parse(object.getUri()), "text/html");
		startActivityForResult(i, 1);
	}

	
	@Override
	public void onClick(View view) {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_anim);
		view.startAnimation(anim);
		// Social buttons carry their link as a tag, set by initButton, so checking the tag first
		// sends them straight to the browser and keeps them out of the id switch.
		if (view.getTag() != null)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse((String)view.getTag()));
			startActivity(i);
		} else {
			switch (view.getId()) {
			case R.id.object_image:
				Intent i = new Intent(getActionBarActivity(), ImageViewerActivity.class);
				i.putExtra("fm.soundtracker.EXTRA_LINKS", mImages);
				startActivity(i);
				break;
			case R.id.btn_artist_add_station:
				popupCreateStationDialog();
				break;
			case R.id.btn_artist_other:
				SubtitleListDialog dlg = new SubtitleListDialog(getActionBarActivity());
				dlg.setData(UIFacade.getArtist().getRelationsList());
				dlg.show();
				break;
			default:
				break;
			}
		}
	}

	private final void popupCreateStationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.create_station);
		builder.setMessage(UIFacade.getArtist().getName());
		// The artist name is passed as the task's only parameter, params[0].
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NewStationTask asyncTask = new NewStationTask(getActionBarActivity());
						asyncTask
								.execute(new String[] { UIFacade.getArtist().getName() });

					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
		builder.setCancelable(true).create().show();
	}

	private class NewStationTask extends
			ProgressAsyncTask<String, Void, Station> {

		public NewStationTask(Activity context) {
			super(context, true);
		}

		@Override
		protected Station doInBackground(String... params) {
			Station mStation = null;

			SoundTrackerDAO dao = SoundTrackerDAO
					.getInstance(getApplicationContext());
			try {
				// The artist search by name feeds createStationV3V4 together with the same name,
				// the user's location and the current user. Any exception makes the result null.
				Artist[] tracks = SoundTrackerDAO.getInstance(getApplicationContext()).searchForArtist(
						params[0]);
				mStation = dao.createStationV3V4(tracks, params[0], UIFacade.userLocation.x, UIFacade.userLocation.y, getUser(), null);
			} catch (Exception e) {
				mStation = null;
			}
			return mStation;
		}

		@Override
		protected String getText() {
			return getString(R.string.create_station);
		}

		@Override
		protected void onPostExecute(Station result) {
			super.onPostExecute(result);
			// A null station, from a failed search or create, leaves the screen unchanged.
			if (result != null) {
				UIFacade.setStation(result);
				Navigator.showPlayer(getActionBarActivity(), false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the gig count on return. Nothing changes while the events are still unloaded.
		initGigsText(mEvents);
	}
	
	private void initButton(String key, ImageView button)
	{
		Relation r = null;
		// A null artist or relations map throws here; the catch treats that the same as a missing
		// relation.
		try {
			r = UIFacade.getArtist().getRelations().get(key);
		} catch (NullPointerException ex) { ex.printStackTrace(); }
		if (r != null) {
			String value = r.link;
			if (value != null)
			{
				// An enabled button gets its link as its tag, which onClick reads. A missing
				// relation or null link leaves the button transparent and disabled.
				aq.id(button).transparent(false).enabled(true).clicked(this).tag(value);
				mUsedRelations.put(key, value);
			} else {
				aq.id(button).transparent(true).enabled(false);
			}
		} else {
			aq.id(button).transparent(true).enabled(false);
		}
	}
	
	
	@SuppressLint("NewApi")
	private void applyBackground(Drawable blurredDrawable) throws NullPointerException
	{
		try {
			// A null drawable, from a failed blur, falls back to bg_premium.
			if (blurredDrawable == null)
				blurredDrawable = getActionBarActivity().getResources().getDrawable(R.drawable.bg_premium);
			View mainView = getActionBarActivity().findViewById(R.id.artist_info_container);
			// setBackground exists from API 16; older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16)
				mainView.setBackground(blurredDrawable);
			else 
				mainView.setBackgroundDrawable(blurredDrawable);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// On OutOfMemoryError, AQuery's bitmap cache is cleared and a GC is requested, and the
			// background is left as it was.
			BitmapAjaxCallback.clearCache();
			System.gc();
		}
	}
	
	private final class BlurArtistBackgroundTask extends AsyncTask<Void, Void, Drawable> {
		 
		private final int blurRadius = 5;
		private Bitmap src;
		
		public BlurArtistBackgroundTask(Bitmap btm) {
			this.src = btm;
		}
		
		@Override
		protected Drawable doInBackground(Void... params) {
			Log.d("BlurBackgroundTask", "BlurBackgroundTask doInBackground 1");
			if (this.src == null) {
				return null;
			}
			Log.d("BlurBackgroundTask", "BlurBackgroundTask doInBackground 2");
			try {
			    // The blur works on an RGB_565 mutable copy, not on AQuery's cached instance; at 2
			    // bytes per pixel a 400x400 copy takes 320,000 bytes.
			    src = src.copy(Bitmap.Config.RGB_565, true);
				src = ImageBlurUtils.blurfast2(src, blurRadius);
				
				Log.d("BlurBackgroundTask", "BlurBackgroundTask doInBackground 3");
				Drawable blurredBackground = new BitmapDrawable(getActionBarActivity().getResources(), src);
				// SRC_ATOP draws the overlay colour over the blurred pixels.
				blurredBackground.setColorFilter(getResources().getColor(R.color.background_white_overlay), PorterDuff.Mode.SRC_ATOP);
				Log.d("BlurBackgroundTask", "BlurBackgroundTask artist4");
				return blurredBackground;
			}catch (OutOfMemoryError e) {
			    e.printStackTrace();
			    BitmapAjaxCallback.clearCache();
			}catch (IllegalStateException e) {
				e.printStackTrace();
			}catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Any caught error returns null, so onPostExecute applies the fallback drawable.
			return null;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			try {
				// Once the fragment is detached, getActionBarActivity() is null, and the resulting
				// NullPointerException is caught here.
				applyBackground(result);
			} catch (NullPointerException ex) { ex.printStackTrace();}
		}
	};
}
