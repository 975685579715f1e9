/*
 * Shows a list of objects in an AbsListView, loading the first batch through loader 0 and
 * appending later batches. onCreateView finds the list view, onActivityCreated starts the loader,
 * and onLoadFinished calls initListViewData, which builds an AsyncItemAdapter from one Item per
 * object, wires the click and scroll listeners, and then calls the subclass's init(View). There
 * are two ways to add more: offset/count paging through reloadData, and a cursor-driven
 * LoadPartStationsTask that calls getObjects(true) off the UI thread and appends mBufferedItemList
 * afterwards. Clicks look up mObjects by list position, so mObjects and the adapter items must
 * stay in the same order.
 */
package fm.soundtracker.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.immutables.DataType;
import fm.soundtracker.ui.AsyncItemAdapter;
import fm.soundtracker.util.SoundTrackerCursor;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class AmazonAbsListFragment<T> extends AmazonBaseFragment implements LoaderManager.LoaderCallbacks<List<T>> {
    /**
     * Static, so it is shared by every instance of every subclass. The LoadPartStationsTask
     * constructors set it and finishListUpdate clears it, and while it is set addMoreItems starts
     * no new task.
     */
    protected static boolean isInProgress = false;
    protected ItemAdapter mListItemAdapter;
    /**
     * When true, finishListUpdate reports one item fewer than mObjects holds.
     */
    protected boolean isEmptyItemInList = false;
    protected Friend mOwner;
    private AbsListView mListView;
    private View mRoot;
    /**
     * Replaced outright by initData with the loader's list, which must therefore be an ArrayList
     * (or null) for the cast there to succeed.
     */
    protected ArrayList<T> mObjects = new ArrayList<>();
    /**
     * init(boolean) switches both cursors to history mode before each reload.
     */
    protected SoundTrackerCursor mStationsCursor = new SoundTrackerCursor(40);
    protected SoundTrackerCursor mFriendsCursor = new SoundTrackerCursor(40);
    protected boolean mForceUpdate = false;
    protected boolean isUpdatedList = false;
    /**
     * Staging list for the cursor-driven load. onPostExecute copies it into the adapter and
     * mObjects, and finishListUpdate empties it.
     */
    protected ArrayList<T> mBufferedItemList = new ArrayList<>();
    protected int mListAvailableSize = 0;
    protected int mThumbnailItemLayout = R.layout.ext_thumbnail_item_view;

    protected boolean isUser = false;
    public DataType currentDataType = DataType.STATION;
    protected boolean isLitPrepared = false;
    protected static final int PAGING_COUNT = 8;
    private int offset = 0;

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

    /**
     * Page size for offset paging, 8 by default.
     */
    private int count = PAGING_COUNT;
    /**
     * AmazonCustomScrollListener loads more only while this is true and isListFinished is false.
     */
    private boolean isPagingEnabled = false;
    /**
     * Latch that the scroll listener sets when it starts a reload, so that only one reload starts
     * per arrival at the bottom.
     */
    protected boolean dataReloaded = false;
    protected boolean isListFinished = false;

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

    protected abstract Item getListItem(T t);

    protected abstract int getListLayoutId();

    protected abstract void onItemClickListener(T t, int position);

    protected abstract ArrayList<T> getObjects(boolean needUpdate);

    protected abstract ArrayList<T> getObjects(boolean forceUpdate, int offset, int count);

    protected abstract void init(View view);

    /**
     * Called after a page has been appended to mObjects, so the adapter redraws.
     */
    protected void afterReloadData() {
        mListItemAdapter.notifyDataSetChanged();
    }

    ;

    /**
     * The offset is advanced before fetching, so the first call after resetOffset asks for the
     * second page: with offset 0 and count 8, the offset becomes 8 and getObjects(false, 8, 8) is
     * called. The new items go only into mObjects; the adapter is not touched here.
     */
    protected void reloadData() {
        setOffset(getOffset() + getCount());
        final ArrayList<T> newItems = getObjects(false, getOffset(), getCount());
        addObjects(newItems);
    }

    ;

    protected boolean isUpdated = false;

    /**
     * Adds items to the adapter only, leaving mObjects and notification to the caller.
     */
    protected void refreshList(ArrayList<T> items) {
        for (T i : items) {
            mListItemAdapter.add(getItem(i));
        }
    }

    protected void checkUserContext() {
        // Null arguments give false here, and the owner comparison then decides.
        isUser = getArguments() != null && getArguments().getBoolean("user");
        if (!isUser) {
            isUser = (mOwner != null) && mOwner.equals(getUser());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is also the id that AmazonBaseFragment.onPause destroys.
        getLoaderManager().initLoader(0, null, this);
    }

    public void clearItemBuffer() {
        // Assigns a new list instead of clearing the old one, so anyone still holding the old
        // reference keeps its contents.
        mBufferedItemList = new ArrayList<>();
    }

    public AbsListView getListView() {
        return mListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRootView(inflater.inflate(getLayoutId(), container, false));
        // The list view is looked up inside the root inflated from the subclass's layout, so that
        // layout must contain a view with getAbsListViewId() of type AbsListView.
        setAbsListView((AbsListView) getRoot().findViewById(getAbsListViewId()));
        return mRoot;
    }

    protected int getAbsListViewId() {
        return R.id.list;
    }

    public void init(boolean forceUpdateData, boolean forceUpdateView) {
        init(forceUpdateData);
        if (forceUpdateView) {
            init(mRoot);
        }
    }

    /**
     * mForceUpdate is read by onCreateLoader when restartLoader builds a new AmazonInitTask. If
     * restartLoader throws IllegalStateException, the reload is silently skipped.
     */
    public void init(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
        isUpdated = true;
        try {
            mStationsCursor.useHistory(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            mFriendsCursor.useHistory(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            getLoaderManager().restartLoader(0, null, this);
        } catch (IllegalStateException e) {

        }
    }


    @Override
    public void onStop() {
        super.onStop();

    }

    protected Item getItem(T t) {
        return getListItem(t);
    }

    protected int getLayoutId() {
        return getListLayoutId();
    }

    /**
     * Builds one Item per object. UNSPECIFIED selects the constructor without a data type; any
     * other value is passed to the adapter.
     */
    protected ItemAdapter initItemAdapter(List<T> objects) {
        ArrayList<Item> items = new ArrayList<>();
        createItems(objects, items);
        if (currentDataType.equals(DataType.UNSPECIFIED)) {
            return new AsyncItemAdapter(getApplicationContext(), 0, items);
        } else {
            return new AsyncItemAdapter(getApplicationContext(), 0, items, currentDataType);
        }
    }


    protected void createItems(List<T> objects, ArrayList<Item> items) {
        // A null list yields an empty adapter rather than an exception.
        if (objects != null) {
            for (T t : objects) {
                Item item = getItem(t);
                items.add(item);
            }
        }
    }

    /**
     * Synchronized on the fragment, and it updates both lists at the same index on the calling
     * thread. Only the redraw is posted to the UI thread.
     */
    protected synchronized void addItem(final T t) {
        mObjects.add(t);
        mListItemAdapter.add(getItem(t));

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListItemAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * mObjects shrinks at once, while the adapter item at the same position is removed in the
     * posted runnable; the two match again once it runs.
     */
    protected void removeItem(final int position) {
        mObjects.remove(position);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListItemAdapter.remove((Item) mListItemAdapter.getItem(position));
                mListItemAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Both setObjects and addObjects change only mObjects; the adapter must be updated separately.
     */
    protected void setObjects(ArrayList<T> items) {
        mObjects.clear();
        mObjects.addAll(items);
    }

    protected void addObjects(ArrayList<T> items) {
        mObjects.addAll(items);
    }

    @Override
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        // Shows the spinner and clears isLitPrepared until onLoadFinished has built the list.
        showProgressView();
        isLitPrepared = false;
        return new AmazonInitTask<>(getActivity(), mForceUpdate, this);
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> data) {
        initListViewData(data);
        isLitPrepared = true;
    }

    /**
     * The order matters: initData must create the adapter and listeners before the subclass's
     * init(View) runs, and focus is requested last, once the adapter is in place.
     */
    protected void initListViewData(List<T> data) {
        hideProgressView();
        initData(data);
        registerForContextMenu(mListView);
        init(mRoot);
        mListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mListView.requestFocus();
    }

    protected void initData(List<T> data) {
        mObjects = (ArrayList<T>) data;
        mListItemAdapter = initItemAdapter(data);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size guard skips clicks while mObjects is empty. Otherwise position indexes
                // mObjects directly.
                if (mObjects.size() > 0) {
                    onItemClickListener(mObjects.get(position), position);
                }
            }
        });
        mListView.setAdapter(mListItemAdapter);
        // Both scroll listener instances check and set the same dataReloaded latch on this
        // fragment, so once one starts a reload the other does not start another until the latch
        // resets.
        mListView.setOnScrollListener(new AmazonCustomScrollListener(this));
        AQuery aq = getAquery();

        aq.id(mListView).scrolled(new AmazonCustomScrollListener(this));
    }

    /**
     * Reinstalls the same position-to-mObjects click handler that initData sets up.
     */
    protected void updateOnItemClickListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mObjects.size() > 0) {
                    onItemClickListener(mObjects.get(position), position);
                }
            }
        });
    }


    @Override
    public void onLoaderReset(Loader<List<T>> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        // Inflates the refresh item only when the menu lacks it and the host is not
        // SoundTrackerRootActivity, so the item is not added twice.
        if (menuItem == null && !(getActivity() instanceof SoundTrackerRootActivity)) {
            inflater.inflate(R.menu.menu_refresh, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Records the action bar as the trigger, then forces a data reload through init(true).
            lastMotionEvent = ActionEvent.ACTION_BAR;
            init(true);
        }
        return super.onOptionsItemSelected(item);
    }

    protected View getRoot() {
        return mRoot;
    }

    protected void setAbsListView(AbsListView absList) {
        mListView = absList;
    }

    protected void setRootView(View rootView) {
        mRoot = rootView;
    }

    protected void updateCountOfLoadedItems(final int targetViewID, final int count) {
        // Does nothing when the fragment is not visible. A missing or non-TextView target inside
        // the runnable is caught and printed.
        if (mBufferedItemList == null || !isVisible()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView txtToAdd = ((TextView) getView().findViewById(targetViewID));
                    txtToAdd.setText(String.valueOf(count));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void updateCountOfItems(final int targetViewID, final int value,
                                      final int targetLabelViewID, final int labelResource) {
        // Same guard as updateCountOfLoadedItems; both the number and the label text are set on
        // the UI thread.
        if (mBufferedItemList == null || !isVisible()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView txtToAdd = ((TextView) getView().findViewById(targetViewID));
                    txtToAdd.setText(String.valueOf(value));

                    TextView txtLabelToAdd = ((TextView) getView().findViewById(targetLabelViewID));
                    txtLabelToAdd.setText(getString(labelResource));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void addMoreItems(SoundTrackerCursor soundTrackerCursor, int targetViewID) {
        Log.d("Add more items ", soundTrackerCursor.isExists() + " " + !isInProgress);
        // isInProgress is set in the task constructor before execute, so a second call right after
        // this one already sees it and starts nothing.
        if (soundTrackerCursor.isExists() && !isInProgress) {
            new LoadPartStationsTask(targetViewID).execute();

        }
    }

    protected void addMoreItems(SoundTrackerCursor soundTrackerCursor) {
        Log.d("Add more items without targetViewID ", soundTrackerCursor.isExists() + " " + !isInProgress);
        if (soundTrackerCursor.isExists() && !isInProgress) {
            new LoadPartStationsTask().execute();
        }
    }

    /**
     * If the buffer got fewer items than the cursor's current bound asks for, the cursor is
     * advanced and told that no more exist, with the received size. Otherwise, if more exist and
     * the cursor is not in history mode, it just advances. For example, a bound count of 40 with
     * 25 buffered items takes the first branch. Both branches set isUpdatedList, so onPostExecute
     * appends the buffer.
     */
    protected void checkNextPartOfItems(SoundTrackerCursor soundTrackerCursor) {
        if (mBufferedItemList != null) {
            if (mBufferedItemList.size() < soundTrackerCursor.getCurrentBound().getCount()) {
                soundTrackerCursor.next();
                soundTrackerCursor.setExists(false, mBufferedItemList.size());
                isUpdatedList = true;
            }
        }

        if (soundTrackerCursor.isExists() && !soundTrackerCursor.isHistory()) {
            soundTrackerCursor.next();
            isUpdatedList = true;
        }
    }

    /**
     * Same as the buffered version, but it measures a caller-supplied station list, which must not
     * be null.
     */
    protected void checkNextPartOfItems(SoundTrackerCursor soundTrackerCursor, ArrayList<Station> results) {
        if (results.size() < soundTrackerCursor.getCurrentBound().getCount()) {
            soundTrackerCursor.next();
            soundTrackerCursor.setExists(false, results.size());
            isUpdatedList = true;
        }
        if (soundTrackerCursor.isExists() && !soundTrackerCursor.isHistory()) {
            soundTrackerCursor.next();
            isUpdatedList = true;
        }
    }

    protected class LoadPartStationsTask extends AsyncTask<Void, Void, Void> {

        /**
         * -1 means no count view is updated when the load finishes.
         */
        private int mTargetViewID = -1;

        private LoadPartStationsTask() {
            isInProgress = true;
        }

        private LoadPartStationsTask(int targetViewID) {
            mTargetViewID = targetViewID;
            isInProgress = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("getObjects", "");
            // The return value is ignored; onPostExecute works only from mBufferedItemList and
            // isUpdatedList.
            getObjects(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Without isUpdatedList nothing is appended, and only the flags and buffer are reset.
            if (isUpdatedList) {
                if (mBufferedItemList != null && mBufferedItemList.size() == 0) {
                    finishListUpdate();
                    return;
                }

                // Items go into the adapter and mObjects in the same order, which keeps click
                // positions aligned.
                for (T t : mBufferedItemList) {
                    Item item = getItem(t);
                    mListItemAdapter.add(item);
                }
                try {
                    mObjects.addAll(new ArrayList<>(mBufferedItemList));
                } catch (NullPointerException e) {
                    // mObjects is null when the loader gave null to initData; a fresh list then
                    // receives the buffer.
                    mObjects = new ArrayList<>();
                    mObjects.addAll(mBufferedItemList);
                }
                mListItemAdapter.notifyDataSetChanged();
                registerForContextMenu(mListView);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mObjects.size() > 0) {
                            onItemClickListener(mObjects.get(position), position);
                        }
                    }
                });
                mListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                mListView.requestFocus();
            }
            finishListUpdate();
        }

        /**
         * Clears the buffer and both flags so the next addMoreItems can start. With 17 objects and
         * isEmptyItemInList set, the count view shows 16.
         */
        private void finishListUpdate() {
            assert mBufferedItemList != null;
            mBufferedItemList.clear();
            isInProgress = false;
            isUpdatedList = false;
            int countOfItems = mObjects.size();
            if (isEmptyItemInList) {
                countOfItems--;
            }
            if (mTargetViewID != -1) {
                updateCountOfLoadedItems(mTargetViewID, countOfItems);
            }
        }
    }
}
