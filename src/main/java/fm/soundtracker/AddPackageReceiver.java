/*
 * Logs a debug line for every broadcast it receives and never reads the intent's contents.
 */
package fm.soundtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AddPackageReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("Soundtracker", "Package added");
	}
}
