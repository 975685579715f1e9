/*
 * Fetches suggested friends from contacts for the first Activity passed to execute on a background
 * thread and returns them as the task result.
 */
package fm.soundtracker.util;

import android.app.Activity;
import android.os.AsyncTask;

import fm.soundtracker.data.Friend;

import java.util.ArrayList;

public class SuggestedFromContactsFriendsAsyncTask extends AsyncTask<Activity, Integer, ArrayList<Friend>> {


	@Override
	protected ArrayList<Friend> doInBackground(Activity... params) {		
		return FriendsFinderUtil.getSuggestedFriendsFromContacts(params[0]);
	}

}
