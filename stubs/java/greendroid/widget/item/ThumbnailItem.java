// Stand-in for GreenDroid (greendroid.widget.item.ThumbnailItem): a subtitle row with a picture,
// drawn from drawableURL when set, else from drawableId.
package greendroid.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;
import greendroid.widget.itemview.ThumbnailItemView;

public class ThumbnailItem extends SubtitleItem {

    public int drawableId;
    public String drawableURL;

    public ThumbnailItem(String text, String subtitle, int drawableId) {
        this(text, subtitle, drawableId, null);
    }

    public ThumbnailItem(String text, String subtitle, int drawableId, String drawableURL) {
        super(text, subtitle);
        this.drawableId = drawableId;
        this.drawableURL = drawableURL;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return new ThumbnailItemView(context);
    }
}
