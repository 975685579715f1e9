package fm.soundtracker.artist;

/**
 * A concert of an artist: the venue name, its date and city, and the URI of its page.
 */
public class Event {
	private String uri;
	private String name;
	private String date;
	private String city;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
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
}
