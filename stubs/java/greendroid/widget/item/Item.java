// Stand-in for GreenDroid (greendroid.widget.item.Item): a list row's data, which makes its own row view.
package greendroid.widget.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;

public abstract class Item {

    public abstract ItemView newView(Context context, ViewGroup parent);

    /**
     * Inflates a row layout whose root view implements ItemView.
     */
    protected static ItemView createCellFromXml(Context context, int layoutId, ViewGroup parent) {
        return (ItemView) LayoutInflater.from(context).inflate(layoutId, parent, false);
    }
}
