/*
 * Profile data for one account: names, login fields, social network ids and tokens, location,
 * counters, recent artists and image URLs in several sizes. Setting the image URL derives the 40,
 * 60 and 180 variants from it. getName falls back to first and last name when no name is set. Two
 * users are equal exactly when their ids match, and hashCode uses the same id, so users work as
 * keys in hash collections.
 */
package fm.soundtracker.data;

import java.util.ArrayList;

/**
 * Package-private, so only classes in this package can name it or extend it.
 */
class User {
	protected String name;

	protected String firstName = " ";

	protected String lastName = " ";

	protected String logIn = " ";

	protected String gpUid;

	protected String gpToken;

	protected String password = "";

	protected String address = " ";

	protected String email = " ";

	protected String client = " ";

	protected String useragent = " ";
	private String fbUid;

	private String fbSessionKey;

	private String twUid;
	private String twToken;
	private String city;
	private String country;
	private String gender;
	private String online;
	private String playTs;
	private String language;
	private String mood;
	private int likedStationsCount;
	private int remainingStation;
	private ArrayList<Station> lastListenedStations;
	private boolean isLive;

	private String twSecret;
	/**
	 * Defaults to 0, so two users whose ids were never set compare equal.
	 */
	protected long id = 0L;
	protected String mOwnerImageURL;

	protected String mOwnerImageURL40;

	protected String mOwnerImageURL60;

	protected String mOwnerImageURL180;
	private boolean following = false;
	private long mostRecentStation;
	private ArrayList<String> recentArtists = new ArrayList<String>();
	/**
	 * Both counts are -1 until set, which keeps an unset count apart from a real zero.
	 */
	private int numFollowers = -1;
	private int numFollowing = -1;
	private String isOnline;

	/**
	 * Starting coordinates, kept until setLocation replaces both.
	 */
	private double x = 38.89;
	private double y = 77.03;

	public User() {
	}

	public int getNumFollowers() {
		return numFollowers;
	}

	public void setNumFollowers(int num) {
		numFollowers = num;
	}

	public int getNumFollowing() {

		return numFollowing;
	}

	public void setNumFollowing(int num) {
		numFollowing = num;
	}

	public String getTwitterToken() {
		return twToken;
	}

	public void setTwitterToken(String token) {
		twToken = token;

	}

	public String getTwitterSecret() {
		return twSecret;
	}

	public void setTwitterSecret(String token) {
		this.twSecret = token;

	}

	public String getGooglePlusUid() {
		return gpUid;
	}

	public void setGooglePlusUid(String token) {
		gpUid = token;

	}

	public String getGooglePlusToken() {
		return gpToken;
	}

	public void setGooglePlusToken(String token) {
		this.gpToken = token;

	}

	public String getTwUid() {
		return twUid;
	}

	public void setTwUid(String token) {
		this.twUid = token;

	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Falls back only when name is null; an empty name is returned as is. With the single-space
	 * defaults and no setName, the result is three spaces: first name, separator, last name.
	 */
	public String getName() {
		if (name == null) {
			return firstName + " " + lastName;
		}
		return name;
	}

	public String getLogIn() {
		return logIn;
	}

	public void setLogIn(String logIn) {
		this.logIn = logIn;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getId() {
		return id;
	}

	/**
	 * This long overload stores its argument as the id through setId and leaves the email string
	 * untouched.
	 */
	public void setEmail(long id) {
		this.setId(id);
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getUseragent() {
		return useragent;
	}

	public void setUseragent(String useragent) {
		this.useragent = useragent;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getOwnerImageURL() {
		return mOwnerImageURL;
	}

	/**
	 * A null URL clears all three sized variants. Any other value derives each size from the new
	 * mOwnerImageURL, so the base URL must be assigned first, as it is here.
	 */
	public void setOwnerImageURL(String imageURL) {
		mOwnerImageURL = imageURL;
		if (imageURL == null) {
			mOwnerImageURL40 = null;
			mOwnerImageURL60 = null;
			mOwnerImageURL180 = null;
		} else {
			// If createResizedImageURL throws, sizes already assigned keep their new values and
			// the rest keep their old ones. The error is only printed.
			try {
				mOwnerImageURL40 = createResizedImageURL(40);
				mOwnerImageURL60 = createResizedImageURL(60);
				mOwnerImageURL180 = createResizedImageURL(180);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads mOwnerImageURL, so that field must be non-null; otherwise indexOf throws
	 * NullPointerException.
	 */
	public String createResizedImageURL(int size) {
		String url = mOwnerImageURL;
		// Only URLs containing the service's own host name and not pointing at a default_user
		// image are rewritten; all others come back unchanged.
		if (url.indexOf("soundtrckr.com") != -1 && url.indexOf("default_user") == -1) {
			// Splits at the first occurrence of com and drops the one character after it. For
			// example, prefix.com/u/p.jpg with size 40 becomes prefix.com/40/u/p.jpg with the
			// fixed query string appended.
			String begin = url.substring(0, url.indexOf("com") + 3);
			String end = url.substring(url.indexOf("com") + 4);
			url = begin + "/" + size + "/" + end + "?r=124";
		}
		return url;
	}

	public long getMostRecentStation() {
		return mostRecentStation;
	}

	public void setMostRecentStation(long mostRecentStation) {
		this.mostRecentStation = mostRecentStation;
	}

	public ArrayList<String> getRecentArtists() {
		return recentArtists;
	}

	public String getRecentArtistsString() {
		StringBuffer s = new StringBuffer();
		for (String tmp : recentArtists) {
			s.append(tmp).append(", ");
		}
		// For artists A and B the buffer holds A, B followed by a trailing separator, which the
		// cut below removes. For an empty list the result is an empty string, which the length
		// check leaves alone.
		String res = s.toString();
		// chop off last ", "
		if (res.length() > 2) res = res.substring(0, res.length() - 2);
		return res;
	}

	/**
	 * Appends without checking for duplicates. getRecentArtists returns this same list, so callers
	 * can change it too.
	 */
	public void addRecentArtist(String a) {
		this.recentArtists.add(a);

	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public String getOwnerImageURL40() {
		return mOwnerImageURL40;
	}

	/**
	 * Sets only the 40 URL; a later setOwnerImageURL recomputes it.
	 */
	public void setOwnerImagUReL40(String imageURL40) {
		mOwnerImageURL40 = imageURL40;
	}

	public String getOwnerImageURL60() {
		return mOwnerImageURL60;
	}

	public void setOwnerImageURL60(String imageURL60) {
		mOwnerImageURL60 = imageURL60;
	}

	public String getOwnerImageURL180() {
		return mOwnerImageURL180;
	}

	public void setOwnerImageURL180(String imageURL180) {
		mOwnerImageURL180 = imageURL180;
	}

	public String getFbUid() {
		return fbUid;
	}

	public String getFbSessionKey() {
		return fbSessionKey;
	}

	public void setFbUid(String token) {
		this.fbUid = token;

	}

	public void setFbSessionKey(String token) {
		this.fbSessionKey = token;

	}

	@Override
	public boolean equals(Object obj) {
		// Compares ids only and ignores every other field. null and non-User objects give false,
		// and because instanceof is used, a subclass instance with the same id counts as equal.
		boolean res = false;
		if (obj != null) {
			if (this == obj) {
				res = true;
			} else {
				if (obj instanceof User) {
					User another = (User) obj;
					res = id == another.id;
				}
			}
		}
		return res;
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, so equal users always get equal hash codes.
		return new Long(id).hashCode();
	}

	/**
	 * The only setter for the coordinates; it always replaces both together.
	 */
	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;

	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;

	}

	public String getGender() {

		return gender;

	}

	public void setGender(String gender) {

		this.gender = gender;

	}

	public void setCountry(String country) {

		this.country = country;
	}

	public String getCountry() {

		return country;

	}

	public String getOnline() {

		return online;

	}

	public void setOnline(String online) {

		this.online = online;

	}

	public void setCity(String city) {
		this.city = city;

	}

	public String getCity() {
		return city;

	}

	public void setLanguage(String language) {
		this.language = language;

	}

	public String getLanguage() {
		return language;

	}

	public String getMood() {

		return mood;

	}

	public void setMood(String mood) {

		this.mood = mood;

	}

	public int getRemainingStation() {
		return remainingStation;
	}

	public void setRemainingStation(int remainingStation) {
		this.remainingStation = remainingStation;
	}

	public ArrayList<Station> getLastListenedStations() {
		return lastListenedStations;
	}

	public void setLastListenedStations(
			ArrayList<Station> lastListenedStations) {
		this.lastListenedStations = lastListenedStations;
	}

	public int getLikedStationsCount() {
		return likedStationsCount;
	}

	public void setLikedStationsCount(int likedStationsCount) {
		this.likedStationsCount = likedStationsCount;
	}

	public String getPlayTs() {
		return playTs;
	}

	public void setPlayTs(String playTs) {
		this.playTs = playTs;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

}
