package fm.soundtracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.notifications.NotificationsServerUtilities;
import fm.soundtracker.ui.PromocodeDialog;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

/**
 * The settings screen (R.xml.settings) over the "SoundTracker" preferences, with the promo code
 * and sign-out.
 */
public class SoundTrackerSettingsActivity extends PreferenceActivity {

	/**
	 * Stores the value the app uses for each setting not stored yet, so the screen shows it.
	 */
	public static void updateSettings(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		putIfMissing(prefs, editor, AppSettings.BROADCAST_STATIONS, true);
		putIfMissing(prefs, editor, AppSettings.SHARE_GEO, true);
		putIfMissing(prefs, editor, AppSettings.FACEBOOK_PUBLISH, false);
		putIfMissing(prefs, editor, AppSettings.FACEBOOK_PAGES_PUBLISH, false);
		putIfMissing(prefs, editor, AppSettings.AUTODISCOVERY, true);
		putIfMissing(prefs, editor, AppSettings.COLLECT_USER_DATA, true);
		editor.commit();
	}

	private static void putIfMissing(SharedPreferences prefs, SharedPreferences.Editor editor, String key, boolean value) {
		if (!prefs.contains(key)) {
			editor.putBoolean(key, value);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(AppSettings.PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GAUtil.sendSettings(getApplicationContext());
		AdWordsUtil.sendSettings(getApplicationContext());
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		String key = preference.getKey();
		if (AppSettings.BROADCAST_STATIONS.equals(key)) {
			GAUtil.broadcastStation(getApplicationContext(), ((CheckBoxPreference) preference).isChecked());
			FUtil.broadcastStations();
		} else if (AppSettings.SHARE_GEO.equals(key)) {
			GAUtil.shareGeolocation(getApplicationContext(), ((CheckBoxPreference) preference).isChecked());
			FUtil.shareGeolocation();
		} else if (AppSettings.COLLECT_USER_DATA.equals(key)) {
			FUtil.init(getApplicationContext());
		} else if ("promocode".equals(key)) {
			new PromocodeDialog(this, getSignedInUser()).show();
		}
		return super.onPreferenceTreeClick(screen, preference);
	}

	private Friend getSignedInUser() {
		return ((SoundTrackerApplication) getApplication()).getUser_2();
	}

	/**
	 * Used by the LogoutLayout preference for its button.
	 */
	public View.OnClickListener logoutClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LogoutTask().execute();
			}
		};
	}

	/**
	 * Signs out on the server and drops push, the social sessions, the stored account and the
	 * cached data, then starts the app afresh.
	 */
	private class LogoutTask extends ProgressAsyncTask<Void, Void, Void> {

		LogoutTask() {
			super(SoundTrackerSettingsActivity.this, true);
		}

		@Override
		protected String getText() {
			return getString(R.string.loading);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Context context = getApplicationContext();
			SoundTrackerDAO.getInstance(context).logoutUser();
			try {
				String gcmId = GCMRegistrar.getRegistrationId(context);
				if (!TextUtils.isEmpty(gcmId)) {
					NotificationsServerUtilities.unregisterGCM(context, gcmId);
				}
				if (NotificationsCommonUtilities.isAdmAvailable()) {
					String admId = new ADM(context).getRegistrationId();
					if (admId != null) {
						NotificationsServerUtilities.unregisterADM(context, admId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Context context = getApplicationContext();
			GAUtil.logout(context, getSignedInUser());
			FUtil.signOut(context);
			UIFacade.facebookLogout();
			UIFacade.twitterLogout(context);
			UIFacade.googlePlusLogout(context);
			AppSettings settings = new AppSettings(context);
			settings.clearSharedPreferences();
			settings.clearDataContainer();
			((SoundTrackerApplication) getApplication()).setUser(null);
			UIFacade.setUser(null);

			Intent intent = new Intent(context, SoundTrackerRootActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}
}
