/*
 * Holds a tagged song or discovered track: the tag id and the song id, display text and artwork, a
 * clip URL, and where and by whom it was tagged. A Tag is filled field by field or copied from a
 * Song, and it is Serializable so it can go into a Bundle or an Intent.
 */
package fm.soundtracker.data;

import java.io.Serializable;

/**
 * A tagged (liked) song or a discovered track. songid is the id of the song, id the id of the tag.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long songid;
	/**
	 * Protected rather than private, so subclasses and classes of this package can reach these
	 * four fields directly.
	 */
	protected String name;
	protected String artist;
	protected String album;
	protected String artworkUrl;
	private String clipUrl;
	private String date;
	private String city;
	private long ownerId;
	private String ownerName;
	private String ownerImage;
	private double x;
	private double y;

	/**
	 * Leaves every field at its default (0, 0.0 or null) so the tag can be filled through the
	 * setters.
	 */
	public Tag() {
	}

	/**
	 * A tag of the given song, as it is kept in the favourites before the server lists it.
	 */
	public Tag(Song song) {
		// Only the song's id is copied; id, the tag's own id, stays 0 until setId is called.
		this.songid = song.getId();
		this.name = song.getTitle();
		this.artist = song.getArtist();
		this.album = song.getAlbum();
		// Song.getImageUrl returns the song's artwork URL, so the tag shows the same image.
		this.artworkUrl = song.getImageUrl();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSongid() {
		return songid;
	}

	public void setSongid(long songid) {
		this.songid = songid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getArtworkUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

	public String getClipUrl() {
		return clipUrl;
	}

	public void setClipUrl(String clipUrl) {
		this.clipUrl = clipUrl;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public void setOwnerImage(String ownerImage) {
		this.ownerImage = ownerImage;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}
}
