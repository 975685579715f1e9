/*
 * Holds one station's data for lists and playback: identity, seeds, owner details, listeners,
 * counters, song references, map coordinates and an image URL. Most members are plain getters and
 * setters. setOwner copies the owner's image URL, name and id into the station's own fields. Once
 * the station is marked new, getOwnerImage reads the owner's 180 URL instead. Image URLs ending in
 * one of five fixed file names can be rewritten to another quality name. One static Bitmap,
 * currentCover, is shared by all stations and is filled by loadStationImage, either directly or
 * from a background thread.
 */
package fm.soundtracker.data;

import android.content.Context;
import android.graphics.Bitmap;

import fm.soundtracker.artist.Artist;
import fm.soundtracker.immutables.DataType;
import fm.soundtracker.interfaces.ListItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements ListItem so lists read name, id, image URL and data type through getItemTitle,
 * getItemId, getImageUrl and getType. As a static field, currentCover is not part of a serialized
 * station.
 */
public class Station extends AbsImageitem implements ListItem, Serializable {
	/**
	 * Shared by every Station and replaced on each loadStationImage call, so it holds the most
	 * recent load whichever station that was.
	 */
	public static Bitmap currentCover;
	/**
	 * Values for the public type field: the no-argument constructor leaves TYPE_STATION, while
	 * Station(int) stores whatever value it is given.
	 */
	public static final int TYPE_STATION = 1;
	public static final int TYPE_NEW = 2;
	/**
	 * Fixed stream id for Serializable; keep it unchanged while serialized stations must stay
	 * readable.
	 */
	private static final long serialVersionUID = -2006006427520508476L;
	private long stationId;
	private String name;

	private String artistSeed;
	private String titleSeed;

	private String updatedTs;
	private String ownerImageURL;
	private String ownerName;
	private long ownerId;
	private long broadcaster;
	private String localId;
	private String description;
	private String placeName;
	private String foursquareId;

	private boolean isSkipState;
	private Friend lastListener;
	private boolean liveStation;
	private ArrayList<Artist> artists;
	private ArrayList<Friend> liveListeners;
	private Friend owner;
	private String ownerLocation;
	/**
	 * Both coordinates stay 0 until setX and setY are called.
	 */
	private double x = 0;
	private double y = 0;

	private boolean isBroadcast = false;
	private String stationImageURL;
	private String title;
	private String createdTs;
	private String lastPlayedTs;
	private Song firstSong;
	private Song song = null;
	private boolean isPremiumContent;
	private boolean ownerOnline;

	/**
	 * Public and mutable, set by Station(int) or by direct assignment.
	 */
	public int type = TYPE_STATION;

	private boolean isTagged = false;

	private int numTags;
	/**
	 * Returned by getType for ListItem. It defaults to STATION and, being public, can be
	 * reassigned directly.
	 */
	public DataType dataType = DataType.STATION;
	private int numListeners;
	private int numComments;

	/**
	 * When true, and an owner object is present, getOwnerImage returns the owner's 180 URL instead
	 * of the stored ownerImageURL.
	 */
	private boolean newStation = false;

	public Station() {

	}

	public Station(int type) {
		this.type = type;

	}

	public boolean isPremiumContent() {
		return isPremiumContent;
	}

	public void setPremiumContent(boolean isPremiumContent) {
		this.isPremiumContent = isPremiumContent;
	}

	public int getNumTags() {
		return numTags;
	}

	public void setNumTags(int numTags) {
		this.numTags = numTags;
	}

	public int getNumListeners() {
		return numListeners;
	}

	public void setNumListeners(int numListeners) {
		this.numListeners = numListeners;
	}

	public boolean isTagged() {
		return isTagged;
	}

	public void setTagged(boolean isTagged) {
		this.isTagged = isTagged;
	}

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtistSeed() {
		return artistSeed;
	}

	public void setArtistSeed(String artistSeed) {
		this.artistSeed = artistSeed;
	}

	public String getTitleSeed() {
		return titleSeed;
	}

	public void setTitleSeed(String titleSeed) {
		this.titleSeed = titleSeed;
	}

	public String getUpdatedTs() {
		return updatedTs;
	}

	public void setUpdatedTs(String updatedTs) {
		this.updatedTs = updatedTs;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	/**
	 * Uses the owner's 180 URL only when both conditions hold. Otherwise it returns the value
	 * stored by setOwnerImage or setOwner, which may be null.
	 */
	public String getOwnerImage() {
		if (newStation && owner != null)
			return owner.getOwnerImageURL180();
		return ownerImageURL;
	}

	public void setOwnerImage(String ownerImageURL) {
		this.ownerImageURL = ownerImageURL;
	}

	public long getBroadcaster() {
		return broadcaster;
	}

	public void setBroadcaster(long broadcaster) {
		this.broadcaster = broadcaster;
	}

	public boolean isSkipState() {
		return isSkipState;
	}

	public void setIsSkipState(boolean isSkipState) {
		this.isSkipState = isSkipState;
	}

	public long getStationId() {
		return stationId;
	}

	public void setStationId(long stationId) {
		this.stationId = stationId;
	}

	public boolean isBroadcast() {
		return isBroadcast;
	}

	public void setIsBroadcast(boolean isBroadcast) {
		this.isBroadcast = isBroadcast;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	// See ListItem
	@Override
	public String getItemTitle() {

		// Returns name, not title, so list entries show the station name.
		return name;

	}

	@Override
	public long getItemId() {
		return getStationId();
	}

	@Override
	public String getImageUrl() {
		return stationImageURL;
	}

	@Override
	public DataType getType() {
		return dataType;
	}

	@Override
	public String getImageUrlQuality(String quality) {
		// Rewrites only URLs ending in one of the five fixed file names, and only when quality is
		// non-null; any other URL comes back unchanged. For example, img/42/s.jpeg with quality m
		// becomes img/42/m.jpeg.
		String imUrl = getImageUrl();
		if (quality != null && imUrl != null
				&& (imUrl.endsWith("/s.jpeg") || imUrl.endsWith("/m.jpeg") || imUrl.endsWith("/a.jpeg") || imUrl.endsWith("/g.jpeg") || imUrl.endsWith("/n.jpeg"))) {

			// stationImageURL is the same string getImageUrl returned. Cutting just after its last
			// slash keeps the directory and swaps only the file name.
			int index = stationImageURL.lastIndexOf("/");
			String newQuality = quality + ".jpeg";
			String substr = stationImageURL.substring(0, index + 1);
			imUrl = substr + newQuality;
		}
		return imUrl;
	}

	/**
	 * Same rewrite for any URL, without a station. quality is not checked here: a null quality is
	 * concatenated as the text null, giving null.jpeg.
	 */
	public static String getImageUrlQuality(String imUrl, String quality) {
		if (imUrl != null && (imUrl.endsWith("/s.jpeg") || imUrl.endsWith("/m.jpeg") || imUrl.endsWith("/a.jpeg") || imUrl.endsWith("/g.jpeg") || imUrl.endsWith("/n.jpeg"))) {

			int index = imUrl.lastIndexOf("/");
			String newQuality = quality + ".jpeg";
			String substr = imUrl.substring(0, index + 1);
			imUrl = substr + newQuality;
		}
		return imUrl;
	}

	public void setStationImageURL(String stationImageURL) {
		this.stationImageURL = stationImageURL;
		// Every URL change also calls the inherited clearImage.
		this.clearImage();
	}

	public String getCreatedTs() {
		return createdTs;
	}

	public void setCreatedTs(String createdTs) {
		this.createdTs = createdTs;
	}

	public String getLastPlayedTs() {
		return lastPlayedTs;
	}

	public void setLastPlayedTs(String lastPlayedTs) {
		this.lastPlayedTs = lastPlayedTs;
	}

	public boolean isNewStation() {
		return newStation;
	}

	public void setNewStation(boolean newStation) {
		this.newStation = newStation;
	}

	public Song getFirstSong() {
		return firstSong;
	}

	public void setFirstSong(Song firstSong) {
		this.firstSong = firstSong;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public Friend getOwner() {
		return owner;
	}

	public void setOwner(Friend owner) {
		// owner must not be null, because its getters are called at once and a null throws
		// NullPointerException. The image URL, name and id are copied, so later changes to the
		// Friend do not reach these three fields. getOwner, and getOwnerImage for a new station,
		// still read the object itself.
		this.owner = owner;
		this.setOwnerImage(owner.getOwnerImageURL());
		this.setOwnerName(owner.getName());
		this.setOwnerId(owner.getId());
	}

	public void setOwnerLocation(String loc) {
		ownerLocation = loc;
	}

	public String getOwnerLocation() {
		return ownerLocation;
	}

	@Override
	public String toString() {
		// String conversion yields the station name, which is null until setName is called.
		return getName();
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getX() {
		return x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getY() {
		return y;
	}

	public ArrayList<Artist> getArtists() {
		return artists;
	}

	public void setArtists(ArrayList<Artist> artists) {
		this.artists = artists;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Does nothing for a null station. Otherwise it calls the inherited requestImage on the
	 * calling thread and stores whatever it returns in the shared currentCover, null included.
	 */
	public static void loadStationImage(Context context, Station station) {
		if (station != null) {
			String stationUrl = station.getImageUrl();
			currentCover = requestImage(context, stationUrl);
		}
	}

	/**
	 * Each call starts a new thread and returns no handle, so callers cannot wait for the load.
	 * When several loads run, whichever finishes last sets currentCover.
	 */
	public static void loadStationImageAsync(final Context context, final Station station) {
		new Thread(new Runnable() {
			public void run() {
				loadStationImage(context, station);
			}
		}).start();
	}

	public boolean isOwnerOnline() {
		return ownerOnline;
	}

	public void setOwnerOnline(boolean ownerOnline) {
		this.ownerOnline = ownerOnline;
	}

	public int getNumComments() {
		return numComments;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	public String getFoursquareId() {
		return foursquareId;
	}

	public void setFoursquareId(String foursquareId) {
		this.foursquareId = foursquareId;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public ArrayList<Friend> getLiveListeners() {
		return liveListeners;
	}

	public void setLiveListeners(ArrayList<Friend> liveListeners) {
		this.liveListeners = liveListeners;
	}

	public Friend getLastListener() {
		return lastListener;
	}

	public void setLastListener(Friend lastListener) {
		this.lastListener = lastListener;
	}

	public boolean isLiveStation() {
		return liveStation;
	}

	public void setLiveStation(boolean liveStation) {
		this.liveStation = liveStation;
	}

}
