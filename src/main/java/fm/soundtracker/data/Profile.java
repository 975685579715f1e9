/*
 * Carries a user's public profile: numeric id, display text (name, gender, mood, location, picture
 * URL), follower and station counts, an online marker and two coordinates. Every field is a plain
 * property whose setter stores the value unchecked, so counts may be any int and strings stay null
 * until set.
 */
package fm.soundtracker.data;

/**
 * A user's public profile; online is 1 when the user is online.
 */
public class Profile {

	/**
	 * A numeric long id, unlike the string id of Place.
	 */
	private long id;
	private String name;
	private String gender;
	private String mood;
	private String language;
	/**
	 * Location here is free text, not an Android Location as in Place.
	 */
	private String location;
	private String pictureUrl;
	/**
	 * An int rather than a boolean; the class comment reads 1 as online, so compare against 1
	 * instead of treating any non-zero value as true.
	 */
	private int online;
	private int following;
	private int numFollowers;
	/**
	 * A count, kept separately from the following field.
	 */
	private int numFollowing;
	private int stationCount;
	private int likedStationCount;
	private double x;
	private double y;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public int getFollowing() {
		return following;
	}

	public void setFollowing(int following) {
		this.following = following;
	}

	public int getNumFollowers() {
		return numFollowers;
	}

	public void setNumFollowers(int numFollowers) {
		this.numFollowers = numFollowers;
	}

	public int getNumFollowing() {
		return numFollowing;
	}

	public void setNumFollowing(int numFollowing) {
		this.numFollowing = numFollowing;
	}

	public int getStationCount() {
		return stationCount;
	}

	public void setStationCount(int stationCount) {
		this.stationCount = stationCount;
	}

	public int getLikedStationCount() {
		return likedStationCount;
	}

	public void setLikedStationCount(int likedStationCount) {
		this.likedStationCount = likedStationCount;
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
}
