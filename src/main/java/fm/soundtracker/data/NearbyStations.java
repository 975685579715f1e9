/*
 * Holds the stations that were loaded for one coordinate pair, so a caller can check whether a new
 * position is that same place before loading again.
 */
package fm.soundtracker.data;

import java.util.ArrayList;

public class NearbyStations {
    double lat = 0.0;
    double lon = 0.0;
    private ArrayList<Station> stations = new ArrayList<Station>();
    
    public ArrayList<Station> getStations() {
        return stations;
    }
    
    public void setStations(ArrayList<Station> stations, double lat, double lon) {
        this.stations = stations;
        this.lat = lat;
        this.lon = lon;
    }
    
    /**
     * Uses exact double equality, so any difference at all, however small, counts as a different
     * place.
     */
    public boolean equalsPlace(double lat, double lon) {
        if (this.lat == lat && this.lon == lon) {
            return true;
        } else {
            return false;
        }
    }
}
