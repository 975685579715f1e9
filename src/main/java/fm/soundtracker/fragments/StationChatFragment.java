/*
 * Chat screen for a station that reuses ChatFragment, with the station id as its chat id and the
 * comments layout for its list.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;

public class StationChatFragment extends ChatFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}

	public StationChatFragment(long stationId, Friend user)
	{
		setChatId(stationId);
		setUser(user);
	}

	public StationChatFragment()
	{
		super();
    }

	/**
	 * Supplies the list layout that ChatFragment asks for.
	 */
	@Override
	protected int getListLayoutId()
	{
		return R.layout.comments;
	}
}
