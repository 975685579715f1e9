/*
 * Base for screens that list comments on one object and let the signed-in user post new ones.
 * Pressing Enter or Back in the text field, or tapping the send image, runs createAndSendComment.
 * That method first adds a local Comment through the subclass's addLastComment and then starts
 * SendCommentTask, which clears the field and, on a worker thread, builds a second Comment that
 * the subclass's sendComment(dao, comment) sends. Subclasses supply the comment type, how a new
 * row is inserted and how it is sent; mChatId, from setChatId, gives the target object id.
 */
package fm.soundtracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import fm.soundtracker.R;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class AbsCommentsFragment extends AbsListFragment<Comment> implements ExtThumbnailItem.OnImageClickListener {
    protected EditText mEditText;
    protected ArrayList<Comment> mComments = new ArrayList<Comment>();

    /**
     * Stays -1 until setChatId is called, so comments built before that carry -1 as their object
     * id.
     */
    private long mChatId = -1; // Id of the commented object

    protected abstract void addLastComment(Comment newComment);

    protected abstract void sendComment(SoundTrackerDAO dao, Comment comment);

    protected abstract Comment.Type getType();


    @Override
    protected void init(View rootView) {
        mEditText = (EditText) rootView.findViewById(R.id.editText_send_message);
        // onCreateView attaches the same listener too, so the field handles keys whichever of the
        // two runs.
        mEditText.setOnKeyListener(createOnKeyListener());
    }

    private View.OnKeyListener createOnKeyListener() {
        return new View.OnKeyListener() {
            // Back or Enter on key-down tries to post. Without a user it opens sign-in instead,
            // and with non-empty text it sends. Back's key-up goes to onBackPressed, once. Enter is
            // otherwise left to the EditText.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "back" or "enter" button
                if (((keyCode == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (getUser() == null) {
                        prepareAndShowSignInDialog();
                        return true;
                    } else {
                        // With an empty field nothing is sent and the key-down is not consumed.
                        // Back then still reaches onBackPressed on key-up, and a non-empty Back
                        // key-down posts first and navigates back on key-up.
                        if (createAndSendComment()) {
                            return true;
                        }
                    }

                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    getActionBarActivity().onBackPressed();
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mEditText = (EditText) rootView.findViewById(R.id.editText_send_message);
        mEditText.setOnKeyListener(createOnKeyListener());

        ImageView sendCommentButton = (ImageView) rootView.findViewById(R.id.comment_image);
        if (sendCommentButton != null) {
            sendCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getUser() == null) {
                        prepareAndShowSignInDialog();
                    } else {
                        createAndSendComment();
                    }
                }
            });
        }
        return rootView;
    }


    protected boolean createAndSendComment() {
        String sendString = mEditText.getText().toString();

        // Returns false for an empty field, so no row is added and nothing is sent; callers use
        // that to decide whether the key was consumed.
        if (sendString.length() > 0) {
            sendString = mEditText.getText().toString();
            createCommentItem(sendString);
            sendCommentTask(sendString);
            return true;
        }
        return false;
    }

    private void sendCommentTask(String comment) {
        if (getUser() != null) {
            // Both callers check for a user first, so this check only matters for other callers.
            new SendCommentTask().execute(comment);
        }
    }

    protected class SendCommentTask extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPreExecute() {
            // Posted through runOnUiThread; with no activity attached the field is simply left
            // unchanged.
            if (getActionBarActivity() != null) {
                getActionBarActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEditText.setText("");
                    }
                });

            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Calls the outer sendComment(String), which does the network work here on the worker
            // thread.
            sendComment(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    @Override
    public void init(boolean refresh) {
        super.init(refresh);
        // Clear text action
        if (mEditText != null) {
            mEditText.setText("");
        }
    }

    @Override
    protected Item getListItem(Comment item) {
        // Shows the owner's name, the comment text, a random user stub image until the owner image
        // loads, and the elapsed time worked out from the comment's timestamp.
        ExtThumbnailItem result = new ExtThumbnailItem(item.getOwnerName(), item.getComment(), ImageStubUtil.getRndUserStubResId(), item.getOwnerImageURL(), FmStringUtil.getElapsedTimeInHours(item.getCreatedTs(), getResources()), mThumbnailItemLayout);
        result.setUseEmotions(true);
        result.setOnImageClickListener(this);
        //show online status
        result.setOnlineStatus(item.isOnline);
        return result;
    }

    public long getChatId() {
        return mChatId;
    }

    public void setChatId(long mChatId) {
        this.mChatId = mChatId;
    }

    /**
     * Protected so subclasses can comment on something other than the chat id; both comment
     * builders read the id through it.
     */
    protected long getObjectId() {
        return getChatId();
    }

    private void createCommentItem(String commentMessage) {
        Comment nComment = new Comment();
        nComment.setComment(commentMessage);
        nComment.setObjectId(getObjectId());

        String createdTime = FmStringUtil.sDateFormat.format(Calendar.getInstance().getTime());
        // The local copy's timestamp has "@" appended, unlike the one built in sendComment, which
        // is what actually gets sent.
        nComment.setCreatedTs(createdTime.concat("@"));

        if (getUser() != null) {
            nComment.setUserId(getUser().getId());
            // isOnline is set only when the user's online string equals "true"; any other value,
            // or null, leaves it unchanged.
            if (getUser().getOnline() != null && getUser().getOnline().equals("true")) {
                nComment.isOnline = true;
            }
            nComment.setOwnerImageURL(getUser().getOwnerImageURL());
            nComment.setOwnerName(getUser().getName());
        }
        addLastComment(nComment);
    }

    private void sendComment(String commentMessage) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
        // Builds a separate Comment from the one shown locally, adding the type name from the
        // subclass; the subclass's sendComment(dao, comment) then sends it.
        Comment newComment = new Comment();
        newComment.setComment(commentMessage);
        newComment.setType(getType().name());
        String createdTime = FmStringUtil.sDateFormat.format(Calendar.getInstance().getTime());
        newComment.setCreatedTs(createdTime);
        newComment.setObjectId(getObjectId());

        if (getUser() != null) {
            newComment.setUserId(getUser().getId());
            if (getUser().getOnline() != null && getUser().getOnline().equals("true")) {
                newComment.isOnline = true;
            }
            newComment.setOwnerImageURL(getUser().getOwnerImageURL());
            newComment.setOwnerName(getUser().getName());
        }

        sendComment(dao, newComment);
    }

    @Override
    public void onImageClick(View view) {
        int position = getListView().getPositionForView(view);
        // Maps the tapped image's row position to an index in mComments and opens that comment
        // owner's profile.
        Comment item = mComments.get(position);
        Navigator.showFriendInfo(getActionBarActivity(), new Friend(item));
    }

}
