/*
 * Holds one venue's id, name, address, distance, category icon URL and position as plain
 * properties; the setters store values without any check or conversion, and distance is kept as
 * text rather than as a number.
 */
package fm.soundtracker.data;

import android.location.Location;

/**
 * A Foursquare venue.
 */
public class Place {

	private String id;
	private String name;
	private String adress;
	private String distance;
	private String categoryUrl;
	/**
	 * Coordinates as an Android Location, kept apart from the textual address.
	 */
	private Location location;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAdress() {
		return adress;
	}

	public void setAdress(String adress) {
		this.adress = adress;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCategoryUrl() {
		return categoryUrl;
	}

	public void setCategoryUrl(String categoryUrl) {
		this.categoryUrl = categoryUrl;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
