package fm.soundtracker.immutables;

/**
 * <p>
 * Type of data list that contains objects of specific type.
 * </p>
 */
public enum DataType {
  /**
   * Your list contains {@link fm.soundtracker.data.Station} objects. You should
   * also check {@link ContextType} for additional context choice.
   */
  STATION,
  /**
   * Your list contains {@link fm.soundtracker.data.Song} objects. You should also
   * check {@link ContextType} for additional context choice.
   */
  SONG,
  /**
   * Your list contains {@link fm.soundtracker.data.Friend} objects. You should
   * also check {@link ContextType} for additional context choice.
   */
  FRIEND,
  /**
   * Your list contains news objects. You should also check
   * {@link ContextType} for additional context choice.
   */
  NEWS,
  /**
   * Your list contains objects of no specific type.
   */
  UNSPECIFIED
}
