/*
 * Shows an artist profile with the artist's events as list rows, and lets the user open links,
 * view the cover image or create a station for the artist. getObjects fetches the artist from
 * SoundTrackerDAO and stores it in UIFacade. It copies the non-null profile values into fields,
 * and init reads those fields to fill the header views, so the header shows what the last fetch
 * left there. When the cover is already in AQuery's cache, init starts a background task that
 * blurs it into the container's background. Creating a station runs NewStationTask, which opens
 * the player when it succeeds.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import fm.soundtracker.ImageViewerActivity;
import fm.soundtracker.R;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.artist.Event;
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

public class ArtistFromMusicInfoFragment extends
		AbsListFragment<fm.soundtracker.artist.Event> implements
		OnClickListener {

	public static final String TAG = "artist";

        // Artist profile fields
	private long artistId;

	/**
	 * One-element array holding the cover URL. It is built in init and passed to
	 * ImageViewerActivity as its link list.
	 */
	private String[] mImages;
	
	private String artistName;
	private String imageUrl;
	private String homeLink;
	private String facebookLink;
	private String twitterLink;
	private String wikipediaLink;
	/**
	 * Events from the last fetch. This keeps its earlier value when the artist or its event list
	 * comes back null.
	 */
	private ArrayList<Event> mEvents;
	AQuery aq;

	public void setArtistId(long artistID) {
		this.artistId = artistID;
	}

	@Override
	protected void init(View v) {
	    // Must be created before the initButton calls below, because they configure views through
	    // it.
	    aq = new AQuery(getActionBarActivity());
		v.findViewById(R.id.btn_artist_add_station).setOnClickListener(this);
		
		// Each social button is enabled only for a non-empty link. The link is stored as the
		// view's tag, which onClick opens.
		initButton(facebookLink, (ImageView)
                v.findViewById(R.id.btn_artist_fb));
        initButton(twitterLink, (ImageView)
                v.findViewById(R.id.btn_artist_tw));
        initButton(wikipediaLink, (ImageView)
                v.findViewById(R.id.btn_artist_wiki));

		getActionBarActivity().getSupportActionBar().setTitle(getString(R.string.artist));
		getActionBarActivity().getSupportActionBar().setSubtitle(null);
		mImages = new String[1];
		mImages[0] = imageUrl;
		// The cover is cached in memory and on file and falls back to background_cover. Clicks on
		// it reach onClick's object_image case.
		aq.id(R.id.object_image).image(
				imageUrl, true, true, 0,
				R.drawable.background_cover).clicked(this);
		aq.id(R.id.artist_name).text(artistName);
		
		// The homepage text is only set and made clickable when a link exists; otherwise the view
		// is left untouched.
		if(!TextUtils.isEmpty(homeLink)){
	    	 TextView txt = (TextView)v.findViewById(R.id.artist_site_www);
	    	 txt.setText(homeLink);
	    	 txt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(homeLink));
                    startActivity(intent);
				}
			});
		}

		initGigsText(mEvents);
		// Blurring only starts when the cover bitmap is already cached and larger than 1x1. Any
		// exception here is printed and the background stays as it is.
		try{
		    Bitmap bg=aq.getCachedImage(mImages[0]);
	    if(bg!=null && bg.getHeight()>1 && bg.getWidth()>1)
	    {
			executeTask(new BlurArtistBackgroundTask(bg));
	    }
		}catch(Exception e){
		    e.printStackTrace();
		}

	}

	@Override
	protected Item getListItem(Event obj) {
		// The subtitle is the city and the date on two lines, with a default user image as
		// thumbnail.
		return new ExtThumbnailItem(obj.getName(), obj.getCity() + "\n"
				+ obj.getDate(), R.drawable.default_user_image, null,
				R.layout.ext_thumbnail_item_view_transparent);
	}

	@Override
	protected ArrayList<Event> getObjects(boolean forceRefresh) {
		// The artist is stored in UIFacade because popupCreateStationDialog and the other-artists
		// dialog read it from there. Each field is overwritten only by a non-null value, so a
		// missing value keeps the previous one. The result can be null if no events were ever
		// fetched.
		Artist artist = SoundTrackerDAO.getInstance().getMusicInfoForArtist(
				artistId);
		UIFacade.setArtist(artist);
		
		if (artist != null) {
		    if(artist.getImageUrl()!=null)
			imageUrl = artist.getImageUrl();
			if(artist.getName()!=null)
			artistName = artist.getName();
			if(artist.getLinkHomepage()!=null)
			homeLink = artist.getLinkHomepage();
			if(artist.getLinkFacebook()!=null)
			facebookLink = artist.getLinkFacebook();
			if(artist.getLinkTwitter()!=null)
			twitterLink = artist.getLinkTwitter();
			if(artist.getLinkWiki()!=null)
			wikipediaLink = artist.getLinkWiki();
			if(artist.getEvents()!=null)
			mEvents = artist.getEvents();
		}
		return mEvents;

	}

	@Override
	protected ArrayList<Event> getObjects(boolean forceRefresh, int offset, int count) {
		return null;
	}

	private void initGigsText(ArrayList<Event> list) {
		// A null list leaves the text unchanged. For 3 events the text becomes "3 " followed by
		// the gigs string. Any exception, such as one from a missing view, is printed and ignored.
		if (list != null) {
			try {
				((TextView) getView().findViewById(R.id.gigs_text))
						.setText(list.size() + " " + getString(R.string.gigs));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getListLayoutId() {
		return R.layout.artist_info;
	}

	@Override
	protected void onItemClickListener(Event object, int position) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		// The event URI is opened as an HTML view intent with request code 1.
		i.setDataAndType(Uri.parse(object.getUri()), "text/html");
		startActivityForResult(i, 1);
	}

	@Override
	public void onClick(View view) {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.btn_anim);
		view.startAnimation(anim);	

		// A tag marks a social button set up by initButton. The tagged URL takes priority over the
		// id switch, and the click animation plays in either case.
		if (view.getTag() != null) {
		    	Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse((String) view.getTag()));
			startActivity(i);
			
		} else {
		
			switch (view.getId()) {		
			
			case R.id.object_image:
				Intent i = new Intent(getActionBarActivity(),
						ImageViewerActivity.class);
				i.putExtra("fm.soundtracker.EXTRA_LINKS", mImages);
				startActivity(i);			
				break;
			case R.id.btn_artist_add_station:
				popupCreateStationDialog();
				break;

			case R.id.btn_artist_other:
                    SubtitleListDialog dialog = new SubtitleListDialog(getActionBarActivity());
                    // Lists the relations of the artist that getObjects stored in UIFacade.
                    dialog.setData(UIFacade.getArtist().getRelationsList());
                    dialog.show();

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Returns silently when no artist has been fetched yet. "Yes" starts NewStationTask with the
	 * artist's name, and "Cancel" only closes the dialog.
	 */
	private final void popupCreateStationDialog() {
		final Artist artist = UIFacade.getArtist();
		if (artist == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.create_station);
		builder.setMessage(artist.getName());
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new NewStationTask(getActionBarActivity())
								.execute(artist.getName());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.setCancelable(true).create().show();
	}

	@Override
	public void onResume() {
	    super.onResume();
		// Refreshes the gigs count from the events of the last fetch each time the fragment
		// resumes.
		initGigsText(mEvents);
	}

	/**
	 * Searches artists by the given name and passes the results, the user's location x and y, and
	 * the user to createStationV3V4. Any exception is swallowed and gives a null station, so no
	 * navigation follows.
	 */
	private class NewStationTask extends ProgressAsyncTask<String, Void, Station> {

		public NewStationTask(Activity context) {
			super(context, true);
		}

		@Override
		protected Station doInBackground(String... arg0) {
			final SoundTrackerDAO dao = SoundTrackerDAO
					.getInstance(getApplicationContext());
			Station stat = null;
			try {
				final Artist[] artists = SoundTrackerDAO.getInstance(getApplicationContext()).searchForArtist(arg0[0]);
				stat = dao.createStationV3V4(artists, arg0[0], UIFacade.userLocation.x, UIFacade.userLocation.y, getUser(), null);
			} catch (Exception e) {
			}
			return stat;
		}

		@Override
		protected String getText() {
			return getString(R.string.create_station);
		}

		@Override
		protected void onPostExecute(Station result) {
			super.onPostExecute(result);
			// The player opens only after a station was created and stored in UIFacade.
			if (result != null) {
				UIFacade.setStation(result);
				Navigator.showPlayer(getActionBarActivity(), false);
			}
		}
	}
	
	/**
	 * A non-empty link makes the button opaque, enabled and clickable, with the link as its tag.
	 * An empty or null link makes it transparent and disabled.
	 */
	private void initButton(String link, ImageView view) {
        if (!TextUtils.isEmpty(link)) {
            aq.id(view).transparent(false).enabled(true).clicked(this).tag(link);
        } else {
            aq.id(view).transparent(true).enabled(false);
        }
    }
	
	/**
	 * A null drawable falls back to bg_premium. API 16 and later use setBackground, and older
	 * versions use setBackgroundDrawable. On OutOfMemoryError the AQuery bitmap cache is cleared
	 * and a collection is requested, and the background is left unchanged.
	 */
	@SuppressLint("NewApi")
	private void applyBackground(Drawable blurredDrawable)
			throws NullPointerException {

		try{

		if (blurredDrawable == null) {
	        blurredDrawable = getActionBarActivity().getResources().getDrawable(R.drawable.bg_premium);
	    }

			View mainView = getActionBarActivity().findViewById(
					R.id.artist_info_container);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mainView.setBackground(blurredDrawable);
			} else {
				mainView.setBackgroundDrawable(blurredDrawable);
			}

		}catch(OutOfMemoryError e){
			e.printStackTrace();
			BitmapAjaxCallback.clearCache();
			System.gc();
		}
	}
	
	

		/**
		 * Copies the source bitmap to mutable RGB_565 at 2 bytes per pixel and blurs it with
		 * radius 5. It then wraps the result in a drawable tinted by the white overlay colour
		 * using SRC_ATOP. Any caught error returns null, which applyBackground replaces with its
		 * fallback.
		 */
		private final class BlurArtistBackgroundTask extends
				AsyncTask<Void, Void, Drawable> {

			private Bitmap src;
			private final int blurRadius = 5;

			public BlurArtistBackgroundTask(Bitmap btm) {
				this.src = btm;
			}

			@Override
			protected Drawable doInBackground(Void... params) {
				Log.d("BlurBackgroundTask", "BlurBackgroundTask doInBackground 1");
				if (src == null)
					return null;

				Log.d("BlurBackgroundTask", "BlurBackgroundTask doInBackground 2");

				Drawable blurredBackground = null;

				try {
					// The copy is blurred rather than the source bitmap, which may still be held
					// in AQuery's cache.
					src = src.copy(Bitmap.Config.RGB_565, true);

					src = ImageBlurUtils.blurfast2(src, blurRadius);
					Log.d("BlurBackgroundTask", "BlurBackgroundTask doInBackground 3");

					blurredBackground = new BitmapDrawable(ArtistFromMusicInfoFragment.this
							.getActionBarActivity().getResources(), src);
					blurredBackground.setColorFilter(getResources().getColor(
							R.color.background_white_overlay),
							PorterDuff.Mode.SRC_ATOP);

					Log.d("BlurBackgroundTask", "BlurBackgroundTask artist4");

				} catch(OutOfMemoryError  e){
					e.printStackTrace();
					BitmapAjaxCallback.clearCache();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}

				return blurredBackground;
			}

			@Override
			protected void onPostExecute(Drawable blurredDrawable) {

				try {
					// A NullPointerException raised while applying the background is printed, and
					// the background stays as it was.
					applyBackground(blurredDrawable);

				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}

		}
	}
