/*
 * Builds the player's station panel: artist, share and favourite tiles that all send taps to one
 * click listener. A tap with no signed-in user opens the sign-in dialog. Otherwise the tile's id
 * picks the action, and the tile then plays a press animation. The artist tile shows a cancelable
 * progress dialog and starts an artist lookup through ArtistUtil, passing it a listener from
 * createArtistRequestListener. Each outcome of that listener, and onDetach, dismisses the shared
 * mProgressDialog.
 */
package fm.soundtracker.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fm.soundtracker.R;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.artist.ArtistUtil;
import fm.soundtracker.artist.OnArtistRequestListener;
import fm.soundtracker.data.Song;
import fm.soundtracker.social.ShareTool;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.Navigator;

public class StationPanelFragment extends BaseFragment {

	public static final String TAG = "station_panel";

	/**
	 * Shared between the click handler that opens it and the lookup callbacks and onDetach that
	 * close it; null until the first artist tap.
	 */
	private ProgressDialog mProgressDialog;
	
	private ArtistUtil mArtistUtil;
	
	/**
	 * Returns a fresh listener for one lookup. Success stores the artist in UIFacade and opens the
	 * artist screen, while both failure callbacks show the same not-found toast.
	 */
	public OnArtistRequestListener<Artist> createArtistRequestListener() {
		return new OnArtistRequestListener<Artist>() {

			@Override
			public void onSuccess(Artist a) {
				// A result with a null or empty name is given the artist string of the service's
				// current song before it is shown.
				if (a.getName() == null || a.getName().equals("")) {
					a.setName(getService().getCurrentSong().getArtist());
				}
				UIFacade.setArtist(a);
				Navigator.showArtist(getActionBarActivity());
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
				}
			}

			@Override
			public void onError() {
				Toast.makeText(getApplicationContext(),
						R.string.artist_not_found, Toast.LENGTH_SHORT).show();
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
				}
			}

			@Override
			public void onNotFound() {
				Toast.makeText(getApplicationContext(),
						R.string.artist_not_found, Toast.LENGTH_SHORT).show();
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Built from the current activity each time the view is created, and cleared again in
		// onDetach.
		mArtistUtil = new ArtistUtil(getActionBarActivity());

		View v = inflater.inflate(R.layout.station_panel_for_player, container,
				false);

		RelativeLayout artistLt = (RelativeLayout) v.findViewById(R.id.artist_station_layout);
		artistLt.setOnClickListener(mActionController);
		RelativeLayout shareLt = (RelativeLayout) v.findViewById(R.id.share_station_layout);
		shareLt.setOnClickListener(mActionController);
		RelativeLayout favoritesLt = (RelativeLayout) v.findViewById(R.id.favorite_layout);
		favoritesLt.setOnClickListener(mActionController);

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Closes a dialog that a pending lookup could otherwise leave on screen after the fragment
		// leaves its activity.
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
		mArtistUtil = null;
	}

	/**
	 * Builds the favourite toast from the song's star flag as read after the tap. A starred song
	 * shows the add message with the title on a second line; an unstarred one shows only the
	 * removal message. A null song shows nothing.
	 */
	private void notifySongTag(Song song) {
		if (song != null) {
			String toastMsg;
			if (song.getIsStarred()) {
				toastMsg = getActionBarActivity().getString(
						R.string.add_favorites)
						+ "\n" + song.getTitle();
			} else {
				toastMsg = getActionBarActivity().getString(R.string.remove_from_favorites);
			}
			CustomToast.show(getActionBarActivity(), toastMsg);
		}
	}
	
	private View.OnClickListener mActionController = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (getUser() == null) {
				prepareAndShowSignInDialog();
			} else {
				int id = v.getId();

				// The animation is loaded and any running one cleared before the switch, then
				// started after it, so every tile, unknown ids included, gets the same press
				// effect.
				final Animation animLoadColor = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.btn_anim);
				animLoadColor.reset();
				v.clearAnimation();

				switch (id) {
				case R.id.share_station_layout:
					ShareTool.sendShare(getActivity());
					break;
				case R.id.favorite_layout:
					Song currentSong = UIFacade.getMusicService().getCurrentSong();
					if (!currentSong.getIsStarred()) {
						if (getActionBarActivity() != null) {
						}
					} else {
						if (getActionBarActivity() != null) {
						}
					}
					notifySongTag(currentSong);
					break;
				case R.id.artist_station_layout:
					
					// Cancelable, so the back key can close the dialog even if no callback
					// arrives.
					mProgressDialog = ProgressDialog.show(getActionBarActivity(),
							null, getString(R.string.loading));
					mProgressDialog.setCancelable(true);

					// Any exception thrown while starting the lookup gets the same toast and
					// dismissal as a failed lookup.
					try {
						mArtistUtil.getArtist(
								UIFacade.getMusicService().getCurrentSong().getArtist(), 
								createArtistRequestListener());
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								R.string.artist_not_found, Toast.LENGTH_SHORT)
								.show();
						if(mProgressDialog!=null){
							mProgressDialog.dismiss();
						}
					}
					break;
				default:
					break;
				}

				v.startAnimation(animLoadColor);
			}
		}
	};
}
