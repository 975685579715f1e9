/*
 * Shows one chat as a list of speech bubbles: the signed-in user's messages on the right, others
 * on the left with avatar and online dot. Messages are fetched from SoundTrackerDAO by chat id in
 * pages of COUNT, and pages fetched later are inserted above the ones already shown. While the
 * fragment is resumed, a broadcast receiver watches push messages and, for a PT push naming this
 * chat, cancels its notification and refreshes. sendComment either replies to the current chat or
 * creates one and stores its id. After a load, a voice reply carried in the activity intent is
 * sent automatically. When the activity enables big ads, the bubble adapter is wrapped in a MoPub
 * native-ad adapter.
 */
package fm.soundtracker.fragments;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerAdActivity;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.CommentsList;
import fm.soundtracker.data.Friend;
import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageUtils;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;
import greendroid.widget.item.TextItem;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends AbsCommentsFragment {

    protected static final boolean IS_PAGING_ENABLED = true;
    /**
     * Page size passed to setCount in onCreate and used as the count for paged fetches.
     */
    protected static final int COUNT = 20;
    protected static final boolean SCROLL_FROM_BUTTOM = true;

    private static final String TAG = "ChatFragment";

    /**
     * Chat id meaning no chat exists yet; sendComment creates a chat on the server when
     * getChatId() equals this.
     */
    public static final int NEW_CHAT = -1;
    protected Friend mUser;
    MarkCommentAsyncTask markCommentAsyncTask;

    /**
     * Circle-crops the downloaded avatar and sets it as the action bar logo; a null bitmap leaves
     * the logo as it was.
     */
    final AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>() {
        @Override
        public void callback(String url, Bitmap bm, AjaxStatus status) {
            if (bm != null) {
                Bitmap result = ImageUtils.getCircleBitmap(bm);
                Drawable d = new BitmapDrawable(getResources(), result);
                getActionBarActivity().getSupportActionBar().setLogo(d);
            }
        }
    };

    /**
     * Receiving push messages
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Reads the type name under "t" and the chat id under "cid". A missing or
                        // non-numeric id, or an unknown type name, throws, and the catch below
                        // swallows it.
                        Log.d(TAG, "mHandleMessageReceiver mHandleMessageReceiver" + intent.getExtras().toString());
                        String notifType = intent.getExtras().getString("t");
                        int pushChatId = Integer.parseInt(intent.getExtras().getString("cid"));
                        // Only PT pushes for the chat currently shown are handled; all other
                        // broadcasts are ignored.
                        if (NotificationsCommonUtilities.NotificationType.valueOf(notifType).equals(NotificationsCommonUtilities.NotificationType.PT) && (getChatId() == pushChatId)) {
                            // The notification id cancelled is the ordinal of the notification
                            // type.
                            int nid = NotificationsCommonUtilities.NotificationType.valueOf(notifType).ordinal();
                            NotificationManager notificationManager = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(nid);
                            onReceiveMessage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
    private ArrayList<Comment.Type> mTypes = new ArrayList<>();
    protected View.OnClickListener mActionHolder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag holds the row position in mComments, and the Friend is built
            // from that comment.
            int position = (Integer) v.getTag();
            Friend friend = new Friend(mComments.get(position));
            Animation animation = AnimationUtils.loadAnimation(getActionBarActivity(), R.anim.btn_anim);
            v.startAnimation(animation);
            switch (v.getId()) {
                case R.id.gd_thumbnail:
                    Navigator.showFriendInfo(getActionBarActivity(), friend);
                    break;
            }
        }
    };
    private ChatAdapter chatAdapter;
    private boolean isNativeAdsEnabled;
    private MoPubAdAdapter mAdAdapter;

    public void setUser(Friend user) {
        mUser = user;
    }

    public ChatFragment() {
        mTypes.add(Comment.Type.chat);
    }

    /**
     * Sets the title to the user's name and starts an AQuery download of the avatar that cb places
     * as the logo. The subtitle is the address only when it has more than one character; otherwise
     * it is cleared with null. Any exception is printed and the action bar is left as far as it
     * got.
     */
    public void populateActionBar(Friend user) {
        try {
            if (user.getName() != null) {
                getActionBarActivity().getSupportActionBar().setTitle(user.getName());
            }
            AQuery aq = new AQuery(getApplicationContext());
            if (user.getOwnerImageURL() != null) {
                aq.ajax(user.getOwnerImageURL(), Bitmap.class, 0L, cb);
            }
            String subtitle = (user.getAddress() != null && user.getAddress().length() > 1) ? user.getAddress() : null;
            getActionBarActivity().getSupportActionBar().setSubtitle(subtitle);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    protected Item getListItem(Comment comment) {
        // Rows are drawn by ChatAdapter.getView, so the item returned here is an empty
        // placeholder.
        return new TextItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so pushes are handled only while the
        // fragment is resumed.
        getActivity().registerReceiver(mHandleMessageReceiver,
                new IntentFilter("fm.soundtracker.notifications.DISPLAY_MESSAGE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        if (mComments.size() > 0) {
            // The comment at index 0 of mComments is passed to markComment on a background thread;
            // an empty list marks nothing.
            new MarkCommentAsyncTask().execute(mComments.get(0));
        }
        getActivity().unregisterReceiver(mHandleMessageReceiver);
    }

    protected void onReceiveMessage() {
        refreshButtonPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.list_header).setVisibility(View.GONE);
        ((ListView) view.findViewById(R.id.list)).setStackFromBottom(SCROLL_FROM_BUTTOM);
        ((ListView) view.findViewById(R.id.list)).setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        return view;
    }

    @Override
    protected void init(View v) {
        super.init(v);
        mEditText.setTextColor(getResources().getColor(android.R.color.black));
    }

    private void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActionBarActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);
        // CustomScrollListener reads this flag and, for bottom-anchored lists, loads the next page
        // when the first visible index reaches 1.
        setScrollFromBottom(SCROLL_FROM_BUTTOM);
    }

    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh) {
        // The non-paged path fetches up to 100 comments from offset 0. mComments becomes the same
        // list object as mBufferedItemList.
        if (forceRefresh || mComments.size() == 0) {
            mBufferedItemList = SoundTrackerDAO.getInstance().getComments("chat", String.valueOf(getChatId()), 0, 100);
            mComments = mBufferedItemList;
        }
        return mComments;
    }

    @Override
    protected ArrayList<Comment> getObjects(boolean forceRefresh, int offset, int count) {
        // A forced refresh or an empty list restarts paging: it re-enables paging, clears the
        // finished flag, resets the offset, fetches the first page and clears mComments before
        // insertion.
        if (forceRefresh || mComments.size() == 0) {
            setIsPagingEnabled(IS_PAGING_ENABLED);
            setIsListFinished(false);
            resetOffset();
            mBufferedItemList = SoundTrackerDAO.getInstance().getComments("chat", String.valueOf(getChatId()), getOffset(), count);
            mComments.clear();
        } else {
            mBufferedItemList = SoundTrackerDAO.getInstance().getComments("chat", String.valueOf(getChatId()), offset, count);
            // An empty page from a successful call ends paging so the scroll listener stops
            // asking. A failed call leaves paging open, so a later scroll can try again.
            if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {
                setIsListFinished(true);
            }
        }
        // The page is inserted at index 0 above what is loaded. For example, 20 shown plus a page
        // of 20 gives 40, with the new ones at 0 to 19. Only the new page is returned.
        mComments.addAll(0, mBufferedItemList);
        return mBufferedItemList;
    }

    @Override
    protected ItemAdapter initItemAdapter(List<Comment> objects) {
        // The host activity must be a SoundTrackerAdActivity. With ads off, the plain ChatAdapter
        // is used. Otherwise it is wrapped in a MoPubAdAdapter that takes positions from the
        // server and renders ads into native_chat_ad_layout.
        isNativeAdsEnabled = ((SoundTrackerAdActivity) getActivity()).isBigAdsEnabled();
        chatAdapter = new ChatAdapter(getApplicationContext());
        if (!isNativeAdsEnabled) {
            return chatAdapter;
        }
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_chat_ad_layout)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .build();

        final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        mAdAdapter = new MoPubAdAdapter(getActivity(), chatAdapter, adPositioning);

        mAdAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
        return mAdAdapter;
    }

    @Override
    protected void initDataFinished() {
        super.initDataFinished();
        // Ads are requested only after the data is initialised and only when the adapter was
        // wrapped.
        if (mAdAdapter != null) {
            mAdAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh is turned off; refreshes come from the menu and from matching pushes.
        mSwipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh menu is inflated only when absent, so recreating the options menu does not
        // add a second refresh item.
        if (menu.findItem(R.id.menu_refresh) == null) {
            inflater.inflate(R.menu.menu_refresh, menu);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void afterReloadData() {
        // The adapter notified is the one the list uses; both read mComments, so either change
        // reaches the screen.
        if (!isNativeAdsEnabled) {
            if (chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
            }
        } else {
            if (mAdAdapter != null) {
                mAdAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.chat;
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.chat);
    }

    @Override
    protected Comment.Type getType() {
        return Comment.Type.chat;
    }

    @Override
    protected void onItemClickListener(Comment object, int position) {

    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActionBarActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    @Override
    public void onLoadFinished(Loader<List<Comment>> listLoader, List<Comment> data) {
        super.onLoadFinished(listLoader, data);
        // After a load finishes, the keyboard is raised and any pending voice reply is sent.
        showKeyboard();
        checkReceivedVoiceMessageAndSend();
    }

    @Override
    protected void sendComment(SoundTrackerDAO soundTrackerDAO, Comment comment) {
        // An existing chat gets a reply. For NEW_CHAT, newChat returns the new chat's id, which is
        // stored so the next send takes the reply branch, and the data container's comments list
        // is reset to an empty CommentsList.
        if (getChatId() != NEW_CHAT) {
            soundTrackerDAO.replyToChat(getChatId(), comment.getComment());
            Log.d("Chat", "Replay");
        } else {
            setChatId(soundTrackerDAO.newChat(mUser, comment.getComment()));
            Log.d("Chat", "Create");
            getDataContainerBeta().setCommentsList(new CommentsList());
        }
        Log.d("Chat", "Replay");
        // The sent-message analytics event is recorded only when a user is signed in.
        if (getUser() != null) {
            GAUtil.sendMessageSent(getActionBarActivity(), String.valueOf(getUser().getId()));
        }
        FUtil.sendMessage();
    }

    @Override
    protected void addLastComment(Comment comment) {
        // A comment added locally goes to the end of the list, unlike fetched pages, which are
        // inserted at index 0.
        mComments.add(comment);
        afterReloadData();
    }

    /**
     * Reads the "extra_voice_reply" RemoteInput result from the activity intent. When it is
     * non-empty and a user is signed in the clip data holding it is cleared, so a later load
     * does not send it again.
     */
    private CharSequence getReceivedVoiceMessageTextAndRemove() {
        if (getActivity() != null && getActivity().getIntent() != null) {
            Bundle reply = RemoteInput.getResultsFromIntent(getActivity().getIntent());
            if (reply != null) {
                CharSequence sequence = reply.getCharSequence("extra_voice_reply");
                if (!TextUtils.isEmpty(sequence) && getUser() != null) {
                    getActivity().getIntent().setClipData(null);
                }
                // The text is returned even when it was not cleared for lack of a user, so the
                // caller can show the sign-in dialog instead.
                return sequence;
            }
        }
        return null;
    }

    private void checkReceivedVoiceMessageAndSend() {
        CharSequence voiceMessage = getReceivedVoiceMessageTextAndRemove();
        // Null or empty text does nothing. Signed out, the sign-in dialog is shown. Signed in, the
        // text is put into the edit field, which createAndSendComment then sends.
        if (!TextUtils.isEmpty(voiceMessage)) {
            if (getUser() == null) {
                prepareAndShowSignInDialog();
            } else {
                mEditText.setText(voiceMessage);
                createAndSendComment();
            }
        }
    }

    /**
     * Each row holds both bubbles and shows exactly one of them.
     */
    protected static class ViewHolder {
        public LinearLayout leftBubble;
        public LinearLayout rightBubble;
    }

    /**
     * Reads mComments directly for count, items and views, and uses a single view type for every
     * row.
     */
    protected class ChatAdapter extends greendroid.widget.ItemAdapter {
        /**
         * Reassigned on every getView call to the holder of the row being bound.
         */
        protected ViewHolder holder;
        protected View.OnClickListener mActionHolder;

        public ChatAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return mComments.size();
        }

        @Override
        public Object getItem(int position) {
            return mComments.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is offered; a recycled row brings
            // its holder back through the tag.
            if (convertView == null) {
                convertView = getActionBarActivity().getLayoutInflater().inflate(R.layout.chat_bubble_layout, null);
                holder = new ViewHolder();
                holder.leftBubble = (LinearLayout) convertView.findViewById(R.id.bubble_left);
                holder.rightBubble = (LinearLayout) convertView.findViewById(R.id.bubble_right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Comment fragment = mComments.get(position);
            boolean isMyMessage = false;
            // A message counts as mine when its user id equals the signed-in user's id from
            // UIFacade; mine go to the right bubble.
            if ((fragment.getUserId() == (UIFacade.getUser().getId()))) {
                isMyMessage = true;
            }
            if (isMyMessage) {
                holder.leftBubble.setVisibility(View.GONE);
                holder.rightBubble.setVisibility(View.VISIBLE);

                TextView bubbleText = (TextView) holder.rightBubble.findViewById(R.id.bubble_text);
                bubbleText.setText(fragment.getComment());
                TextView bubbleTime = (TextView) holder.rightBubble.findViewById(R.id.bubble_time);
                bubbleTime.setText(FmStringUtil.getElapsedTimeInHours(fragment.getCreatedTs(), getResources()));
            } else {
                holder.rightBubble.setVisibility(View.GONE);
                holder.leftBubble.setVisibility(View.VISIBLE);
                AQuery aq = getAquery().recycle(holder.leftBubble);
                // During fast scrolling shouldDelay is true and a transparent placeholder is
                // shown. Otherwise the avatar loads with memory and file caching on.
                if (aq.shouldDelay(position, convertView, parent, fragment.getOwnerImageURL())) {
                    aq.id(R.id.gd_thumbnail).image(R.drawable.transparent_rectangle);
                } else {
                    aq.id(R.id.gd_thumbnail).image(fragment.getOwnerImageURL(), true, true, 0, 0, null, 0);
                }

                TextView bubbleText = (TextView) holder.leftBubble.findViewById(R.id.bubble_text);
                bubbleText.setText(fragment.getComment());
                TextView bubbleTime = (TextView) holder.leftBubble.findViewById(R.id.bubble_time);
                bubbleTime.setText(FmStringUtil.getElapsedTimeInHours(fragment.getCreatedTs(), getResources()));
                ImageView onlineStatus = (ImageView) holder.leftBubble.findViewById(R.id.online);
                // INVISIBLE rather than GONE keeps the dot's space, so the bubble layout does not
                // shift with online status.
                if (fragment.isOnline) {
                    onlineStatus.setVisibility(View.VISIBLE);
                } else {
                    onlineStatus.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Marks only the first comment passed in, off the main thread.
     */
    private class MarkCommentAsyncTask extends AsyncTask<Comment, Void, Void> {
        @Override
        protected Void doInBackground(Comment... params) {
            Comment comment = params[0];
            SoundTrackerDAO soundTrackerDAO = SoundTrackerDAO.getInstance(getApplicationContext());
            soundTrackerDAO.markComment(comment);
            return null;
        }
    }
}
