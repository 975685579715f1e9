/*
 * Shows one track recognized by the discovery SDK and offers four actions on it: play its preview
 * clip, open its artist, open it on YouTube, or create a station from its artist. onCreateView
 * reads an ElrarioData from the arguments and either shows it directly or first posts it to the
 * server with AddDiscoveredTrackTask. Either way populateView fills the views and may then run a
 * requested extra action. The clip is played through a MediaPlayer built in startNewClip and
 * driven by the listeners set in init, sharing the clip_completed, isAvailable and playbackType
 * fields. Station creation chains CreateStationAsyncTask into CreateStationSingleArtistAsyncTask.
 */
package fm.soundtracker.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elrario.sdk.ElrarioSDK;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.analytics.google.CreateStationEventType;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.artist.ArtistUtil;
import fm.soundtracker.artist.OnArtistRequestListener;
import fm.soundtracker.elrario.ElrarioData;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.CreateStationData;
import fm.soundtracker.data.Station;
import fm.soundtracker.immutables.PlaybackType;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.tasks.CheckPurchaseServerAsyncTask;
import fm.soundtracker.ui.BaseCircleImageView;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SubscriptionUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.net.URLEncoder;

/**
 * Implements the audio focus listener so that the preview clip pauses or stops when another app
 * takes focus.
 */
public class DiscoveryShowResultFragment extends BaseFragment implements AudioManager.OnAudioFocusChangeListener{
	public static final String TAG = "DiscoveryShowResultFragment";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The track on screen, taken from the arguments or replaced by the server reply in
	 * AddDiscoveredTrackTask; every action checks it for null.
	 */
	ElrarioData data;
	
	ImageView infoSongCover;
	RelativeLayout about;
	TextView infoSongTitle;
	TextView infoArtistName;
	RelativeLayout coverLayout;
	BaseCircleImageView aboutThumbnail;	
	TextView aboutArtistName;
	Button createStation;
	/**
	 * Action to run once the view is populated: 1 opens the artist, 2 creates a station, and any
	 * other value does nothing.
	 */
	int extra_action;
	YouTubePlayerSupportFragment youTubePlayerFragment;
	View youtube;
	View youtubePlayer;
	AppSettings appSettings;
	/**
	 * The user's autodiscovery setting, read in onStart, so that onPause can restore the SDK to it
	 * after this screen turned discovery off.
	 */
	boolean isAutodiscoveryEnabled;
	
    /**
     * True means there is no clip to pause or resume, so the next tap on the cover builds a new
     * MediaPlayer.
     */
    private boolean clip_completed = true;
    private PlaybackType playbackType = PlaybackType.NONE;
    private MediaPlayer mediaPlayer = null;

    /**
     * Becomes true only in onPrepared; onCompletion treats false as a clip that never became
     * playable.
     */
    private boolean isAvailable = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The instance survives configuration changes while onCreateView runs again, which is why
		// the arguments are consumed and data is only set when null.
		setRetainInstance(true);
		GAUtil.sendTrackDiscovered(getActivity());
		
		// Read in onStart to remember the user's autodiscovery choice.
		appSettings = new AppSettings(getActionBarActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.discovery_music_result, container, false);
		
		infoSongCover = (ImageView) v.findViewById(R.id.info_song_cover);
		
		coverLayout = (RelativeLayout) v.findViewById(R.id.cover_layout);
		coverLayout.setOnClickListener(discoveryMusicClickListener);
		
		infoSongTitle = (TextView) v.findViewById(R.id.info_song_title);
		infoArtistName = (TextView) v.findViewById(R.id.info_artist_name);
		
		about = (RelativeLayout) v.findViewById(R.id.about);
		about.setOnClickListener(discoveryMusicClickListener);

		aboutThumbnail = (BaseCircleImageView) v.findViewById(R.id.about_artist_thumbnail);
		aboutArtistName = (TextView) v.findViewById(R.id.about_artist_name);
		
		createStation = (Button) v.findViewById(R.id.create_station);
		createStation.setOnClickListener(discoveryMusicClickListener);
		
		
		youtube = v.findViewById(R.id.youtube);
		youtube.setOnClickListener(discoveryMusicClickListener);
		
		youtubePlayer = v.findViewById(R.id.youtube_container);
		
		// The embedded YouTube player is not used on API level 21
		if (Build.VERSION.SDK_INT != 21) {
			// The player is added as a child fragment here so populateView can initialize it. On
			// API 21 it stays null, which is why populateView repeats the same SDK check before
			// using it.
			youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
				 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				 transaction.add(R.id.youtube_player, youTubePlayerFragment).commit();
				youTubePlayerFragment.setRetainInstance(true);
		}
		
		try {
			// Both keys are required; without them the host activity is finished and nothing is
			// shown.
			if (getArguments() != null && getArguments().containsKey("ElrarioData") && 
					getArguments().containsKey("AddNewSong")) {
			
			 boolean add_new_Song = getArguments().getBoolean("AddNewSong");
			 // The flag and the extra action are consumed in the arguments so a rebuilt view does
			 // not post the track again or repeat the action. For example, a first pass with
			 // AddNewSong true and action 2 leaves a later pass with false and 0.
			 getArguments().putBoolean("AddNewSong", false);
			 extra_action = getArguments().getInt("ResultActivityExtraAction", 0);
			 getArguments().remove("ResultActivityExtraAction");
			 
			ElrarioData dataFromBundle = (ElrarioData) getArguments().getSerializable("ElrarioData");
			// A retained fragment that rebuilds its view keeps the server's answer.
			if (data == null)
				data = dataFromBundle;
			if (!add_new_Song) {
				populateView(extra_action);
			} else {
				if (getActionBarActivity() != null) {
					String artist = dataFromBundle.getArtist();
					String album = dataFromBundle.getAlbum();
					String coverImageUrl = dataFromBundle.getArtworkUrl();
					String title = dataFromBundle.getName();
					// All four fields are needed for the server call; if any is null the bundle
					// data is shown as it is.
					if (artist != null && album != null && coverImageUrl != null && title != null) {
						// Coordinates stay 0,0 when no user is signed in.
						double x = 0;
						double y = 0;
						if (getUser() != null) {
							x = getUser().getX();
							y = getUser().getY();
						}
					// The task's onPostExecute replaces data with the reply and then calls
					// populateView, so the view is filled only after the server answers.
					executeTask(new AddDiscoveredTrackTask(getActionBarActivity(), true, artist, album, coverImageUrl, title, x, y), new Long[] {});
					} else {
						populateView(extra_action);
					}
				}
			}
			
			
			}
			else {
				getActivity().finish();
			}
		} catch (Exception e) {
			// Any failure here is only printed; the view is still returned, possibly unpopulated.
			e.printStackTrace();
		}

		
		return v;
	};
	
	@SuppressWarnings("deprecation")
	protected void populateView(int extra_action) {
		AQuery aq  = getAquery();
		
		if (data.getArtworkUrl() != null) {
			// Loads the cover with AQuery's memory and file caching; a missing URL falls back to
			// the bundled background cover.
			aq.id(infoSongCover).image(data.getArtworkUrl(),true,true,0,0, null, 0);
		}
		else {
			aq.id(infoSongCover).image(R.drawable.background_cover);
		}
		
		if (data.getArtistImageUrl() != null) {
			// A null bitmap, or one 1 pixel wide or high, counts as no artist image. For example,
			// a 1x1 placeholder makes the thumbnail load the track artwork instead.
			mAquery.id(aboutThumbnail).image(data.getArtistImageUrl(),true,true,0,0,
					new BitmapAjaxCallback() {
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					if (bm != null && bm.getHeight() > 1 && bm.getWidth() > 1) {
						iv.setImageBitmap(bm);
					}
					else {
						mAquery.id(aboutThumbnail).image(data.getArtworkUrl(),true,true,0,0);
					}
				}
			});
		}
		else if (data.getArtworkUrl() != null) {
			aq.id(aboutThumbnail).image(data.getArtworkUrl(),true,true,0,0, null, 0);
		}
		else {
			aq.id(aboutThumbnail).image(R.drawable.background_cover);
		}
		
		if (data.getName() != null) {
			infoSongTitle.setVisibility(View.VISIBLE);
			infoSongTitle.setText(data.getName());
		}
		if (data.getArtist() != null) {
			infoArtistName.setVisibility(View.VISIBLE);
			infoArtistName.setText(data.getArtist());
			
			aboutArtistName.setVisibility(View.VISIBLE);
			// The localized format string receives the artist name.
			String aboutArtistNameText = String.format(getString(R.string.rec_about_artist), data.getArtist());
			aboutArtistName.setText(aboutArtistNameText);
		}
		
		// The inline player is used only with a non-empty YouTube id, an API level other than 21
		// and a key from the manifest. Every other case hides the player container and shows the
		// YouTube button, which opens a link or a search instead.
		if (!TextUtils.isEmpty(data.getYoutubeId()) && Build.VERSION.SDK_INT != 21) {
			String youtubeKey = getYoutubeKey();
			
			if (youtubeKey != null) {
			youTubePlayerFragment.initialize(youtubeKey, new YouTubePlayer.OnInitializedListener() {

			    @Override
			    public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult arg1) {
			        if (youtubePlayer != null && youtube != null) {
			            youtubePlayer.setVisibility(View.GONE);
			            youtube.setVisibility(View.VISIBLE);
			        }
			    }

			    @Override
			    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean bFirst) {
			        // The flag is the player's "was restored" value, so the video is cued only on
			        // a fresh player and a restored one keeps its state.
			        if (!bFirst) {
			        	player.cueVideo(data.getYoutubeId());
			        }
			    }

			});
			} else {
				if (youtubePlayer != null && youtube != null) {
			        youtubePlayer.setVisibility(View.GONE);
			        youtube.setVisibility(View.VISIBLE);
				}
		    }
		} else {
	        if (youtubePlayer != null && youtube != null) {
		        youtubePlayer.setVisibility(View.GONE);
		        youtube.setVisibility(View.VISIBLE);
	        }
	    }
		
		// The discovery notification is cleared because its result is now on screen.
		NotificationsCommonUtilities.deleteNotificationWithType(getActivity(), 
				NotificationsCommonUtilities.NotificationType.MUSIC_DISCOVERY);
		
		switch (extra_action) {
		case 1:
			openArtistButtonPressed();
			break;
		case 2:
			createStationButtonPressed();
			break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Discovery stays off while this screen is shown; onResume repeats the call and onPause
		// restores the saved setting.
		ElrarioSDK.getInstance().disableDiscovery(getActionBarActivity());
		
		isAutodiscoveryEnabled = appSettings.isAutodiscoveryEnabled();
		
		// Forces the next tap on the cover to build a fresh player.
		clip_completed = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ElrarioSDK.getInstance().disableDiscovery(getActionBarActivity());
	}
	
	private View.OnClickListener discoveryMusicClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // One listener serves the four clickable views, dispatched by view id.
            switch (v.getId()) {
            case R.id.create_station: {
            	createStationButtonPressed();
            	break;
            }
            case R.id.cover_layout:
                startNewClip(v);
                break;
            case R.id.about: {
            	openArtistButtonPressed();
            	break;
            }
            case R.id.youtube: {
            	youtubeButtonPressed();
            	break;
            }
            default:
                break;
		}
			
		}
	};
	
	/**
	 * Requires a signed-in user. It prefers the artist image over the artwork and does nothing
	 * when both are missing.
	 */
	private void openArtistButtonPressed() {
    	if (getUser() == null) {
			prepareAndShowSignInDialog();
		} else if (data != null && data.getArtist() != null) {
			if (data.getArtistImageUrl() != null) {
				aboutArtist(data.getArtist(), data.getArtistImageUrl(), data.getArtistId());
    		} 
			else if (data.getArtworkUrl() != null) {
				aboutArtist(data.getArtist(), data.getArtworkUrl(), data.getArtistId());
			}
    	}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The SDK is changed only when the saved setting and its live state differ. For example,
		// with the setting on and discovery off since onStart, discovery is enabled again.
		boolean autodiscoveryIsEnabled = ElrarioSDK.getInstance().isDiscoveryEnabled(getActionBarActivity());
		if (isAutodiscoveryEnabled && !autodiscoveryIsEnabled) {
			ElrarioSDK.getInstance().enableDiscovery();
		} else if (!isAutodiscoveryEnabled && autodiscoveryIsEnabled) {
			ElrarioSDK.getInstance().disableDiscovery(getActionBarActivity());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the clip player; the fragment is retained, so this happens only when it is really
		// destroyed.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void createStationButtonPressed() {
		if (getUser() == null) {
			prepareAndShowSignInDialog();
		} else if (data != null && data.getArtist() != null) {
			// The artist name is the task's only parameter; its result decides whether a station
			// can be created.
			new CreateStationAsyncTask(getActivity()).execute(data.getArtist());
		}
	}
	

	/**
	 * Tries a direct YouTube link first, then the YouTube app's search, then a mobile web search.
	 * The query is "title artist" URL-encoded, so "Song" by "Band" becomes q=Song+Band. Any
	 * exception is only printed.
	 */
	private void youtubeButtonPressed() {
    	try {
    	if (getUser() == null) {
			prepareAndShowSignInDialog();
		} else if (data != null && data.getYoutubeLink() != null) {
    		String url = data.getYoutubeLink();
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.setData(Uri.parse(url));
    		getActivity().startActivity(i);
    	} else if (data != null && data.getName() != null && data.getArtist() != null) {
    		if(YouTubeIntents.canResolveSearchIntent(getActivity())) {
	            Intent intent = YouTubeIntents.createSearchIntent(getActivity(), data.getName() + " " + data.getArtist());
	            getActivity().startActivity(intent);
	        } else {
	            String url = "http://m.youtube.com/results?q=" + URLEncoder.encode(data.getName() + " " + data.getArtist(), "UTF-8");
	            Intent i = new Intent(Intent.ACTION_VIEW);
	    		i.setData(Uri.parse(url));
	    		getActivity().startActivity(i);
	        }
		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * A non-zero artistId opens the artist page directly. Otherwise the artist is looked up by
	 * name behind a cancelable progress dialog; on success the given image URL replaces the
	 * result's image, the artist is stored in UIFacade and then shown. Each failure path shows a
	 * toast and dismisses the dialog.
	 */
	public void aboutArtist(String artistName, final String artistImageUrl, long artistId) {
        
        if (UIFacade.getUser() == null) {
        	prepareAndShowSignInDialog();
        } else {
        	if (artistId != 0) {
        		Navigator.showArtistFromGetMusicInfo(getActionBarActivity(), artistId);
        	} else {
        	final ProgressDialog mProgressDialog = ProgressDialog.show(getActionBarActivity(), null, getString(R.string.loading));
			mProgressDialog.setCancelable(true);
			try {
				new ArtistUtil(getActionBarActivity()).getArtist(artistName, new OnArtistRequestListener<Artist>() {
					@Override
					public void onSuccess(Artist result) {
						if (artistImageUrl != null) {
		    				result.setImageUrl(artistImageUrl);
		    			}
						UIFacade.setArtist(result);

						Navigator.showArtist(getActionBarActivity());
						
						if (mProgressDialog != null)			
							mProgressDialog.dismiss();			
					}
				 	
				 	@Override
				 	public void onError() {
				 		CustomToast.show(getApplicationContext(), 
						 		getActionBarActivity().getString(R.string.artist_not_found));
				 		if (mProgressDialog != null)			
						mProgressDialog.dismiss();			
				 	}
				 	
				 	@Override
				 	public void onNotFound() {
				 		CustomToast.show(getApplicationContext(), 
						 		getActionBarActivity().getString(R.string.artist_not_found));
				 		if (mProgressDialog != null)			
						mProgressDialog.dismiss();			
				 	}
				 });
			} catch (Exception e1) {
				CustomToast.show(getApplicationContext(), 
				 		getActionBarActivity().getString(R.string.artist_not_found));
				if (mProgressDialog != null)			
				mProgressDialog.dismiss();			
			}
			}
        }	
    }
	
	/**
	 * Used when purchase data cannot be checked; its OK button leads to the login screen.
	 */
	protected void displayAlertDialog(String title, String message){
        new AlertDialog.Builder(getActionBarActivity())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	Navigator.showLogin(getActionBarActivity());
        	}
        })	
        .show();
	}	
	
	
	/**
	 * Toggles an existing, unfinished clip between pause and play, updating the icon. Otherwise it
	 * builds a new player for the clip URL. For example, the first tap prepares and plays, the
	 * second pauses, the third resumes, and a tap after completion prepares again.
	 */
	private void startNewClip(View v) {

		if (mediaPlayer != null && (!clip_completed)) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				((ImageView)v.findViewById(R.id.clip_play)).setImageResource(R.drawable.play_song);
				playbackType = PlaybackType.PAUSED;
			} else {
				mediaPlayer.start();
				((ImageView)v.findViewById(R.id.clip_play)).setImageResource(R.drawable.pause_song);
				playbackType = PlaybackType.PREPARED;
			}
		} else {
			if (data != null && (!TextUtils.isEmpty(data.getClipUrl()))) {
        	 try {
        		 // The old player is released before a new one replaces it, and isAvailable is
        		 // reset until the new clip prepares.
        		 isAvailable = false;
        		 if (mediaPlayer != null) {
        			 mediaPlayer.release();
        		 }
        		 mediaPlayer = new MediaPlayer();
        		 
        		 mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                 mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(data.getClipUrl()));
                 playbackType = PlaybackType.START;
                 showProgressView();
     		 	 
                 // The cover stays unclickable while preparing so a second tap cannot start
                 // another preparation; onPrepared makes it clickable again.
                 v.setClickable(false);
                 
                 init(mediaPlayer, v, this);
               
            } catch (Exception e) {
            	// A bad URL or data source leaves no player, with playback reset to NONE and a
            	// toast shown.
            	e.printStackTrace();
            	mediaPlayer = null;
            	playbackType = PlaybackType.NONE;
            	CustomToast.show(getActionBarActivity(), getString(R.string.song_not_available));
            }
			} else {
				mediaPlayer = null;
            	playbackType = PlaybackType.NONE;
            	CustomToast.show(getActionBarActivity(), getString(R.string.song_not_available));
			}
			
        } 
		
	}
		 
	 /**
	  * Wires the prepared, completion and error listeners before prepareAsync, so each of them is
	  * in place before the player reports anything.
	  */
	 private void init(MediaPlayer player, final View v, final DiscoveryShowResultFragment fragment) {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer player) {
				
				// Preparation is over, so the cover becomes clickable again and the spinner hides.
				v.setClickable(true);
				
				hideProgressView();	
				isAvailable = true;
				clip_completed = false;
				
				// Pauses the app's own music service so the clip and the station do not play
				// together.
				if (UIFacade.getMusicService() != null && (!UIFacade.getMusicService().isPaused())) {
					UIFacade.getMusicService().pauseCurrentPlayer();
				}
		        
				 int result = getAudioFocus();
				 
				 // Plays only when focus is granted and playbackType is not NONE, which onError
				 // sets. Otherwise the player is stopped and reset and clip_completed is set true,
				 // so the next tap rebuilds it.
				 if ((result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) && (!playbackType.equals(PlaybackType.NONE))) {
					 player.start();
					 ((ImageView)v.findViewById(R.id.clip_play)).setImageResource(R.drawable.pause_song);
				 } else {
					 player.stop();
					 player.reset();					 
					 playbackType = PlaybackType.START;
					 clip_completed = true;
				 }
			
				 playbackType = PlaybackType.PREPARED;
				 
			}} );
		
		  player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	           @Override
	           public void onCompletion(MediaPlayer player) {
	        	   try { 
	        		   // Also reached after an error, because onError returns false; a clip that
	        		   // never prepared then shows the "not available" toast.
	        		   if (!isAvailable) {
	        			   CustomToast.show(getActionBarActivity(), getString(R.string.song_not_available));
	        			   hideProgressView();
	        		   }
	        	   } catch (Exception e) {
	        		   e.printStackTrace();
	        	   }
	        	   
	        	   mediaPlayer.stop();
	        	   mediaPlayer.reset();
	        	   
	               // Marks the clip finished so the next tap on the cover creates a new player.
	               clip_completed = true;
	               ((ImageView)v.findViewById(R.id.clip_play)).setImageResource(R.drawable.play_song);
	               
	               // Focus is abandoned only while an activity is attached to provide the
	               // AudioManager.
	               if (getActionBarActivity() != null) {
		               AudioManager am = (AudioManager) getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
		               am.abandonAudioFocus(fragment);
		               
		        	   playbackType = PlaybackType.COMPLETED;
	               }
	               }
	       } );
		  
		  player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			  @Override
			  public boolean onError(MediaPlayer player, int what, int extra) {

				  playbackType = PlaybackType.NONE;
				  // Returning false makes MediaPlayer call the completion listener, which handles
				  // the cleanup and the toast.
				  return false;
		             }
		         } );
	        
		  player.prepareAsync();
		}
	 
	
	/**
	 * Reads a string from the app's manifest meta-data. It returns null when the package, the
	 * meta-data bundle or the entry is missing, and populateView then shows the YouTube button.
	 */
	private String getYoutubeKey() {
		try {
			ApplicationInfo ai = getActionBarActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData.getString("com.google.android.maps.v2.API_KEY");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("DiscoveryShowResultFragment", "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e("DiscoveryShowResultFragment", "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private int getAudioFocus(){
		int result = 0;
		AudioManager am;
		
		try {
			am = (AudioManager) getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
		} catch (NullPointerException e) {	
			return result;
		}
		// Request audio focus for playback
		result = am.requestAudioFocus(this,  
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);
		
	   return result;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (mediaPlayer != null) {
			// Transient focus loss pauses the clip and permanent loss stops it; ducking requests are ignored.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				mediaPlayer.pause();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// After a permanent loss the player is stopped, so clip_completed makes the next
				// tap build a new one instead of resuming.
				mediaPlayer.stop();
				clip_completed = true;
			}
		}
	}
	
	/**
	 * Posts the discovered track with the user's coordinates and shows a progress dialog while it
	 * runs. A non-null reply replaces data; a null reply keeps the bundle data.
	 */
	private class AddDiscoveredTrackTask extends ProgressAsyncTask<Long, Long, ElrarioData> {
		
		private String artist;
		private String album;
		private String coverImageUrl;
		private String title;
		
		private double x;
		private double y;
		
		public AddDiscoveredTrackTask(Activity context, boolean cancelOnClose, String artist, String album, 
				String coverImageUrl, String title, double x, double y) {
			super(context, cancelOnClose);
			
			this.artist = artist;
			this.album = album;
			this.coverImageUrl = coverImageUrl;
			this.title = title;
			this.x = x;
			this.y = y;
		}

		@Override
		protected ElrarioData doInBackground(Long... ids) {
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
			
			return dao.addDiscoveredTrack(artist, album, coverImageUrl, title, x, y);
		}
		
		@Override
		protected void onPostExecute(ElrarioData result) {
			super.onPostExecute(result);
			
			if (result != null) {
				data = result;
			}
			// The view is filled only while the fragment is still attached, since populateView
			// needs its views and resources.
			if (DiscoveryShowResultFragment.this.isAdded()) {
				populateView(extra_action);
			}
		}
		
		@Override
		protected String getText() {
			return getCurrentContext().getString(R.string.loading);
		}
		
	}
	
	
	/**
	 * Resolves the artist by name on the server, then checks the user's credits before any station
	 * is built.
	 */
	private class CreateStationAsyncTask extends ProgressAsyncTask<String, Void, Artist> {
		
		public CreateStationAsyncTask(Activity context) {
			super(context, false);
		}
		
		@Override
		protected Artist doInBackground(String... params) {
			return SoundTrackerDAO.getInstance().createStationFromArtistName(params[0]);	
		}
		
		@Override
		protected String getText() {
			return getString(R.string.loading);
		}
		
		@Override
		protected void onPostExecute(Artist artist) {
			super.onPostExecute(artist);
			if (artist != null) {
				int currentCreditStations = getUser().getPurchasedStationsInfo().getRemainingStations();
				// Proceeds with more than 0 remaining stations or a valid subscription. Otherwise
				// a logged-in user gets a server purchase check and anyone else an alert leading
				// to login. For example, 0 credits and no subscription while logged in runs
				// CheckPurchaseServerAsyncTask.
				if ((currentCreditStations > 0) || (SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(getUser().getPurchasedSubscriptionInfo()) == true)) {	
					
					
				try {
					// This local shadows the fragment's data field; it is the shared station draft
					// kept by UIFacade.
					CreateStationData data = UIFacade.getCreateStationData();
					data.addCreateStationArtist(artist);
					data.setName(artist.getName());
					
					GAUtil.createStationEvents(getApplicationContext(), CreateStationEventType.SELECT_FIRST_ARTIST, getUser());
					new CreateStationSingleArtistAsyncTask(getActivity()).execute(data);
					
					GAUtil.trackCreateStationSteps(getActionBarActivity(), false);
					AdWordsUtil.trackCreateStationSteps(getActionBarActivity(), false);
					GAUtil.sendCreateDiscoveredStation(getActionBarActivity(), String.valueOf(getUser().getId()));
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
						
				} else {
					if (SoundTrackerApplication.IS_LOGGED) {
						executeTask(new CheckPurchaseServerAsyncTask(getActivity(), false), new Void[0]);
					} else {
						displayAlertDialog(getResources().getString(R.string.app_name_title),
								   getResources().getString(R.string.auth_problem));
					}
				}
				
			} else {
				CustomToast.show(getActivity(), 
						getString(R.string.artist_not_found));
			}
		}		
	}
	
	/**
	 * Creates the station from the one-artist draft on the server and then opens the player.
	 */
	private class CreateStationSingleArtistAsyncTask extends ProgressAsyncTask<CreateStationData, Void, Station> {
		
		public CreateStationSingleArtistAsyncTask(Activity context) {
			super(context, true);
		}
		
		@Override
		protected Station doInBackground(CreateStationData... params) {
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
			Station station = null;
			CreateStationData newStationData = params[0];
			
			try {
				
				station = dao.createStationV3V4(params[0], getUser(), getApplicationContext());		
				// The station image is the first artist's image; a failure leaves station null.
				station.setStationImageURL( newStationData.getCreateStationArtists().get(0).getImageUrl());
				
			} catch (Exception e) {
				e.printStackTrace();
				
			} finally {
				// The shared draft is reset whether or not creation worked, so the next creation
				// starts empty. A created station is then stored, its image loaded, and it is
				// shared with an empty message.
				UIFacade.setCreateStationData(new CreateStationData());
				
				if (station != null) {
				SoundTrackerApplication.getDataContainer().addStation(station, StationObjectsContainer.Type.my_stations);

				Station.loadStationImage(getApplicationContext(), station);
				
				SoundTrackerDAO.getInstance().shareStation(String.valueOf(getUser().getId()), station, "");
				}
			}
			
			// Set even when creation failed.
			MixpanelUtil.SELECT_FIRST_ARTIST = true;
			return station;
		}
		
		@Override
		protected String getText() {
			return getString(R.string.create_station);
		}
		
		@Override
		protected void onPostExecute(Station station) {
			super.onPostExecute(station);
			// Only a created station is stored, tracked, made current and opened in the player; a
			// null result leaves the screen as it is.
			if (station != null) {
			getDataContainerBeta().addStation(station, StationObjectsContainer.Type.my_stations);
				
			GAUtil.finishCreateStationSteps(getApplicationContext());
			AdWordsUtil.finishCreateStationSteps(getApplicationContext());
			GAUtil.stationStart(getApplicationContext(), station);
			UIFacade.setStation(station);
			UIFacade.setStationForComments(station);
			
			MixpanelUtil.afterStationCreation(station.getStationId());
			
			try {
				Navigator.showPlayer(getActionBarActivity(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		}
	}
}
