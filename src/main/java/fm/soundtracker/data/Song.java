/*
 * Describes one track of a station: ids for the song, artist, album and station, display text,
 * stream and image URLs, and whether the user has tagged it. Being Serializable lets a Song go
 * into an Intent or Bundle. Tag(Song) copies its id, title, artist, album and artwork, and
 * getImageUrlQuality hands the resizing to Station.
 */
package fm.soundtracker.data;

import java.io.Serializable;

/**
 * A playable track of a station. isStarred tells the user has tagged (liked) it; tagId is the id
 * of that tag.
 */
public class Song implements Serializable {

	/**
	 * Fixed version id for serialized songs; keep it while the fields stay compatible, because
	 * changing it makes earlier serialized songs unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private String artist;
	private String album;
	private long artistId;
	private long albumId;
	private long stationId;
	private String url;
	private String artworkUrl;
	private String artistImagerUrl;
	/**
	 * Kept as text, so no arithmetic is done on it here.
	 */
	private String duration;
	private boolean isStarred;
	private long tagId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public long getStationId() {
		return stationId;
	}

	public void setStationId(long stationId) {
		this.stationId = stationId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the artwork URL, although it is named differently from setArtworkUrl; Tag(Song)
	 * reads the tag's artwork through this getter.
	 */
	public String getImageUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

	/**
	 * Pairs with setArtistImagerUrl under the same spelling; renaming one means renaming both.
	 */
	public String getArtistImagerUrl() {
		return artistImagerUrl;
	}

	public void setArtistImagerUrl(String artistImagerUrl) {
		this.artistImagerUrl = artistImagerUrl;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Read together with tagId: the tag id only has a meaning while this is true.
	 */
	public boolean getIsStarred() {
		return isStarred;
	}

	public void setIsStarred(boolean isStarred) {
		this.isStarred = isStarred;
	}

	public long getTagId() {
		return tagId;
	}

	public void setTagId(long tagId) {
		this.tagId = tagId;
	}

	/**
	 * The artwork URL in the given size, rewritten as Station.getImageUrlQuality does.
	 */
	public String getImageUrlQuality(String quality) {
		// Passes the raw artwork URL unchanged to Station's static helper, so the song keeps no
		// resized URL of its own.
		return Station.getImageUrlQuality(artworkUrl, quality);
	}
}
