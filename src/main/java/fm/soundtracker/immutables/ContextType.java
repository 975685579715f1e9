package fm.soundtracker.immutables;

/**
 * <p>
 * List of all SoundTracker API user related contexts.
 * </p>
 * <p>
 * This enum is used to choose extra parameters needed for user related API load
 * data methods. You should also check {@link DataType} if your loading function
 * returns Station-based list of objects.
 * </p>
 */
public enum ContextType {
  /**
   * Trendy, or latest, stations.
   */
  trendy,
  /**
   * Currently signed in user's owned stations.
   */
  my_stations,
  /**
   * Currently signed in user's liked stations.
   */
  liked,
  /**
   * User's stations that are near to its current location.
   */
  nearby,
  /**
   * List of followers.
   */
  followers,
  /**
   * List of users friend follows.
   */
  following,
  /**
   * List of user suggestions.
   */
  suggested,
  /**
   * User's feed, which is made out of following user's activities messages.
   */
  feed,
  /**
   * User's inbox messages.
   */
  inbox,
  /**
   * User's favorite songs.
   */
  favorites,
  /**
   * Genres that users will find global, as well as per station level.
   */
  genres,
  /**
   * Activity context.
   */
  activity
}
