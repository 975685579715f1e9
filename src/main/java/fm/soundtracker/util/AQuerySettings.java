/*
 * A single shared int constant, zero, named as the default animation.
 */
package fm.soundtracker.util;

public class AQuerySettings {
	public static final int DEFAULT_ANIMATION = 0;
}
