/*
 * Holds app-wide UI state in static fields: the signed-in user, the selected artist, friend and
 * place, station-creation data, a capped list of played songs and the station chosen for comments.
 * It also signs out of Facebook, Twitter and Google+, stores Facebook and Twitter friend ids in
 * the "SoundTracker" shared preferences as bracketed comma lists, and reads the screen size class
 * from the configuration. Current-station calls go through the SoundTrackerMusicService singleton.
 * None of the state is synchronized.
 */
package fm.soundtracker.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.auth.TwitterHandle;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.CreateStationData;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.GeoPoint;
import fm.soundtracker.data.Place;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.services.SoundTrackerMusicService;

import java.util.Arrays;
import java.util.LinkedList;

public class UIFacade
{
	/**
	 * These match the Configuration SCREENLAYOUT_SIZE values that screenSize returns, for use as
	 * the size argument of equalsSize.
	 */
	public static final int SMALL = 1;
	public static final int NARMAL = 2;
	public static final int LARGE = 3;
	public static final int XLARGE = 4;

	public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final int HISTORY_SIZE = 30;

	public static AppSettings.Account registrationType = null;

	public static GeoPoint userLocation = new GeoPoint();
	public static String foursquareAccessToken;

	public static enum ScreenSize
	{
		SMALL, NORMAL, LARGE, XLARGE
	}

	static Artist sArtist;

	static Friend sFriend;

	private static CreateStationData createStationData = new CreateStationData();

	public static Station stationForComments = null;

	private static LinkedList<Song> history = new LinkedList<Song>();

	public static void setUser(Friend user)
	{
		UIFacade.user = user;
	}

	public static Friend getUser()
	{
		return user;
	}

	private static Friend user;

	public static void tagStation(boolean tag)
	{
		Station station = getStation();
		if (station != null)
		{
			station.setTagged(tag);
		}
		
	}

	private static Place place;

	public static Place getPlace()
	{
		return place;
	}

	public static void setPlace(Place place)
	{
		UIFacade.place = place;
	}

	/**
	 * Recreates an empty CreateStationData after a null was set, so callers never receive null.
	 */
	public static CreateStationData getCreateStationData()
	{
		if (createStationData == null)
		{
			createStationData = new CreateStationData();
		}
		return createStationData;
	}

	public static void setCreateStationData(CreateStationData createStationData)
	{
		UIFacade.createStationData = createStationData;
	}

	public static TwitterHandle twitterhandle;

	/**
	 * Prefers the handle set by a Twitter login in this process and falls back to
	 * TwitterHandle.getInstance with the application context.
	 */
	public static TwitterHandle getTwitterHandle()
	{
		return twitterhandle != null ? twitterhandle : TwitterHandle.getInstance(SoundTrackerApplication.getStAppContext());
	}

	public static void facebookLogout()
	{
		Session currsession = Session.getActiveSession();
		if (currsession != null)
		{
			currsession.closeAndClearTokenInformation();
		}

		Session.setActiveSession(null);
	}

	public static void twitterLogout(Context context)
	{
		// Revokes through whichever handle getTwitterHandle returns, then clears the static field
		// so the next call falls back to getInstance.
		if (getTwitterHandle() != null)
		{
			getTwitterHandle().unauth(context);
			twitterhandle = null;
		}
	}

	public static void googlePlusLogout(Context context)
	{
		try
		{
			// The one-element array lets the connect callback reach the client that is built after
			// it; on connect the default account is cleared and the client disconnected. Any
			// exception while building or connecting is printed and ignored.
			final PlusClient[] clientHolder = new PlusClient[1];
			PlusClient mPlusClient = new PlusClient.Builder(context, new GooglePlayServicesClient.ConnectionCallbacks() {

				@Override
				public void onDisconnected()
				{}

				@Override
				public void onConnected(Bundle connectionHint)
				{
					clientHolder[0].clearDefaultAccount();
					clientHolder[0].disconnect();
				}
			}, new GooglePlayServicesClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result)
				{}
			}).build();

			clientHolder[0] = mPlusClient;
			mPlusClient.connect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static Artist getArtist()
	{
		return sArtist;
	}

	public static void setArtist(Artist artist)
	{
		sArtist = artist;
	}

	public static void addSongToHistory(Song song)
	{
		// Drops the oldest song before adding, but only when more than HISTORY_SIZE are held. With
		// 30 songs the add makes 31; with 31, one is removed and one added, so the list stays at
		// 31.
		if (UIFacade.history.size() > HISTORY_SIZE)
		{
			UIFacade.history.poll();
		}
		UIFacade.history.addLast(song);
	}

	/**
	 * Returns the live list, so changes made by callers alter the history itself.
	 */
	public static LinkedList<Song> getHistory()
	{
		return history;
	}

	public static void clearHistory()
	{
		UIFacade.history.clear();
	}

	public static void deleteHistorySong(int position)
	{
		UIFacade.history.remove(position);
	}

	/**
	 * The getter and setter use sStationForComments, not the public stationForComments field.
	 */
	public static Station getStationForComments()
	{
		return sStationForComments;
	}

	public static void setStationForComments(Station station)
	{
		// A null station is ignored, so the previous station stays selected.
		if (station != null)
		{
			if (station != null && station.getName() != null)
			{
				Log.d("Station for comments", station.getName());
			}

			sStationForComments = station;
		}
	}

	/**
	 * Clears only the selected friend; all other state is kept.
	 */
	public static void clear()
	{
		sFriend = null;
	}

	public static Friend getFriend()
	{
		return sFriend;
	}

	public static void setFriend(Friend friend)
	{
		sFriend = friend;
	}

	static Station sStationForComments;

	public static SoundTrackerMusicService getMusicService()
	{
		return SoundTrackerMusicService.getInstance();
	}

	public static boolean isBroadcast()
	{
		return false;
	}

	public static void setStation(Station station)
	{
		getMusicService().setStation(station);

	}

	public static Station getStation()
	{
		// Returns null when the music service singleton is not available.
		return getMusicService() != null ? getMusicService().getStation() : null;
	}

	/**
	 * Reverses setFbFriendsUids, so a stored "[a, b]" becomes {"a", "b"}. When nothing is stored,
	 * the null string throws and an empty array is returned; a stored empty array reads back as
	 * one empty string.
	 */
	public static String[] getFbFriendsUids(Context context)
	{
		String[] result = null;
		try
		{
			SharedPreferences sp = context.getSharedPreferences("SoundTracker", 0);
			String[] friendList = sp.getString("facebook_friends_uids", null).replace("[", "").replace("]", "").split(", ");
			result = friendList;

		}
		catch (Exception ex)
		{
			result = new String[0];
		}
		return result;
	}

	public static void setFbFriendsUids(Context context, String[] fbFriendsUids)
	{
		// A null context skips the write; commit saves synchronously.
		if (context != null)
		{
			SharedPreferences mPrefs = context.getSharedPreferences("SoundTracker", 0);
			SharedPreferences.Editor mEditor = mPrefs.edit();
			mEditor.putString("facebook_friends_uids", Arrays.toString(fbFriendsUids));
			mEditor.commit();
		}
	}

	/**
	 * Same format and fallback as getFbFriendsUids, under the twitter_friends_uids key.
	 */
	public static String[] getTwFriendsUids(Context context)
	{
		String[] result = null;
		try
		{
			SharedPreferences sp = context.getSharedPreferences("SoundTracker", 0);
			String[] friendList = sp.getString("twitter_friends_uids", null).replace("[", "").replace("]", "").split(", ");
			result = friendList;
		}
		catch (Exception ex)
		{
			result = new String[0];
		}
		return result;
	}

	public static void setTwFriendsUids(Context context, String[] twFriendsUids)
	{
		if (context != null)
		{
			SharedPreferences mPrefs = context.getSharedPreferences("SoundTracker", 0);
			SharedPreferences.Editor mEditor = mPrefs.edit();
			mEditor.putString("twitter_friends_uids", Arrays.toString(twFriendsUids));
			mEditor.commit();
		}
	}

	public static final int screenSize(Context context)
	{
		// Masks the layout bits down to the size class: 1 for small up to 4 for extra large,
		// matching SMALL to XLARGE, and 0 when undefined.
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayout;
	}

	public static final boolean equalsSize(Context context, int size, boolean more)
	{
		int xWebView = screenSize(context);

		// With more set, the check is "at least size": a large screen (3) passes for LARGE and
		// NARMAL but not XLARGE. Without it, only an exact match passes.
		if (more) { return xWebView >= size; }
		return xWebView == size;
	}
}
