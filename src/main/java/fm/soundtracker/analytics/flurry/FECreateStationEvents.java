/*
 * Event names for creating and editing a station, under TYPE_NAME; they follow the flow from start
 * and location choice through up to three artist picks to saving a new or edited station.
 */
package fm.soundtracker.analytics.flurry;

public class FECreateStationEvents {
	
	public final static String TYPE_NAME = "Create Station";
	
	public final static String START = "Start";
	public final static String SELECT_LOACTION = "Select Location";
	public final static String SELECT_FIRST_ARTIST = "Select 1st Artist";
	public final static String SELECT_SECOND_ARTIST = "Select 2nd Artist";
	public final static String SELECT_THIRD_ARTIST = "Select 3rd Artist";
	public final static String SAVE_NEW_STATION = "Save New Station";
	public final static String EDIT_STATION = "Edit Existing Station";
	public final static String SAVE_EDIT_STATION = "Save Existing Station";
}
