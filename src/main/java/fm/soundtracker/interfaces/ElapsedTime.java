/*
 * One-method interface that supplies a time value as a long.
 */
package fm.soundtracker.interfaces;

public interface ElapsedTime {
  long getTime();
}
