/*
 * LightweightNews is a copy of a News that turns the event type into boolean flags for display and
 * copies location and time. Its equality and hash depend only on the owner's name and the
 * subtitle.
 */
package fm.soundtracker.data;

import android.content.Context;

import fm.soundtracker.util.FmStringUtil;

public final class LightweightNews extends News {

	public boolean isComment;
	public boolean isLocation;
	public boolean isPlayed;
	public boolean isCreatedStation;
	public boolean isNewFriend;
	public boolean isFavorite;

	/**
	 * The super constructor copies the fields and formats the elapsed time. All flags are then
	 * cleared so that initFeedEvent can set the one that fits the type.
	 */
	public LightweightNews(final News n, final Context context) {
		super(n, context);
		isLiked = false;
		isComment = false;
		isLocation = false;
		isPlayed = false;
		isCreatedStation = false;
		isNewFriend = false;
		isFavorite = false;
		initFeedEvent(n, context);
	}

	public void initFeedEvent(final News n, final Context context) {
		
		// At most one flag is set for each type, and shareStation sets none. createStationTag sets
		// the inherited isLiked flag.
		switch (n.getType()) {
			case nowPlaying:
				isPlayed = true;
				break;
				
			case newFriend:
				isNewFriend = true;
				break;
				
			case createStationTag:
				isLiked = true;
				break;
				
			case createSongTag:
				isFavorite = true;
				break;
				
			case createStation:
				isCreatedStation = true;
				break;
				
			case createStationComment:
				isComment = true;
				this.comment = n.comment;
				break;
				
			case shareStation:
				break;
				
			default:
			    break;
		}

		// Location fields are copied, and isLocation is set, only when the source has a city.
		if (n.city != null) {
			state = n.state;
			city = n.city;
			x = n.x;
			y = n.y;
			isLocation = true;
		}
		
		createdTs = n.createdTs;
		type = n.type;

		// Skipped when the super constructor has already replaced the "*" marker with a formatted
		// time.
		if (elapsedTimeInHours.equals("*"))
			elapsedTimeInHours = FmStringUtil.getElapsedTimeInHours(createdTs,
					context.getResources());
	}

	/**
	 * In both branches, two items are equal when their owner names and subtitles match; the event
	 * type itself is not compared.
	 */
	@Override
	public boolean equals(final Object o) {
		boolean result = false;
		final LightweightNews obj = (LightweightNews) o;

		if (obj.type.equals(Type.createSongTag)
				|| obj.type.equals(Type.newFriend)) {
			if (obj.getSubTitle().equals(this.getSubTitle())
					&& obj.getOwner().getName().equals(this.getOwner().getName())) {
				result = true;
			} else {
				result = false;
			}

		} else {
			String currentOwnerName = obj.getOwner().getName();
			String currentStationName = obj.getSubTitle();
			if (currentOwnerName.equals(owner.getName())
					&& currentStationName.equals(getSubTitle())) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Combines the same two values that equals uses and caches the result in bufferedHash, where
	 * -1 means not yet computed. Changes made after the first call are not reflected.
	 */
	@Override
	public int hashCode() {
		int result;

		if (bufferedHash != -1) {
			result = bufferedHash;
		} else {
			result = 31;
			result = result * 31 + (owner != null ? owner.getName().hashCode() : 0);
			result = result * 31 + (getSubTitle() != null ? getSubTitle().hashCode() : 0);

			bufferedHash = result;
		}

		return result;
	}

	/**
	 * city must be non-null. State is appended only when it is set and city has no comma: Austin
	 * plus TX gives Austin, TX.
	 */
	public String getLocation() {
		StringBuilder str = new StringBuilder(city);
        if(city.indexOf(",") == -1 && state != null)
        	str.append(", ").append(state);
        return str.toString();
	}
}
