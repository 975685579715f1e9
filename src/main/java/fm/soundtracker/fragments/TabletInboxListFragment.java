/*
 * Tablet version of the inbox list, in which choosing a conversation marks it on the server in the
 * background and then hands it to a ChatListener instead of opening it here. After each load with
 * refreshChat true, the first conversation is selected automatically. setRefreshChat(false)
 * suppresses that for exactly one load, and onLoadFinished then sets the flag back to true. A
 * ChatListener must be set before any selection task finishes, because onPostExecute calls it
 * directly.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import fm.soundtracker.data.Comment;
import fm.soundtracker.data.Friend;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;

import java.util.List;

public class TabletInboxListFragment extends InboxListFragment {

    public static final String TAG = "TabletInboxListFragment";
    private ChatListener chatListener;
    private boolean refreshChat = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both superclass behaviours are switched off for the two-pane layout.
        refreshAfterResume = false;
        listViewRequestFocus = false;
    }

    @Override
    protected ItemAdapter initItemAdapter(List<Comment> objects) {
        // The adapter is stored in mAdapter for the superclass to use, and the given objects list
        // is not passed to it.
        mAdapter = new TabletInboxMessagesAdapter(getApplicationContext());
        return mAdapter;
    }

    @Override
    public void onLoadFinished(Loader<List<Comment>> loader, List<Comment> data) {
        super.onLoadFinished(loader, data);
        // When refreshChat is true, a non-empty load opens its first item in the chat pane.
        if (refreshChat) {
            if (data != null && data.size() != 0) {
                Comment comment = data.get(0);
                if (comment != null) {
                    new TabletProcessClickTask().execute(comment);
                }
                comment.setRead(true);
            }
        } else {
            // This load was the suppressed one, so the flag is reset and the next load
            // auto-selects again.
            refreshChat = true;
        }
    }

    @Override
    protected void onReceiveMessage() {
        // An incoming message forces the first conversation to be reopened once the list reloads.
        setRefreshChat(true);
        init(true);
    }

    @Override
    protected void onItemClickListener(Comment object, int position) {
        //No further action in this case
    }

    public ChatListener getChatListener() {
        return chatListener;
    }

    public void setChatListener(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public boolean isRefreshChat() {
        return refreshChat;
    }

    public void setRefreshChat(boolean refreshChat) {
        this.refreshChat = refreshChat;
    }

    public interface ChatListener {
        public void onSelectChat(long chatId, Friend owner, boolean showProgressView);
    }

    /**
     * Adapter whose selection starts a TabletProcessClickTask and which never shows unread counts.
     */
    class TabletInboxMessagesAdapter extends InboxListFragment.InboxMessagesAdapter {
        public TabletInboxMessagesAdapter(Context context) {
            super(context);
        }

        @Override
        protected void chatSelected(final Comment comment) {
            // The unread badge in holder is hidden right away, before the background mark request
            // finishes.
            if (comment.getUnreadMessages() > 0) {
                holder.unreadMessages.setVisibility(View.INVISIBLE);
            }
            new TabletProcessClickTask().execute(comment);
        }

        @Override
        protected void populateUnreadMessages(Comment comment) {
            //Do nothing intentionally
        }
    }

    /**
     * Marks the comment off the UI thread. Analytics and the listener then run on the UI thread,
     * because the listener commits fragment transactions and updates views.
     */
    protected class TabletProcessClickTask extends AsyncTask<Comment, Void, Void> {
        /**
         * Kept from doInBackground so that onPostExecute can build the listener arguments from it.
         */
        private Comment comment;

        @Override
        protected Void doInBackground(final Comment... params) {
            // Only the first comment passed to execute is used.
            comment = params[0];
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
            dao.markComment(comment);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment has lost its activity by the time the task ends, analytics and the
            // listener are skipped.
            if (getActionBarActivity() == null) {
                return;
            }
            GAUtil.sendReadMessage(getActionBarActivity(), String.valueOf(getUser().getId()));
            // The chat owner is built from the comment, and the list's current showProgressView
            // value is passed on to the chat pane.
            chatListener.onSelectChat(comment.getObjectId(), new Friend(comment), showProgressView);
        }
    }
}
