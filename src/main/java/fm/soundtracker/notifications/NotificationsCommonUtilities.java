/*
 * Shows and clears the app's status-bar notifications. handleMessage takes an incoming push
 * intent, gets its text and launch intent from HandleNotifications, optionally re-logs in first,
 * then calls the String-image generateNotification, which loads the image asynchronously and hands
 * a scaled Bitmap, or none, to the Bitmap overload that builds and posts the notification. The
 * notification id is the ordinal of the NotificationType, which addWearableExtender and both
 * delete methods rely on, so one notification per type shows at a time and a newer one replaces
 * it.
 */
package fm.soundtracker.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerChatActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.tasks.signin.LoginUtil;
import fm.soundtracker.ui.UIFacade;

public final class NotificationsCommonUtilities {

    public static final String TAG                     = "Android notification";

    /**
     * Action of the broadcast sent after a notification is posted; EXTRA_MESSAGE carries its text.
     */
    public static final String DISPLAY_MESSAGE_ACTION  = "fm.soundtracker.notifications.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "display_message";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Key of the RemoteInput on the wearable reply action; the spoken reply arrives under it.
     */
    public static final String EXTRA_VOICE_REPLY       = "extra_voice_reply";

    /**
     * Push types, keyed by the t extra. Ordinals double as notification ids and as the index
     * addWearableExtender reads, so constant order matters.
     */
    public enum NotificationType {
        NONE,// 0
        TC,// 1
        SC,// 2
        TI,// 3
        SL,// 4
        ST,// 5
        SS,// 6
        PT,// 7
        FN,// 8
        GP,//9
        MUSIC_DISCOVERY;
    }

    /**
     * Android vibration pattern in milliseconds: wait 100, vibrate 200, wait 100, vibrate 500.
     */
    private static long[] VIBRATION_PATTERN = { 100, 200, 100, 500 };

    /**
     * Notifies UI to display a message.
     * 
     * @param context
     *            application's context.
     * @param message
     */
    public static void broadcastMessage(Context context, String message,
            Bundle bundle) {
        // Nothing is sent without extras; the bundle's extras are copied onto the broadcast along
        // with the message.
        if (bundle != null) {
            Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
            intent.putExtra(EXTRA_MESSAGE, message);
            intent.putExtras(bundle);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Builds and posts the notification synchronously. nid is both the PendingIntent request code
     * and the notification id, and must be a NotificationType ordinal because addWearableExtender
     * indexes the enum with it. FLAG_UPDATE_CURRENT makes a reused request code carry the newest
     * intent's extras.
     */
    public static void generateNotification(Context context, String message,
            String title, Intent notificationIntent, int nid,
            Bitmap img,
            ExtraButtonAction... extraButtonActions) throws Exception {
        Log.d("NotificationsCommonUtilities",
                "NotificationsCommonUtilities generateNotification");
        PendingIntent intent = PendingIntent.getActivity(context, nid,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);

        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setTicker(message);
        // An empty or null title falls back to the app name.
        builder.setContentTitle((TextUtils.isEmpty(title) ? context
                .getString(R.string.app_name) : title));
        builder.setContentText(message);
        builder.setAutoCancel(true);

        // The LED blinks 700 ms on and 1500 ms off in a resource color.
        builder.setLights(context.getResources().getColor(R.color.menu_item_bg_color_9),
                700, 1500);
        builder.setContentIntent(intent);

        builder.setVibrate(VIBRATION_PATTERN);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        
        // With no image, the cached launcher icon serves as the large icon.
        if(img==null){
            img = new AQuery(context).getCachedImage(R.drawable.ic_launcher);
        }
        
        builder.setLargeIcon(img);

        // Buttons are added only above API 16 (Jelly Bean) and only when some are passed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN
                && (extraButtonActions != null) && (extraButtonActions.length > 0)) {
            PendingIntent currPendingIntent;
            for (int xc = 0; xc < extraButtonActions.length; xc++) {
                // Request codes xc + 1 keep each button's PendingIntent separate from the others.
                currPendingIntent = PendingIntent.getActivity(context, xc + 1,
                        extraButtonActions[xc].getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(extraButtonActions[xc].getIconResId(),
                        extraButtonActions[xc].getText(), currPendingIntent);
            }
        }

        // Runs before the style builds the builder, so the wearable pages and reply action end up
        // in the built notification.
        addWearableExtender(context, notificationIntent, nid, builder, img);

        // BigTextStyle lets the full message show when expanded; building through it builds the
        // wrapped builder.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(
                builder);
        bigTextStyle.bigText(message);
        Notification notification = bigTextStyle.build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(nid, notification);
        // Broadcast the displayed message to the UI.
        broadcastMessage(context, message, notificationIntent.getExtras());
    }

    public static void handleMessage(final Context context, Intent intent) {
        try {
            final Bundle bundle = intent.getExtras();
            
            String t = bundle.getString("t");
            final String userImageUrl = bundle.getString("uiu");
            String tempMessage = HandleNotifications.getNotificationMessage(context, bundle);
            if(tempMessage == null){
                tempMessage = bundle.getString("message");
            }
            
            final String message = tempMessage;
            
            if(TextUtils.isEmpty(t) || TextUtils.isEmpty(message)){
                return;
            }
            
            
            final int nid = NotificationType.valueOf(t).ordinal();

            final Intent launchIntent = HandleNotifications.getIntent(context, bundle);
            if (launchIntent != null) {
                // The push extras are copied onto the launch intent; addWearableExtender reads
                // uid, un, uiu and cid from them.
                launchIntent.putExtras(bundle);
                AppSettings settings = new AppSettings(context);
                // If the app is logged in but has no user in memory or needs a relogin, the
                // notification waits for the relogin and is then shown whether it succeeds or
                // fails.
                if ((UIFacade.getUser() == null || settings
                        .isReloginNeeded()) && settings.isLoggedIn()) {
                    LoginUtil.startRelogin(context, new LoginUtil.LoginListener() {

                        @Override
                        public void onLoginSuccess(Friend user) {
                            generateNotification(context, message, null,
                                    launchIntent, nid, userImageUrl);
                        }

                        @Override
                        public void onLoginError() {
                            generateNotification(context, message, null,
                                    launchIntent, nid, userImageUrl);
                        }
                    });
                } else {
                    generateNotification(context, message, null, launchIntent,
                            nid, userImageUrl);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bitmap-less overload: the null large icon is replaced by the launcher icon.
     */
    public static void generateNotification(Context context, String message,
            String title, Intent notificationIntent, int nid,
            ExtraButtonAction... extraButtonActions) throws Exception {
        generateNotification(context, message, title, notificationIntent, nid, (Bitmap)null, extraButtonActions);
    }
    /**
     * Takes an image URL. When it is set, the bitmap is fetched through AQuery and the
     * notification is posted from its callback, so this returns before anything is shown. A null
     * image posts at once with the launcher icon. Exceptions are printed, not thrown.
     */
    public static void generateNotification(final Context context, final String message,
            final String title, final Intent notificationIntent, final int nid,final String image,           
            final ExtraButtonAction... extraButtonActions) {
        try {
           
            if(image != null){
                
                AQuery aq = new AQuery(context);
                
                aq.ajax(image, Bitmap.class, new AjaxCallback<Bitmap>(){

                    @Override
                    public void callback(String url, Bitmap object,
                            AjaxStatus status) {
                        try{
                            // A failed download gives a null bitmap and the launcher icon;
                            // otherwise the image is scaled to the platform's large-icon size.
                            if(object != null){
                                Resources res = context.getResources();
                                int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
                                int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
                                Bitmap temp = Bitmap.createScaledBitmap(object, width, height, false);
                                generateNotification(context, message, title, notificationIntent, nid, temp, extraButtonActions);
                            }else{
                                generateNotification(context, message, title, notificationIntent, nid, extraButtonActions);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    
                });
            }else{
                generateNotification(context, message, title, notificationIntent, nid, extraButtonActions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only if the ADM messaging class can be loaded; a missing class gives false.
     */
    public static boolean isAdmAvailable() {
        boolean result = false;
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            result = true;
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    /**
     * Cancels the one notification posted for this type, since its id is the type's ordinal.
     */
    public static void deleteNotificationWithType(Context c, NotificationType nt) {
        NotificationManager notificationManager = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(nt.ordinal());
    }

    /**
     * Cancels every id from 0 to the last ordinal, which covers each id handleMessage can post.
     */
    public static void deleteAllNotifications(Context c) {
        NotificationManager notificationManager = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationType[] values = NotificationType.values();
        for (NotificationType nt : values) {
            notificationManager.cancel(nt.ordinal());
        }

    }

    /**
     * Adds wearable content by type. PT gets a voice reply action and the second page, while TC,
     * SC, TI, SL, ST, SS and FN get only the second page when un is set. nid must be an ordinal,
     * or the values lookup throws.
     */
    public static void addWearableExtender(Context context,
            Intent notificationIntent, int nid,
            NotificationCompat.Builder builder, Bitmap img) {
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();

        switch (NotificationType.values()[nid]) {
            case PT: {
                // Add a voice reply action that opens the chat
                Intent chatIntent = new Intent(context, SoundTrackerChatActivity.class);
                Log.d(TAG, "PT Intent: "+notificationIntent.getExtras().toString());
                Friend user = new Friend();
                // uid and cid must be numeric strings in the extras; otherwise parseLong throws
                // out through generateNotification.
                user.setId(Long.parseLong(notificationIntent.getExtras().getString("uid")));
                user.setName(notificationIntent.getExtras().getString("un"));
                user.setOwnerImageURL(notificationIntent.getExtras().getString("uiu"));
                chatIntent.putExtra("owner", user);
                chatIntent.putExtra("chat_id", Long.parseLong(notificationIntent.getExtras().getString("cid")));

                // Request code 0 with FLAG_UPDATE_CURRENT means each chat reply intent replaces
                // the previous one's extras.
                PendingIntent replyPendingIntent = PendingIntent.getActivity(context,
                        0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY).setLabel(
                        context.getString(R.string.reply)).build();

                NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                        R.drawable.ic_reply_icon, context.getString(R.string.reply),
                        replyPendingIntent).addRemoteInput(remoteInput).build();

                extender.addAction(action);
            }
            // falls through: chat notifications also get the second page
            case TC:
            case SC:
            case TI:
            case SL:
            case ST:
            case SS:
            case FN: {
                // Create a second page for the notification
                String name = notificationIntent.getExtras().getString("un");
                // The page shows the image under the sender's name and is skipped when there is no
                // name.
                if(!TextUtils.isEmpty(name)){
                    NotificationCompat.BigPictureStyle secondPageStyle = 
                            new NotificationCompat.BigPictureStyle();
                    secondPageStyle.bigPicture(img);
                    Notification secondPageNotification = 
                            new NotificationCompat.Builder(context)
                        .setContentTitle(name)
                        .setStyle(secondPageStyle)
                        .build();
                    extender.addPage(secondPageNotification);
                }
                break;
            }
            default:
                break;
        }

        builder.extend(extender);
    }

}
