/*
 * Callback that receives a player command: play, stop, pause or skip.
 */
package fm.soundtracker.interfaces;

public interface PlayerAction {

  void action(PlayerActionType type);

  enum PlayerActionType {
    PLAY, STOP, PAUSE, SKIP
  }

}
