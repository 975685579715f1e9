/*
 * Checked exception that SongPlayer declares for a player that could not be created.
 */
package fm.soundtracker.services;

public class PlayerNotCreatedExeption extends Exception {

	private static final long serialVersionUID = -7022395991493872436L;

}
