// Stand-in for GreenDroid (greendroid.widget.item.SubtitleItem): a row with a text and a subtitle.
package greendroid.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;
import greendroid.widget.itemview.SubtitleItemView;

public class SubtitleItem extends TextItem {

    public String subtitle;

    public SubtitleItem() {
    }

    public SubtitleItem(String text, String subtitle) {
        super(text);
        this.subtitle = subtitle;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return new SubtitleItemView(context);
    }
}
