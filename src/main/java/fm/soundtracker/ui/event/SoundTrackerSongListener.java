/*
 * Callback contract for song playback events such as loading, start, change and finish, plus
 * next-song preparation, station start and artwork updates.
 */
package fm.soundtracker.ui.event;

import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;

public interface SoundTrackerSongListener {
	public void songStarted(final Song song);
	public void songLoading(final Song song);
	public void songChanged(final Song song);
	public void songFinished(final Song song);
	public void prepareNextSong(final Song song);
	public void currentSongChanged(Song song);
	public void nextSongChanged(Song song);
	public void stationStarted(Station station);
	public void updateSongArtwork(Song song);
}
