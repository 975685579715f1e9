package fm.soundtracker.fragments;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerBaseActivity;
import fm.soundtracker.data.DataContainer;
import fm.soundtracker.data.DataContainerBeta;
import fm.soundtracker.data.Friend;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

/**
 * Base for the app's fragments. It turns on the options menu and offers fragment transactions, the
 * progress bar, the action bar title and boolean preferences.
 */
public abstract class
        AmazonBaseFragment extends Fragment implements SoundTrackerBaseActivity.Callbacks {
    static boolean isLandscape = false;
    public String title;

    public enum ActionEvent {SLIDE_UP, ACTION_BAR, EMPTY};
    public ActionEvent lastMotionEvent = ActionEvent.EMPTY;

    protected ProgressDialog mProgressDialog;
    protected Activity mActivity;
    protected AQuery mAquery;

    @Override
    public void onAttach(Activity activity) {
        // mActivity is set before super.onAttach and becomes null in onDetach. Anything using it,
        // such as updateUserInfo, must run only while attached.
        mActivity = activity;
        super.onAttach(activity);
    }


    @Override
    public void onBackPressedCallback() {

    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    public Friend getUser() {
        return UIFacade.getUser();
    }

    public void updateUserInfo(Friend user) {
        ((SoundTrackerApplication) mActivity.getApplication()).updateUserInfo(user);
        UIFacade.setUser(user);
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Loader 0 is destroyed on every pause. A list subclass gets fresh data only from a later
        // init(...) call or a new onActivityCreated.
        getLoaderManager().destroyLoader(0);
    }

    public AQuery getAquery() {
        // Created lazily and bound to the activity that is current at the first call.
        if (mAquery == null) {
            mAquery = new AQuery(getActivity());
        }

        return mAquery;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getActionBar may return null here. The base hook ignores its argument, and subclasses
        // that override it must handle null.
        initActionBar(getActivity().getActionBar());
    }

    protected void showProgressView() {
        // Before onCreateView, or when the layout lacks progressBar1, the NullPointerException is
        // only logged.
        try {
            getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    protected void hideProgressView() {
        try {
            getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    protected boolean isProgressViewVisible() {
        // Unlike show and hide, this has no guard. It needs the view and progressBar1 to exist.
        return getView().findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE;
    }

    protected void initActionBar(ActionBar actionBar) {
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public DataContainer getDataContainer() {
        return SoundTrackerApplication.getDataContainer();
    }

    public DataContainerBeta getDataContainerBeta() {
        return SoundTrackerApplication.getDataContainerBeta();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void replace(AmazonBaseFragment fragment, String tag) {
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        // The tag names the back stack entry only. The fragment itself is added without a tag.
        ft.addToBackStack(tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    public boolean isStationActive() {
        return getService() != null && getService().getStation() != null;
    }

    public SoundTrackerMusicService getService() {
        return SoundTrackerMusicService.getInstance();
    }

    public void setActionBarTitle(final String title) {
        // Skipped while the fragment is hidden or detached. An IllegalStateException from the
        // action bar is ignored.
        if (!isVisible() || isDetached()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getActivity().getActionBar().setTitle(title);
                } catch (IllegalStateException e) {
                }
            }
        });
    }

    /**
     * Hide current Fragment (if {@code saveToStack} parameter is true, this fragment will be added to Stack )
     * and show new Fragment.
     * Set custom animations 'fade_in', 'fade_out', 'slide_in_left', 'slide_out_right'
     *
     * @param newFrgmt    new top Fragment
     * @param saveToStack boolean (if {@code true} fragment saves to stack) optional
     * @param tag         id for fragment transaction optional
     */
    public void showTopFragment(AmazonBaseFragment newFrgmt, boolean saveToStack, String tag) {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, newFrgmt, tag);
        if (saveToStack) fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * Hide current Fragment (if {@code saveToStack} parameter is true, this fragment will be added to Stack )
     * and show new Fragment in the given container.
     * Set custom animations 'fade_in', 'fade_out', 'slide_in_left', 'slide_out_right'
     *
     * @param newFrgmt        new top Fragment
     * @param customAnimLayId id of the container view the fragment is placed in
     * @param saveToStack     boolean (if {@code true} fragment saves to stack) optional
     * @param tag             id for fragment transaction optional
     */
    public void showTopFragment(AmazonBaseFragment newFrgmt, int customAnimLayId, boolean saveToStack, String tag) {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(customAnimLayId, newFrgmt, tag);
        if (saveToStack) fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * Replace current Fragment
     * and set new Fragment.
     *
     * @param ft      FragmentTransaction
     * @param newFrgmt    new top Fragment
     * @param saveToStack boolean (if {@code true} fragment saves to stack) optional
     * @param tag         id for fragment transaction optional
     */
    public final void replaceTopFragment(FragmentTransaction ft, Fragment newFrgmt, boolean saveToStack, String tag) {
        try {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            ft.replace(R.id.content_frame, newFrgmt, tag);
            if (saveToStack) ft.addToBackStack(tag);
            // commit throws IllegalStateException after the activity has saved its state. The
            // transaction is then dropped without notice.
            ft.commit();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Replace current Fragment (if {@code saveToStack} parameter is true, this fragment will be added to Stack )
     * and set new Fragment.
     *
     * @param newFrgmt    new top Fragment
     * @param saveToStack boolean (if {@code true} fragment saves to stack) optional
     * @param tag         id for fragment transaction optional
     */
    public final void replaceTopFragment(Fragment newFrgmt, boolean saveToStack, String tag) {
        try {
            // getFragmentManager returns null when the fragment is detached. The resulting
            // exception is caught and only logged.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            replaceTopFragment(ft, newFrgmt, saveToStack, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For new API's(>= HONEYCOMB) you can use a new executor method to execute AsycnTasks using multiple threads
     * instead of previously only executing on a single thread.
     *
     * @param task AsyncTask
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On the thread pool several tasks can run at once, so tasks started this way must not
            // depend on each other's order.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    private FragmentTransaction removeDialogFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev).commit();
        }
        return ft;
    }

    protected boolean getKeyValue(String key) {
        // Mode 0 is Context.MODE_PRIVATE. A key that was never stored reads as false.
        SharedPreferences pref = getActivity().getSharedPreferences("SoundTracker", 0);
        return pref.getBoolean(key, false);
    }

    protected void setKeyValue(String key, boolean isSet) {
        SharedPreferences pref = getActivity().getSharedPreferences("SoundTracker", 0);
        // commit writes synchronously on the calling thread.
        pref.edit().putBoolean(key, isSet).commit();
    }
}
