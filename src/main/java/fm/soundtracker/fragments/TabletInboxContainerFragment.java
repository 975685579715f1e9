/*
 * Hosts a two-pane tablet inbox, putting a conversation list into R.id.inbox and a chat pane into
 * R.id.chat. The list reports a chosen conversation through onSelectChat, which creates the chat
 * pane once and then loads that conversation into it. The chat pane reports a sent message through
 * onNewMessageAdded, which reloads the list without letting it reselect a conversation. chatId and
 * chatOwner are only stored and returned here.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;

public class TabletInboxContainerFragment extends BaseFragment implements TabletInboxListFragment.ChatListener,
        TabletChatFragment.AddNewMessageListener {

    public static final String TAG = "TabletInboxContainerFragment";
    public static final String CHAT_ID = "chat_id";

    private long chatId = -1;
    private Friend chatOwner = null;
    private TabletInboxListFragment inbox;
    private TabletChatFragment chat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        inbox = new TabletInboxListFragment();
        inbox.setChatListener(this);
        // The list is placed with the activity's fragment manager rather than a child manager, so
        // the container view must already be in the activity's hierarchy when this commit runs.
        getActionBarActivity().getSupportFragmentManager().beginTransaction().replace(R.id.inbox, inbox).commit();

        return view;
    }

    /**
     * Subclasses may return another layout, but it must still contain the R.id.inbox and R.id.chat
     * containers.
     */
    protected int getLayoutId() {
        return R.layout.inbox_tablet_layout;
    }

    @Override
    public void onSelectChat(long chatId, Friend owner, boolean showProgressView) {
        // The chat pane is created on the first selection only, and later selections reuse the
        // same instance.
        if (chat == null) {
            chat = new TabletChatFragment();
            chat.setAddNewMessageListener(this);
            getActionBarActivity().getSupportFragmentManager().beginTransaction().replace(R.id.chat, chat).commit();
        }

        // A null owner only makes sure the pane exists and loads nothing into it.
        if (owner != null) {
            chat.setChatId(chatId);
            chat.setUser(owner);
            chat.showProgressView = showProgressView;
            chat.init(true);
        }
    }

    @Override
    public void onNewMessageAdded() {
        // Turning off refreshChat stops the list's onLoadFinished from selecting its first
        // conversation again after this reload. The progress flag is off while init is called and
        // is set back to true right after init returns.
        inbox.setRefreshChat(false);
        inbox.showProgressView = false;
        inbox.init(true);
        inbox.showProgressView = true;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public Friend getChatOwner() {
        return chatOwner;
    }

    public void setChatOwner(Friend chatOwner) {
        this.chatOwner = chatOwner;
    }
}
