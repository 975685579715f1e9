/*
 * Callback getting a station-list-changed flag and an updated song.
 */
package fm.soundtracker.listeners;

import fm.soundtracker.data.Song;

public interface SongActionListener {
  void songTag(boolean station_list_changed, Song updated_song);
}
