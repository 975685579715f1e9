/*
 * Posts Open Graph actions and feed stories about stations and songs to the Facebook Graph API
 * through the active SDK Session, loads the user's friend ids, and logs a registration app event.
 * Each action method checks isPublishEnabled, builds a Bundle holding a public station or track
 * URL, and POSTs it to a "me/..." path. The action calls block on executeAndWait, while feed posts
 * and the friend load run asynchronously. All state is static: the enablePublishActions switch
 * feeds every isPublishEnabled check, and most calls send nothing unless the active Session is set
 * and carries publish_actions.
 */
package fm.soundtracker.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.ui.UIFacade;

import java.util.List;

public class FacebookUtil {

    // field for facebook action settings
    public static final String ACTION_FACEBOOK = "com.facebook.application.YOUR_FACEBOOK_APP_ID";

    // field for Facebook request code
    public static final int REQUEST_CODE = 64206;

    // base field for facebook urls
    private static final String FACEBOOK_URL = "https://facebook.com/me/";

    /**
     * Graph API paths and the parameter keys that carry the object URL; each action method pairs
     * one path with one key: station for create, play and share, song for music listens, and
     * object for both likes.
     */
    private static final String FACEBOOK_OBJECT = "object";
    private static final String STATION_OBJECT = "station";
    private static final String STATION_CREATE = "me/soundtracker:create";
    private static final String STATION_PLAY = "me/soundtracker:play";
    private static final String STATION_SHARE = "me/soundtracker:share";
    private static final String OBJECT_LIKE = "me/og.likes";
    private static final String SONG_LISTEN = "me/music.listens";
    // field for feed id
    private static String FEED_ID = "0";

    // category for facebook publish action settings
    public static boolean enablePublishActions = true;

    /**
     * Returns true only when an active session exists, the string form of its permission list
     * contains publish_actions, and the enablePublishActions switch is on. Because it is a
     * substring test, any permission name containing that text also passes. Any exception thrown
     * during the check yields false instead of propagating.
     */
    private static boolean isPublishEnabled(){
        boolean isPublishEnabled;

        try {
            isPublishEnabled = Session.getActiveSession()!= null
                        && Session.getActiveSession().getPermissions().toString().contains("publish_actions")
                        && enablePublishActions;
        }catch (Exception e){
            isPublishEnabled = false;
        }

        return isPublishEnabled;
    }

    private static final String BASE_FB_URL = "https://graph.facebook.com/me/";
    private static final String URL_ACTION_PUBLISH = BASE_FB_URL + "feed/";
    private static final String SONG_OBJECT = "song";
    private static final String FACEBOOK_LIKE= "https://graph.facebook.com/%s/likes";
    private static final String RADIO_STATION_OBJECT = "radio_station";
    private static final String URL_ACTION_LISTEN = BASE_FB_URL + "music.listens";
    private static final String URL_ACTION_PLAY = BASE_FB_URL + "soundtracker:play";
    private static final String URL_ACTION_LIKE = BASE_FB_URL + "og.likes";
    private static final String URL_ACTION_CREATE = BASE_FB_URL + "soundtracker:create";
    public static final String BASE_STATION_URL = "http://www.station-share.example/app/station/%s";
    private static final String BASE_TRACK_URL = BASE_STATION_URL + "/track/%s/a/a";

    /**
     * Publishes a create action for the station's public URL. When needCheck is true, the publish
     * permission check is skipped, so the request goes out even if the active session lacks
     * publish_actions. The call blocks until Facebook answers, so it belongs off the UI thread;
     * the response is only logged.
     */
    public static void actionCreateStation(Station station, boolean needCheck) {
        if (station != null && (isPublishEnabled() || needCheck)) {
            Session activeSession = Session.getActiveSession();

            Bundle params = new Bundle();
            params.putString(FacebookUtil.STATION_OBJECT, String.format(BASE_STATION_URL, station.getStationId()));

            Request request = new Request(activeSession,
                    FacebookUtil.STATION_CREATE,
                    params,
                    HttpMethod.POST
            );

            Response response = request.executeAndWait();
            Log.d("Facebook action",
                    "Create station response " + (response != null ? response.toString() : "empty"));
        }
    }

    /**
     * Publishes a music listen action whose song parameter is the track URL built from the station
     * id and song id. Unless both arguments are non-null and publishing is enabled, nothing is
     * sent.
     */
    public static void actionListenSong(Station station, Song song) {
        if (station != null && song != null && isPublishEnabled()) {

            Bundle params = new Bundle();
            params.putString(FacebookUtil.SONG_OBJECT, String.format(BASE_TRACK_URL, station.getStationId(), song.getId()));

            Request request = new Request(Session.getActiveSession(),
                    FacebookUtil.SONG_LISTEN,
                    params,
                    HttpMethod.POST
            );
            Response response = request.executeAndWait();
            Log.d("Facebook action",
                    "request " + (request != null ? request.toString() : "empty"));

            Log.d("Facebook action",
                    "Listen song response " + (response != null ? response.toString() : "empty"));
        }
    }

    public static void actionPlayStation(Station station) {
        if (station != null && isPublishEnabled()) {

            Bundle params = new Bundle();
            params.putString(FacebookUtil.STATION_OBJECT, String.format(BASE_STATION_URL, station.getStationId()));

            // isPublishEnabled has already ruled out a null active session, so isOpened can be
            // called directly; a session that is not opened sends nothing and logs nothing.
            if (Session.getActiveSession().isOpened()) {

                Request request = new Request(Session.getActiveSession(),
                        FacebookUtil.STATION_PLAY,
                        params,
                        HttpMethod.POST
                );

                Response response = request.executeAndWait();
                Log.d("Facebook action",
                        "request " + (request != null ? request.toString() : "empty"));

                Log.d("Facebook action",
                        "Play station response " + (response != null ? response.toString() : "empty"));
            }
        }
    }

    /**
     * Posts the share action with only the station URL; song must be non-null for the post to
     * happen but is not put into the request.
     */
    public static void actionShareStation(Station station, Song song) {
        if (station != null && song != null && isPublishEnabled()) {

            Bundle params = new Bundle();
            params.putString(FacebookUtil.STATION_OBJECT, String.format(BASE_STATION_URL, station.getStationId()));
            Request request = new Request(Session.getActiveSession(),
                    FacebookUtil.STATION_SHARE,
                    params,
                    HttpMethod.POST
            );
            Response response = request.executeAndWait();
            Log.d("Facebook action",
                    "request " + (request != null ? request.toString() : "empty"));

            Log.d("Facebook action",
                    "Share station response " + (response != null ? response.toString() : "empty"));
        }
    }

    /**
     * Posts a built-in like whose object is the station URL; actionLikeSong uses the same path and
     * key with the track URL instead.
     */
    public static void actionLikeStation(Station station) {
        if (station != null && isPublishEnabled()) {

            Bundle params = new Bundle();
            params.putString(FacebookUtil.FACEBOOK_OBJECT, String.format(BASE_STATION_URL, station.getStationId()));

            Request request = new Request(Session.getActiveSession(),
                    FacebookUtil.OBJECT_LIKE,
                    params,
                    HttpMethod.POST
            );
            Response response = request.executeAndWait();
            Log.d("Facebook action",
                    "request " + (request != null ? request.toString() : "empty"));

            Log.d("Facebook action",
                    "Like station response " + (response != null ? response.toString() : "empty"));
        }
    }

    public static void actionLikeSong(Station station, Song song) {
        if (station != null && song != null && isPublishEnabled()) {

            Bundle params = new Bundle();
            params.putString(FacebookUtil.FACEBOOK_OBJECT, String.format(BASE_TRACK_URL, station.getStationId(), song.getId()));

            Request request = new Request(Session.getActiveSession(),
                    FacebookUtil.OBJECT_LIKE,
                    params,
                    HttpMethod.POST
            );
            Response response = request.executeAndWait();
            Log.d("Facebook action",
                    "request " + (request != null ? request.toString() : "empty"));

            Log.d("Facebook action",
                    "Like song response " + (response != null ? response.toString() : "empty"));
        }
    }

    /**
     * Posts a feed story titled "New Station " followed by message, linking to the station URL
     * with the station image as picture. needCheck true bypasses the publish check, but a null
     * session still stops it. station must be non-null, because its id and image are read without
     * a guard. RequestAsyncTask runs the request in the background and returns at once; with no
     * callback attached, the outcome never reaches the caller.
     */
    public static void actionPublishFeed(final String message, final String place, final Station station, final boolean needCheck) {

        // publish a post about the station to the user's feed
        final Session session = Session.getActiveSession();

        if ((isPublishEnabled() || needCheck) && session != null) {
            Log.d("Facebook session", " NOT NULL");
            // getting feed publish params and creating publish object
            Bundle params = new Bundle();
            params.putString("name", "New Station " + message);
            params.putString("link", String.format(BASE_STATION_URL, station.getStationId()));
            params.putString("picture", station.getImageUrl());

            final Request request = new Request(session, "me/feed", params, HttpMethod.POST);

            // process the request asynchronously
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    /**
     * Sends the same feed post without any publish permission check; only a null session stops it.
     */
    public static void actionPublishFeed(final String message, final String place, final Station station, final List<GraphUser> selectedUsers) {

        // publish a post about the station to the user's feed
        final Session session = Session.getActiveSession();


        if (session != null) {
            // getting feed publish params and creating publish object
            Bundle params = new Bundle();
            params.putString("name", "New Station " + message);
            params.putString("link", String.format(BASE_STATION_URL, station.getStationId()));
            params.putString("picture", station.getImageUrl());

            final Request request = new Request(session, "me/feed", params, HttpMethod.POST);

            // process the request asynchronously
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    /**
     * Fetches the user's friends and stores their ids through UIFacade once the asynchronous
     * request completes. Nothing is requested unless the active session exists and is opened.
     */
    public static void loadFriends(final Context context) {
        // loading list of facebook friends and storing their ids
        final Context con = context;
        // getting current active session
        Session session = Session.getActiveSession();

        if (session != null) {
            if (session.getState().isOpened()) {
                // collecting friend ids
                Request.GraphUserListCallback callback = new Request.GraphUserListCallback() {

                    @Override
                    public void onCompleted(List<GraphUser> users, Response response) {
                        // users is null when the request fails. The ids are stored only if at
                        // least one friend came back and the first id is non-null, so an empty
                        // result never calls UIFacade.
                        if (users != null) {
                            String[] friendsUids = new String[users.size()];

                            for (int i = 0; i < users.size(); i++) {
                                friendsUids[i] = users.get(i).getId();
                            }

                            if (friendsUids.length > 0 && friendsUids[0]!= null){
                                UIFacade.setFbFriendsUids(con, friendsUids);
                            }
                        }
                    }
                };

                // The Bundle set below asks for just the id, name and picture of each friend
                // before the request runs asynchronously.
                Request request = Request.newMyFriendsRequest(session, callback);
                Bundle params = new Bundle();
                params.putString("fields", "id, name, picture");
                request.setParameters(params);
                request.executeAsync();
            }
        }
    }

    /**
     * Logs the completed-registration app event, with the account type's enum name as the
     * registration method. Any failure, including a null reg_type, is printed and swallowed, so
     * the caller never sees an exception.
     */
    public static void sendFacebookRegistration(Context context, AppSettings.Account reg_type){
        try {
            Bundle params = new Bundle();
            params.putString("fb_registration_method", reg_type.name());
            AppEventsLogger.newLogger(context).logEvent("fb_mobile_complete_registration", params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
