// Stand-in for the mediarouter-v7 support library (android.support.v7.app.MediaRouteActionProvider),
// which no registry serves: the cast button of an action bar item. A tap shows the chooser dialog
// fragment that the cast library hands in.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteChooserDialogFragment mChooser;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setChooserDialogFragment(MediaRouteChooserDialogFragment chooser) {
        mChooser = chooser;
    }

    @Override
    public View onCreateActionView() {
        return onCreateActionView(null);
    }

    @Override
    public View onCreateActionView(MenuItem item) {
        // A plain Button, titled from the item or "Cast", stands in for the MediaRouteButton that
        // the support library's provider returns.
        Button button = new Button(getContext());
        button.setText(item != null ? item.getTitle() : "Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPerformDefaultAction();
            }
        });
        return button;
    }

    @Override
    public boolean onPerformDefaultAction() {
        Context context = getContext();
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (mChooser == null || !(context instanceof FragmentActivity) || mChooser.isAdded()) {
            return false;
        }
        mChooser.show(((FragmentActivity) context).getSupportFragmentManager(), "MediaRouteChooserDialogFragment");
        return true;
    }
}
