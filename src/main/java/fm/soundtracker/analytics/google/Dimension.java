/*
 * Pairs each dimension with a numeric index and a display label. Shared static BUFFERED_ fields
 * hold the current value per dimension, and resetBufferedValues puts them back to their starting
 * values.
 */
package fm.soundtracker.analytics.google;

public enum Dimension {
	GENRE_NAME(1, "Genre Name"), 
	USERS(2, "User"), 
	LOGGED(3, "Logged"), 
	SOCIAL_SHARERS(4, "Social Sharers"), 
	FLD(5, "FLD"),
	GENDER(6, "Gender"),
	AGE(7, "Age"),
	SONG(8, "Songs"),
	STATION(9, "Station");
	
	Dimension(int id, String name){
		this.id=id;
		this.name=name;
	}
	
	/**
	 * The index as given in the constant list, from 1 up to 9, not the enum ordinal, which starts
	 * at 0.
	 */
	private int id;
	private final String name;
	
	public final int index(){
		return id;
	}
	
	public final String dimention(){
		return name;
	}
	
	/**
	 * These are static, so there is one value per process, shared by every constant and caller
	 * rather than held per dimension.
	 */
	public static String BUFFERED_GENRE_NAME;
	public static String BUFFERED_USERS;
	public static String BUFFERED_LOGGED="Logged Out";
	public static String BUFFERED_SOCIAL_SHARERS="No";
	public static String BUFFERED_FLD;
	public static String BUFFERED_GENDER;
	public static String BUFFERED_AGE;
	public static String BUFFERED_SONG;
	public static String BUFFERED_STATION;
	
	public static final String LOGGED_OUT="Logged Out";
	public static final String LOGGED_IN="Logged In";
	
	public static final String YES="Yes";
	public static final String NO="No";
	
	/**
	 * Restores the same defaults as the field initializers: logged-out, no sharing, every other
	 * value null.
	 */
	public static final void resetBufferedValues(){
		BUFFERED_GENRE_NAME=null;
		BUFFERED_USERS=null;
		BUFFERED_LOGGED=LOGGED_OUT;
		BUFFERED_SOCIAL_SHARERS=NO;
		BUFFERED_FLD=null;
		BUFFERED_GENDER=null;
		BUFFERED_AGE=null;
		BUFFERED_SONG=null;
		BUFFERED_STATION=null;
	}
	
}
