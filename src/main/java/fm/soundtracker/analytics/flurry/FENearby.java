/*
 * Analytics names for the Nearby views: list, map and map marker popup.
 */
package fm.soundtracker.analytics.flurry;

public class FENearby {
	public final static String TYPE_NAME = "Nearby";
	
	public final static String LIST = "List";
	public final static String MAP = "Map";
	public final static String MAP_MARKER_POPUP = "Map Marker Popup";
}
