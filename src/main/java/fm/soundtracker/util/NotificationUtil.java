/*
 * Builds and posts the single now-playing notification for the music player, always under one id,
 * so each post replaces the last. initNotifications must run first. It creates the AQuery loader
 * and the content intent, then either a RemoteViews-based compat builder below Lollipop or a
 * MediaStyle Notification.Builder on Lollipop and later. playPauseFromNotification and
 * skipFromNotification rebuild from that state, and album art arrives later through
 * newSongImageCallback, which reposts. The build methods only return a Notification; callers pass
 * it to notify to show it.
 */
package fm.soundtracker.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerChromecastActivity;
import fm.soundtracker.SoundTrackerPlayerActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.Song;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.widget.PlayerWidgetProvider;

public class NotificationUtil {

    /**
     * Obtained once in the constructor; notify and cancelNotification both use it.
     */
    private NotificationManager mNotificationManager;

    /**
     * Text for the current song, set by initNotifications and skipFromNotification. title and
     * artist feed both notification styles, while tickerText feeds only the compat content text.
     */
    private String tickerText = null;
    private String title = null;
    private String artist = null;
    /**
     * Image URL of the current song; the art callback compares each download's URL against it.
     */
    private String songUrl = null;

    /**
     * Created in initNotifications. skipFromNotification uses it for downloads and for its
     * Context, so it would throw NullPointerException if called first.
     */
    private AQuery aq;

    public static final String SOUNDTRACKER_NOTIFICATION_TAG = "fm.soundtracker.notification_tag";
    /**
     * Every post and the cancel use this one id, so a new post replaces the shown notification
     * instead of adding another.
     */
    public static final int SOUNDTRACKER_NOTIFICATION_ID = 12345677;

    /**
     * Compact and expanded layouts used below Lollipop. They are replaced by initNotifications and
     * skipFromNotification, and edited in place by the art callback and by play/pause.
     */
    private RemoteViews viewNormal;
    private RemoteViews viewExpanded;

    /**
     * Compat builder used below Lollipop; its content view is viewNormal, so each later build
     * picks up edits made to that layout.
     */
    private NotificationCompat.Builder builder;

    private int icon = R.drawable.ic_stat_notify;

    /**
     * Made in initNotifications and reused by every later build in both styles.
     */
    private PendingIntent pendingIntent;

    public NotificationUtil(Context appContext) {
        mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * This runs when album art finishes downloading and reposts the notification with the image,
     * unless a later skip has changed the current song. Each download gets its own callback, as
     * AQuery keeps a request's URL in its callback. Below Lollipop, a null bitmap still reposts
     * with the placeholder art. On Lollipop and later, a null bitmap also clears actualIcon.
     */
    private AjaxCallback<Bitmap> newSongImageCallback() {
        return new AjaxCallback<Bitmap>() {
            public void callback(String url, Bitmap bm, AjaxStatus status) {
                if (!TextUtils.equals(url, songUrl)) {
                    return;
                }
                Notification notficationHandler = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (bm != null) {
                        viewNormal.setImageViewBitmap(R.id.albumart, bm);
                        viewExpanded.setImageViewBitmap(R.id.albumart, bm);
                    }
                    if (builder != null) {
                        notficationHandler = builder.build();
                    }

                    // bigContentView is set only on versions newer than Jelly Bean, as in the
                    // other build paths.
                    if (notficationHandler != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        notficationHandler.bigContentView = viewExpanded;
                    }
                } else {
                    actualIcon = bm;
                    if (notBuilder != null) {
                        // Rebuilds from the existing Lollipop builder, so title, actions and
                        // intent stay as last set and only the large icon changes.
                        notBuilder.setLargeIcon(bm);
                        notficationHandler = notBuilder.build();
                    }

                }

                // notify ignores null, so nothing is posted when no builder exists yet.
                NotificationUtil.this.notify(notficationHandler);
            }
        };
    }

    /**
     * Last downloaded art on Lollipop and later, reused by playPauseFromNotification when it
     * recreates the builder.
     */
    private Bitmap actualIcon;
    /**
     * Decoded placeholder cover, used as the large icon until art arrives and restored by
     * skipFromNotification.
     */
    private Bitmap backgroundIcon;

    /**
     * Lollipop-and-later builder, replaced whole on every createLollipopNotificationBuilder call.
     */
    private Notification.Builder notBuilder;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createLollipopNotificationBuilder(Context appContext, Bitmap largeIcon) {
        int playPauseBtnRes;
        String playPauseTextTitle;
        PendingIntent playPauseIntent;

        // The button offers the action a tap performs: a paused service gets a Play action, and a
        // playing or missing service gets Pause.
        if(UIFacade.getMusicService() != null && UIFacade.getMusicService().isPaused()) {
            //need to play ...
            playPauseBtnRes = R.drawable.btn_widget_play;
            playPauseTextTitle = "Play";
            playPauseIntent = PlayerWidgetProvider.getPlayPendingIntent(appContext);
        }
        else {
            //need to pause ...
            playPauseBtnRes = R.drawable.btn_widget_pause;
            playPauseTextTitle = "Pause";
            playPauseIntent = PlayerWidgetProvider.getPausePendingIntent(appContext);
        }

        backgroundIcon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.background_cover);

        notBuilder = new Notification.Builder(appContext);
        // setShowActionsInCompactView(0, 1) keeps both actions visible in the collapsed view:
        // play/pause at index 0 and Next at index 1.
        notBuilder
                .setContentIntent(pendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(icon)
                .addAction(playPauseBtnRes, playPauseTextTitle, playPauseIntent)
                .addAction(R.drawable.btn_widget_skip, "Next", PlayerWidgetProvider.getNextPendingIntent(appContext))
                .setLargeIcon(largeIcon)
                .setStyle(new Notification.MediaStyle()
                    .setShowActionsInCompactView(0, 1))
                .setContentTitle(title)
                .setContentText(artist);
    }

    public Notification initNotifications(Context appContext, Song song) {

        Log.d("NotificationUtil", "NotificationUtil initNotifications");

        // A new AQuery bound to this context on each call; skipFromNotification later relies on
        // it.
        aq = new AQuery(appContext);

        Notification notficationHandler = null;

        // With a null song nothing is built and null is returned, which notify ignores.
        if (song != null) {
            tickerText = song.getArtist() + " - " + song.getTitle();

            CharSequence contentTitle = appContext.getString(R.string.app_name);

            title = song.getTitle();

            final String selectedDeviceName = SoundTrackerChromecastActivity.getSelectedDeviceName();
            // While casting, the second line names the device instead of the artist, e.g. "Casting
            // to " followed by the device name.
            if(!TextUtils.isEmpty(selectedDeviceName)) {
                artist = "Casting to " + selectedDeviceName;
            } else {
                artist = song.getArtist();
            }

            songUrl = song.getImageUrl();

            if (songUrl != null) {
                // The download completes later; the notification built below shows placeholder art
                // until the callback reposts with the image.
                aq.ajax(songUrl, Bitmap.class, newSongImageCallback());
            }

            Intent nowPlayingIntent = getIntent(appContext, song);
            // Brings an existing activity instance to the front instead of stacking a new one.
            nowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nowPlayingIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())); // hack so more than 1 pending intent is allowed
            // The data URI differs on each call through elapsedRealtime, so FLAG_UPDATE_CURRENT
            // with request code 0 does not fold this intent into an earlier one.
            pendingIntent = PendingIntent.getActivity(appContext.getApplicationContext(), 0, nowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                viewNormal = new RemoteViews(appContext.getPackageName(), R.layout.statusbar);
                viewExpanded = new RemoteViews(appContext.getPackageName(), R.layout.statusbar_expanded);

                builder = new NotificationCompat.Builder(appContext);

                builder.setContent(viewNormal);
                builder.setContentTitle(contentTitle);
                builder.setSmallIcon(icon);
                builder.setContentIntent(pendingIntent);
                builder.setContentText(tickerText);

                // Built before the texts and images are set; the later edits go into the same
                // RemoteViews objects this notification refers to.
                notficationHandler = builder.build();

                viewNormal.setTextViewText(R.id.trackname, title);
                viewNormal.setTextViewText(R.id.artistalbum, artist);

                viewExpanded.setTextViewText(R.id.trackname, title);
                viewExpanded.setTextViewText(R.id.artistalbum, artist);

                viewNormal.setImageViewResource(R.id.albumart, R.drawable.background_cover);
                viewExpanded.setImageViewResource(R.id.albumart, R.drawable.background_cover);

                // The layout's play button mirrors the service state, the same rule the Lollipop
                // builder uses for its first action.
                if (UIFacade.getMusicService() != null && UIFacade.getMusicService().isPaused()) {
                    viewNormal.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_play);
                    viewExpanded.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_play);
                } else {
                    viewNormal.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_pause);
                    viewExpanded.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_pause);
                }

                // Attaches the widget's click actions to the buttons in both layouts.
                PlayerWidgetProvider.setRemoteViewsActions(appContext, viewNormal);
                PlayerWidgetProvider.setRemoteViewsActions(appContext, viewExpanded);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    if (song != null) {
                        notficationHandler.bigContentView = viewExpanded;
                    }
                }
            } else {

                // This passes the current backgroundIcon field, which
                // is assigned here before the call.
                backgroundIcon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.background_cover);
                createLollipopNotificationBuilder(appContext, backgroundIcon);

                if(notBuilder != null) {
                    notficationHandler = notBuilder.build();
                }
            }
        }

        return notficationHandler;
    }

    /**
     * The player activity needs both a music service and a song; otherwise the root activity
     * opens.
     */
    private Intent getIntent(Context appContext, Song song) {
        Intent resultIntent;
        if(UIFacade.getMusicService() != null && song != null) {
            resultIntent = new Intent(appContext.getApplicationContext(), SoundTrackerPlayerActivity.class);
        }
        else {
            resultIntent = new Intent(appContext.getApplicationContext(), SoundTrackerRootActivity.class);
        }
        return resultIntent;
    }

    public void notify(Notification notficationHandler) {

        // Null is ignored, and any exception from posting is printed and swallowed so it never
        // reaches the caller.
        if (notficationHandler != null) {
            try {
                mNotificationManager.notify(SOUNDTRACKER_NOTIFICATION_ID, notficationHandler);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IllegalStateException npe) {
                npe.printStackTrace();
            } catch (Exception npe) {
                npe.printStackTrace();
            }
        }

    }

    public void cancelNotification() {
        // Removes whatever notification is posted under the shared id.
        mNotificationManager.cancel(SOUNDTRACKER_NOTIFICATION_ID);
    }

    public Notification playPauseFromNotification(Context appContext) {
        Notification notficationHandler = null;

        // Below Lollipop only the play button image changes and the compat builder rebuilds, so
        // viewNormal and viewExpanded must already exist from initNotifications.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            if (UIFacade.getMusicService() != null && UIFacade.getMusicService().isPaused()) {
                viewNormal.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_play);
                viewExpanded.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_play);

            } else {
                viewNormal.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_pause);
                viewExpanded.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_pause);

            }

            if (builder != null) {
                notficationHandler = builder.build();
            }

            if (notficationHandler != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                notficationHandler.bigContentView = viewExpanded;
            }

        } else {
            // Passes actualIcon rather than backgroundIcon, so the rebuilt notification shows the
            // last downloaded art, or no large icon if none has arrived.
            createLollipopNotificationBuilder(appContext, actualIcon);

            if(notBuilder != null) {
                notficationHandler = notBuilder.build();
            }
        }

        return notficationHandler;
    }

    /**
     * Updates the shown song without recreating the pending intent. Below Lollipop it makes fresh
     * layouts; on Lollipop and later it edits the existing builder, which keeps the play/pause
     * action it was created with.
     */
    public Notification skipFromNotification(Song song) {
        Notification notficationHandler = null;

        if (song != null) {
            tickerText = song.getArtist() + " - " + song.getTitle();

            title = song.getTitle();
            final String selectedDeviceName = SoundTrackerChromecastActivity.getSelectedDeviceName();
            if(!TextUtils.isEmpty(selectedDeviceName)) {
                artist = "Casting to " + selectedDeviceName;
            } else {
                artist = song.getArtist();
            }
            songUrl = song.getImageUrl();

            if (songUrl != null) {
                aq.ajax(songUrl, Bitmap.class, newSongImageCallback());
            }

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // Reuses the context AQuery was created with in initNotifications.
                Context appContext = aq.getContext();
                viewNormal = new RemoteViews(appContext.getPackageName(), R.layout.statusbar);
                viewExpanded = new RemoteViews(appContext.getPackageName(), R.layout.statusbar_expanded);
                PlayerWidgetProvider.setRemoteViewsActions(appContext, viewNormal);
                PlayerWidgetProvider.setRemoteViewsActions(appContext, viewExpanded);
                if (builder != null) {
                    // The compat builder must point at the new layout, or the rebuild would still
                    // show the old one.
                    builder.setContent(viewNormal);
                }

                // The button shows the pause image here whatever the service state.
                viewNormal.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_pause);
                viewExpanded.setImageViewResource(R.id.btn_play, R.drawable.btn_widget_pause);

                viewNormal.setImageViewResource(R.id.albumart, R.drawable.background_cover);
                viewExpanded.setImageViewResource(R.id.albumart, R.drawable.background_cover);

                viewNormal.setTextViewText(R.id.trackname, title);
                viewNormal.setTextViewText(R.id.artistalbum, artist);

                viewExpanded.setTextViewText(R.id.trackname, title);
                viewExpanded.setTextViewText(R.id.artistalbum, artist);

                if (builder != null) {
                    notficationHandler = builder.build();
                }

                if (notficationHandler != null) {

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

                        if (song != null) {
                            notficationHandler.bigContentView = viewExpanded;
                        }
                    }
                }
            } else {
                // Null when no Lollipop builder has been made yet, in which case null is returned.
                // Otherwise the large icon falls back to the placeholder until the new art's
                // callback runs.
                if(notBuilder != null) {
                    notBuilder
                        .setContentTitle(title)
                        .setContentText(artist)
                        .setLargeIcon(backgroundIcon);

                    notficationHandler = notBuilder.build();
                }
            }
        }

        return notficationHandler;
    }

}
