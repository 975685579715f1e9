package fm.soundtracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBar;
import android.support.v4.view.Menu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.util.ContactsUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;

/**
 * Searches users by e-mail and follows the first match when its row is tapped.
 */
public class FriendsInviteFragment extends BaseFragment {

	private ListView mList;
	private ArrayList<Friend> mUsersFound;
	
	@Override
	protected void initActionBar(ActionBar actionBar) {
		super.initActionBar(actionBar);
		actionBar.setTitle(getString(R.string.search_friends));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(),container,false);
	}
	
	protected int getLayoutId() {
		return R.layout.friend_search; 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mList = ((ListView)getView().findViewById(R.id.list));
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is ignored. At most one row is ever shown, and it holds
				// mUsersFound.get(0).
				new FollowFriendTask().execute();
			}
		});

		final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) getView().findViewById(R.id.mail);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_dropdown_item_1line, ContactsUtil.getAvailableEmailList(mActivity, 100));
				
		autoCompleteTextView.setAdapter(adapter);
		// Android treats a threshold of 0 or less as 1, so suggestions begin after one typed
		// character.
		autoCompleteTextView.setThreshold(0);
		autoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key code is checked, not the action, so both the press and the release
				// of Enter start a search.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					String mail = autoCompleteTextView.getText().toString();
					Log.i("Soundtracker mail", mail);
					new FindFriendTask().execute(mail);
				}
				// Returning false lets the view still handle the key as usual.
				return false;
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes the refresh item added by the parent menu.
		menu.removeItem(R.id.refresh);
	}
	
	public class FollowFriendTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActivity());
			return dao.addFriend(mUsersFound.get(0));
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				Toast.makeText(mActivity, R.string.friend_added, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class FindFriendTask extends AsyncTask<String, Void, ArrayList<Friend>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
			// Clears the old results so no row can be tapped while a search is running.
			mList.setAdapter(null);
		}

		@Override
		protected ArrayList<Friend> doInBackground(String... strings) {
			return SoundTrackerDAO.getInstance(mActivity).findUsers(strings[0]);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Friend> users) {
			// A null result leaves mUsersFound as it was, and the list stays empty.
			if(users != null) {
				super.onPostExecute(users);
				mUsersFound = users;
				if(users.size() > 0) {
					// Only the first user is shown, which matches the get(0) in FollowFriendTask.
					final String[] usersStrings = { users.get(0).getName() };
					mList.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, usersStrings));
				} else {
					Toast.makeText(mActivity, R.string.please_try_again, Toast.LENGTH_SHORT).show();
				}
			}
			// The progress indicator is hidden whatever the result.
			if (getView() != null) {
				getView().findViewById(R.id.progress).setVisibility(View.GONE);
			}
		}
	}
}
