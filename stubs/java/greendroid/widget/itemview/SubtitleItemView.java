// Stand-in for GreenDroid (greendroid.widget.itemview.SubtitleItemView): shows a SubtitleItem's
// text above its subtitle.
package greendroid.widget.itemview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import greendroid.widget.item.Item;
import greendroid.widget.item.SubtitleItem;

public class SubtitleItemView extends LinearLayout implements ItemView {

    private TextView mTextView;
    private TextView mSubtitleView;

    public SubtitleItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    @Override
    public void prepareItemView() {
        // Both TextViews are built in code here, while GreenDroid inflates a layout and looks them
        // up by id in this method.
        mTextView = new TextView(getContext());
        mSubtitleView = new TextView(getContext());
        mTextView.setTextSize(18);
        addView(mTextView);
        addView(mSubtitleView);
    }

    @Override
    public void setObject(Item item) {
        SubtitleItem subtitleItem = (SubtitleItem) item;
        mTextView.setText(subtitleItem.text);
        mSubtitleView.setText(subtitleItem.subtitle);
    }
}
