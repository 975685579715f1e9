/*
 * Supplies Html.fromHtml with drawables for emoticon image names, looked up in EmotionsUtil's
 * resource map.
 */
package fm.soundtracker.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class EmotionsGetter implements Html.ImageGetter {
    private Resources mResources;

    public EmotionsGetter(Resources res) {
        mResources = res;
    }

    public Drawable getDrawable(String source) {
        Drawable value = null;
        Integer resId = EmotionsUtil.EmoResouurcesMap.get(source);
        // An unknown source returns null. A found drawable gets its intrinsic size as bounds,
        // because a resource drawable starts with empty bounds.
        if (resId != null) {
            value = mResources.getDrawable(resId);
            value.setBounds(0, 0, value.getIntrinsicWidth(), value.getIntrinsicHeight());
        }
        return value;
    }
};
