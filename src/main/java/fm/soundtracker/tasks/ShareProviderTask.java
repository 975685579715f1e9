/*
 * Builds and launches the share intent for the app picked in ShareTool's dialog, routing the
 * Facebook package through the Facebook SDK share dialog. doInBackground makes an explicit
 * ACTION_SEND intent for the chosen component with ShareTool.getSharedString text, which also
 * fetches a short link, or a root-activity intent when there is no song. onPostExecute records
 * analytics for the target and starts the intent. For Facebook from an Activity with page sharing
 * off, it instead presents a FacebookDialog or requests publish permission.
 */
package fm.soundtracker.tasks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;

import fm.soundtracker.SoundTrackerPlayerActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.social.ShareTool;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AuthUtils;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FacebookUtil;
import fm.soundtracker.util.GAUtil;

public class ShareProviderTask extends AsyncTask<Void, Void, Intent>
{
	public static final String APP_PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
	public static final String APP_PACKAGE_NAME_FOURSQUARE = "com.joelapenna.foursquared";
	public static final String APP_PACKAGE_NAME_TWITTER = "com.twitter.android";
	Song mSong;
	Context mContext;	
	ComponentName mComponent;
	/**
	 * Set from the component in the constructor, and tested with contains in onPostExecute.
	 */
	String appPackage = "";
	String activityName = "";
	AppSettings mSettings;
	Intent mIntent;
	Station mStation;

	public ShareProviderTask(Context context, Station station, Song song, ComponentName componentName, String actName)
	{
		mContext = context;
		mSong = song;
		mStation=station;
		mComponent = componentName;
		appPackage = mComponent.getPackageName();
		activityName = actName;
		// These settings decide in onPostExecute whether the Facebook dialog is shown without a
		// permission check.
		mSettings = new AppSettings(context);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();		
	}

	@Override
	protected Intent doInBackground(Void... params)
	{
		Log.d("SHARETOOL", "ENTERINGSHARINGTOOL");
		Intent intent = new Intent(Intent.ACTION_SEND);

		if (mSong != null)
		{
			intent.setType("text/plain");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_TEXT, ShareTool.getSharedString(mSong, mContext)); // Simple text and URL to share
			 
			// The LAUNCHER category and the explicit component send the intent straight to the
			// selected activity, with no chooser.
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(mComponent);
		}
		else
			intent = new Intent(mContext, SoundTrackerRootActivity.class);		
		
		mIntent = intent;
		return mIntent;
	}

	@Override
	protected void onPostExecute(Intent intent)
	{
		super.onPostExecute(intent);

		// The plain intent route is taken unless all three conditions hold: the package contains
		// the Facebook package, the context is an Activity, and page sharing is disabled. For
		// example, a Facebook pick from a non-Activity context still starts the native share.
		if (!appPackage.contains("com.facebook.katana") || !(mContext instanceof Activity) || new AppSettings(mContext).isFacebookPagesShareEnabled()) {
			// Twitter analytics are recorded only from an Activity, so a Twitter pick from another
			// context falls into the email analytics branch.
			if (mComponent.getPackageName().contains(ShareProviderTask.APP_PACKAGE_NAME_TWITTER) && mContext instanceof Activity) {
				GAUtil.shareTwitter(mContext, mSong.getStationId());
				FUtil.shareViaTwitter();
			} else if (appPackage.contains(ShareProviderTask.APP_PACKAGE_NAME_FOURSQUARE)) {
				FUtil.shareViaForsquare();
			} else {
				GAUtil.shareEmail(mContext, mSong.getStationId());
				FUtil.shareViaEmail();
			}

			mContext.startActivity(intent);
			return;
		}

		// With no active session, or with publishing enabled in settings, the SDK dialog is shown
		// directly. The context must be a SoundTrackerPlayerActivity for the pending-call tracking
		// cast.
		if(Session.getActiveSession() == null || mSettings.isFacebookPublishEnabled()) {
			ShareTool.facebookShare(mSong, mContext);
			FacebookUtil.actionShareStation(mStation, mSong);
			// The caption reuses the share text from the built intent, while the link and picture
			// come from UIFacade's station rather than mStation.
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder((Activity) mContext)
			.setLink(String.format("http://www.radio-app.example/app/station/%s", UIFacade.getStation().getStationId())) 
			.setCaption(intent.getExtras().getString(Intent.EXTRA_TEXT))
			.setPicture(UIFacade.getStation().getImageUrl())
			.build();
			((SoundTrackerPlayerActivity)mContext).getFacebookUiHelper().trackPendingDialogCall(shareDialog.present());
		}
		else if(Session.getActiveSession() != null) {
			// The permission is found by a substring search of the permission list's toString
			// output.
			if (Session.getActiveSession().getPermissions().toString().contains(AuthUtils.FACEBOOK_WRITE_PERMISSION)) {

				ShareTool.facebookShare(mSong, mContext);
				FacebookUtil.actionShareStation(mStation, mSong);
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder((Activity) mContext)
				.setLink(String.format("http://www.radio-app.example/app/station/%s", UIFacade.getStation().getStationId())) 
				.setCaption(intent.getExtras().getString(Intent.EXTRA_TEXT))
				.setPicture(UIFacade.getStation().getImageUrl())
				.build();
				((SoundTrackerPlayerActivity)mContext).getFacebookUiHelper().trackPendingDialogCall(shareDialog.present());

			} else {
				// Requests publish permission with request code 110, and the result goes to the
				// activity, not this task. If the request throws, the share dialog is shown
				// anyway.
				try{
					AuthUtils.requestFacebookPublishPermissions((Activity)mContext,110);
				}catch(Exception e) {
					ShareTool.facebookShare(mSong, mContext);
					FacebookUtil.actionShareStation(mStation, mSong);
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder((Activity) mContext)
					.setLink(String.format("http://www.radio-app.example/app/station/%s", UIFacade.getStation().getStationId())) 
					.setCaption(intent.getExtras().getString(Intent.EXTRA_TEXT))
					.setPicture(UIFacade.getStation().getImageUrl())
					.build();
					((SoundTrackerPlayerActivity)mContext).getFacebookUiHelper().trackPendingDialogCall(shareDialog.present());
				}
			}
		}
	}
}
