package fm.soundtracker.interfaces;

import fm.soundtracker.data.Station;

import java.util.ArrayList;

/**
 * Interface for collections of {@link Station} object lists.
 */
public interface StationObjectsContainer {

  /**
   * Defines which list is considered when accessing {@link StationObjectsContainer}
   * methods.
   */
  enum Type {
    /**
     * Trendy station stations.
     */
    trendy,
    /**
     * User list stations.
     */
    my_stations,
    /**
     * Currently signed in user's liked stations.
     */
    liked,
    /**
     * Stations near user's current location.
     */
    nearby,
    /**
     * Charted stations.
     */
    charts
  }

  /**
   * Populates list with objects.
   * 
   * @param objects Objects to add to the list.
   * @param type Station list type.
   */
  void setStations(ArrayList<Station> objects, Type type);

  /**
   * Method to get items held within an Fragment.
   * 
   * @param type List to grab objects from.
   */
  ArrayList<Station> getStations(Type type);
}
