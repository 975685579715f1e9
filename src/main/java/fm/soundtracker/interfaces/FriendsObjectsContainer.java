package fm.soundtracker.interfaces;

import fm.soundtracker.data.Friend;

import java.util.ArrayList;

/**
 * Interface for collections of {@link Friend} object lists.
 */
public interface FriendsObjectsContainer {

  /**
   * Defines which list is considered when accessing {@link FriendsObjectsContainer} methods.
   */
  enum Type {
    /**
     * User following list.
     */
    followers, 
    /**
     * Users followed list.
     */
    following,
    /**
     * Suggestion list.
     */
    suggested
  }

  /**
   * Populates list with objects.
   * 
   * @param objects Objects to add to the list.
   * @param type Friend list type.
   */
  void setFriends(ArrayList<Friend> objects, Type type);
  
  /**
   * Adds additional objects to the list.
   * 
   * @param objects Objects to add to the list.
   * @param type Friend list type.
   */
  void addFriends(ArrayList<Friend> objects, Type type);
  
  /**
   * Method to get items held within an Fragment.
   * 
   * @param type List to grab objects from.
   */
  ArrayList<Friend> getFriends(Type type);
}
