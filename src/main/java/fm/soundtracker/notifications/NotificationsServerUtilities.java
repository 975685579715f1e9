/*
 * Registers and unregisters this device's push registration id with the app's server. Each public
 * method picks the GCM or ADM endpoint and calls one of two private posters, which read the
 * current user's email or id, post a form and retry with growing waits. The GCM pair also records
 * the outcome in GCMRegistrar, while the ADM pair ignores it. The calling thread blocks during the
 * waits, up to about 45 seconds plus request time.
 */
package fm.soundtracker.notifications;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerConnection;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

public final class NotificationsServerUtilities {

    private static final String TAG               = "NotificationsServerUtilities";
    /**
     * Maximum number of attempts to register/unregister on server
     */
    private static final int    MAX_ATTEMPTS      = 5;
    /**
     * Backoff time between attempts (in milliseconds)
     */
    private static final int    BACKOFF_MILLI_SECONDS = 2000;

    private static final Random random            = new Random();
    
    

    /**
     * Only a confirmed success marks the device as registered on the server in GCMRegistrar; a
     * failure leaves the flag unchanged.
     */
    public static void registerGCM(final Context context, final String regid) {
        String serverUrl = SoundTrackerConnection.getGcmRegDeviceUrl();
        boolean registered = registerStServer(context, regid, serverUrl);
        if (registered) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
    }

    /**
     * A confirmed removal clears the registered-on-server flag.
     */
    public static void unregisterGCM(final Context context,final String regid) {
        String serverUrl = SoundTrackerConnection.getGcmRemoveDeviceUrl();
        boolean registered = unregisterStServer(context,regid, serverUrl);
        if (registered) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }
    
    /**
     * Uses the ADM endpoint; no flag is stored for ADM.
     */
    public static void registerADM(Context context, final String regid) 
    {
        String serverUrl = SoundTrackerConnection.getAdmRegDeviceUrl();
        registerStServer(context, regid, serverUrl);
    }

    /**
     * Uses the ADM removal endpoint; its result is not stored.
     */
    public static void unregisterADM(Context context,final String regid) {
        String serverUrl = SoundTrackerConnection.getAdmRemoveDeviceUrl();
        unregisterStServer(context, regid, serverUrl);
            
    }

    /**
     * Register this account/device pair within the server.
     * 
     * @return whether the registration succeeded or not.
     */
    private static boolean registerStServer(final Context context,
            final String regid, String url) {
        // Needs a non-empty email from getMail and a non-empty regid, else returns false without
        // any request.
        String email = getMail(context);
        
        Log.d(TAG, TAG + " email " + email);
        Log.d(TAG, TAG + " regid " + regid);
        
        if(TextUtils.isEmpty(email) || TextUtils.isEmpty(regid)){
            Log.d(TAG, TAG + " not started mail or regid null");
            return false;
        }
        Log.d(TAG, TAG + " " + "registerStServer");
        // Waits start at 2000 ms plus 0 to 999 ms of jitter and double after each failure.
        // Example: a start of 2500 sleeps 2500, 5000, 10000 and 20000 ms across the five attempts,
        // with no sleep after the last.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("email", email);
                params.put("regid", regid);
                SoundTrackerDAO.getInstance();
                String resp_json = SoundTrackerDAO.sConnection.postViaHttpConnection(url,params);
                boolean success = SoundTrackerDAO.getInstance().successCheck(resp_json);
                Log.d(TAG, TAG+" url "+url);
                Log.d(TAG, TAG+" post "+params);
                Log.d(TAG, TAG+" resp "+resp_json);
                Log.d(TAG, TAG+" succ "+success);
                // A response that fails successCheck is turned into an IOException, so it takes
                // the same retry path as a network error.
                if(!success){
                    throw new IOException("success = false");
                }
                return true;
            } catch (IOException e) {
                // Retry on any error until the attempts run out.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Restore the interrupt status.
                    Thread.currentThread().interrupt();
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        // Reached only after all five attempts fail.
        return false;
    }

    /**
     * Unregisters by user id and regid rather than email; an id of 0, meaning getUid found no
     * user, or an empty regid ends it with false. Retries and waits work as in registerStServer,
     * and the form is built once and reused by every attempt.
     */
    private static boolean unregisterStServer(final Context context,
            final String regid, String url) {
        String userid = String.valueOf(getUid(context));
        
        if(TextUtils.isEmpty(userid) || "0".equals(userid) || TextUtils.isEmpty(regid)){
            Log.d(TAG, TAG+" "+"not started mail or regid null");
            return false;
        }
        Log.d(TAG, TAG+" "+"unregisterStServer");
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("regid", regid);
        params.put("userid", userid);
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                SoundTrackerDAO.getInstance();
                String resp_json = SoundTrackerDAO.sConnection.postViaHttpConnection(url,params);
                boolean success = SoundTrackerDAO.getInstance().successCheck(resp_json);
                Log.d(TAG, TAG+" url "+url);
                Log.d(TAG, TAG+" post "+params);
                Log.d(TAG, TAG+" resp "+resp_json);
                Log.d(TAG, TAG+" succ "+success);
                if(!success){
                    throw new IOException("success = false");
                }
                return true;
            } catch (IOException e) {
                // Retry on any error until the attempts run out.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Restore the interrupt status.
                    Thread.currentThread().interrupt();
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return false;
        
    }
    
    /**
     * Prefers the email of UIFacade's user and falls back to the application's getUser_2 user;
     * returns null if neither has a non-empty one.
     */
    private static String getMail(Context context){
        String mail = null;
        if(UIFacade.getUser() != null && !TextUtils.isEmpty(UIFacade.getUser().getEmail())){
            mail = UIFacade.getUser().getEmail();
        }else if(((SoundTrackerApplication)context.getApplicationContext()).getUser_2() != null &&
                !TextUtils.isEmpty(((SoundTrackerApplication)context.getApplicationContext()).getUser_2().getEmail())){
            
            mail = ((SoundTrackerApplication)context.getApplicationContext()).getUser_2().getEmail();
        }
        return mail;
    }
    
    /**
     * Same lookup order for the id; 0 is returned when neither user has a non-zero id, which
     * unregisterStServer treats as no user.
     */
    private static long getUid(Context context){
        long uid = 0;
        if(UIFacade.getUser() != null && UIFacade.getUser().getId() !=0){
            uid = UIFacade.getUser().getId();
        }else if(((SoundTrackerApplication)context.getApplicationContext()).getUser_2() != null &&
                ((SoundTrackerApplication)context.getApplicationContext()).getUser_2().getId() !=0){
            
            uid = ((SoundTrackerApplication)context.getApplicationContext()).getUser_2().getId();
        }
        return uid;
    }

}
