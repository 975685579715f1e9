/*
 * Shared like and favourite handling for player screens. Liking or unliking a station and starring
 * or unstarring a song each update the server through a background task, the local data container,
 * analytics and a toast. Station toggles flip the flag, icon and container at once and fire
 * StationTagTask or DeleteStationTagTask without waiting for the result. Song toggles run
 * SongTagTask or DeleteSongTagTask, and only in onPostExecute, after the server call, do they
 * change the starred flag, show the toast and notify mSongActionListeners. Subclasses supply the
 * four drawable ids for the heart and star buttons.
 */
package fm.soundtracker.fragments;

import android.util.Log;
import android.widget.ImageButton;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.data.Tag;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.listeners.SongActionListener;
import fm.soundtracker.tasks.DeleteStationTagTask;
import fm.soundtracker.tasks.SongTask;
import fm.soundtracker.tasks.StationTagTask;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FacebookUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public abstract class PlayerActionFragment extends BaseFragment {

	/**
	 * Drawable ids chosen by subclasses; tagView shows the open variants when tagged and the
	 * closed ones when untagged.
	 */
	protected int mResIdHeartOpen;
	
	protected int mResIdHeartClosed;
	
	protected int mResIdStarOpen;
	
	protected int mResIdStarClosed;

    protected void actionTagStation(Station station, ImageButton imageButton) {
        Friend.Tag tag = Friend.Tag.STATION;
        long stationId = station.getStationId();
        // The current tagged flag picks the direction and is flipped before the task starts, so
        // the button and liked container change immediately whatever the server replies.
        if (!station.isTagged()) {
            station.setTagged(true);
            tagTask(tag, stationId);
            tagView(tag, true, imageButton, true);
            tagDataContainer(station);
            // so far there are no analytics for unliking
            GAUtil.likeStation(getActionBarActivity(),station);
            // Mixpanel is only told when a user is known; Google Analytics is called either way.
            if(getUser() !=null)
            MixpanelUtil.trackLikeStation(getUser().getId(),stationId);

        } else {
            station.setTagged(false);
            unTagTask(tag, stationId);
            tagView(tag, false, imageButton, true);
            unTagDataContainer(station);
        }
    }

    private void unTagDataContainer(Station station) {
        getDataContainerBeta().removeStation(station.getStationId(), StationObjectsContainer.Type.liked);
    }

    private void tagDataContainer(Station station) {
        getDataContainerBeta().addStation(station, StationObjectsContainer.Type.liked);
    }

    protected void actionTagSong(Song song, ImageButton imageButton) {
        if (!song.getIsStarred()) {
            // The task only starts while attached to an activity, but the analytics calls below
            // run regardless.
            if (getActionBarActivity() != null)
                executeTask(new SongTagTask(this, song));
            // tagId is set on the song in SongTagTask.doInBackground()
            // so far there are no analytics for unliking
            GAUtil.songToFavorites(getActionBarActivity(),song);
            if(getUser() !=null)
            MixpanelUtil.trackSongToFavorites(getUser().getId(), song.getId());
        } else {
            if (getActionBarActivity() != null)
                executeTask(new DeleteSongTagTask(this, song));
        }
    }

	/**
	 * Picks the toast text and icon for a tag state. For SONG the title comes from the music
	 * service's current song, and if getting the service or calling isClickable throws
	 * NullPointerException the method returns without touching the button. STATION uses fixed
	 * strings. Any other tag returns at once.
	 */
	protected void tagView(Friend.Tag tag, boolean isTagged, ImageButton imBtn,
			boolean notify) {
		String message = "";
		int resID = 0;
		switch (tag) {
            case SONG:
                Song song;
                try {
                    song = UIFacade.getMusicService().getCurrentSong();
                    imBtn.isClickable();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
                if (song == null) {
                    break;
                }
                if (isTagged) {
                    message = getActionBarActivity().getString(R.string.add_favorites) + "\n" + song.getTitle();
                    resID = mResIdStarOpen;
                } else {
                    message = getActionBarActivity().getString(R.string.remove_from_favorites);
                    resID = mResIdStarClosed;
                }

                break;
            case STATION:
                if (isTagged) {
                    message = getActionBarActivity().getString(R.string.you_like);
                    resID = mResIdHeartOpen;
                } else {
                    message = getActionBarActivity().getString(R.string.unlike_station);
                    resID = mResIdHeartClosed;
                }

                break;
            default:
                return;
		}
		if (resID == R.drawable.unlike_station || resID == R.drawable.like_station) {
			imBtn.setImageResource(resID);
		} else {
			imBtn.setImageResource(resID);
		}
		if (notify)
			CustomToast.show(getActionBarActivity(), message);
	}


	/**
	 * Only STATION starts a task here; song tags go through SongTagTask and DeleteSongTagTask
	 * instead.
	 */
	protected void tagTask(Friend.Tag tag, long id) {
		switch (tag) {
		case STATION:
			executeTask(new StationTagTask(), id);
			break;
		default:
			break;
		}
	}

	protected void unTagTask(Friend.Tag tag, long id) {
		switch (tag) {
		case STATION:
			executeTask(new DeleteStationTagTask(), id);
			break;
		default:
			break;
		}
	}


	
	/**
	 * Does nothing once the fragment is detached, since the toast needs an activity.
	 */
	public void tagError() {
		if (getActivity() == null)
			return;
			String message = getActivity().getString(R.string.error);
		CustomToast.show(getActivity(), message);
	}


	/**
	 * The message follows the song's current starred flag, so callers set the flag first, as both
	 * onPostExecute methods do.
	 */
	public void tagSongView(Song song, boolean notify) {
        if (getActivity() == null)
            return;
            String message;
        if (song.getIsStarred())
            message = getActivity().getString(R.string.add_favorites) + "\n" + song.getTitle();
        else
            message = getActivity().getString(R.string.remove_from_favorites);
		if (notify) {
			CustomToast.show(getActivity(), message);
		}
	}

    /** Tag current song task class */
    protected class SongTagTask extends SongTask{

        private Song mSong;

        private PlayerActionFragment fragment;

        /**
         * Built with the fragment's activity and true for SongTask; the fragment is kept to reach
         * its data container and strings.
         */
        public SongTagTask (PlayerActionFragment playerFragment, Song song) {
            super(playerFragment.getActionBarActivity(), true);
            mSong=song;
            fragment=playerFragment;
        }

        @Override
        protected Long doInBackground(Long... id) {
            // A null song returns -1, which onPostExecute reports through tagError.
            if (mSong ==null) return -1L;
            long tagId = SoundTrackerDAO.getInstance().addSongTag(mSong);

            /** putting tagid after creation */
            mSong.setTagId(tagId);
            try {
                // The new tag id is copied onto the service's current song too. Any exception
                // there, for example no current song, is only logged, and the Facebook post and
                // container update still run.
                UIFacade.getMusicService().getCurrentSong().setTagId(tagId);
                FUtil.songTag();
            }catch (Exception e) {e.printStackTrace();}

            /** posting to facebook */
            Station station = new Station();
            // FacebookUtil receives a Station carrying only the song's station id.
            station.setStationId(mSong.getStationId());
            FacebookUtil.actionLikeSong(station, mSong);

            /** adding song to the data container */
            Tag tag = new Tag(mSong);
            // The container gets a Tag built from the song, with the server's tag id as its id.
            tag.setId(tagId);
            fragment.getDataContainerBeta().addSong(tag);

            return tagId;
        }

        @Override
        protected void onPostExecute(Long tagId) {
            super.onPostExecute(tagId);
                // Only -1 counts as failure. Any other id stars the song locally, shows the toast,
                // and tells each listener with true and a fresh empty Song.
                if (tagId == -1)
                    tagError();
                else {
                    Log.d("tag","tagId added: " + tagId);
                    mSong.setIsStarred(true);

                    tagSongView(mSong, true);
                    for (SongActionListener sl : mSongActionListeners) {
                        sl.songTag(true, new Song());
                    }
                }
        }

        @Override
        protected String getText() {
            return fragment.getString(R.string.loading);
        }
    }

    /** Delete song tag task class */
    protected class DeleteSongTagTask extends SongTask{

        PlayerActionFragment fragment;

        protected Song mSong;

        public DeleteSongTagTask(PlayerActionFragment playerFragment, Song song) {
            super(playerFragment.getActionBarActivity(), true);
            mSong=song;
            fragment=playerFragment;
        }

        @Override
        protected Long doInBackground(Long... ids) {
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
            boolean result = false;
            if (mSong!=null) {
                result = dao.deleteTag(mSong.getTagId());
            }
            // The boolean from deleteTag becomes 0 or -1, so onPostExecute uses the same -1
            // failure check as SongTagTask.
            return result ? 0L : -1L;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            Log.d("tag","tagId removed from player: " + mSong.getTagId());
            if (result==-1) tagError();
            else {
                // On success the song is unstarred before tagSongView so the toast reads "removed
                // from favourites"; listeners receive false and an empty Song.
                if (mSong!=null) {
                    mSong.setIsStarred(false);
                    tagSongView(mSong, true);
                }
                for (SongActionListener sl : mSongActionListeners) {
                    sl.songTag(false, new Song());
                }
            }
        }

        @Override
        protected String getText() {
            return fragment.getString(R.string.loading);
        }
    }
}
