/*
 * Turns emoticon text in a TextView into inline images. Two static tables drive it: one maps each
 * emoticon to an img tag naming an image file, and the other maps that file name to a drawable
 * resource. applyEmotions rewrites the view's text as HTML with toHtml. Html.fromHtml then calls a
 * shared EmotionsGetter, which resolves each img source through the second table.
 */
package fm.soundtracker.util;

import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import fm.soundtracker.R;

import java.util.HashMap;
import java.util.Iterator;

public class EmotionsUtil {
    /**
     * Keys must match the src values written in EmoMap exactly; a name missing here makes
     * EmotionsGetter return null for that image.
     */
    public static final HashMap<String, Integer> EmoResouurcesMap = new HashMap<String, Integer>();
    /**
     * Maps emoticon text to HTML. Several spellings share one image, such as ":)" and ":-)".
     */
    public static final HashMap<String, String> EmoMap = new HashMap<String, String>();
    private static EmotionsGetter sEmotionsGetter;

    static {
        // --- Resources id Mapper------------------------
        EmoResouurcesMap.put("emo_im_angel.jpg", R.drawable.emo_im_angel);
        EmoResouurcesMap.put("emo_im_cool.jpg", R.drawable.emo_im_cool);
        EmoResouurcesMap.put("emo_im_crying.jpg", R.drawable.emo_im_crying);
        EmoResouurcesMap.put("emo_im_embarrassed.jpg", R.drawable.emo_im_embarrassed);
        EmoResouurcesMap.put("emo_im_foot_in_mouth.jpg", R.drawable.emo_im_foot_in_mouth);
        EmoResouurcesMap.put("emo_im_happy.jpg", R.drawable.emo_im_happy);
        EmoResouurcesMap.put("emo_im_kissing.jpg", R.drawable.emo_im_kissing);
        EmoResouurcesMap.put("emo_im_laughing.jpg", R.drawable.emo_im_laughing);
        EmoResouurcesMap.put("emo_im_lips_are_sealed.jpg", R.drawable.emo_im_lips_are_sealed);
        EmoResouurcesMap.put("emo_im_money_mouth.jpg", R.drawable.emo_im_money_mouth);
        EmoResouurcesMap.put("emo_im_sad.jpg", R.drawable.emo_im_sad);
        EmoResouurcesMap.put("emo_im_tongue_sticking_out.jpg", R.drawable.emo_im_tongue_sticking_out);
        EmoResouurcesMap.put("emo_im_undecided.jpg", R.drawable.emo_im_undecided);
        EmoResouurcesMap.put("emo_im_winking.jpg", R.drawable.emo_im_winking);
        EmoResouurcesMap.put("emo_im_wtf.jpg", R.drawable.emo_im_wtf);
        EmoResouurcesMap.put("emo_im_yelling.jpg", R.drawable.emo_im_yelling);

        // --- Emotions html-sources Mapper------------------------
        EmoMap.put("O:-)", "<img src=\"emo_im_angel.jpg\">");
        EmoMap.put("O:)", "<img src=\"emo_im_angel.jpg\">");
        EmoMap.put("8)", "<img src=\"emo_im_cool.jpg\">");
        EmoMap.put(":'(", "<img src=\"emo_im_crying.jpg\">");
        EmoMap.put(":-[", "<img src=\"emo_im_embarrassed.jpg\">");
        EmoMap.put(":-!", "<img src=\"emo_im_foot_in_mouth.jpg\">");
        EmoMap.put(":)", "<img src=\"emo_im_happy.jpg\">");
        EmoMap.put(":-)", "<img src=\"emo_im_happy.jpg\">");
        EmoMap.put(":-*", "<img src=\"emo_im_kissing.jpg\">");
        EmoMap.put(":*", "<img src=\"emo_im_kissing.jpg\">");
        EmoMap.put(":D", "<img src=\"emo_im_laughing.jpg\">");
        EmoMap.put(":-X", "<img src=\"emo_im_lips_are_sealed.jpg\">");
        EmoMap.put(":-#", "<img src=\"emo_im_lips_are_sealed.jpg\">");
        EmoMap.put(":-$", "<img src=\"emo_im_money_mouth.jpg\">");
        EmoMap.put(":(", "<img src=\"emo_im_sad.jpg\">");
        EmoMap.put(":-(", "<img src=\"emo_im_sad.jpg\">");
        EmoMap.put(":-P", "<img src=\"emo_im_tongue_sticking_out.jpg\">");
        EmoMap.put(":P", "<img src=\"emo_im_tongue_sticking_out.jpg\">");
        EmoMap.put(":-/", "<img src=\"emo_im_undecided.jpg\">");
        EmoMap.put(":-\\", "<img src=\"emo_im_undecided.jpg\">");
        EmoMap.put(";)", "<img src=\"emo_im_winking.jpg\">");
        EmoMap.put(";-)", "<img src=\"emo_im_winking.jpg\">");
        EmoMap.put("O_o", "<img src=\"emo_im_wtf.jpg\">");
        EmoMap.put("o_O", "<img src=\"emo_im_wtf.jpg\">");
        EmoMap.put("}:-O", "<img src=\"emo_im_yelling.jpg\">");
    }

    public static void applyEmotions(TextView view, Resources res) {
        // The getter is created once and keeps the first Resources passed in; later res arguments
        // are not used.
        if (sEmotionsGetter == null) {
            sEmotionsGetter = new EmotionsGetter(res);
        }
        // Only plain characters are kept, since toString drops any spans already on the text.
        String str = view.getText().toString();
        // Some keys are substrings of others; for example ":)" sits inside "O:)" and ":-)" inside
        // "O:-)". The longest key matching at each position is used, and other text is escaped.
        str = toHtml(str);
        try {
            // A StringIndexOutOfBoundsException from parsing is printed, and the view keeps its
            // earlier text.
            view.setText(Html.fromHtml(str, sEmotionsGetter, null));
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans left to right, trying every EmoMap key with startsWith at each index, so the cost
     * grows with text length times key count. A match appends its img tag and skips past the key.
     * Otherwise the single character is HTML-escaped, so a literal "<" becomes "&lt;" and cannot
     * open a tag. For "O:)x" the scan emits the angel tag, jumps to index 3, then appends "x".
     */
    private static String toHtml(String str) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < str.length()) {
            String match = null;
            for (Iterator<String> it = EmoMap.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if (str.startsWith(key, i) && (match == null || key.length() > match.length())) {
                    match = key;
                }
            }
            if (match != null) {
                sb.append(EmoMap.get(match));
                i += match.length();
            } else {
                sb.append(TextUtils.htmlEncode(String.valueOf(str.charAt(i))));
                i++;
            }
        }
        return sb.toString();
    }
}
