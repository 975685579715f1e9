package fm.soundtracker.interfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives list updates of type T and returns the objects it currently holds.
 */
public interface Observer<T> {
  /**
   * Method called to update objects within an Fragment.
   * 
   * @param objects ArrayList of objects update list with.
   */
  void update(List<T> objects);

  /**
   * Method to get items held within an Fragment.
   */
  ArrayList<T> getObjects(boolean clearOld);

}
