/*
 * Builds and shows the app's own share chooser for the playing song, and composes the share text.
 * sendShare checks that the music service has a station and a current song, lists the activities
 * that accept a plain-text ACTION_SEND through getResolveInfos, and passes them to share. share
 * wraps each one in an AppShortInfo, shows them in a list dialog, and hands the picked component
 * to ShareProviderTask. getSharedString builds the message from the song's title and artist plus a
 * shortened station link, taking the station id from UIFacade rather than from a parameter.
 * LoginTwitterTask registers a user in the background, then either opens the editable share dialog
 * or starts a given intent.
 */
package fm.soundtracker.social;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.tasks.ShareProviderTask;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.AuthUtils;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;
import java.util.List;

public class ShareTool {
	public static final String APP_PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
	public static final String APP_PACKAGE_NAME_FOURSQUARE = "com.joelapenna.foursquared";
	public static final String APP_PACKAGE_NAME_TWITTER = "com.twitter.android";

	/**
	 * Returns true when at least one installed activity resolves a plain-text ACTION_SEND intent.
	 */
	public static boolean isSharePossible(Context context)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(i, 0);
		return pkgAppsList.size()>0;
	}

	/**
	 * The annotation covers the themed Builder constructor, which the SDK check below reaches only
	 * on Honeycomb or later.
	 */
	@SuppressLint("NewApi")
	public static void share(final Context context, List<ResolveInfo> resInfo, final Song currentSong, final Station station){
		// Nothing is shown when no receiver was found or no song is playing, and the caller gets
		// no signal in that case.
		if (!resInfo.isEmpty() && currentSong != null)
		{
			final ArrayList<AppShortInfo> appShortInfo = new ArrayList<AppShortInfo>();
			for (ResolveInfo packageInfo : resInfo)
			{

				// A failure while loading one app's label or icon drops only that entry, so the
				// list can be shorter than resInfo and positions refer to appShortInfo.
				try {
					appShortInfo.add(new AppShortInfo(
							packageInfo.loadLabel(context.getPackageManager()).toString(),
							packageInfo.activityInfo.name,
							packageInfo.activityInfo.packageName,
							packageInfo.loadIcon(context.getPackageManager())));
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The adapter is backed by the same appShortInfo list that the click handler reads, so
			// a list position and a click index always name the same entry.
			ListAdapter adapter = new ArrayAdapter<AppShortInfo>(context, android.R.layout.select_dialog_item,android.R.id.text1, appShortInfo){
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1); 
					tv.setCompoundDrawablesWithIntrinsicBounds(appShortInfo.get(position).imageResource, 
							null, null, null);
					// Converts 5 dp to whole pixels, rounding to nearest: at density 2.0 this is
					// 5*2.0+0.5 = 10.5, truncated to 10, and at density 1.5 it is 8.0, giving 8.
					int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f); 
					tv.setCompoundDrawablePadding(dp5); 
					// The label is set explicitly because the adapter would otherwise show
					// AppShortInfo.toString(), which the class does not override.
					tv.setText(appShortInfo.get(position).appLabel);
					tv.setTextColor(context.getResources().getColor(R.color.dark_text));
					return v;
				}
			};

			getAppNamesArray(appShortInfo);

			AlertDialog.Builder alertDialogBuilder = null; 
			// The Holo light theme constructor needs API 11, so older devices use the
			// default-theme builder.
			if (Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.HONEYCOMB)
				alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			else
				alertDialogBuilder = new AlertDialog.Builder(context);

			alertDialogBuilder.setTitle(R.string.share);

			alertDialogBuilder.setAdapter(adapter,  new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					// item is the clicked position in appShortInfo, and the package and activity
					// name together form the explicit component the task targets.
					String appPackage = appShortInfo.get(item).packageName;
					String activityName = appShortInfo.get(item).activityName;
					ShareProviderTask shareProviderTask = new ShareProviderTask(context, station, currentSong, 
							new ComponentName(appPackage, activityName), activityName);
					shareProviderTask.execute();
				}

			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			// Gives the dialog the system-level TYPE_PHONE window type, so it is not tied to an
			// activity window.
			alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
			alertDialog.show();     
		}
	}

	/**
	 * Hands the text to the system chooser instead of the custom dialog, and returns false without
	 * starting anything when there is no song.
	 */
	private static boolean nativeShare(Context context, Song currentSong)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		if (currentSong != null)
		{
			i.setType("text/plain");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Intent.EXTRA_TEXT, getSharedString(currentSong, context)); // Simple text and URL to share
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The chooser is a separate Intent and gets its own NEW_TASK flag, which starting an
			// activity from a non-Activity Context requires.
			Intent intnt = Intent.createChooser(i, context.getString(R.string.share));
			intnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intnt); 

			return true;
		}
		else
		{
			//Nothing to share
		}	
		return false;
	}

	/**
	 * The send button posts the edited text through AuthUtils.sendTweet and then calls
	 * FUtil.settingsTwitter. It closes the dialog even when sending throws, because the exception
	 * is only printed.
	 */
	private static void showShareDialog(Context context, Song currentSong)
	{
		final Dialog shareDialog = new Dialog(context);
		shareDialog.setTitle(R.string.share);
		shareDialog.setContentView(R.layout.twitter_share);
		EditText editText = ((EditText)shareDialog.findViewById(R.id.twitter_message));

		editText.setText(getSharedString(currentSong, context));

		((Button)shareDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				shareDialog.dismiss();
			}
		});
		((Button)shareDialog.findViewById(R.id.tweet)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The text is read at click time, so the user's edits are what gets sent.
				String message = ((EditText)shareDialog.findViewById(R.id.twitter_message)).getText().toString();
				try {
					AuthUtils.sendTweet( message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				FUtil.settingsTwitter();
				shareDialog.dismiss();
			}
		});
		shareDialog.show();
	}

	/**
	 * When no entry has APP_PACKAGE_NAME_TWITTER, appends a placeholder AppShortInfo to the given
	 * list in place. That entry has all three strings set to "Twitter" and no icon. It also
	 * returns a new array one longer: three names become four. Otherwise it returns the same
	 * array.
	 */
	private static String[] addTwitterIfNeed(Context context,String[] appNames, ArrayList<AppShortInfo> appShortInfo)
	{
		boolean isTwitter = false;
		for (AppShortInfo appInfo : appShortInfo)
			if (appInfo.packageName.equals(APP_PACKAGE_NAME_TWITTER))
			{
				isTwitter = true;
				break;
			}	

		String[] appNamesBufer = null;
		if (!isTwitter)
		{
			appNamesBufer = new String[appNames.length+1];
			System.arraycopy(appNames, 0, appNamesBufer, 0, appNames.length);
			appNamesBufer[appNames.length] = "Twitter"; 	
			appShortInfo.add(new AppShortInfo("Twitter","Twitter","Twitter",null));
		} else
			appNamesBufer = appNames;
		return appNamesBufer;
	}

	public static void facebookShare(final Song currentSong, final Context context) {
		GAUtil.shareFacebook(context, currentSong.getStationId());
		FUtil.shareViaFacebook();
	}

	/**
	 * Compares names case-insensitively with the facebook_appName resource. When the name is
	 * absent, it returns a copy with that name in the last slot, so n names become n+1. When it is
	 * present, it returns the original array and drops the copy.
	 */
	private static String[] addFacebookIfNeed(Context context,String[] appNames)
	{
		boolean isFacebook = false;
		String facebookAppName = context.getString(R.string.facebook_appName);
		String[] appNamesBufer = new String[appNames.length+1];
		System.arraycopy(appNames, 0, appNamesBufer, 0, appNames.length);

		for (String appName : appNames)
			if (appName.equalsIgnoreCase(facebookAppName))
			{
				isFacebook = true;
				break;
			}	
		if (!isFacebook)
			appNamesBufer[appNamesBufer.length-1] = facebookAppName;
		else
			appNamesBufer = appNames;
		return appNamesBufer;
	}

	/**
	 * Copies each entry's appLabel in list order, and an empty list yields an empty array.
	 */
	private static String[] getAppNamesArray(List<AppShortInfo> list)
	{
		String[] array = new String[list.size()];
		for (int i=0; i<array.length; i++)
			array[i] = list.get(i).appLabel;		
		return array;
	}

	/**
	 * One share target: the display label, activity class name, package name and icon. share shows
	 * the label and icon and builds its ComponentName from the package and activity.
	 */
	public static class AppShortInfo
	{
		String appLabel;
		String activityName;
		String packageName;
		Drawable imageResource;
		public AppShortInfo(String appLabel,
				String activityName,
				String packageName,
				Drawable imageResource)
		{
			this.appLabel = appLabel;  
			this.activityName = activityName;
			this.packageName = packageName;
			this.imageResource = imageResource;
		}
	}

	public static String getSharedString(Song currentSong, Context context)
	{
		String displayTitle = currentSong.getTitle();
		String displayArtist = currentSong.getArtist();

		try {displayTitle.substring(0,40);}catch (IndexOutOfBoundsException e) {}
		// substring(0,35) throws for an artist of fewer than 35 characters, and the catch leaves
		// that name whole; a longer name keeps its first 35 characters.
		try {displayArtist = displayArtist.substring(0,35);}catch (IndexOutOfBoundsException e) {}

		StringBuffer sb = new StringBuffer();
		sb.append("is ").append("#NowPlaying ").append("'").append(currentSong.getTitle()).append("'").append(" by #");
		// Consecutive spaces produce empty pieces that append nothing, so "A  B" still becomes
		// "AB".
		String [] str= displayArtist.trim().split(" ");
		for(int i = 0; i<str.length;i++)
			sb.append(str[i]);
		sb.append(" on @RadioAppCrew:  "); 
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance(context);
		// The link is built from UIFacade's current station, not from the song, and the DAO's
		// getShortUrl result is appended as is.
		sb.append(dao.getShortUrl(String.format("http://www.radio-app.example/app/station/%s", UIFacade.getStation().getStationId()))); 
		return sb.toString();
	}

	/**
	 * Builds the same text as getSharedString, but with the full artist name and no 35-character
	 * cut.
	 */
	public static String getSharedFacebookString(Song currentSong, Context context)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("is ").append("#NowPlaying ").append("'").append(currentSong.getTitle()).append("'").append(" by #");
		String [] str= currentSong.getArtist().trim().split(" ");
		for(int i = 0; i<str.length;i++)
			sb.append(str[i]);
		sb.append(" on @RadioAppCrew:  ");
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance(context);
		sb.append(dao.getShortUrl(String.format("http://www.radio-app.example/app/station/%s", UIFacade.getStation().getStationId()))); 
		return sb.toString();
	}

	/**
	 * Lists every activity that resolves a plain-text ACTION_SEND, and this list feeds share.
	 */
	public static List<ResolveInfo> getResolveInfos(Context context)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		return context.getPackageManager().queryIntentActivities(i, 0);
	}

	/**
	 * Nothing happens, and no analytics are sent, unless all three checks pass; the song comes
	 * from the music service and the station from UIFacade.getStation().
	 */
	public static void sendShare(Context mContext) {
		if(UIFacade.getMusicService()!=null && UIFacade.getMusicService().getStation()!=null && UIFacade.getMusicService().getCurrentSong()!=null){
			List<ResolveInfo> resInfo = ShareTool.getResolveInfos(mContext);
			ShareTool.share(mContext, resInfo, UIFacade.getMusicService().getCurrentSong(), UIFacade.getStation());
			GAUtil.sendShareStation(mContext);
			AdWordsUtil.sendShareStation(mContext);
		}
	}	
	/**
	 * In the background it fetches user info for the first Friend and registers it. Afterwards,
	 * with no intent and a true result it shows the share dialog, and with an intent it starts
	 * that intent whatever the result.
	 */
	public static class LoginTwitterTask extends AsyncTask<Friend, Void, Boolean>{

		private Context context;
		private Song song;
		private Intent intent;

		public LoginTwitterTask(Context context, Song song, Intent intent){
			super();
			this.context = context;
			this.song = song;
			this.intent = intent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Friend... args) {
			// Only args[0] is read, so execute() must be given at least one Friend.
			Friend user = args[0];
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
			// getUserInfo's result replaces the passed Friend before registration.
			user = dao.getUserInfo(user);
			return SoundTrackerDAO.getInstance().registrationTwitter(user);
		}

		@Override
		protected void onPostExecute(Boolean response) {
			if(intent == null && response){
				showShareDialog(context, song);
			}
			else if(intent!=null){
				context.startActivity(intent);
			}
		}
	}
}
