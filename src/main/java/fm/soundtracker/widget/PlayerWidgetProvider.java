/*
 * Drives a home-screen player widget. onUpdate and UpdateService.updateWidget both fill a
 * player_widget RemoteViews through updateWidgetData, which reads the current song, pause state
 * and station from UIFacade. setRemoteViewsActions wires each widget button to a PendingIntent
 * that starts the nested UpdateService with one fm.soundtracker.intent action. UpdateService
 * applies that action to the music service, records it in
 * SoundTrackerMusicService.notificationActions, and then redraws every widget instance.
 */
package fm.soundtracker.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.services.SoundTrackerMusicService.NotificationActions;
import fm.soundtracker.social.ShareTool;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;

public class PlayerWidgetProvider extends AppWidgetProvider {

	public static String ACTION_WIDGET_RECEIVER =
            "ActionReceiverWidget";
	
	/**
	 * UpdateService handles only actions containing fm.soundtracker.intent, and these action
	 * strings alone keep each button's PendingIntent distinct.
	 */
	public final static String NEXT_SONG = "fm.soundtracker.intent.NEXT_SONG";
	public final static String PLAY_SONG = "fm.soundtracker.intent.PLAY_SONG";
	public final static String UPDATE = "fm.soundtracker.intent.UPDATE";
	public final static String PAUSE_SONG = "fm.soundtracker.intent.PAUSE_SONG";
	public final static String PLAYER = "fm.soundtracker.intent.PLAYER";
	public final static String STOP_SONG = "fm.soundtracker.intent.STOP_SONG";
	public final static String SHARE = "fm.soundtracker.intent.SHARE";
	public final static String RWD_SONG_TOYOTA_BT_AD = "fm.soundtracker.intent.PREV_SONG";
	public static void updateWidgetData(Context context,
	        RemoteViews updateViews) {		    	    		    	
		
		// Click actions are attached before the early return below, so the buttons still work when
		// nothing is playing and the text and image keep their layout values.
		setRemoteViewsActions(context, updateViews);		
		
		// Every field set below reads from the music service, its current song and the station, so
		// nothing more is filled in unless all three exist.
		if (UIFacade.getMusicService() == null || UIFacade.getMusicService().getCurrentSong() == null || UIFacade.getStation() == null)
			return;			
		
		Song song = UIFacade.getMusicService().getCurrentSong();
		Station station = UIFacade.getStation();
		
		updateViews.setTextViewText(R.id.txt_song_info, song.getArtist() + " - "+ song.getTitle());
		
		// Only one of play and pause is shown: the pause button while playing, the play button
		// while paused.
		if (!UIFacade.getMusicService().isPaused()) {
			updateViews.setViewVisibility(R.id.btn_pause, View.VISIBLE);
			updateViews.setViewVisibility(R.id.btn_play, View.GONE);
		}
		else {
			updateViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
			updateViews.setViewVisibility(R.id.btn_pause, View.GONE);
		}
		
		String stationNameBuilder = station.getName();
		// Appends the owner location unless it is null, empty or the literal text null. For
		// example, name Jazz with location Paris gives "Jazz, Paris", while location "null" gives
		// just "Jazz".
		if (station.getOwnerLocation() != null && !station.getOwnerLocation().equals("")
				&& !station.getOwnerLocation().equals("null")) {
			stationNameBuilder += ", ";
			stationNameBuilder += station.getOwnerLocation();
		}
		updateViews.setTextViewText(R.id.station_info, stationNameBuilder);
		
		Bitmap bitmap = UIFacade.getStation().getImage(context);
		
		
		// Falls back to the bundled background_cover image when the station yields no bitmap.
		if (bitmap != null) {
			updateViews.setImageViewBitmap(R.id.img_station, bitmap);
		}
		else
			updateViews.setImageViewResource(R.id.img_station, R.drawable.background_cover);					

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Each widget id gets its own RemoteViews. A NullPointerException from one update is
		// printed, and the loop goes on to the next id.
		for (int i=0; i<appWidgetIds.length; ++i) {
			
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.player_widget);	
			
			updateWidgetData(context, updateViews);
			
			try {
				appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
	
		}	
	}
	
	/**
	 * A started-only service that runs the widget's button actions. onBind returns null, so it
	 * cannot be bound.
	 */
	public static class UpdateService extends Service {

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {

			// A null intent, or one without an fm.soundtracker.intent action, is ignored with no
			// redraw, but START_STICKY is still returned.
			if (intent != null && intent.getAction() != null && intent.getAction().contains("fm.soundtracker.intent")) {
				
				SoundTrackerMusicService musicService = UIFacade.getMusicService();
				
				if (musicService != null && musicService.getStation() != null) {

	
					String action = intent.getAction();
					
					if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
					}
					
	                // Each branch writes notificationActions before calling the music service, so
	                // the shared static field already names the action while that call runs.
	                if (action.equals(NEXT_SONG)) {
	                	SoundTrackerMusicService.notificationActions = NotificationActions.SWITCH;
						musicService.skipCurrentSong();	                	
	                }
	                // PLAY_SONG and PAUSE_SONG both toggle on isPaused rather than forcing a
	                // state. When paused, either one starts the player and plays the notification
	                // sound; when playing, either one pauses.
	                if (action.equals(PLAY_SONG)) {
	                	
						if (musicService.isPaused()){
							SoundTrackerMusicService.notificationActions = NotificationActions.PLAY;
							musicService.startCurrentPlayer();
							FUtil.playNotificationMusic();
						}
						else{
							SoundTrackerMusicService.notificationActions = NotificationActions.PAUSE;
							musicService.pauseCurrentPlayer();					
						}
	                }
	                if (action.equals(PAUSE_SONG)) {
	                								
						if (!musicService.isPaused()) {
							SoundTrackerMusicService.notificationActions = NotificationActions.PAUSE;
							musicService.pauseCurrentPlayer();
						} else {
							SoundTrackerMusicService.notificationActions = NotificationActions.PLAY;
							musicService.startCurrentPlayer();
							FUtil.playNotificationMusic();
						}
					}
	                // Stop closes the player first and then removes the notification.
	                if (action.equals(STOP_SONG)) {
	                	SoundTrackerMusicService.notificationActions = NotificationActions.STOP;
	                	musicService.close();
	                	musicService.cancelNotification();
	                }
	                if (action.equals(SHARE)) {
	                	ShareTool.share(this, ShareTool.getResolveInfos(this), musicService.getCurrentSong(), musicService.getStation());
					}
	                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
	                // Service context rather than an Activity.
	                if (action.equals(PLAYER)) {
						Intent player = new Intent(this, SoundTrackerRootActivity.class);
						player.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(player);
					}					
				}
				else {
					// No active playback: open the app instead
					Intent player = new Intent(this, SoundTrackerRootActivity.class);
					player.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(player);
				}
								
				// The widget is redrawn after every handled action, including the fallback launch,
				// so the play/pause buttons and song text match the new state.
				updateWidget();
			}


			return START_STICKY;
		}

		/**
		 * Builds one RemoteViews and pushes it to every instance of this provider found by
		 * ComponentName. If no instance is placed, nothing is sent, and update failures are only
		 * printed.
		 */
		public void updateWidget() {
			        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			        RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.player_widget);
					updateWidgetData(this, updateViews);
			
					if (widgetManager != null) {
						ComponentName thisWidget = new ComponentName(this, PlayerWidgetProvider.class);
						int[] widgetIds = widgetManager.getAppWidgetIds(thisWidget);
						if (widgetIds.length > 0){
							
							try {
								widgetManager.updateAppWidget(widgetIds, updateViews);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}
			}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
	
	
	/**
	 * Builds the same PAUSE_SONG service intent that setRemoteViewsActions uses. With request code
	 * 0 and flags 0, getService returns a PendingIntent equal to the one on the widget's pause
	 * button.
	 */
	public static PendingIntent getPausePendingIntent(Context context){
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(PAUSE_SONG);

		return PendingIntent.getService(context, 0, intent, 0);
	}
	
	/**
	 * Built the same way as the pause variant, but with the NEXT_SONG action.
	 */
	public static PendingIntent getNextPendingIntent(Context context){
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(NEXT_SONG);

		return PendingIntent.getService(context, 0, intent, 0);
	}
	
	/**
	 * Built the same way, with PLAY_SONG, which toggles just like PAUSE_SONG.
	 */
	public static PendingIntent getPlayPendingIntent(Context context){
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(PLAY_SONG);

		return PendingIntent.getService(context, 0, intent, 0);
	}
	
	/**
	 * Binds six views to service PendingIntents: skip, play, pause, share, the station image
	 * (opens the player) and close (stop). All six share request code 0, so only their differing
	 * actions keep the PendingIntents apart.
	 */
	public static void setRemoteViewsActions(Context context, RemoteViews updateViews) {
		Intent active;
		PendingIntent actionPendingIntent;
		
		active = new Intent(context, UpdateService.class);
		active.setAction(NEXT_SONG);
		actionPendingIntent = PendingIntent.getService(context, 0, active, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_skip, actionPendingIntent);
		
		active = new Intent(context, UpdateService.class);
		active.setAction(PLAY_SONG);
		actionPendingIntent = PendingIntent.getService(context, 0, active, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_play, actionPendingIntent);
		
		active = new Intent(context, UpdateService.class);
		active.setAction(PAUSE_SONG);
		actionPendingIntent = PendingIntent.getService(context, 0, active, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_pause, actionPendingIntent);
		
		active = new Intent(context, UpdateService.class);
		active.setAction(SHARE);
		actionPendingIntent = PendingIntent.getService(context, 0, active, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_share, actionPendingIntent);
		
		active = new Intent(context, UpdateService.class);
		active.setAction(PLAYER);
		actionPendingIntent = PendingIntent.getService(context, 0, active, 0);
		updateViews.setOnClickPendingIntent(R.id.img_station, actionPendingIntent);
		
		active = new Intent(context, UpdateService.class);
		active.setAction(STOP_SONG);
		actionPendingIntent = PendingIntent.getService(context, 0, active, 0);
		updateViews.setOnClickPendingIntent(R.id.btn_close, actionPendingIntent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// A widget-deleted broadcast is routed to onDeleted here, and only when it carries a valid
		// EXTRA_APPWIDGET_ID. Every other action goes to the AppWidgetProvider dispatch, which
		// calls onUpdate for update broadcasts.
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
		    final int appWidgetId = intent.getExtras().getInt(
		            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
		        this.onDeleted(context, new int[] { appWidgetId });
		    }
		} else {
		    super.onReceive(context, intent);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
}
