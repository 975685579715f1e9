// Stand-in for the mediarouter-v7 support library (android.support.v7.app.MediaRouteChooserDialog),
// which no registry serves: the dialog to pick a cast device. No devices are found here, so it
// only says so.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class MediaRouteChooserDialog extends Dialog {

    public MediaRouteChooserDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteChooserDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");
        TextView empty = new TextView(getContext());
        empty.setText("No devices found");
        setContentView(empty);
    }
}
