/*
 * Names the playback states: none, started, prepared, completed and paused.
 */
package fm.soundtracker.immutables;

public enum PlaybackType {
  NONE, START, PREPARED, COMPLETED, PAUSED
}
