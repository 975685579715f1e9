// Stand-in for GreenDroid (greendroid.widget.ItemAdapter): a list adapter over Items; each row is
// the view its Item makes (Item.newView), prepared once and then bound to the row's Item.
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemAdapter extends BaseAdapter {

    /** Rows are recycled by Item class; a list holds at most this many classes. */
    private static final int MAX_VIEW_TYPE_COUNT = 10;

    private final Context mContext;
    private final List<Item> mItems;
    private final List<Class<?>> mTypes = new ArrayList<Class<?>>();

    public ItemAdapter(Context context) {
        this(context, new ArrayList<Item>());
    }

    public ItemAdapter(Context context, Item[] items) {
        this(context, new ArrayList<Item>(Arrays.asList(items)));
    }

    public ItemAdapter(Context context, List<Item> items) {
        mContext = context;
        mItems = items;
    }

    public Context getContext() {
        return mContext;
    }

    public void add(Item item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void insert(Item item, int index) {
        mItems.add(index, item);
        notifyDataSetChanged();
    }

    public void remove(Item item) {
        if (mItems.remove(item)) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Class<?> type = getItem(position).getClass();
        int index = mTypes.indexOf(type);
        if (index < 0) {
            mTypes.add(type);
            index = mTypes.size() - 1;
        }
        return index;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item item = (Item) getItem(position);
        ItemView cell = (ItemView) convertView;
        if (cell == null) {
            cell = item.newView(mContext, parent);
            cell.prepareItemView();
        }
        cell.setObject(item);
        return (View) cell;
    }
}
