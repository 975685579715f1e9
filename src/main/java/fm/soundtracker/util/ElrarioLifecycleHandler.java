package fm.soundtracker.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elrario.sdk.ElrarioSDK;

/**
 * Creates the Elrario SDK with the first activity and forwards the activities' resume and pause
 * to it. Below API 14 there are no lifecycle callbacks: the app calls initElrario itself and the
 * activities forward their resume and pause.
 */
public class ElrarioLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	public static void initElrario(Context context) {
		ElrarioSDK.initialize(context);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		initElrario(activity.getApplicationContext());
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		ElrarioSDK.getInstance().onResume();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		ElrarioSDK.getInstance().onPause();
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
