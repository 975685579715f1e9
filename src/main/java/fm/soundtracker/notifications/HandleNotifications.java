package fm.soundtracker.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.elrario.ElrarioData;

public class HandleNotifications {

    /**
     * All three ElrarioData intents open the root activity with AddNewSong set. Only
     * ResultActivityExtraAction differs: 2 here, 0 for the discovery page and 1 for the
     * about-artist page.
     */
    public static Intent getCreateStationFromArtistNameIntent(
            Context context, ElrarioData data) {
        Intent i = new Intent(context, SoundTrackerRootActivity.class);
        i.putExtra("ElrarioData", data);
        i.putExtra("AddNewSong", true);
        i.putExtra("ResultActivityExtraAction", 2);
        return i;
    }

    public static Intent getOpenDiscoveryPageIntent(Context context,
            ElrarioData data) {
        Intent i = new Intent(context, SoundTrackerRootActivity.class);
        i.putExtra("ElrarioData", data);
        i.putExtra("AddNewSong", true);
        i.putExtra("ResultActivityExtraAction", 0);
        return i;
    }

    public static Intent getOpenAboutArtistPageIntent(Context context,
            ElrarioData data) {
        Intent i = new Intent(context, SoundTrackerRootActivity.class);
        i.putExtra("ElrarioData", data);
        i.putExtra("AddNewSong", true);
        i.putExtra("ResultActivityExtraAction", 1);
        return i;
    }

    /**
     * Maps t to a target: TI, SL and SS open the station sid, SC its comments, FN the user uid, PT
     * the chat cid with uid, and GP the raw url. TC, ST, NONE and MUSIC_DISCOVERY leave the result
     * null.
     */
    public static Intent getIntent(Context ctx, Bundle bundle){
        Intent result = null;
        
        try{
            String t = bundle.getString("t");
            if(t!=null){
                String sid = bundle.getString("sid");
                String uid = bundle.getString("uid");
                String cid = bundle.getString("cid");
                String url = bundle.getString("url");
                
                Log.d("HandleNotifications","---started");
                
                // valueOf throws on an unknown t; the catch below turns that into a null result.
                NotificationsCommonUtilities.NotificationType nt =
                        NotificationsCommonUtilities.NotificationType.valueOf(t);
                
                switch (nt) {
                case TI:
                case SL:
                case SS:
                    result = openStation(sid);
                    break;
                case SC:
                    result = openStationComments(sid);
                    break;
                case FN:
                    result = openFriendInfo(uid);
                    break;
                case PT:
                    result = openChat(uid, cid);
                    break;
                case GP:
                    result = openGenericIntent(url);
                default:
                    break;
                }
            }
        }catch(Exception e){
            // Any failure, including a null bundle, leaves result null.
            e.printStackTrace();
        }
        return result;
    }

    private static Intent openChat(String uid, String cid) {
        return new Intent("android.intent.action.VIEW",
                Uri.parse("soundtracker://user/" + uid + "/chat/" + cid));
    }

    private static Intent openFriendInfo(String uid) {
        return new Intent("android.intent.action.VIEW",
                Uri.parse("soundtracker://user/" + uid));
    }

    private static Intent openStation(String sid) {
        return new Intent("android.intent.action.VIEW",
                Uri.parse("soundtracker://station/" + sid));
    }

    private static Intent openStationComments(String sid) {
        return new Intent("android.intent.action.VIEW",
                Uri.parse("soundtracker://station/" + sid + "/message"));
    }

    /**
     * The url extra is parsed as is, with no soundtracker prefix added.
     */
    private static Intent openGenericIntent(String playstoreUrl) {
        return new Intent("android.intent.action.VIEW",
                Uri.parse(playstoreUrl));
    }
    
    /**
     * Builds the text from t by formatting string resources with the user name un and station name
     * sn. SS and ST share the share text, and GP takes the bundle's message as is. TC, NONE and
     * MUSIC_DISCOVERY give null, and handleMessage then falls back to the message extra.
     */
    public static String getNotificationMessage(Context ctx, Bundle bundle){
        String result = null;
        try{
            String t = bundle.getString("t");
            if(t!=null){
                Log.d("getNotificationMessage","---started type!=null");
                
                String sn = bundle.getString("sn");
                String un = bundle.getString("un");
                String mt = bundle.getString("mt");
                
                NotificationsCommonUtilities.NotificationType nt =
                        NotificationsCommonUtilities.NotificationType.valueOf(t);
                
                switch(nt){
                case TI:
                    result = String.format(ctx.getString(R.string.push_listening), un, sn);
                    break;
                case SL:
                    result = String.format(ctx.getString(R.string.push_tuned), un, sn);
                    break;
                case SC:
                    result = String.format(ctx.getString(R.string.push_commented_station), sn);
                    break;
                case SS:
                case ST:
                    result = String.format(ctx.getString(R.string.push_share), un);
                    break;
                case PT:
                    // Example: un Ann and mt hi give the push_text sentence for Ann, then a colon,
                    // a newline and hi; without mt only the sentence remains.
                    result = String.format(ctx.getString(R.string.push_text), un)+(mt==null?"":":\n"+mt);
                    break;
                case FN:
                    result = String.format(ctx.getString(R.string.push_follower), un);
                    break;
                case GP:
                    result = bundle.getString("message");
                    break;
                default:
                    break;
                
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

}
