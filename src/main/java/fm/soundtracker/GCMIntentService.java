/*
 * Receives GCM callbacks and passes them on. Registration and unregistration ids go to
 * NotificationsServerUtilities so the server can record or remove the device, and incoming
 * messages go to NotificationsCommonUtilities.handleMessage. Deleted-message and error callbacks
 * only log, or do nothing.
 */
package fm.soundtracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.notifications.NotificationsServerUtilities;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The string given to the base class is the sender id that registration is made under.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GCMIntentService", "GCMIntentService onRegistrationError");
		NotificationsServerUtilities.registerGCM(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("GCMIntentService", "GCMIntentService onUnregistered");
		NotificationsServerUtilities.unregisterGCM(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("GCMIntentService", "GCMIntentService onMessage");
		NotificationsCommonUtilities.handleMessage(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d("GCMIntentService", "GCMIntentService onError");

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// Uses the base class decision on whether to retry after a recoverable error.
		return super.onRecoverableError(context, errorId);
	}
}
