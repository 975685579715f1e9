/*
 * Enumerates eight create-station event kinds, named like the matching string constants in
 * EventActions.
 */
package fm.soundtracker.analytics.google;

public enum CreateStationEventType {
	CREATE_STATION_START, 
	SELECT_FIRST_ARTIST, 
	SELECT_LOCATION, 
	PUBLISH_TO_FACEBOOK, 
	PUBLISH_TO_TWITTER, 
	PUBLISH_TO_FORSQUARE,
	SAVE_NEW_STATION,
	EDIT_EXISTING_STATION;
}
