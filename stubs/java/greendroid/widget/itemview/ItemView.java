// Stand-in for GreenDroid (greendroid.widget.itemview.ItemView): the view of one Item.
package greendroid.widget.itemview;

import greendroid.widget.item.Item;

public interface ItemView {

    /** Called once on a new view, before its first setObject. */
    void prepareItemView();

    void setObject(Item item);
}
