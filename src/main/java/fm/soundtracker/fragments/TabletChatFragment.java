/*
 * Adapts the chat screen for tablets. The title is fixed to the inbox string, while the options
 * menu, item taps and incoming-message handling do nothing. After the base class sends each
 * comment, a registered AddNewMessageListener is told on the UI thread that a message was added.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.data.Comment;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class TabletChatFragment extends ChatFragment {

    public static final String TAG = "TabletChatFragment";

    private AddNewMessageListener addNewMessageListener;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Left empty, so received messages trigger no extra handling here.
     */
    @Override
    protected void onReceiveMessage() {
    }

    @Override
    protected void onItemClickListener(Comment object, int position) {

    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setTitle(R.string.inbox);
        }
    }

    /**
     * The notification is posted to the UI thread and skipped when the fragment has no activity. A
     * listener must be set before any comment is sent, because it is called without a null check.
     */
    @Override
    protected void sendComment(SoundTrackerDAO dao, Comment cm) {
        super.sendComment(dao, cm);
        if (getActionBarActivity() != null) {
            getActionBarActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addNewMessageListener.onNewMessageAdded();
                }
            });
        }
    }


    /**
     * Adds nothing and does not call the base method, so this fragment contributes no menu items.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public AddNewMessageListener getAddNewMessageListener() {
        return addNewMessageListener;
    }

    public void setAddNewMessageListener(AddNewMessageListener addNewMessageListener) {
        this.addNewMessageListener = addNewMessageListener;
    }

    /**
     * Lets the host react each time a comment has been sent from this fragment.
     */
    public interface AddNewMessageListener {
        public void onNewMessageAdded();
    }

    /**
     * Hands view creation to ChatAdapter unchanged.
     */
    protected class TabletChatAdapter extends ChatAdapter {

        public TabletChatAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View retVal = super.getView(position, view, parent);
            return retVal;
        }
    }
}
