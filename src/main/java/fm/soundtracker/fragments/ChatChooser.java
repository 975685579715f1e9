/*
 * Lists the chat comments in the inbox that belong to one friend, with one row per chat, and opens
 * that chat when a row is tapped. getObjects fetches the inbox through SoundTrackerDAO and keeps
 * only chat-type comments whose user id equals the friend's. It drops repeated object ids and
 * caches the result in mComments until a forced refresh. getListItem turns each kept comment into
 * a thumbnail row. The menu can open a new chat or refresh the list.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.CommentsList;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChatChooser extends AbsListFragment<Comment> {
    public static final String TAG = "chat_chooser";
    /**
     * Object ids already placed in mComments, so each chat shows up once; it is cleared together
     * with mComments on every rebuild.
     */
    HashSet<Long> mChatIds = new HashSet<Long>();
    ArrayList<Comment> mComments = new ArrayList();
    Friend mUser;
    private List<Comment.Type> mTypes = new ArrayList<>();

    public ChatChooser() {
        mTypes.add(Comment.Type.chat);
    }

    /**
     * The friend given here drives both the filter in getObjects and the chat screens opened from
     * this list.
     */
    public ChatChooser(Friend user) {
        mTypes.add(Comment.Type.chat);
        Log.d("Soundtracker", "Chat chooser");
        this.mUser = user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.findViewById(R.id.list_header).setVisibility(View.GONE);
        return v;
    }

    @Override
    protected void init(View v) {
    }

    @Override
    protected Item getListItem(Comment comment) {
        // The random stub resource serves as the placeholder image next to the owner's image URL;
        // the last argument is the elapsed time since the comment was created.
        ExtThumbnailItem item = new ExtThumbnailItem(comment.getOwnerName(), comment.getComment(), ImageStubUtil.getRndUserStubResId(), comment.getOwnerImageURL(),
                FmStringUtil.getElapsedTimeInHours(comment.getCreatedTs(), getResources()));
        item.setUseEmotions(true);
        return item;
    }

    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh) {
        // The list is built on the first call and again on each forced refresh; otherwise the
        // cached list comes back unchanged.
        if (forceRefresh || mComments.size() < 1) {
            mComments.clear();
            mChatIds.clear();
            // Inbox comments are wrapped in a CommentsList and then narrowed to the types in
            // mTypes, which holds only Comment.Type.chat.
            CommentsList commentsList = new CommentsList(SoundTrackerDAO.getInstance(getActionBarActivity()).getInboxComments(),
                    getApplicationContext());
            for (Comment comment : commentsList.getComments(mTypes)) {
                // The first matching comment seen for an object id wins; for example, object ids
                // 7, 7, 9 give rows for 7 and 9 only.
                if (comment.getUserId() == mUser.getId())
                    if (!mChatIds.contains(comment.getObjectId())) {
                        mComments.add(comment);
                        mChatIds.add(comment.getObjectId());
                    }
            }
        }
        return mComments;
    }

    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh, int offset, int count) {
        return null;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.chat) {
            // -1L is the same value ChatFragment defines as NEW_CHAT, the chat id used when no
            // chat exists yet.
            Navigator.showChat(getActionBarActivity(), -1L, mUser);
        }
        if (item.getItemId() == R.id.refresh) {
            init(true);
        }
        return false;
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
        actionBar.setTitle(R.string.chat);
    }

    @Override
    protected void onItemClickListener(Comment object, int position) {
        // The tapped comment's object id is used as the chat id to open.
        Navigator.showChat(getActionBarActivity(), object.getObjectId(), mUser);
        FUtil.readMessage();
    }


}
