/*
 * Wraps a Station as a map marker and keeps the station for tap handling.
 */
package fm.soundtracker.amazon_maps;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.OverlayItem;

import fm.soundtracker.data.Station;

public class AmazonOverlayItem extends OverlayItem {


	private Station station;

	public AmazonOverlayItem(Station station) {
		// GeoPoint takes microdegree ints: getX fills latitude, getY longitude, truncated, so
		// 40.7128 becomes 40712800.
		super(new GeoPoint((int) (station.getX() * 1E6), (int) (station.getY() * 1E6)), station.getOwnerName(), station.getName());
		this.station = station;
	}

	public Station getStation() {
		return station;
	}

}
