package fm.soundtracker.data;

import java.util.Vector;

/**
 * 
 *this class represents play list. 
 *It contains a vector of songs
 */
public class Playlist {
	
	/**
	 * Holds the Song objects passed to addSong, in insertion order.
	 */
	private Vector songs = new Vector();
	
	/**this method insert a song in the vector*/
	public void addSong(Song song) {
		songs.addElement(song);
		return;
	}
	
	/**this method returns the play list as vector of songs*/
	public Vector getPlaylist() {
		// Returns the internal vector itself, so changes made by callers change this playlist.
		return songs;
	}

}
