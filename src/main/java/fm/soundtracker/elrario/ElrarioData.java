/*
 * Turns one raw discovery-SDK match, given as JSON text, into a Tag with a content type. The
 * constructor tells two payload shapes apart and fills the inherited name, artist, album and
 * artwork fields. For non-music types it reuses name and artist for other values, such as a
 * movie's title and year. equals and hashCode use only the inherited text fields and the type, so
 * history lists can dedupe entries.
 */
package fm.soundtracker.elrario;

import fm.soundtracker.data.Tag;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElrarioData extends Tag implements Serializable {

	public static final String TAG = "ElrarioData";
	private static final long serialVersionUID = 5908329459205865686L;
	
	public enum Type {
		MUSIC,
		MOVIES,
		TVSERIES,
		AD,
		LIVETV,
	}
	
	/**
	 * This field, the link fields and location are set only through setters; the JSON constructor
	 * never fills them.
	 */
	private long artistId = 0;
	private Type type;
	private String itunesBuyLinkUrl;
	private String location;
	private String artistImageUrl;
	private String youtubeLink;
	private String youtubeId;

    public ElrarioData() {
    }

	public ElrarioData(String json) {
		try {
			// A plain substring test. The wrapped shape must contain the exact text {"v":[{ with
			// no whitespace, or the payload is parsed as a flat object.
			if (json.contains("{\"v\":[{")) {
				JSONObject obj = new JSONObject(json);
				JSONArray array = obj.getJSONArray("v");
				// Only the first element of the "v" array is read; any further matches are
				// ignored.
				JSONObject json_data = (JSONObject) array.get(0);
				String type = json_data.getString("g");
				// A "g" code other than 1, 2 or 3 leaves type null, and AutoDiscoveryCallback then
				// treats the entry as not music.
				if (type.equalsIgnoreCase("1")) {
					this.type = Type.MUSIC;
					this.name = json_data.getString("s");
					this.artist = json_data.getString("a");
					this.album = json_data.getString("n");
					// The size placeholder in the artwork template is replaced with 200 before it
					// is stored.
					this.artworkUrl = json_data.getString("c").replace("<$size$>", "200");
				} else if (type.equalsIgnoreCase("2")) {
					this.type = Type.MOVIES;
					this.name = json_data.getString("title");
					// For movies, artist holds the year; for TV series, it holds the episode
					// title.
					this.artist = json_data.getString("year");
				} else if (type.equalsIgnoreCase("3")) {
					this.type = Type.TVSERIES;
					this.name = json_data.getString("title");
					this.artist = json_data.getString("episode_title");
				}
			} else {
				JSONObject obj = new JSONObject(json);
				// Flat payloads name their kind in "type". For ads, artist holds the URL; for live
				// TV, it holds the program.
				String type = obj.getString("type");
				if (type.equalsIgnoreCase("ad")) {
					this.type = Type.AD;
					this.name = obj.getString("brand");
					this.artist = obj.getString("url");
				} else if (type.equalsIgnoreCase("livetv")) {
					this.type = Type.LIVETV;
					this.name = obj.getString("channel");
					this.artist = obj.getString("program");
				}
			}
		} catch (Exception e) {
			// A missing key, malformed JSON or a null argument ends up here, leaving the fields
			// set so far and type possibly null.
			e.printStackTrace();
		}
	}

    public Type getType() {
        return type;
    }

	/**
	 * Uses the same five fields as equals, so equal objects always hash alike. artistId and the
	 * link fields play no part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((album == null) ? 0 : album.hashCode());
		result = prime * result + ((artist == null) ? 0 : artist.hashCode());
		result = prime * result
				+ ((artworkUrl == null) ? 0 : artworkUrl.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * getClass() is compared instead of instanceof, so a subclass instance never equals an
	 * ElrarioData. Example: two parses of the same song are equal even if one later gets a YouTube
	 * link.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ElrarioData other = (ElrarioData) obj;
		if (album == null) {
			if (other.album != null)
				return false;
		} else if (!album.equals(other.album))
			return false;
		if (artist == null) {
			if (other.artist != null)
				return false;
		} else if (!artist.equals(other.artist))
			return false;
		if (artworkUrl == null) {
			if (other.artworkUrl != null)
				return false;
		} else if (!artworkUrl.equals(other.artworkUrl))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	public String getItunesBuyLinkUrl() {
		return itunesBuyLinkUrl;
	}

	public void setItunesBuyLinkUrl(String itunesBuyLinkUrl) {
		this.itunesBuyLinkUrl = itunesBuyLinkUrl;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getArtistImageUrl() {
		return artistImageUrl;
	}

	public void setArtistImageUrl(String artistImageUrl) {
		this.artistImageUrl = artistImageUrl;
	}

	public String getYoutubeLink() {
		return youtubeLink;
	}

	public void setYoutubeLink(String youtubeLink) {
		this.youtubeLink = youtubeLink;
	}

	public String getYoutubeId() {
		return youtubeId;
	}

	public void setYoutubeId(String youtubeId) {
		this.youtubeId = youtubeId;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}
	
}
