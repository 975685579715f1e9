/*
 * News models one feed event: its type, station, owner, friend, comment, location and tags. The
 * display getters switch on the type to choose an image, a title or a subtitle. Identity comes
 * from hashCode, which is built from the type, the station name and the station owner's name and
 * is cached in bufferedHash. equals compares only these hashes. The copy constructor shares
 * references with its source and formats the elapsed time once.
 */
package fm.soundtracker.data;

import android.content.Context;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.util.FmStringUtil;

import java.util.ArrayList;

public class News {

	public enum Type {
		nowPlaying, createStation, newFriend, createStationComment, createSongTag, createStationTag, shareStation
	};

	protected Type type;
	protected Station station;
	protected Friend owner;
	protected Friend friend;
	protected Comment comment;
	protected double x;
	protected double y;
	protected String state;
	protected String city;
	private int numTags;
	protected ArrayList<Tag> tags = new ArrayList<Tag>();

	/**
	 * Marked transient, so Java serialization skips this list. addChild uses it to hold events
	 * without duplicates.
	 */
	protected transient ArrayList<News> children = new ArrayList<News>();
	protected String createdTs;
	/**
	 * "*" means the elapsed time has not been computed yet; initTime replaces it.
	 */
	public String elapsedTimeInHours = "*";
	/**
	 * -1 means no hash has been cached yet.
	 */
	public int bufferedHash = -1;
	public Friend mObjectCreator;
	public ArrayList<Comment> mComments;
	private ArrayList<Friend> mLikers;
	private int commentCount;
	private ArrayList<Station> lickedStations;
	protected boolean isViewed;
	public boolean isLiked;

	public News() {

	}

	/**
	 * Shares references rather than copying, so the tags list is the same object as the source's,
	 * and adding a tag to one adds it to both.
	 */
	protected News(final News n, final Context context) {
		type = n.type;
		station = n.station;
		owner = n.owner;
		friend = n.friend;
		comment = n.comment;
		x = n.x;
		y = n.y;
		state = n.state;
		city = n.city;
		tags = n.tags;
		createdTs = n.createdTs;

		initTime(context);
	}

	public void setNumTags(int numTags) {
		this.numTags = numTags;
	}

	public int getNumTags() {
		return numTags;
	}

	/**
	 * Created lazily with an initial capacity of 5, so the result is never null.
	 */
	public ArrayList<Station> getLickedStations() {
		if(lickedStations == null) {
			lickedStations = new ArrayList<Station>(5);
		}
		return lickedStations;
	}
	
	public void setLickedStations(ArrayList<Station> stations) {
		lickedStations = stations;
	}
	
	public void setLikers(ArrayList<Friend> list) {
		mLikers = list;
	}

	public ArrayList<Friend> getLikers() {
		if (mLikers == null) {
			mLikers = new ArrayList<Friend>();
		}
		return mLikers;
	}

	/**
	 * Computed only once. Later calls return the stored text even as more time passes.
	 */
	public String initTime(Context context) {
		if (elapsedTimeInHours.equals("*"))
			elapsedTimeInHours = FmStringUtil.getElapsedTimeInHours(
					this.createdTs, context.getResources());
		return elapsedTimeInHours;
	}

	
	public ArrayList<News> getChildren() {
		return children;
	}

	/**
	 * contains relies on equals, which compares hash codes, so an event with the same type,
	 * station name and station owner counts as already present.
	 */
	public void addChild(News n) {
		if (!children.contains(n))
			children.add(n);
	}

	public String getCreatedTs() {
		return createdTs;
	}

	public void setCreatedTs(String createdTs) {
		this.createdTs = createdTs;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Station getStation() {
		return station;
	}

	public void setStation(Station station) {
		this.station = station;
	}

	public Friend getOwner() {
		return owner;
	}

	/**
	 * Also sets the owner on the station, when there is one, so that the two stay in step.
	 */
	public void setOwner(Friend owner) {
		this.owner = owner;
		if (this.getStation() != null)
			this.getStation().setOwner(owner);
	}

	public Friend getFriend() {
		return friend;
	}

	public void setFriend(Friend friend) {
		this.friend = friend;
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public ArrayList<Tag> getTags() {
		return tags;
	}

	public void addTag(Tag t) {
		tags.add(t);
	}

   /**
    * isNewsPlaying tests the low five bits of the hash code against this mask.
    */
   protected static final int NEWS_MASK = 31;
	protected static final int MASK_PATTERN = 2047;

	/**
	 * Every type except shareStation returns the owner's image, so owner must be non-null;
	 * shareStation returns null.
	 */
	public String getMainImage() {
		String result = null;

		switch (this.getType()) {
		case createSongTag:
			result = this.owner.getOwnerImageURL();
			break;
		case createStation:
			result = this.owner.getOwnerImageURL();
			break;
		case createStationComment:
			result = this.owner.getOwnerImageURL();
			break;
		case createStationTag:
			result = this.owner.getOwnerImageURL();
			break;
		case shareStation:
			break;
		case newFriend:
			result = this.owner.getOwnerImageURL();
			break;
		case nowPlaying:
			result = this.owner.getOwnerImageURL();
			break;
		}
		return result;

	}

	/**
	 * Uses the creator when one is set and otherwise falls back to the owner.
	 */
	public String getCreatorImage() {
		String result = null;

		if (mObjectCreator != null) {
			result = mObjectCreator.getOwnerImageURL();
		} else {
			result = this.owner.getOwnerImageURL();
		}
		return result;

	}

	/**
	 * The owner's name for every type except shareStation, which gives "".
	 */
	public String getTitle() {
		String result = "";

		switch (this.getType()) {
		case createSongTag:
			result = this.owner.getName();
			break;
		case createStation:
			result = this.owner.getName();
			break;
		case createStationComment:
			result = this.owner.getName();
			break;
		case createStationTag:
			result = this.owner.getName();
			break;
		case shareStation:
			break;
		case newFriend:
			result = this.owner.getName();
			break;
		case nowPlaying:
			result = this.owner.getName();
			break;
		}
		return result;

	}

	/**
	 * createSongTag needs at least one tag and formats the first as artist, then name, for example
	 * "Artist - Song". newFriend uses the friend's name, and the station types use the station
	 * name.
	 */
	public String getSubTitle() {
		String result = "";

		switch (this.getType()) {
		case createSongTag:
			// Get first tag
			Tag tag = tags.get(0);
			result = String.format("%s - %s", tag.getArtist(),
					tag.getName());
			break;
		case createStation:
			result = getSubtitle();
			break;
		case createStationComment:
			result = getSubtitle();
			break;
		case createStationTag:
			result = getSubtitle();
			break;
		case shareStation:
			break;
		case newFriend:
			result = this.friend.getName();
			break;
		case nowPlaying:
			result = getSubtitle();
			break;
		}
		return result;

	}
	
	/**
	 * A null station name becomes a single space; the station itself must be non-null.
	 */
	private String getSubtitle() {
		return station.getName() == null ? " " : station.getName(); 
	}

	/**
	 * Uses the large image format. Missing data gives "", and for newFriend the 180-sized image of
	 * the friend comes first.
	 */
	public String getInfoImage() {
		String result = "";

		switch (this.getType()) {
		case createSongTag:
			result = tags.size() > 0 ? tags.get(0).getArtworkUrl() : "";
			break;
		case createStation:
			result = station != null ? station
					.getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT) : "";
			break;
		case createStationComment:
			result = station != null ? station
					.getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT) : "";
			break;
		case createStationTag:
			result = station != null ? station
					.getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT) : "";
			break;
		case shareStation:
			result = station != null ? station
					.getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT) : "";
			break;
		case newFriend:
			// Without a friend, fall back to the station image
			result = friend != null? friend
					.getOwnerImageURL180(): (station != null ? station
					.getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT) : "");
			break;
		case nowPlaying:
			result = station != null ? station
					.getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT) : "";
			break;
		}
		return result;

	}
	
	/**
	 * The small counterpart of getInfoImage: it uses the "s" quality and the 40-sized image of the
	 * friend.
	 */
	public String getSmallInfoImage() {
        String result = "";

        switch (this.getType()) {
        case createSongTag:
            result = tags.size() > 0 ? tags.get(0).getArtworkUrl() : "";
            break;
        case createStation:
            result = station != null ? station.getImageUrlQuality("s") : "";
            break;
        case createStationComment:
            result = station != null ? station.getImageUrlQuality("s") : "";
            break;
        case createStationTag:
            result = station != null ? station.getImageUrlQuality("s") : "";
            break;
        case shareStation:
            result = station != null ? station.getImageUrlQuality("s") : "";
            break;
        case newFriend:
            // Without a friend, fall back to the station image
            result = friend != null? friend.getOwnerImageURL40()
                    : (station != null ? station.getImageUrlQuality("s") : "");
            break;
        case nowPlaying:
            result = station != null ? station.getImageUrlQuality("s") : "";
            break;
        }
        return result;
    }


	/**
	 * The type hash is combined with the station name and the station owner's name. Because <<
	 * binds looser than +, the whole sum is shifted left by 5 before Math.abs. When a station is
	 * present, it needs a non-null owner.
	 */
	@Override
	public int hashCode() {
		int result;

		if (bufferedHash != -1) {
			result = bufferedHash;
		} else {
			result = type.hashCode() * 31;

			result = Math.abs((result * 31
					+ (station != null && station.getName() != null ? station.getName().hashCode() : 0)) * 31
					+ (station != null ? station.getOwner().getName()
							.hashCode() : 0) << 5);

			bufferedHash = result;
		}

		return result;
	}

	/**
	 * True when the low five bits of hashCode() are zero; it uses whichever hashCode override the
	 * object has.
	 */
	public final static boolean isNewsPlaying(final News n) {
		return (n.hashCode() & News.NEWS_MASK) == 0 ? true : false;
	}

	/**
	 * Two events are equal exactly when their hash codes match.
	 */
	@Override
	public boolean equals(final Object o) {
		final News obj = (News) o;
		return obj.hashCode() == hashCode();
	}

	public void setIsViewed(boolean b) {
		isViewed = b;
	}

	public boolean isViewed() {
		return isViewed;
	}

	/**
	 * With a null city, the StringBuilder constructor throws. The catch then returns the state or
	 * "", so a null city and "TX" give "TX".
	 */
	public String getLocation() {
		String result;
		try {
			StringBuilder str = new StringBuilder(city);
			if (city.indexOf(",") == -1 && state != null)
				str.append(", ").append(state);
			result = str.toString();
		} catch (Exception e) {
			e.printStackTrace();
			result = city != null ? city : (state != null ? state : "");
		}

		return result;
	}

	public void setComments(ArrayList<Comment> comments) {
		mComments = comments;
	}

	public ArrayList<Comment> getComments() {
		if (mComments == null) {
			mComments = new ArrayList<Comment>();
		}
		return mComments;
	}

	public void setObjectCreator(Friend creator) {
		mObjectCreator = creator;
	}

	/**
	 * Falls back to the owner when no creator is set.
	 */
	public Friend getObjectCreator() {
		return (mObjectCreator == null ? owner : mObjectCreator);
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int count) {
		commentCount = count;
	}
}
