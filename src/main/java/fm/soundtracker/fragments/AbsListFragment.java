/*
 * Base fragment that loads a list of T through a loader, turns each object into a list Item via
 * getItem, and binds them to an AbsListView, wrapped by default in a SwipeRefreshLayout. A full
 * load goes onCreateLoader, then onLoadFinished, then initData, which replaces mObjects and builds
 * a fresh adapter. Paging goes through LoadPartStationsTask, which calls getObjects(true) in the
 * background and appends mBufferedItemList to the adapter once isUpdatedList is set. mObjects is
 * kept in the same order as the adapter's items, because the click listeners look up objects by
 * adapter position.
 */
package fm.soundtracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.immutables.DataType;
import fm.soundtracker.ui.AsyncItemAdapter;
import fm.soundtracker.util.SoundTrackerCursor;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsListFragment<T> extends BaseFragment implements LoaderManager.LoaderCallbacks<List<T>>,
    SwipeRefreshLayout.OnRefreshListener {


    /**
     * Default page size for count, used by reloadData.
     */
    protected static final int PAGING_COUNT = 8;
    /**
     * Static, so it is shared by every instance of every subclass. LoadPartStationsTask's
     * constructors set it and finishListUpdate clears it, and addMoreItems starts no new task
     * while it is true.
     */
    protected static boolean isInProgress = false;
    /**
     * Saved in onSaveInstanceState and restored in onActivityCreated, and passed to the adapter
     * unless it is UNSPECIFIED.
     */
    public DataType currentDataType = DataType.STATION;
    protected AbsListView mListView;
    protected ItemAdapter mListItemAdapter;
    protected ArrayList<T> mObjects = new ArrayList<T>();
    /**
     * Both cursors are switched to history mode by init(boolean) before the loader restarts.
     */
    protected SoundTrackerCursor mStationsCursor = new SoundTrackerCursor(40);
    protected SoundTrackerCursor mFriendsCursor = new SoundTrackerCursor(40);
    /**
     * Read by onCreateLoader and handed to the new loader.
     */
    protected boolean mForceUpdate = false;
    /**
     * Set by checkNextPartOfItems when a cursor advances. LoadPartStationsTask appends buffered
     * items only when it is true, and finishListUpdate resets it.
     */
    protected boolean isUpdatedList = false;
    /**
     * Items that LoadPartStationsTask appends after a part load, then clears in finishListUpdate.
     */
    protected ArrayList<T> mBufferedItemList = new ArrayList<T>();
    protected int mListAvailableSize = 0;
    protected int mThumbnailItemLayout = R.layout.ext_thumbnail_item_view;
    protected boolean isUser = false;
    /**
     * False while a loader is running and true once onLoadFinished has bound its data.
     */
    protected boolean isLitPrepared = false;
    protected boolean showProgressView = true;
    protected boolean listViewRequestFocus = true;
    protected boolean startLoader = true;
    protected boolean dataReloaded = false;
    protected boolean isListFinished = false;
    protected boolean isSearchActive = false;
    /**
     * When true, finishListUpdate reports one item fewer than mObjects holds.
     */
    protected boolean isEmptyItemInList = false;
    protected boolean isUpdated = false;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected Friend mOwner;
    private View mRoot;
    /**
     * offset and count form the paging window that reloadData advances.
     */
    private int offset = 0;
    private int count = PAGING_COUNT;
    private boolean isPagingEnabled = false;
    /**
     * When true, new items go to the front of the list in refreshList and addObjects instead of
     * the end.
     */
    private boolean scrollFromBottom = false;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void resetOffset() {
        this.offset = 0;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean getIsPagingEnabled() {
        return isPagingEnabled;
    }

    public void setIsPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }

    public boolean getIsListFinished() {
        return isListFinished;
    }

    public void setIsListFinished(boolean isListFinished) {
        this.isListFinished = isListFinished;
    }

    public boolean isScrollFromBottom() {
        return scrollFromBottom;
    }

    public void setScrollFromBottom(boolean scrollFromBottom) {
        this.scrollFromBottom = scrollFromBottom;
    }

    protected void afterReloadData() {
        if (mListItemAdapter != null) {
            mListItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Advances the window before fetching, so with offset 0 and count 8 this fetches from offset
     * 8. Only mObjects changes; the adapter needs refreshList or afterReloadData to catch up.
     */
    protected void reloadData() {
        setOffset(getOffset() + getCount());
        ArrayList<T> newItems = getObjects(false, getOffset(), getCount());
        addObjects(newItems);
    }

    protected void refreshList(ArrayList<T> list) {
        if (scrollFromBottom) {
            // Walking backwards and inserting each item at 0 keeps the batch in order at the top:
            // for [a,b,c], c is inserted, then b, then a, giving a,b,c ahead of the old items.
            for (int i = list.size() - 1; i >= 0; i--) {
                mListItemAdapter.insert(getItem(list.get(i)), 0);
            }
        } else {
            for (T object : list) {
                mListItemAdapter.add(getItem(object));
            }
        }
    }

    protected void populateSearch() {
    }

    protected void checkUserContext() {
        // The "user" argument wins. Otherwise the fragment counts as the user's own only when
        // mOwner equals getUser().
        this.isUser = (getArguments() != null && getArguments().getBoolean("user"));
        if (!isUser) {
            this.isUser = (mOwner != null && mOwner.equals(getUser()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("currentDataType", currentDataType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader starts only when startLoader is set, and the saved data type is then applied
        // when present.
        if (startLoader) {
            startLoader();
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("currentDataType")) {
            currentDataType = (DataType) savedInstanceState.getSerializable("currentDataType");
        }
    }

    public void startLoader() {
        // initLoader reuses an existing loader with id 0 and its data, whereas init(boolean)
        // restarts it.
        getLoaderManager().initLoader(0, null, this);
    }

    public void clearItemBuffer() {
        mBufferedItemList = new ArrayList<T>();
    }

    public AbsListView getListView() {
        return mListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId is overridable, so a subclass can inflate a different layout here.
        setRootView(inflater.inflate(getLayoutId(), container, false));
        AbsListView absListView = (AbsListView) getRoot().findViewById(getAbsListViewId());

        if (swipeToRefreshEnabled()) {
            // Wrap the list view in a SwipeRefreshLayout at the list's original position
            ViewGroup absListViewParent = (ViewGroup) absListView.getParent();
            int index = absListViewParent.indexOfChild(absListView);
            // The list's layout params go to the refresh layout, so it takes the list's old size
            // and slot in the parent.
            ViewGroup.LayoutParams lp = absListView.getLayoutParams();
            absListViewParent.removeView(absListView);
            mSwipeRefreshLayout = new SwipeRefreshLayout(absListViewParent.getContext());
            mSwipeRefreshLayout.setLayoutParams(lp);
            // A negative index falls back to the first position in the parent.
            absListViewParent.addView(mSwipeRefreshLayout, index < 0 ? 0 : index);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.material_primary);
            // The list becomes the refresh layout's child, so pulling it down calls onRefresh.
            mSwipeRefreshLayout.addView(absListView, 0);
        }

        setAbsListView(absListView);

        return mRoot;
    }

    protected boolean swipeToRefreshEnabled() {
        return true;
    }

    @Override
    public void onRefresh() {
        // A swipe forces a data reload. The spinner is stopped in onLoadFinished.
        init(true);
    }

    protected int getAbsListViewId() {
        return R.id.list;
    }

    /**
     * Restarts the loader and, when forceUpdateView is set, also runs the subclass's init(View) on
     * the current root right away.
     */
    public void init(boolean forceUpdateData, boolean forceUpdateView) {
        init(forceUpdateData);

        if (forceUpdateView) {
            init(mRoot);
        }
    }

    public void init(boolean forceUpdateData) {
        this.mForceUpdate = forceUpdateData;
        // The force flag is stored for onCreateLoader, which runs after restartLoader below.
        this.isUpdated = true;
        try {
            this.mStationsCursor.useHistory(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            this.mFriendsCursor.useHistory(true);
        } catch (NullPointerException no) {
            no.printStackTrace();
        }
        try {
            // Restarting discards the current loader's data. If this throws IllegalStateException,
            // the call returns and nothing is reloaded.
            getLoaderManager().restartLoader(0, null, this);
        } catch (IllegalStateException e) {
            // Do nothing.
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected Item getItem(T obj) {
        return getListItem(obj);
    }

    protected int getLayoutId() {
        return getListLayoutId();
    }

    protected abstract ArrayList<T> getObjects(boolean force);

    protected abstract ArrayList<T> getObjects(boolean force, int offset, int count);

    protected abstract void init(View v);

    protected ItemAdapter initItemAdapter(List<T> objects) {
        ArrayList<Item> items = new ArrayList<Item>();

        createItems(objects, items);
        // The data type is passed to the adapter only when one is specified.
        return (currentDataType.equals(DataType.UNSPECIFIED)) ? new AsyncItemAdapter(getActivity(), 0, items) :
            new AsyncItemAdapter(getActivity(), 0, items, currentDataType);
    }

    protected void createItems(List<T> objects, ArrayList<Item> items) {
        if (objects != null) {
            for (T object : objects) {
                Item item = getItem(object);
                items.add(item);
            }
        }
    }

    /**
     * Adds to mObjects and the adapter together so positions stay aligned. Only the change
     * notification is posted to the UI thread.
     */
    protected synchronized void addItem(T object) {
        mObjects.add(object);
        mListItemAdapter.add(getItem(object));
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mListItemAdapter.notifyDataSetChanged();
            }
        });
    }

    protected void removeItem(final int position) {
        // mObjects is shortened only when the position exists. The adapter item at that position
        // is removed later on the UI thread, and only if an activity is attached.
        if (mObjects != null && mObjects.size() > position) {
            mObjects.remove(position);
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mListItemAdapter.remove((Item) mListItemAdapter.getItem(position));
                    mListItemAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    protected abstract void onItemClickListener(T object, int index);

    protected void setObjects(ArrayList<T> objects) {
        // Replaces contents in place, so a null list leaves mObjects empty rather than null.
        mObjects.clear();
        if (objects != null) {
            this.mObjects.addAll(objects);
        }
    }

    protected void addObjects(ArrayList<T> objects) {
        if (scrollFromBottom) {
            // Prepends the batch when scrollFromBottom is set, matching refreshList's order.
            this.mObjects.addAll(0, objects);
        } else {
            this.mObjects.addAll(objects);
        }
    }

    @Override
    public Loader<List<T>> onCreateLoader(int arg0, Bundle arg1) {
        // Each new load shows progress if enabled and resets the finished and prepared flags.
        if (showProgressView) showProgressView();
        setIsListFinished(false);
        isLitPrepared = false;
        return new InitTask<T>(getActionBarActivity(), mForceUpdate, this);
    }

    @Override
    public void onLoadFinished(Loader<List<T>> arg0, List<T> arg1) {
        initListViewData(arg1);
        isLitPrepared = true;
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Progress is hidden in any case, but data is bound only once the list view exists.
     */
    protected void initListViewData(List<T> objects) {
        if (showProgressView) hideProgressView();
        if (mListView != null) {
            initData(objects);
            registerForContextMenu(mListView);
            init(mRoot);
            mListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            if (listViewRequestFocus) mListView.requestFocus();
        }
    }

    protected void initData(List<T> objects) {
        setObjects((ArrayList<T>) objects);
        mListItemAdapter = initItemAdapter(objects);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click is ignored unless the position is inside mObjects.
                if (mObjects.size() > 0 && mObjects.size() > position) onItemClickListener(mObjects.get(position), position);
            }
        });

        mListView.setAdapter(mListItemAdapter);
        // The same kind of scroll listener is also registered through AQuery below.
        mListView.setOnScrollListener(new CustomScrollListener(this));
        AQuery aq = getAquery();
        aq.id(mListView).scrolled(new CustomScrollListener(this));
        // Hook for subclasses, called after the adapter and listeners are set.
        initDataFinished();
    }

    protected void initDataFinished() {
    }

    protected void updateOnItemClickListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Unlike initData's listener, this checks only that mObjects is not empty, not
                // that the position is in range.
                if (mObjects.size() > 0) onItemClickListener(mObjects.get(arg2), arg2);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<T>> arg0) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            refreshButtonPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void refreshButtonPressed() {
        // Marks the action bar as the source of this refresh before forcing a reload.
        lastMotionEvent = ActionEvent.ACTION_BAR;
        init(true);
    }

    protected void setRootView(View root) {
        this.mRoot = root;
    }

    protected View getRoot() {
        return this.mRoot;
    }

    protected void setAbsListView(AbsListView absList) {
        this.mListView = absList;
    }

    protected void updateCountOfLoadedItems(final int targetViewID, final int count) {
        // Runs only while the fragment is visible. The text is set on the UI thread, and any
        // failure, such as a missing view, is printed and ignored.
        if (mBufferedItemList != null && isVisible()) {
            getActionBarActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ((TextView) getView().findViewById(targetViewID)).setText(String.valueOf(count));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same as updateCountOfLoadedItems, but also sets a label view's text from a string resource.
     */
    protected void updateCountOfItems(final int targetViewID, final int value, final int targetLabelViewID, final int labelResource) {
        if (mBufferedItemList != null && isVisible()) {
            getActionBarActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ((TextView) getView().findViewById(targetViewID)).setText(String.valueOf(value));
                        ((TextView) getView().findViewById(targetLabelViewID)).setText(getString(labelResource));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    protected void addMoreItems(SoundTrackerCursor soundTrackerCursor, int targetViewID) {
        Log.d("Add more items ", "" + soundTrackerCursor.isExists() + " " + !isInProgress);
        // Starts a part load only when the cursor reports more data and no load is running. The
        // target view then shows the new item count.
        if (soundTrackerCursor.isExists() && !isInProgress) {
            new LoadPartStationsTask(targetViewID).execute();
        }
    }

    protected void addMoreItems(SoundTrackerCursor soundTrackerCursor) {
        Log.d("Add more items without targetViewID ", "" + soundTrackerCursor.isExists() + " " + !isInProgress);
        if (soundTrackerCursor.isExists() && !isInProgress) {
            new LoadPartStationsTask().execute();
        }
    }

    protected void checkNextPartOfItems(SoundTrackerCursor soundTrackerCursor) {
        // A buffer smaller than the current bound's count means the last part came back short: for
        // a bound of 40 and 12 buffered items, the cursor advances and is marked with
        // setExists(false, 12).
        if (mBufferedItemList != null && mBufferedItemList.size() < soundTrackerCursor.getCurrentBound().getCount()) {
            soundTrackerCursor.next();
            soundTrackerCursor.setExists(false, mBufferedItemList.size());
            isUpdatedList = true;
        }
        // Outside history mode, a cursor that still has data advances again. Either branch sets
        // isUpdatedList, so the running task appends the buffer.
        if (soundTrackerCursor.isExists() && !soundTrackerCursor.isHistory()) {
            soundTrackerCursor.next();
            isUpdatedList = true;
        }
    }

    /**
     * Same checks as the single-argument version, but against the given list, with no null check.
     */
    protected void checkNextPartOfItems(SoundTrackerCursor iCurser, ArrayList<Station> itemList) {
        if (itemList.size() < iCurser.getCurrentBound().getCount()) {
            iCurser.next();
            iCurser.setExists(false, itemList.size());
            isUpdatedList = true;
        }
        if (iCurser.isExists() && !iCurser.isHistory()) {
            iCurser.next();
            isUpdatedList = true;
        }
    }

    protected abstract Item getListItem(T object);

    protected abstract int getListLayoutId();

    /**
     * Runs one part load: getObjects(true) in the background, then the buffered items are appended
     * on the UI thread.
     */
    protected class LoadPartStationsTask extends AsyncTask<Void, Void, Void> {

        private int mTargetViewID = -1;

        private LoadPartStationsTask() {
            super();
            // The flag is set when the task is created, not when it executes, so a second
            // addMoreItems call sees it straight away.
            isInProgress = true;
        }

        private LoadPartStationsTask(int targetViewID) {
            super();
            mTargetViewID = targetViewID;
            isInProgress = true;
        }

        @Override
        protected void onPreExecute() {
            showProgressView();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d("getObjects", "");
            // The result is discarded. onPostExecute reads only mBufferedItemList and
            // isUpdatedList.
            getObjects(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgressView();
            if (isUpdatedList) {
                // An empty buffer means nothing new arrived, so the task only resets its state.
                if (mBufferedItemList != null && mBufferedItemList.size() == 0) {
                    finishListUpdate();
                    return;
                }
                // Adapter and mObjects get the same items in the same order, so click positions
                // still match.
                for (T object : mBufferedItemList) {
                    Item item = getItem(object);
                    mListItemAdapter.add(item);
                }
                try {
                    mObjects.addAll(new ArrayList<T>(mBufferedItemList));
                } catch (NullPointerException e) {
                    // If mObjects is null, a new list is created and holds only this batch.
                    mObjects = new ArrayList<T>();
                    mObjects.addAll(mBufferedItemList);
                }
                mListItemAdapter.notifyDataSetChanged();
                registerForContextMenu(mListView);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (mObjects.size() > 0) onItemClickListener(mObjects.get(arg2), arg2);
                    }
                });
                mListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                mListView.requestFocus();
            }
            finishListUpdate();
            return;
        }

        /**
         * Clears the buffer, releases the shared in-progress flag and resets isUpdatedList. For
         * example, 25 objects with a placeholder item report 24, but only when a target view id
         * other than -1 was given.
         */
        private void finishListUpdate() {
            assert mBufferedItemList != null;
            mBufferedItemList.clear();
            isInProgress = false;
            isUpdatedList = false;
            int countOfItems = (isEmptyItemInList) ? mObjects.size() - 1 : mObjects.size();
            if (mTargetViewID != -1) {
                updateCountOfLoadedItems(mTargetViewID, countOfItems);
            }
        }
    }

}
