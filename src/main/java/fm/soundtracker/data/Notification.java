package fm.soundtracker.data;

/**
 * No fields or methods, so instances carry nothing but their type.
 */
public class Notification {

}
