package fm.soundtracker.interfaces;

import fm.soundtracker.immutables.DataType;

/**
 * Common view of an item shown in a list, tagged with its DataType.
 */
public interface ListItem {
  /**
   * Item unique ID
   */
  long getItemId();

  /**
   * 
   * @return ShortDescription for giving item
   */
  String getItemTitle();

  /**
   * 
   * @return URL for image related to the item
   */
  String getImageUrl();

  /**
   * 
   * @return Type of item
   */
  public DataType getType();

}
