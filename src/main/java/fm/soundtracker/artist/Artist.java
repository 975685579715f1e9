/*
 * Holds a serializable artist record: a name, two kinds of id, individual link fields and a set of
 * typed relations. putRelation fills two structures at once: a map keyed by relation type, where
 * the first entry wins, and a list that keeps every relation in arrival order. ArtistUtil builds
 * instances, sets the name and string id, and adds relations while parsing an artist response. The
 * string constants are relation type values; SOCIAL_NETWORK is compared with response type
 * attributes in ArtistUtil.
 */
package fm.soundtracker.artist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Artist implements Serializable {

	/**
	 * Fixed stream version: changing it makes previously serialized Artist data unreadable.
	 */
	private static final long serialVersionUID = 6642180864057256441L;

	private String mName;

	/**
	 * String identifier; ArtistUtil sets it to the last id returned by the name search. It is
	 * separate from the numeric artistId.
	 */
	private String mId;

	private String mGender;

	private String mLinkDiscogs;

	private String mLinkAllMusic;

	private String mLinkSocialNetwork;

	private String mLinkLyrics;

	private String mLinkMySpace;

	private String mLinkYoutube;

	private String mLinkMicroblig;

	private String mLinkBBS;

	private String mLinkWiki;

	private String mLinkHomepage;
	
	private String linkFacebook;
	private String linkTwitter;

	/**
	 * Relation type texts as they appear in an artist's relation data.
	 */
	public static final String DISCOGS = "discogs";

	public static final String WIKI = "wikipedia";

	public static final String ALLMUSIC = "allmusic";

	public static final String LYRICS = "lyrics";

	public static final String MICROBOG = "microblog";

	public static final String HOMEPAGE = "official homepage";

	public static final String MY_SPACE = "myspace";

	public static final String BBC = "BBC Music page";

	public static final String YOUTUBE = "youtube";

	public static final String SOCIAL_NETWORK = "social network";
	/**
	 * Keys that ArtistUtil uses in place of SOCIAL_NETWORK when the link contains the matching
	 * network word.
	 */
	public static final String SOCIAL_NETWORK_FACEBOOK = "facebook";
	public static final String SOCIAL_NETWORK_TWITTER = "twitter";
	
	private String category;
	
	private String sortName;
	
	private String imageUrl;
	
	/**
	 * Stays 0 until set.
	 */
	private int popularity;
	
	private long artistId;
	
	/**
	 * Null until setEvents is called.
	 */
	private ArrayList<Event> events;

	/**
	 * Returns the live list, so changes a caller makes show up in this artist.
	 */
	public ArrayList<Relation> getRelationsList() {
		return relationsList;
	}

	/**
	 * At most one relation per type, the first one added.
	 */
	private HashMap<String,Relation> mRelations=new HashMap<String,Relation>();
	
	/**
	 * Every relation added, duplicates of a type included, in call order.
	 */
	private ArrayList<Relation> relationsList=new ArrayList<Relation>();

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	/**
	 * @return the popularity
	 */
	public int getPopularity() {
		return popularity;
	}

	/**
	 * @param popularity the popularity to set
	 */
	public void setPopularity(int popularity) {
		this.popularity = popularity;
	}

	/**
	 * @return the relations
	 */
	public HashMap<String, Relation> getRelations() {
		// Returns the live map, not a copy.
		return mRelations;
	}

	public String getName() {
		return mName;
	}
	
	/**
	 * Example: putRelation("wikipedia", A) then putRelation("wikipedia", B) leaves the map holding
	 * A under "wikipedia" and the list holding both A and B.
	 */
	public void putRelation(String type,String link){
		Relation rel=new Relation(type,link);
		if(!mRelations.containsKey(type)){
			mRelations.put(type,rel);
		}
		relationsList.add(rel);
		
	}

	public void setName(String name) {
		mName = name;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String gender) {
		mGender = gender;
	}

	public String getLinkAllMusic() {
		return mLinkAllMusic;
	}

	public void setLinkAllMusic(String allMusic) {
		mLinkAllMusic = allMusic;
	}

	public String getLinkWiki() {
		return mLinkWiki;
	}

	public void setLinkWiki(String wiki) {
		mLinkWiki = wiki;
	}

	public String getLinkMicroblig() {
		return mLinkMicroblig;
	}

	public void setLinkMicroblig(String microblig) {
		mLinkMicroblig = microblig;
	}

	public String getLinkBBS() {
		return mLinkBBS;
	}

	public void setLinkBBS(String bBS) {
		mLinkBBS = bBS;
	}

	public String getLinkHomepage() {
		return mLinkHomepage;
	}

	public void setLinkHomepage(String homepage) {
		mLinkHomepage = homepage;
	}

	public String getLinkDiscogs() {
		return mLinkDiscogs;
	}

	public void setLinkDiscogs(String discogs) {
		mLinkDiscogs = discogs;
	}

	public String getLinkSocialNetwork() {
		return mLinkSocialNetwork;
	}

	public void setLinkSocialNetwork(String socialNetwork) {
		mLinkSocialNetwork = socialNetwork;
	}

	public String getLinkLyrics() {
		return mLinkLyrics;
	}

	public void setLinkLyrics(String lyrics) {
		mLinkLyrics = lyrics;
	}

	public String getLinkMySpace() {
		return mLinkMySpace;
	}

	public void setLinkMySpace(String mySpace) {
		mLinkMySpace = mySpace;
	}

	public String getLinkYoutube() {
		return mLinkYoutube;
	}

	public void setLinkYoutube(String youtube) {
		mLinkYoutube = youtube;
	}

	public void setId(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getLinkFacebook() {
		return linkFacebook;
	}

	public void setLinkFacebook(String linkFacebook) {
		this.linkFacebook = linkFacebook;
	}

	public String getLinkTwitter() {
		return linkTwitter;
	}

	public void setLinkTwitter(String linkTwitter) {
		this.linkTwitter = linkTwitter;
	}

	/**
	 * May be null if no event list was ever set.
	 */
	public ArrayList<Event> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<Event> events) {
		this.events = events;
	}

}
