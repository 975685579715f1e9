/*
 * Base for the app's fragments. It requires an ActionBarActivity host, kept in mActivity from
 * onAttach until onDetach, and most helpers reach the activity through it. It provides user lookup
 * with an application fallback, a context with several fallbacks, fragment replacement in
 * content_frame with or without a back-stack entry, and showing or hiding a progress view. It also
 * runs AsyncTasks on the thread pool, shows the sign-in dialog, and reads or writes boolean shared
 * preferences. The "now playing" menu item is shown, and opens the player, only when the music
 * service has both a station and a current song.
 */
package fm.soundtracker.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import fm.soundtracker.util.Navigator;

import java.io.Serializable;

public abstract class BaseFragment extends Fragment implements SoundTrackerBaseActivity.Callbacks, Serializable{

	private static final long serialVersionUID = -290666500638600703L;
	protected AQuery mAquery;
    protected ProgressDialog mProgressDialog;
	protected ActionBarActivity mActivity = null;
	static boolean isTabletLandscape = false;
	
	public String title;

	public ActionEvent lastMotionEvent = ActionEvent.EMPTY;
	public enum ActionEvent{
		SLIDE_UP,
		ACTION_BAR,
		EMPTY
	}

	@Override
	public void onBackPressedCallback() {
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		// A host of any other type is rejected before super.onAttach runs. getActionBarActivity()
		// is therefore non-null only between attach and detach.
		if(activity instanceof ActionBarActivity)
			mActivity = (ActionBarActivity) activity;
		else
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a ActionBarActivity.");

		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}
	public Friend getUser() {
		Friend usr = null;
		// UIFacade's user takes priority. Otherwise the user comes from the application, and an
		// exception there, such as a null activity after detach, is caught and yields null.
		if (UIFacade.getUser() != null) {
			usr = UIFacade.getUser();
		} else {
			try {
				usr = ((SoundTrackerApplication) getActionBarActivity()
						.getApplication()).getUser_2();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return usr;
	}

	public void updateUserInfo(Friend user) {
		// After detach mActivity is null; the NullPointerException triggers a retry through
		// getActivity(). UIFacade is updated even when both attempts fail.
		try {
			((SoundTrackerApplication)mActivity.getApplication()).updateUserInfo(user);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				((SoundTrackerApplication)getActivity().getApplication()).updateUserInfo(user);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
		UIFacade.setUser(user);
	}

	public Context getApplicationContext() {
		// Tries, in order, the host's application context, then getActivity(), then the static
		// application context, so callers get a context even while detached.
		Context context = null;
		if (getActionBarActivity() != null) {
			context = getActionBarActivity().getApplicationContext();
		}
		if (context == null)
			context = getActivity();
		if (context == null)
			context = SoundTrackerApplication.getStAppContext();
		return context;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Loader id 0 is destroyed on every pause.
        getLoaderManager().destroyLoader(0);
    }

	public AQuery getAquery() {
		// Created lazily on first call with the host activity, then reused.
		if (mAquery == null) {
			mAquery = new AQuery(getActionBarActivity());
		}
		return mAquery;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// initActionBar is an empty hook that subclasses override. It runs after attach, so the
		// support action bar is reachable here.
		initActionBar(getActionBarActivity().getSupportActionBar());
	}
	
	protected boolean isLandscape() {
		return getResources().getConfiguration().orientation  == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public DataContainer getDataContainer() {
		return SoundTrackerApplication.getDataContainer();
	}
	
	public DataContainerBeta getDataContainerBeta() {
		return SoundTrackerApplication.getDataContainerBeta();
	}
	
	/**
	 * Always adds a back-stack entry. Unlike replaceTopFragment, a commit failure here is not
	 * caught.
	 */
	protected void replace(BaseFragment newFragment, String backStackName) {
		FragmentManager fragmentManager = getActionBarActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content_frame, newFragment);
		transaction.addToBackStack(backStackName);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}
	

	/**
	 * Commits a new Fragment to be created and replaces the existing Fragment(s) on the screen. The transaction
	 * is committed in this method.
	 * @param fragment The Fragment that should be created to replace the existing Fragment(s).
	 * @param addToBackStack Pass true to add this transaction to the back stack.
	 * @param backStackName Only used if addToBackStack is true. Used to place this transaction back into a previous
	 * place in the back stack when popping. This can also be null.
	 */
	public final void replaceTopFragment(FragmentTransaction tr, Fragment fragment, boolean addToBackStack, String backStackName){
		try{
			tr.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			tr.replace(R.id.content_frame, fragment, backStackName);
			if(addToBackStack){
				// Add to the backStack and set the backStackName
				tr.addToBackStack(backStackName);
			}
			tr.commit();
		} catch(IllegalStateException e){
			// Ignore - can occur if Fragment transaction is initiated after onSaveInstanceState was called
		}
	}
	
	public final void replaceTopFragment(Fragment fragment, boolean addToBackStack, String backStackName) {
		// Uses getFragmentManager(), the manager holding this fragment, while showTopFragment uses
		// the activity's support manager. Any exception, including one from a detached fragment,
		// is only logged.
		try {
			FragmentTransaction tr = getFragmentManager().beginTransaction();
			replaceTopFragment(tr, fragment, addToBackStack, backStackName);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void showProgressView(){
		try {
			// getProgressBarId is the override point for layouts with a different progress view. A
			// null view throws, and the exception is caught.
			getView().findViewById(getProgressBarId()).setVisibility(View.VISIBLE);
		}catch(NullPointerException e ){
			//getView may be null
			e.printStackTrace();
		}
	}
	
	protected int getProgressBarId() {
		return R.id.progressBar1;
	}
	
	protected void hideProgressView() {
		try {
			getView().findViewById(getProgressBarId()).setVisibility(View.GONE);
		}catch(NullPointerException e ) {
			e.printStackTrace();
		}
	}
	
	protected boolean isProgressViewVisible() {
		// Needs a created view, because there is no null guard here as there is in show and hide.
		return getView().findViewById(getProgressBarId()).getVisibility() == View.VISIBLE ? true : false;
	}
	
	protected void initActionBar(ActionBar actionBar){
	}
	
	public boolean isStationActive() {
		return getService() != null && getService().getStation() != null? true : false;
	}
	
	public SoundTrackerMusicService getService() {
		return SoundTrackerMusicService.getInstance();
	}
	
	public void setActionBarTitle(final String title){
		// The title is set only while the fragment is visible and attached. Posting to the UI
		// thread lets background threads call this.
		if (isVisible() && !isDetached()){
			getActionBarActivity().runOnUiThread(new Runnable() {
				public void run() {
					try{
						getActionBarActivity().getSupportActionBar().setTitle(title);
					}catch(IllegalStateException e){
						// ignore.
					}
				}
			});
		}
	}


    public void showTopFragment(BaseFragment newFragment, boolean addToBackStack, String backStackName) {
        FragmentManager fragmentManager = getActionBarActivity()
                .getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();

        transaction.setCustomAnimations(
                android.R.anim.fade_in,android.R.anim.fade_out,
                android.R.anim.slide_in_left,android.R.anim.slide_out_right);

        transaction.replace(R.id.content_frame, newFragment, backStackName);
        if (addToBackStack) {
            // Add to the backStack and set the backStackName
            transaction.addToBackStack(backStackName);
        }
        transaction.commit();

    }

    /**
     * Same as the three-argument showTopFragment, but replaces the container given by frameResId
     * instead of content_frame.
     */
    public void showTopFragment(BaseFragment newFragment, int frameResId, boolean addToBackStack, String backStackName) {
        FragmentManager fragmentManager = getActionBarActivity()
                .getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();

        transaction.setCustomAnimations(
                android.R.anim.fade_in,android.R.anim.fade_out,
                android.R.anim.slide_in_left,android.R.anim.slide_out_right);

        transaction.replace(frameResId, newFragment, backStackName);
        if (addToBackStack) {
            // Add to the backStack and set the backStackName
            transaction.addToBackStack(backStackName);
        }
        transaction.commit();

    }
    
    @TargetApi(11)
	public <T>void executeTask(AsyncTask<T, ?, ?> task, T... params) {
		// From Honeycomb, AsyncTask.execute runs tasks one at a time on a shared queue.
		// executeOnExecutor with THREAD_POOL_EXECUTOR lets them run in parallel, and older
		// releases already run execute in a pool.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

    public void prepareAndShowSignInDialog() {
        prepareAndShowSignInDialog(getActivity());
    }

    public static void prepareAndShowSignInDialog(FragmentActivity act) {
        // Removes any fragment tagged "dialog" first, so the sign-in dialog, shown under the same
        // tag, never stacks on an earlier one.
        removeDialogFragment(act);

        // Create and show the dialog.
        SignInDialogFragment newFragment = SignInDialogFragment.newInstance();

        newFragment.show(act.getSupportFragmentManager(), "dialog");
    }

    static private FragmentTransaction removeDialogFragment(FragmentActivity act) {
        FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        Fragment prev = act.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev).commit();
        }
        return ft;
    }
    
	public ActionBarActivity getActionBarActivity() {
		return mActivity;
	}
	
	protected boolean getKeyValue(String key) {
		// Reads the private "SoundTracker" preferences file. It returns false for an unknown key
		// or when detached.
		if (getActionBarActivity() != null) {
			SharedPreferences pref =  getActionBarActivity().getSharedPreferences(
					"SoundTracker", Context.MODE_PRIVATE);
			boolean val = pref.getBoolean(key, false);
			return val;
		}
		return false;
	}
	
	protected void setKeyValue(String key, boolean value) {
		SharedPreferences pref =  getActionBarActivity().getSharedPreferences(
				"SoundTracker", Context.MODE_PRIVATE);

		// commit() writes synchronously. Unlike getKeyValue, this needs an attached host.
		pref.edit().putBoolean(key, value).commit();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The item is only ever made visible here, never hidden.
		if(isPlayerReady()){
			MenuItem nowPlaying = menu.findItem(R.id.menu_now_playing);
			if (nowPlaying != null) {
				nowPlaying.setVisible(true);
			}
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.menu_now_playing) {
			SoundTrackerMusicService service = UIFacade.getMusicService();
			// Applies the same readiness test as isPlayerReady before opening the player; either
			// way the result comes from super.
			if (service != null && service.getStation() != null && service.getCurrentSong() != null) {
				Navigator.showPlayer(getActionBarActivity(), false);
			}
		}	
		return super.onOptionsItemSelected(item);
	}
	
	private boolean isPlayerReady() {
		SoundTrackerMusicService ms = UIFacade.getMusicService();
		return ms != null && ms.getStation() != null && ms.getCurrentSong() != null ? true : false;
	}

}
