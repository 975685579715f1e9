/*
 * Contract for list items that show an image loaded from a URL, with placeholder, counter, online
 * flag and type.
 */
package fm.soundtracker.ui;

public interface IAsyncImageItem {
    public int getAsyncImageViewId();

    public int getPlaceholderId();

    public String getImageUrl();

    public String getCounter();

    public boolean isOnline();
    
    public String getType();

}
