/*
 * A mutable pair of public double coordinates, with no behaviour.
 */
package fm.soundtracker.data;

public class GeoPoint {
	
	public double x;
	public double y;
}
