/*
 * Wraps the app's web API in one shared object: each public method builds a request through the
 * static SoundTrackerConnection, sends it, and turns the JSON reply into app objects such as
 * Station, Song, Friend, Comment, Tag or News. Most calls are checked by successCheck, which reads
 * the reply's "success" flag and also stores it in a static field that every call overwrites.
 * Failures are mostly logged and turned into fallback values (an empty list, null, false, -1 or an
 * empty object) rather than thrown. A group of private helpers does the JSON-to-object mapping and
 * is shared by many endpoints. Some state spans calls: the connection (replaced after social-login
 * registration), the last created station and song, and a retry counter for nearby-station
 * searches.
 */
package fm.soundtracker.webservices.connectivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.auth.GoogleAuthUtil;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.artist.Event;
import fm.soundtracker.elrario.ElrarioData;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.ChartsCountry;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.CreateStationData;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Genre;
import fm.soundtracker.data.Geo;
import fm.soundtracker.data.News;
import fm.soundtracker.data.Place;
import fm.soundtracker.data.Profile;
import fm.soundtracker.data.PurchasedStationsItem;
import fm.soundtracker.data.PurchasedSubscriptionItem;
import fm.soundtracker.data.SkinAdCampaign;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.data.Tag;
import fm.soundtracker.data.UpdateData;
import fm.soundtracker.proximity.ScanData;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FacebookUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.SoundTrackerCursor;
import fm.soundtracker.util.SubscriptionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton gateway to the server; get it through getInstance(Context) first. Nearly every method
 * follows one pattern: ask sConnection for the URL, fetch it with a GET or POST, check "success",
 * then parse. Only loginUser and createAccount let exceptions reach the caller. All other methods
 * catch them and return a fallback value, so a caller can't tell a network failure from an empty
 * result.
 */
public final class SoundTrackerDAO {

    /**
     * JSON key of the boolean result flag. successCheck reads it, and so do several methods that
     * parse the reply themselves (login flows, purchases, counts).
     */
    public static final String SUCCESS = "success";

    /**
     * Shared by every instance and every method. The constructor replaces it, and so do the
     * Facebook, Twitter and Google+ login flows after a new registration. A reference copied
     * elsewhere keeps pointing to the old connection after such a swap.
     */
    public static SoundTrackerConnection sConnection;
    /**
     * Last value computed by successCheck, written on every call, including calls made from inside
     * other methods. Several methods declare a local boolean with the same name, which hides this
     * field inside them.
     */
    public static boolean successCheck;

    /**
     * The single instance. Created lazily by getInstance(Context) and cleared by destroy().
     */
    private static SoundTrackerDAO dao;

    /**
     * Written by jsonToStationV3 along with station. The song ends up attached to the station as
     * its first song.
     */
    private Song song;
    /**
     * Result holder for the createStationV3V4 methods: jsonToStationV3 fills it and the creator
     * returns it. Each creation call replaces the object, so a caller keeps the instance it was
     * handed, not this field.
     */
    private Station station;
    private Comment comment;
    private Friend friend;
    /**
     * Retry counter shared by both recursive getNearbyStations overloads. It counts how many times
     * the search box has been widened and goes back to 0 when a search finishes, whether it found
     * enough stations or ran out of retries.
     */
    private int nearbyStationsAttempts = 0;

    public static final String STATIONS = "stations";
    public static final String LIVE_STATIONS = "liveStations";

    private static final String GENRES = "genres";
    private static final String NAME = "name";
    private static final String ID = "id";
    /**
     * Returned by request() when the HTTP call throws. The value isn't JSON, so successCheck on it
     * yields false.
     */
    private static final String ERROR = "Error";
    /**
     * Initial value in request(). It is replaced as soon as the connection returns, so callers
     * normally see either the reply, null, or ERROR.
     */
    private static final String EMPTY_RESPONSE = "Empty response";
    public static final String UNKNOWN_ERROR = "Unknown Error";
    /**
     * Marker the server puts in a reply when a song format can't be served. getNextSong checks for
     * it after a parse failure.
     */
    private static final String UNAVAILABLE_FORMAT = "e_unavailable_format";
    
    /**
     * Context given to the first getInstance call. getUserInfo and usePromocode use it to build
     * AppSettings for the ads switch.
     */
    private Context context;

    /**
     * Private so that instances come only from getInstance. Creating the DAO also replaces the
     * static connection, so any cookies or session held by the old one are no longer used.
     */
    private SoundTrackerDAO(Context context) {
        this.context = context;
        sConnection = new SoundTrackerConnection(context);
    }

    /**
     * GET helper that never throws. The reply is returned as is, which may be null if the
     * connection returns null. An IOException becomes the ERROR string. The finally block prints
     * whatever ended up in response, including the error marker.
     */
    public final String request(String url) {
        String response = EMPTY_RESPONSE;
        try {
            response = sConnection.getViaHttpConnection(url, true);
        } catch (final IOException e) {
            e.printStackTrace();
            response = ERROR;
        } finally {
            SoundTrackerConnection.print(response);
        }
        return response;
    }

    /**
     * Fetches every station the user has tagged. Each element of "tags" has a "station" and an
     * "owner" object; the owner is attached to the station and the station is marked tagged. If
     * any element fails to parse, the loop stops and only the stations parsed so far are returned.
     * A failed request gives an empty list.
     */
    public final ArrayList<Station> getLikedStations() {
        String response = request(SoundTrackerConnection.getStationTagsUrl());
        ArrayList<Station> stations = new ArrayList<Station>();
        if (successCheck(response)) {
            try {
                JSONArray jsonTags = new JSONObject(response).getJSONArray("tags");
                for (int i = 0; i < jsonTags.length(); i++) {
                    Station station = getStationFromJson(jsonTags.getJSONObject(i).getJSONObject("station"));
                    Friend owner = getOwnerFromJson(jsonTags.getJSONObject(i).getJSONObject("owner"));
                    station.setOwner(owner);
                    station.setTagged(true);
                    stations.add(station);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return stations;
    }
    
    /**
     * Paged form of getLikedStations. offset and count go into the URL, and parsing and failure
     * handling are the same.
     */
    public final ArrayList<Station> getLikedStations(int offset, int count) {
        String response = request(SoundTrackerConnection.getStationTagsUrl(offset, count));
        ArrayList<Station> stations = new ArrayList<Station>();
        if (successCheck(response)) {
            try {
                JSONArray jsonTags = new JSONObject(response).getJSONArray("tags");
                for (int i = 0; i < jsonTags.length(); i++) {
                    Station station = getStationFromJson(jsonTags.getJSONObject(i).getJSONObject("station"));
                    Friend owner = getOwnerFromJson(jsonTags.getJSONObject(i).getJSONObject("owner"));
                    station.setOwner(owner);
                    station.setTagged(true);
                    stations.add(station);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return stations;
    }

    /**
     * Builds a Friend from an owner object, reading only the keys that exist. A parse error part
     * way through leaves the fields read so far and still returns the Friend, never null.
     */
    private Friend getOwnerFromJson(JSONObject ownerJson) {
        Friend owner = new Friend();
        try {
            if (ownerJson.has(NAME)) {
                owner.setName(ownerJson.getString(NAME));
            }
            if (ownerJson.has("pictureUrl")) {
                owner.setOwnerImageURL(ownerJson.getString("pictureUrl"));
            }
            if (ownerJson.has(ID)) {
                owner.setId(ownerJson.getLong(ID));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return owner;
    }
    
    /**
     * Loads the genre list. optLong and optString give 0 and "" for a missing id or name, so a
     * genre with a missing key still appears with default values. A failed check gives an empty
     * list.
     */
    public final ArrayList<Genre> getGenres() {
        Log.d("", "--genres: " + SoundTrackerConnection.getGenresUrl());
        String response = request(SoundTrackerConnection.getGenresUrl());
        Log.d("", "--genres: " + response);
        ArrayList<Genre> genres = new ArrayList<Genre>();
        if (successCheck(response)) {
            try {
                JSONArray genresJson = new JSONObject(response).getJSONArray(GENRES);
                for (int i = 0; i < genresJson.length(); i++) {
                    JSONObject jsonGenre = genresJson.getJSONObject(i);
                    genres.add(new Genre(jsonGenre.optLong(ID), jsonGenre.optString(NAME)));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                Log.d("", "--genres: json exception");
            }
        }
        Log.d("", "--genres: " + genres);
        return genres;
    }

    /**
     * Creates a station from a genre at the given coordinates. The API version depends on the
     * user's subscription: "version=3" when the purchased subscription is valid and current,
     * "version=4" otherwise. It returns the shared station field that jsonToStationV3 filled, or
     * null when the reply isn't a success.
     */
    public final Station createStationV3V4(String genre, Friend user, double x, double y) {
        String version;
        if (SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(user.getPurchasedSubscriptionInfo())) {
            version = "version=3";
        } else {
            version = "version=4";
        }

        try {
            String response = request(SoundTrackerConnection.getCreateStationWithGenreUrl(genre, user, x, y, version));
            // request() never throws, so a network failure arrives here as the ERROR string, fails
            // the success check and leads to null.
            if (jsonToStationV3(user, response)) {
                return station;
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Logs the reason and asks the connection to start a new session. Nothing else in this class
     * changes.
     */
    public void newSession(final String msg) {
        Log.d("Start new session", String.format("Reason :%s", msg));
        sConnection.newSession();
    }

    /**
     * Calls the connection directly instead of request(), so a null reply is possible and is
     * treated as an empty list. One bad station element is skipped by the inner catch. A missing
     * "stations" array or a network error gives an empty list.
     */
    public ArrayList<Station> getTrendyStations() {
        ArrayList<Station> myVector;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getTrendyStationsUrl(), true);
            myVector = new ArrayList<Station>();
            if (data != null) {
                Log.d("SoundTracker", String.format("Station %s", data));
                JSONArray ja = new JSONObject(data).getJSONArray("stations");
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject inner = ja.getJSONObject(i);
                            Station station = getStationFromJson(inner);
                            myVector.add(station);
                        } catch (final JSONException e) {
                        }
                    }
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            myVector = new ArrayList<Station>();
        } catch (final IOException ex) {
            ex.printStackTrace();
            myVector = new ArrayList<Station>();
        }
        return myVector;
    }
    
    /**
     * Paged form of getTrendyStations with the same per-item skipping and the same empty-list
     * fallbacks.
     */
    public ArrayList<Station> getTrendyStations(int offset, int count) {
        ArrayList<Station> myVector;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getTrendyStationsUrl(offset, count), true);
            myVector = new ArrayList<Station>();
            if (data != null) {
                Log.d("SoundTracker", String.format("Station %s", data));
                JSONArray ja = new JSONObject(data).getJSONArray("stations");
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject inner = ja.getJSONObject(i);
                            Station station = getStationFromJson(inner);
                            myVector.add(station);
                        } catch (final JSONException e) {
                        }
                    }
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            myVector = new ArrayList<Station>();
        } catch (final IOException ex) {
            ex.printStackTrace();
            myVector = new ArrayList<Station>();
        }
        return myVector;
    }

    /**
     * Chart stations for one country. offset is passed to the URL as a string. The reply is
     * handled like the trendy list: bad elements are skipped, and a missing array or a network
     * error gives an empty list.
     */
    public ArrayList<Station> getChartsStations(String offset, String country) {
        ArrayList<Station> myVector;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getChartsStationsUrl(offset, country), true);
            myVector = new ArrayList<Station>();
            if (data != null) {
                Log.d("SoundTracker", String.format("getChartsStations %s", data));
                JSONArray ja = new JSONObject(data).getJSONArray("stations");
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject inner = ja.getJSONObject(i);
                            Station station = getStationFromJson(inner);
                            myVector.add(station);
                        } catch (final JSONException e) {
                        }
                    }
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            myVector = new ArrayList<Station>();
        } catch (final IOException ex) {
            ex.printStackTrace();
            myVector = new ArrayList<Station>();
        }
        return myVector;
    }

    /**
     * Reads the "countries" array into ChartsCountry objects. An element that fails to parse is
     * dropped, and any other failure gives an empty list.
     */
    public ArrayList<ChartsCountry> getChartsCountries() {
        ArrayList<ChartsCountry> myVector;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getChartsCountriesUrl(), true);
            myVector = new ArrayList<ChartsCountry>();
            if (data != null) {
                Log.d("SoundTracker", String.format("getChartsCountries %s", data));
                JSONArray ja = new JSONObject(data).getJSONArray("countries");
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject inner = ja.getJSONObject(i);
                            ChartsCountry country = getChartsCountryFromJson(inner);
                            myVector.add(country);
                        } catch (final JSONException e) {
                        }
                    }
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            myVector = new ArrayList<ChartsCountry>();
        } catch (final IOException ex) {
            ex.printStackTrace();
            myVector = new ArrayList<ChartsCountry>();
        }
        return myVector;
    }

    /**
     * Reports that a station was played at the given coordinates. It returns true only when the
     * reply's success flag is true. Every exception, including a parse error, gives false.
     */
    public boolean reportStationPlayed(long stationID, double x, double y) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getStationPlayUrl(stationID, x, y), true);
            if (successCheck(data)) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * First page of the feed: offset 0, 25 items.
     */
    public ArrayList<News> getFeed(boolean isLoggedIn) {
        return getFeed(isLoggedIn, 0, 25);
    }
    
    /**
     * Loads the user's news feed. Items without "createdTs" are skipped. Because getFeedFromJson
     * may throw, one bad item ends the loop, and the items parsed up to that point are returned.
     */
    public ArrayList<News> getFeed(boolean isLoggedIn, int offset, int count) {
        ArrayList<News> news = new ArrayList<News>();
        try {
            String response = request(sConnection.getFeedUrl(offset, count));

            if (successCheck(response)) {
                // For a visitor who isn't logged in, the session cookie is dropped after a
                // successful reply, before the body is parsed.
                if (!isLoggedIn)
                    sConnection.clearCookie();
                JSONObject object = new JSONObject(response);
                if (object.has("news")) {
                    JSONArray array = object.getJSONArray("news");
                    Log.d("SoundTrackerDAO", "getfeed json size: " +  array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject newsObject = array.getJSONObject(i);
                        // Only items carrying a creation timestamp are kept. For example, three
                        // items where the middle one lacks "createdTs" give two News entries.
                        if (newsObject.has("createdTs"))
                            news.add(getFeedFromJson(newsObject));
                    }
                    Log.d("SoundTrackerDAO", "getfeed news size: " +  array.length());
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return news;
    }
    
    /**
     * First page of the news list: offset 0, 25 items.
     */
    public ArrayList<News> getNews(boolean isLoggedIn) {
        return getNews(isLoggedIn, 0, 25);
    }
    
    /**
     * Same as getFeed but with the news URL and without the "createdTs" filter, so every item is
     * parsed. A bad item still ends the loop with what was parsed so far.
     */
    public ArrayList<News> getNews(boolean isLoggedIn, int offset, int count) {
        ArrayList<News> news = new ArrayList<News>();
        try {
            String response = request(sConnection.getNewsUrl(offset, count));

            if (successCheck(response)) {
                if (!isLoggedIn)
                    sConnection.clearCookie();
                JSONObject object = new JSONObject(response);
                if (object.has("news")) {
                    JSONArray array = object.getJSONArray("news");
                    for (int i = 0; i < array.length(); i++) {
                        news.add(getFeedFromJson(array.getJSONObject(i)));
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return news;
    }

    /**
     * Maps a feed tag entry. Every key is optional, and a missing key leaves the Tag's default.
     */
    private Tag getTagFromJson(JSONObject object) throws JSONException {
        Tag tag = new Tag();
        if (object.has("ownerName")) {
            tag.setOwnerName(object.getString("ownerName"));
        }
        if (object.has("artworkUrl")) {
            tag.setArtworkUrl(object.getString("artworkUrl"));
        }
        if (object.has("ownerId")) {
            tag.setOwnerId(object.getLong("ownerId"));
        }
        if (object.has("album")) {
            tag.setAlbum(object.getString("album"));
        }
        // "artworkUrl" and "albumUrl" write the same field. When both are present, "albumUrl" wins
        // because it is read second.
        if (object.has("albumUrl")) {
            tag.setArtworkUrl(object.getString("albumUrl"));
        }
        if (object.has("songid")) {
            tag.setSongid(object.getLong("songid"));
        }
        if (object.has("id")) {
            tag.setId(object.getLong("id"));
        }
        if (object.has("date")) {
            tag.setDate(object.getString("date"));
        }
        if (object.has(NAME)) {
            tag.setName(object.getString(NAME));
        }
        if (object.has("ownerImage")) {
            tag.setOwnerImage(object.getString("ownerImage"));
        }
        if (object.has("clipUrl")) {
            tag.setClipUrl(object.getString("clipUrl"));
        }
        if (object.has("artist")) { 
            tag.setArtist(object.getString("artist"));
        }
        if (object.has("x")) {
            tag.setX(object.getDouble("x"));
        }
        if (object.has("y")) {
            tag.setY(object.getDouble("y"));
        }
        if (object.has("location")) {
            tag.setCity(object.getString("location"));
        }
        return tag;
    }

    /**
     * Maps an entry from the station play history. Its key names differ from getTagFromJson:
     * "albumArt" for artwork and "playTs" for the date.
     */
    private Tag getHistoryTagFromJson(JSONObject object) throws JSONException {
        Tag tag = new Tag();
        if (object.has("songid")) {
            tag.setSongid(object.getLong("songid"));
        }
        if (object.has("albumArt")) {
            tag.setArtworkUrl(object.getString("albumArt"));
        }
        if (object.has(NAME)) {
            tag.setName(object.getString(NAME));
        }
        if (object.has("artist")) {
            tag.setArtist(object.getString("artist"));
        }
        if (object.has("album")) {
            tag.setAlbum(object.getString("album"));
        }
        if (object.has("playTs")) {
            tag.setDate(object.getString("playTs"));
        }
        if (object.has("clipUrl")) {
            tag.setClipUrl(object.getString("clipUrl"));
        }
        if (object.has("location")) {
            tag.setCity(object.getString("location"));
        }
        return tag;
    }

    /**
     * Builds one News item from the optional parts of a feed entry. Nested objects go through the
     * shared station, friend, comment and tag mappers. The item is assembled field by field, so a
     * missing key simply leaves its field unset.
     */
    private News getFeedFromJson(JSONObject object) throws JSONException {
        News news = new News();
        if (object.has("type"))
            news.setType(News.Type.valueOf(object.getString("type")));
        if (object.has("station"))
            news.setStation(getStationFromJson(object.getJSONObject("station")));
        if (object.has("numTags"))
            news.setNumTags(object.getInt("numTags"));
        if (object.has("location")) {
            // Location is a nested object, and each of its four parts is optional on its own.
            JSONObject location = object.getJSONObject("location");
            if (location.has("x"))
                news.setX(location.getDouble("x"));
            if (location.has("y"))
                news.setY(location.getDouble("y"));
            if (location.has("city"))
                news.setCity(location.getString("city"));
            if (location.has("state"))
                news.setState(location.getString("state"));
        }
        if (object.has("owner"))
            news.setOwner(getFriendFromJson(object.getJSONObject("owner")));
        if (object.has("friend"))
            news.setFriend(getFriendFromJson(object.getJSONObject("friend")));
        if (object.has("comment"))
            news.setComment(getCommentFromJson(object.getJSONObject("comment")));
        if (object.has("tag")) {
            JSONArray array = object.getJSONArray("tag");
            for (int i = 0; i < array.length(); i++) {
                news.addTag(getTagFromJson(array.getJSONObject(i)));
            }
        }
        if (object.has("createdTs"))
            news.setCreatedTs(object.getString("createdTs"));
        if (object.has("isViewed"))
            news.setIsViewed(object.getBoolean("isViewed"));
        // Here the strict getComment parser is used, not getCommentFromJson. A comment missing any
        // required key throws and ends parsing of the item.
        if (object.has("commentsForObject")) {
            ArrayList<Comment> comments = new ArrayList<Comment>();
            JSONArray jsonComments = object.getJSONArray("commentsForObject");
            for (int i = 0; i < jsonComments.length(); i++) {
                comments.add(getComment(jsonComments.getJSONObject(i)));
            }
            news.setComments(comments);    
        }
        if (object.has("likers")) {
            ArrayList<Friend> likers = new ArrayList<Friend>();
            JSONArray jsonLikers = object.getJSONArray("likers");
            for (int i = 0; i < jsonLikers.length(); i++) {
                likers.add(getFriendFromJson(jsonLikers.getJSONObject(i)));
            }
            news.setLikers(likers);
        }
        if (object.has("creator")) {
            news.setObjectCreator(getFriendFromJson(object.getJSONObject("creator")));
        }
        if (object.has("commentCount")) 
            news.setCommentCount(object.getInt("commentCount"));
        return news;
    }

    /**
     * Creates the instance on the first call only. Later calls ignore context_in and return the
     * existing instance, even if the context differs.
     */
    public static SoundTrackerDAO getInstance(Context context_in) {
        if (dao == null) {
            dao = new SoundTrackerDAO(context_in);
            Log.e("SoundTrackerDAO", "SoundTrackerDAO getInstance new");
        }
        return dao;
    }

    /**
     * Returns null until getInstance(Context) has run, and again after destroy().
     */
    public static SoundTrackerDAO getInstance() {
        return dao;
    }

    /**
     * Drops the singleton so the next getInstance(Context) builds a new one, which also replaces
     * the static connection.
     */
    public static void destroy() {
        dao = null;
    }

    /**
     * Parses the response and reads its "success" flag, which is also stored
     * in {@link #successCheck}.
     *
     * @param data - response from the server
     * 
     * @return the "success" flag; false if the response is null or can't be parsed
     */
    public boolean successCheck(String data) {
        if (data != null) {
            try {
                Log.d("SoundTracker", data);
                JSONObject outer = new JSONObject(data);
                if (outer != null) {
                    // org.json's getBoolean accepts a JSON boolean or the strings "true"/"false".
                    // A missing key or any other value throws and is caught below, so the method
                    // gives false and stores false.
                    boolean z = outer.getBoolean(SUCCESS);
                    successCheck = z;
                    return z;
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        successCheck = false;
        return false;
    }

    /**
     * Links a Facebook id and email to an account through a form POST. The result is the reply's
     * success flag. An IOException gives false. The analytics event in finally is sent either way.
     */
    public boolean authenticationFacebook(Friend user) {
        try {
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("fuid", user.getFbUid());
            table.put("email", user.getEmail());
            String data = sConnection.postViaHttpConnection(sConnection.getFbIdAuthenticationPostUrl(), table);
            return successCheck(data);
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            sendGAEvent("User", "Register w/ Facebook", String.valueOf(user.getId()), null);
        }
        return false;
    }

    /**
     * Facebook login with automatic registration. It first tries to log in. If that fails, it
     * registers the fuid and email, then tries to log in again on a new connection. Only the first
     * or the second login can return true. Any exception, including a null or non-JSON reply,
     * gives false.
     */
    public boolean loginFacebook(Friend user) {
        try {
        	// Clears the existing session before logging in, so the reply reflects only this
        	// Facebook id.
        	sConnection.clearCookie();
            String data = sConnection.postViaHttpConnection(sConnection.getFbLoginPostUrl(), 
                    sConnection.getFbLoginPostBody(user.getFbUid()));
            Log.d("Facebook login", String.format("JSON FB Login%s", data));
            JSONObject outer = new JSONObject(data);
            boolean isUserLoggedIn = outer.getBoolean(SUCCESS);
            if (isUserLoggedIn) {
                return true;
            } else {
                Hashtable<String, String> tableAuth = new Hashtable<String, String>();
                tableAuth.put("fuid", user.getFbUid());
                tableAuth.put("email", user.getEmail());
                data = sConnection.postViaHttpConnection(sConnection.getFbIdAuthenticationPostUrl(), tableAuth);
                Log.d("Facebook authentication", String.format("JSON fuidauthentication %s", data));
                // Counted as a registration as soon as the authentication reply arrives, before
                // its success flag is checked.
                FUtil.registerFacebook();
                JSONObject outerAuth = new JSONObject(data);
                boolean isAuthenticationOk = outerAuth.getBoolean(SUCCESS);
                if (isAuthenticationOk) {
                    UIFacade.registrationType = AppSettings.Account.facebook;
                    FacebookUtil.sendFacebookRegistration(sConnection.mContext, AppSettings.Account.facebook);
                    // A new registration sets the stored sign-up flag to false; getSignUpStatus
                    // will then report false until saveSignUpStatus runs.
                    resetSignUpStatus(sConnection.mContext);
                    // The login after registration runs on a new connection, replacing the shared
                    // static one for every later call.
                    sConnection = new SoundTrackerConnection(sConnection.mContext);
                    data = sConnection.postViaHttpConnection(sConnection.getFbLoginPostUrl(),
                            sConnection.getFbLoginPostBody(user.getFbUid()));
                    Log.d("Facebook login", String.format("JSON FB Login%s", data));
                    JSONObject outer1 = new JSONObject(data);
                    boolean isUserNowLoggedIn = outer1.getBoolean(SUCCESS);
                    if (isUserNowLoggedIn) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Facebook", "loginFacebook", "fblogin");
        }
        return false;
    }

    /**
     * Links a Twitter id and email to the account. The URL is built from the user, and the form
     * carries "email" and "twoauthuid". The analytics event is sent in finally, whether or not the
     * call succeeds.
     */
    public boolean registrationTwitter(Friend user) {
        try {
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("email", user.getEmail());
            table.put("twoauthuid", user.getTwUid());
            String data = sConnection.postViaHttpConnection(sConnection.getTwIdRegistrationPostUrl(user), table);
            return successCheck(data);
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            sendGAEvent("User", "Register w/ Twitter", String.valueOf(user.getId()), null);
        }
        return false;
    }
    
    /**
     * Stores the sign-up flag as true in the app's private "SoundTracker" preferences. commit()
     * writes the change synchronously.
     */
    public final void saveSignUpStatus(Context context) {
    	context.getSharedPreferences(
                "SoundTracker", Activity.MODE_PRIVATE).edit()
                .putBoolean("sign_up_success", true).commit();
    }
    
    /**
     * Stores the sign-up flag as false. The three social registration flows and createAccount call
     * this right after a new registration.
     */
    public final void resetSignUpStatus(Context context) {
    	context.getSharedPreferences(
                "SoundTracker", Activity.MODE_PRIVATE).edit()
                .putBoolean("sign_up_success", false).commit();
    }
    
    /**
     * Reads the sign-up flag. It defaults to true when the flag was never stored, so only an
     * explicit reset makes it false.
     */
    public final boolean getSignUpStatus(Context context) {
    	return context.getSharedPreferences("SoundTracker", Activity.MODE_PRIVATE).getBoolean("sign_up_success", true);
    }

    /**
     * Twitter login with automatic account creation. If the login reports failure, the method
     * creates an account with a generated email and password, links the Twitter id to it, swaps in
     * a new connection and logs in again. A null first reply skips all of this and returns false.
     * Every exception also returns false.
     */
    public boolean loginTwitter(Friend user) {
        try {
            String url = sConnection.getTwLoginPostUrl();
            String data = sConnection.postViaHttpConnection(url, sConnection.getTwLoginPostBody(user.getTwUid()));
            Log.d("Soundtracker", String.format("JSON %s", data));
            Log.d("Soundtracker", String.format("URL %s", url));
            if (data != null) {
                JSONObject outer = new JSONObject(data);
                boolean isUserExist = outer.getBoolean(SUCCESS);
                if (isUserExist) {
                    return true;
                } else {
                    // in this case we can create and register automatically
                    user.setEmail(FmStringUtil.generateMail());
                    // The generated credentials are written into the caller's Friend, so the
                    // caller sees the new email and password after this method returns.
                    user.setPassword(FmStringUtil.generatePassword());
                    data = sConnection.postViaHttpConnection(sConnection.getCreateAccountPostUrl(), sConnection.getCreateAccountPostBody(user));
                    Log.d("Soundtracker", String.format("JSON 2 %s", data));
                    boolean isNewUserCreated = new JSONObject(data).getBoolean(SUCCESS);
                    if (isNewUserCreated) {
                        UIFacade.registrationType = AppSettings.Account.twitter;
                        FacebookUtil.sendFacebookRegistration(sConnection.mContext, AppSettings.Account.twitter);
                        resetSignUpStatus(sConnection.mContext);
                        Hashtable<String, String> tableReg = new Hashtable<String, String>();
                        tableReg.put("email", user.getEmail());
                        tableReg.put("twoauthuid", user.getTwUid());
                        data = sConnection.postViaHttpConnection(sConnection.getTwIdRegistrationPostUrl(user), tableReg);
                        JSONObject object = new JSONObject(data);
                        // The link reply is parsed first; then the connection is replaced before
                        // the success flag is checked, so the new connection is in place even if
                        // linking failed.
                        sConnection = new SoundTrackerConnection(sConnection.mContext);
                        FUtil.registerTwitter();
                        boolean isNewUserLinkedWithTwitter = object.getBoolean(SUCCESS);
                        if (isNewUserLinkedWithTwitter) {
                            String data1 = sConnection.postViaHttpConnection(sConnection.getTwLoginPostUrl(), sConnection.getTwLoginPostBody(user.getTwUid()));
                            Log.d("Soundtracker", String.format("JSON %s", data));
                            Log.d("Soundtracker", String.format("URL %s", url));
                            if (successCheck(data1)) {
                                return true;
                            } else
                                return false;
                        } else {
                            Log.d("SoundTracker", "Can't link new user with twitter id");
                            return false;
                        }
                    } else {
                        Log.d("SoundTracker", "Can't create new user");
                        return false;
                    }
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        } catch (final JSONException e) {
            e.printStackTrace();
            return false;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            trackGAEvent("Twitter", "loginTwitter", "twlogin");
        }
        return false;
    }

    /**
     * Google+ login with registration fallback. It clears cookies, tries to log in, and on failure
     * registers the G+ id, auth code and email. After a successful registration it swaps the
     * connection and logs in again. When registration or the second login fails, the Google token
     * is invalidated so a fresh one can be fetched next time.
     */
    public boolean loginGooglePlus(Friend user) {
        Log.d("G+ Soundtracker 0", "--called");
    	
        try {
            sConnection.clearCookie();
            String data = sConnection.postViaHttpConnection(
                    sConnection.getGpLoginPostUrl(user), 
                    sConnection.getGpLoginPostBody(user.getGooglePlusUid()));
            Log.d("Google Plus login", String.format("JSON GP Login %s", data));
            if (new JSONObject(data).getBoolean(SUCCESS)) {
                return true;
            } else {
                // The registration form sends the user's Google+ token under "code", together with
                // the id and email.
                String url = sConnection.getGpIdRegistrationUrl(user);
                Hashtable<String, String> table = new Hashtable<String, String>();
                table.put("gplusid", user.getGooglePlusUid());
                table.put("code", user.getGooglePlusToken());
                table.put("email", user.getEmail());
                data = sConnection.postViaHttpConnection(url, table);
                Log.d("G+ Soundtracker 1", "--URL " + url);
                Log.d("G+ Soundtracker 1", "--TABLE " + table.toString());
                Log.d("G+ Soundtracker 2", "--JSON " + data);
                // A null registration reply ends here with false, before the registration is
                // counted or the token is invalidated.
                if (data == null) {
                    return false;
                }
                Log.d("G+ Soundtracker 3", "data!=null");
                FUtil.registerGooglePlus();
                sendGAEvent("User", "Register w/ GooglePlus", String.valueOf(user.getId()), null);
                JSONObject outer = new JSONObject(data);
                boolean sux = outer.getBoolean(SUCCESS);
                if (sux) {
                    UIFacade.registrationType = AppSettings.Account.google_plus;
                    FacebookUtil.sendFacebookRegistration(sConnection.mContext, AppSettings.Account.google_plus);
                    resetSignUpStatus(sConnection.mContext);
                    sConnection = new SoundTrackerConnection(sConnection.mContext);
                    data = sConnection.postViaHttpConnection(
                            sConnection.getGpLoginPostUrl(user), 
                            sConnection.getGpLoginPostBody(user.getGooglePlusUid()));
                    Log.d("Google Plus login", String.format("JSON GP Login %s", data));
                    if (new JSONObject(data).getBoolean(SUCCESS)) {
                        return true;
                    } else {
                        // The login after registration failed, so the cached token is invalidated
                        // through GoogleAuthUtil before giving up.
                        GoogleAuthUtil.invalidateToken(sConnection.mContext, user.getGooglePlusToken());
                        return false;
                    }
                }
                Log.d("G+ Soundtracker 5", "XXX");
                // Reached when the registration reply reports failure. The token is invalidated,
                // then the method falls through to return false.
                GoogleAuthUtil.invalidateToken(sConnection.mContext, user.getGooglePlusToken());
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("GooglePlus", "loginGooglePlus", "gplogin");
        }
        return false;
    }

    /**
     * Fills the given Friend in place from the user-info reply and returns that same object. If
     * the reply isn't a success, the Friend is returned unchanged. Null comes back only when an
     * exception is thrown, for example when "userStatus" is missing. Before returning, it also
     * refreshes the subscription and sets the ads switch.
     */
    public Friend getUserInfo(final Friend u_in) {
        Friend user = null;
        try {
            user = u_in;
            String data = sConnection.getViaHttpConnection(sConnection.getUserInfoUrlV2(), true);
            Log.d("", "--userinfo: " + sConnection.getUserInfoUrlV2());
            Log.d("", "--userinfo: " + data);
            Log.d("Info", data);
            if (successCheck(data)) {
                JSONObject outer = new JSONObject(data);
                // Read before any field is set, so a reply without "userStatus" throws here and
                // the method returns null with the user untouched.
                JSONObject userStatus = outer.getJSONObject("userStatus");
                user.setId(outer.getLong(ID));
                user.setFirstName(outer.getString("first"));
                // Optional string fields are copied only when present and non-empty, so an empty
                // value never overwrites data already on the Friend.
                if (outer.has("last") && outer.getString("last").length() > 0) {
                    user.setLastName(outer.getString("last"));
                }
                if (outer.has("pictureUrl") && outer.getString("pictureUrl").length() > 0)
                    user.setOwnerImageURL(outer.getString("pictureUrl"));
                if (outer.has("fullname") && outer.getString("fullname").length() > 0)
                    user.setName(outer.getString("fullname"));
                if (outer.has("email") && outer.getString("email").length() > 0) {
                    user.setEmail(outer.getString("email"));
                }
                if (outer.has("userStatus") && outer.getString("userStatus").length() > 0)
                    user.setPurchasedStationsInfo(updatePurchasedStationsUserInfo(outer.getJSONObject("userStatus")));
                if (outer.has("currentCountry") && outer.getString("currentCountry").length() > 0)
                    user.setCountry(outer.getString("currentCountry"));
                if (outer.has("online") && outer.getString("online").length() > 0)
                    user.setOnline(String.valueOf(outer.getBoolean("online")));
                if (outer.has("city") && outer.getString("city").length() > 0)
                    user.setCity(outer.getString("city"));
                if (outer.has("gender") && outer.getString("gender").length() > 0)
                    user.setGender(outer.getString("gender"));
                if (outer.has("language") && outer.getString("language").length() > 0)
                    user.setLanguage(outer.getString("language"));

                if (userStatus.has("remainingStations")) {
                    user.setRemainingStation(userStatus.getInt("remainingStations"));
                }

                // Makes a second request, which updates the subscription info and overwrites the
                // static successCheck field.
                updateSubscriptionInfoByServer(user);

                try {
                    // Ads follow the subscription: a valid, current subscription turns ads off and
                    // records a premium sign-in; otherwise ads are turned on. A failure here is
                    // logged without affecting the returned user.
                    if (SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(user.getPurchasedSubscriptionInfo())) {
                        new AppSettings(context).setAdsEnabled(false);
                        FUtil.signInPremium();
                    } else {
                        new AppSettings(context).setAdsEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("", "--userinfo OK");
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            trackGAEvent("User", "getUserInfo", "userinfo");
        }
        return user;
    }

    /**
     * Reads the subscription state for the user's id and stores it on the given Friend when the
     * reply has a non-empty "subscription". It returns the same object in every case; a failed
     * call simply leaves the Friend unchanged.
     */
    public Friend updateSubscriptionInfoByServer(final Friend u_in) {
        Friend user = null;
        try {
            user = u_in;
            String url = sConnection.getCheckSubscriptionUrl(u_in.getId());
            String data = sConnection.getViaHttpConnection(url, true);
            Log.d("", "--updateSubscriptionInfoByServer: " + url);
            Log.d("", "--updateSubscriptionInfoByServer: " + data);
            if (successCheck(data)) {
                JSONObject outer = new JSONObject(data);
                if (outer.has("subscription") && outer.getString("subscription").length() > 0)
                    user.setPurchasedSubscriptionInfo(updatePurchasedSubscriptionUserInfo(outer));
                Log.d("", "--subscription OK");
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("User", "checkSubscriptionByServer", "chacksubscription");
        }
        return user;
    }

    /**
     * Redeems a promo code through a POST. On success it updates the user's subscription,
     * publishes the user to UIFacade and to the application object, and sets the ads switch, then
     * returns true. The activity's application must be a SoundTrackerApplication, or the cast
     * throws and the method returns false.
     */
    public boolean usePromocode(Activity activity, final Friend u_in, String promocode) {
        try {
            Friend user = u_in;

            String url = sConnection.getPromocodePostUrl(u_in.getId());
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("promocode", promocode);
            String data = sConnection.postViaHttpConnection(url, table);
            Log.d("usePromocode", "--usePromocode: " + url);
            Log.d("usePromocode", "--usePromocode: " + data);

            if (successCheck(data)) {
                JSONObject outer = new JSONObject(data);
                user.setPurchasedSubscriptionInfo(updatePurchasedSubscriptionUserInfo(outer));
                UIFacade.setUser(user);

                /* update in app */
                ((SoundTrackerApplication) activity.getApplication()).setUser(user);

                // Same ads rule as getUserInfo: a valid subscription turns ads off and anything
                // else turns them on. The premium sign-in event isn't recorded on this path.
                try {
                    if (SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(user.getPurchasedSubscriptionInfo())) {
                        new AppSettings(context).setAdsEnabled(false);
                    } else {
                        new AppSettings(context).setAdsEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("", "--usePromocode OK");
                return true;
            }
        } catch (final Exception e) {
            e.printStackTrace();

        } finally {
            trackGAEvent("User", "usePromocode", "usePromocode");
        }

        return false;
    }

    /**
     * Password login. Cookies are cleared first. Unlike the other methods, every network or JSON
     * failure is thrown to the caller. The result is the reply's success flag, read without
     * updating the static successCheck field.
     */
    public boolean loginUser(Friend user) throws Exception {
    	sConnection.clearCookie();
        String data = sConnection.postViaHttpConnection(
                sConnection.getLoginAccountPostUrl(), 
                sConnection.getLoginAccountPostBody(user));
        Log.d("Login", data);
        JSONObject outer = new JSONObject(data);
        return outer != null ? outer.getBoolean(SUCCESS) : false;
    }

    /**
     * Calls the logout URL, then clears the cookie no matter what the reply says. An IOException
     * skips clearing the cookie. The result is the reply's success flag, and false on failure.
     */
    public boolean logoutUser() {
        try {
            boolean returnCode = false;
            try {
                String data = sConnection.getViaHttpConnection(sConnection.getLogoutUrl(), true);
                SoundTrackerConnection.print(data);
                sConnection.clearCookie();
                returnCode = successCheck(data);
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final NullPointerException e) {
                e.printStackTrace();
            }
            return returnCode;
        } finally {
        }
    }

    /**
     * Creates a station from the artists, name and place in the form data, using the location held
     * in UIFacade.userLocation rather than any coordinates passed in.
     */
    public Station createStationV3V4(CreateStationData data, Friend user, final Context context_in) {
        ArrayList<Artist> list = data.getCreateStationArtists();
        Artist[] result = list.toArray(new Artist[list.size()]);

        return createStationV3V4(result, data.getName(), UIFacade.userLocation.x, UIFacade.userLocation.y, user, data.getPlace());
    }

    /**
     * Creates a station seeded by artists, always with "version=4". It returns the shared station
     * field on success and null when the reply isn't a success or anything throws.
     */
    public Station createStationV3V4(Artist[] artistSeed, String name, double x, double y, Friend user, Place place) {
        try {
            // a missing name becomes empty and blanks are sent as '%20'
            if (name == null) {
                name = "";
            }
            name = name.replaceAll(" ", "%20");

            String version = "version=4";
            String data = sConnection.getViaHttpConnection(sConnection.getCreateStationUrl(artistSeed, name, x, y, version, place), true);
            Log.d("", "--createstation: " + sConnection.getCreateStationUrl(artistSeed, name, x, y, version, place));
            Log.d("", "--createstation: " + data);
            if (!jsonToStationV3(user, data)) {
                return null;
            }
            return this.station;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Station", "createStationV3", "createstation");
        }
        return null;
    }

    /**
     * Turns a create-station reply into the station and song fields. It returns true whenever the
     * success flag is true, even if the later song fields fail to parse. New Station and Song
     * objects are created before the check, so a failed reply still replaces the previous ones.
     */
    private boolean jsonToStationV3(Friend user, String data) throws JSONException {
        this.song = new Song();
        this.station = new Station();
        if (successCheck(data)) {
            JSONObject jStation = new JSONObject(data);
            if (jStation.has("userStatus")) {
                // Updates the user's existing purchased-stations object in place, so
                // getPurchasedStationsInfo must not return null when the reply carries
                // "userStatus".
                user.getPurchasedStationsInfo().setRemainingStations(jStation.getJSONObject("userStatus").getInt("remainingStations"));
                user.getPurchasedStationsInfo().setTotalStationsCount(jStation.getJSONObject("userStatus").getInt("stationsCount"));
            }
            // The station id, name and creation time are required. A missing one throws
            // JSONException out of this method, to the caller's catch.
            station.setStationId(jStation.getLong("stationId"));
            station.setName(jStation.getString(NAME));
            station.setCreatedTs(jStation.getString("createdTs"));
            // Everything from here on is best effort. The first missing key stops filling the
            // station and song, but the method still reports success.
            try {
                station.setNewStation(jStation.getBoolean("newstation"));
                station.setStationImageURL(jStation.getString("image"));
                song.setUrl(jStation.getString("play"));
                song.setTitle(jStation.getString("songname"));
                song.setArtist(jStation.getString("artist"));
                song.setArtworkUrl(jStation.getString("artwork"));
                song.setDuration(jStation.getString("duration"));
                song.setAlbum(jStation.getString("album"));
                song.setStationId(station.getStationId());
                // When no artist image is given, the artwork URL is used instead. Because the
                // fallback is evaluated first, a missing "artwork" throws even when
                // "artistImageUrl" exists.
                song.setArtistImagerUrl(jStation.optString("artistImageUrl", jStation.getString("artwork")));
                station.setSong(song);

                try {
                    station.setOwnerLocation(jStation.getString("ownerLocation"));
                } catch (final Exception e) {
                }

                station.setOwner(user);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Reads remaining and total station counts from a userStatus object. A missing key leaves the
     * rest at defaults and still returns the item.
     */
    public PurchasedStationsItem updatePurchasedStationsUserInfo(JSONObject json) {
        PurchasedStationsItem purchasedItem = new PurchasedStationsItem();
        try {
            purchasedItem.setRemainingStations(json.getInt("remainingStations"));
            purchasedItem.setTotalStationsCount(json.getInt("stationsCount"));
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return purchasedItem;
    }

    /**
     * Builds subscription info from a reply. The subscription object is nested under "userStatus"
     * when that key exists, and at the top level otherwise. The server date always comes from the
     * outer object. Missing dates become "" through optString, and any exception leaves a partly
     * filled item.
     */
    public PurchasedSubscriptionItem updatePurchasedSubscriptionUserInfo(JSONObject outer) {
        PurchasedSubscriptionItem purchasedItem = new PurchasedSubscriptionItem();
        try {
        	JSONObject subscription;
            if (outer.has("userStatus")) {
                subscription = outer.getJSONObject("userStatus").getJSONObject("subscription");
            } else {
                subscription = outer.getJSONObject("subscription");
            }
            purchasedItem.setPremiumExpirationDate(subscription.optString("premiumExpirationDate"));
            purchasedItem.setTrialExpirationDate(subscription.optString("trialExpirationDate"));
            purchasedItem.setLastCheckServerDate(outer.optString("serverDate"));

            Log.i("updatePurchasedSubscriptionUserInfo", "updatePurchasedSubscriptionUserInfo getPremiumExpirationDate" + purchasedItem.getPremiumExpirationDate());
            Log.i("updatePurchasedSubscriptionUserInfo", "updatePurchasedSubscriptionUserInfo getLastCheckServerDate" + purchasedItem.getLastCheckServerDate());
            Log.i("updatePurchasedSubscriptionUserInfo", "updatePurchasedSubscriptionUserInfo getTrialExpirationDate" + purchasedItem.getTrialExpirationDate());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return purchasedItem;
    }

    /**
     * Deletes a station by id. The result is the reply's success flag, and any exception gives
     * false.
     */
    public boolean deleteStation(long stationId) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getDeleteStationUrl(stationId), true);
            return successCheck(data);
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Station", "deleteStation", "deletestation");
        }
        return false;
    }

    /**
     * Asks for the next song, trying each SongFormat in declaration order. The first reply that
     * parses and contains "song" wins. A reply that fails to parse, or lacks "song", moves on to
     * the next format. It returns null when every format fails.
     */
    public Song getNextSong(Station station, boolean initStation) {
    	String data = "";
        try {
        	for (SoundTrackerConnection.SongFormat format : SoundTrackerConnection.SongFormat.values()) {
        		data = sConnection.getNextSong(station, initStation, format.getParam());
        		Log.d("--getNextSong", "data: " + data);
        		if (data != null) {
        			try {
        				JSONObject outer = new JSONObject(data);
        				if (outer.has("song")) {
        					Song song = new Song();
        					initSong(outer, station, song);
        					return song;
        				}
        			} catch (final JSONException ex) {
        				ex.printStackTrace();
        				// A parse failure on a reply that names the unavailable format only logs a
        				// marker; the loop then tries the next format.
        				if (data.contains(UNAVAILABLE_FORMAT)) {
        					SoundTrackerConnection.print("Errore_unavailable_format");
        				}
        			}
        		}
        	}

        } catch (final NullPointerException e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Station", "getNextSong", "getnextsong");
        }
        return null;
    }

    /**
     * Copies the nested "song" object into the given Song. Album, artist, duration, id, url,
     * artwork and name are required. Any one missing throws, and getNextSong treats that like an
     * unparsable reply.
     */
    private void initSong(JSONObject outer, Station station, Song song) throws JSONException {
        JSONObject inner = outer.getJSONObject("song");
        song.setAlbum(inner.getString("album"));
        song.setArtist(inner.getString("artist"));
        song.setDuration(inner.getString("duration"));
        song.setId(inner.getLong("id"));
        song.setArtistId(inner.optLong("artistId"));
        song.setAlbumId(inner.optLong("albumId"));
        song.setUrl(inner.getString("url"));
        song.setArtworkUrl(inner.getString("artworkUrl"));
        song.setTitle(inner.getString(NAME));
        song.setStationId(station.getStationId());
        // Falls back to the artwork URL when no artist image is given.
        song.setArtistImagerUrl(inner.has("artistImageUrl") ? inner.getString("artistImageUrl") : inner.getString("artworkUrl"));

        if (inner.has("isTagged")) {
            song.setIsStarred(inner.getBoolean("isTagged"));
        }
    }

    /**
     * Reports playback of a song. A null song returns false without a request. IOException also
     * gives false.
     */
    public boolean reportSongPlay(Song song) {
        if (song != null) {
            try {
                String url = sConnection.getReportSongPlayUrl(song);
                String data = sConnection.getViaHttpConnection(url, true);
                Log.d("reportSongPlay", "--Url: " + url);
                Log.d("reportSongPlay", "--Data: " + data);
                return successCheck(data);
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                trackGAEvent("Station", "reportSongPlay", "reportsongplay");
            }
        }
        return false;
    }

    /**
     * Starts an asynchronous AQuery GET for proximity pins. The result goes only to the caller's
     * callback. When scanData is null, or building the URL throws, no request is made and the
     * callback is never called.
     */
    public void getProximityPins(ScanData scanData, AjaxCallback<String> callback) {
    	if (scanData != null) {
    		try {
        		String url = sConnection.getProximityPinSongGetUrl(scanData);
        		AQuery aq = new AQuery(sConnection.mContext);
        		aq.ajax(url, String.class, callback);
        	} catch (final Exception e) {
                e.printStackTrace();
            }
    	}
    }
    
    /**
     * Posts a pin for a song through AQuery without waiting. The reply is only logged, and nothing
     * is returned to the caller. A null song or scanData means no request.
     */
    public void proximityPinSong(ScanData scanData, Song song) {
    	if (song != null && scanData != null) {
    		try {
    			String url = sConnection.getProximityPinSongPostUrl();
    			Map<String, String> params = sConnection.getProximityPinSongPostBody(scanData, song);
    			Log.d("proximityPinSong", "proximityPinSong Url: " + url);
    			Log.d("proximityPinSong", "proximityPinSong Body: " + params);
    			AQuery aq = new AQuery(sConnection.mContext);
    			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
    			    @Override
    			    public void callback(String url, JSONObject json, AjaxStatus status) {
    			    	Log.d("proximityPinSong", "proximityPinSong ResponseJson: " + json);
    			    	Log.d("proximityPinSong", "proximityPinSong ResponseStatusError: " + (status == null ? "null" : status.getError()));
    			    }
    			});
    		} catch (final Exception e) {
                e.printStackTrace();
            }
    	}
    }
    
    /**
     * Artist search capped at 16 results.
     */
    public Artist[] searchForArtist(String search) {
        return searchForArtist(search, 16);
    }
    
    /**
     * Searches artists and maps each result with opt getters, so missing fields become ""/0. It
     * never returns null: a failed check or any exception gives an empty array.
     */
    public Artist[] searchForArtist(String search, int numOfResults) {
        Artist[] artists;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getSearchArtistUrlV5(search, numOfResults), true);
            if (data != null && successCheck(data)) {
                Log.d("ArtistSearch", data);
                JSONArray ja = new JSONObject(data).getJSONArray("artists");
                if (ja != null) {
                    ArrayList<Artist> results = new ArrayList<Artist>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jsonArtistInfo = ja.getJSONObject(i);
                        String id = jsonArtistInfo.optString("id");
                        String name = jsonArtistInfo.optString(NAME);
                        int popularity = jsonArtistInfo.optInt("popularity");
                        String pictureUrl = jsonArtistInfo.optString("artUrl");
                        Artist asr = new Artist();
                        asr.setId(id);
                        asr.setName(name);
                        asr.setImageUrl(pictureUrl);
                        asr.setPopularity(popularity);
                        results.add(asr);
                    }

                    // Copies the list into an array in server order; the result length equals the
                    // number of results parsed.
                    artists = new Artist[results.size()];
                    for (int i = 0; i < results.size(); i++) {
                        artists[i] = results.get(i);
                    }
                    return artists;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new Artist[0];
    }

    /**
     * The user's stations in a cursor range, fetched with "version=3". Parsing is all or nothing:
     * one bad element throws out of the loop and the whole result becomes an empty list. A null
     * reply also gives an empty list.
     */
    public ArrayList<Station> getStations(long userId, SoundTrackerCursor.Bound bound) {
        ArrayList<Station> list = null;
        try {
            Log.d("SoundTracker", String.format("Check %d", userId));
            String data = sConnection.getViaHttpConnection(sConnection.getStationsUrl(userId, bound, "version=3"), true);
            list = new ArrayList<Station>();
            if (data != null) {
                Log.d("SoundTracker", String.format("Station %s", data));
                JSONArray ja = new JSONObject(data).getJSONArray(STATIONS);
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject inner = ja.getJSONObject(i);
                        Station station = getStationFromJson(inner);
                        list.add(station);
                    }
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            list = new ArrayList<Station>();
        } catch (final IOException ex) {
            ex.printStackTrace();
            list = new ArrayList<Station>();
        } finally {
            trackGAEvent("Station", "getStations", "getstations");
        }
        return list;
    }
    
    /**
     * Unbounded form of getStations, with the same all-or-nothing parsing and no analytics call.
     */
    public ArrayList<Station> getStations(long userId) {
        ArrayList<Station> list = null;
        try {
            Log.d("SoundTracker", String.format("Check %d", userId));
            String data = sConnection.getViaHttpConnection(sConnection.getStationsUrl(userId, "version=3"), true);
            list = new ArrayList<Station>();
            if (data != null) {
                Log.d("SoundTracker", String.format("Station %s", data));
                JSONArray ja = new JSONObject(data).getJSONArray(STATIONS);
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject inner = ja.getJSONObject(i);
                        Station station = getStationFromJson(inner);
                        list.add(station);
                    }
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            list = new ArrayList<Station>();
        } catch (final IOException ex) {
            ex.printStackTrace();
            list = new ArrayList<Station>();
        } finally {
        }
        return list;
    }
    
    /**
     * Paged form of getStations, with the same all-or-nothing parsing.
     */
    public ArrayList<Station> getStations(long userId, int offset, int count) {
        ArrayList<Station> list = null;
        try {
            Log.d("SoundTracker", String.format("Check %d", userId));
            String data = sConnection.getViaHttpConnection(sConnection.getStationsUrl(userId, "version=3", offset, count), true);
            list = new ArrayList<Station>();
            if (data != null) {
                Log.d("SoundTracker", String.format("Station %s", data));
                JSONArray ja = new JSONObject(data).getJSONArray(STATIONS);
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject inner = ja.getJSONObject(i);
                        Station station = getStationFromJson(inner);
                        list.add(station);
                    }
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            list = new ArrayList<Station>();
        } catch (final IOException ex) {
            ex.printStackTrace();
            list = new ArrayList<Station>();
        } finally {
        }
        return list;
    }

    /**
     * Fetches several stations by an id string and keys them by station id. LinkedHashMap keeps
     * server order. If an id repeats, the later station replaces the earlier value but keeps the
     * first position. Any missing required key or other failure gives an empty map.
     */
    public LinkedHashMap<Long, Station> getStationsByIds(String ids, SoundTrackerCursor.Bound bound) {
        LinkedHashMap<Long, Station> map = null;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getStationUriById(ids, bound), true);
            map = new LinkedHashMap<Long, Station>();

            JSONArray ja = new JSONObject(data).getJSONArray(STATIONS);
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject inner = (JSONObject) ja.get(i);
                    Station myStation = new Station();

                    myStation.setName(inner.getString(NAME));
                    Log.d("myStation : ", myStation.getName() + "/n");
                    myStation.setStationId(inner.getLong(ID));
                    myStation.setOwnerName(inner.getString("ownerName"));
                    myStation.setOwnerId(inner.getLong("ownerId"));
                    myStation.setOwnerImage(inner.getString("ownerImage"));

                    if (inner.has("ownerLocation")) {
                        myStation.setOwnerLocation(inner.getString("ownerLocation"));
                    }

                    myStation.setCreatedTs(inner.getString("createdTs"));
                    myStation.setLastPlayedTs(inner.getString("lastPlayedTs"));

                    myStation.setOwnerImage(inner.getString("ownerImage"));
                    myStation.setStationImageURL(inner.getString("image"));

                    if (inner.has("x")) {
                        myStation.setX(inner.getDouble("x"));
                        myStation.setY(inner.getDouble("y"));
                    }

                    // The key is the id just read from the element, so map keys always equal the
                    // stored station's own id.
                    map.put(myStation.getStationId(), myStation);
                }

            }
            return map;
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
        } catch (final ClassCastException ex) {
        } finally {
            trackGAEvent("Station", "getStationsByIds", "getstations");
        }
        return new LinkedHashMap<Long, Station>();
    }
    
    /**
     * Fetches one station and maps the first element of "stations". Every failure, including an
     * empty array, returns a new empty Station rather than null.
     */
    public Station getStationById(String id) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getStationUriById(id), true);
            JSONArray ja = new JSONObject(data).getJSONArray(STATIONS);
            if (ja != null) {
                JSONObject inner = (JSONObject) ja.get(0);
                Station myStation = new Station();
                return getStationFromJson(inner);
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
        } catch (final ClassCastException ex) {
        } finally {
            trackGAEvent("Station", "getStationById", "getstation");
        }
        return new Station();
    }

    /**
     * Tags a song and returns the new tag's id. -1 means the request failed or the reply wasn't a
     * success.
     */
    public long addSongTag(Song song) {
        long tagId = -1;
        try {
            String data = sConnection.getViaHttpConnection(
                    sConnection.getAddSongTagUrl(song.getId()), true);
            if (!successCheck(data)) {
                return tagId;
            }
            tagId = new JSONObject(data).getLong(ID);
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Player", "addtag", "addsongtag");
        }
        return tagId;
    }
    
    public boolean addStationTag(Station station) {
        return addStationTag(station.getStationId());
    }
    
    /**
     * Tags a station by id. The local boolean hides the static field; its value comes from
     * successCheck, which also updates the static one.
     */
    public boolean addStationTag(long id) {
        boolean successCheck = false;
        try {
            String data = null;
            String url = sConnection.getAddStationTagUrl(id);
            data = sConnection.getViaHttpConnection(url, true);
            successCheck = successCheck(data);
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
        return successCheck;
    }

    /**
     * Posts account changes from UpdateData and returns the success flag; an IOException gives
     * false.
     */
    public boolean updateAccount(UpdateData user) {
        try {
            String data = sConnection.postViaHttpConnection(
                    sConnection.getUpdateAccountPostUrl(), 
                    sConnection.getUpdateAccountPostBody(user));
            return successCheck(data);
        } catch (final IOException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Account", "updateAccount", "update");
        }
        return false;
    }

    /**
     * Creates an account with a POST, then, whatever the reply, resets the sign-up flag, reloads
     * user info, records the registration and sets the registration type. The returned string is
     * "success" or the server's error text. An IOException from the POST reaches the caller before
     * any of these steps.
     */
    public String createAccount(Friend user) throws IOException {
        String url = sConnection.getCreateAccountPostUrl();
        Hashtable<String, String> body = sConnection.getCreateAccountPostBody(user);
        String data = sConnection.postViaHttpConnection(url, body);
        
        // getUserInfo fills the given user in place and makes further requests, but the returned
        // message is still derived from the create reply held in data.
        resetSignUpStatus(sConnection.mContext);
        Friend friend = getUserInfo(user);
        sendGAEvent("User", "Register w/ SoundayMusic", String.valueOf(friend != null ? friend.getId() : 0L), null);
        FUtil.registerSoundtracker();
        UIFacade.registrationType = AppSettings.Account.soundtracker;
        FacebookUtil.sendFacebookRegistration(sConnection.mContext, AppSettings.Account.soundtracker);
        
        return returnServerMessage(data);
    }

    /**
     * Turns a reply into a message: "success" when the flag is true, otherwise the reply's "error"
     * string. UNKNOWN_ERROR is returned when the reply can't be parsed or has no "error" key.
     */
    public String returnServerMessage(String data) {
        try {
            return successCheck(data) ? "success" : new JSONObject(data).getString("error");
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final NullPointerException ex) {
        }
        return UNKNOWN_ERROR;
    }

    /**
     * Stations from the user's friends. A station missing any required field is skipped and
     * printed to standard output. A missing "ownerLocation" is replaced with "Here". If the
     * request or the outer parse fails, the method returns null, not an empty list.
     */
    public ArrayList<Station> getFriendsStations(Friend user) {
        ArrayList<Station> myVector;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getFriendsStationsUrl(user.getId()), true);

            myVector = new ArrayList<Station>();
            JSONArray ja = new JSONObject(data).getJSONArray(STATIONS);
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject inner = (JSONObject) ja.get(i);
                    String error = NAME;

                    try {
                        Station myStation = new Station();

                        myStation.setName(inner.getString(NAME));
                        myStation.setStationId(inner.getLong(ID));
                        myStation.setOwnerName(inner.getString("ownerName"));
                        myStation.setOwnerId(inner.getLong("ownerId"));

                        myStation.setCreatedTs(inner.getString("createdTs"));
                        myStation.setLastPlayedTs(inner.getString("lastPlayedTs"));

                        myStation.setOwnerImage(inner.getString("ownerImage"));
                        myStation.setStationImageURL(inner.getString("image"));

                        try {
                            myStation.setOwnerLocation(inner.getString("ownerLocation"));
                        } catch (final Exception e) {
                            myStation.setOwnerLocation("Here");
                        }

                        myVector.add(myStation);
                    } catch (final Exception e) {
                        System.out.printf("Error is: %s %d%n", new Object[] {error, i});
                    }
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            myVector = null;
        } finally {
            trackGAEvent("Station", "getFriendsStations", "getstations");
        }
        return myVector;
    }

    /**
     * Followers of the user. A null reply gives an empty list, but a JSON, IO or null-pointer
     * failure gives null, so callers must handle both.
     */
    public ArrayList<Friend> getFollowers(Friend user) {
        ArrayList<Friend> list = null;
        try {
            String url = sConnection.getFriendsFollowedByStreamUrl(user.getId());
            String data = sConnection.getViaHttpConnection(url, true);
            if (data != null) {
                Log.d("SoundTrckr", data);
                JSONArray ja = new JSONObject(data).getJSONArray("followers");
                list = getFriendsFromJson(ja);
            } else {
                list = new ArrayList<Friend>();
            }
        } catch (JSONException | IOException | NullPointerException e) {
            list = null;
        } finally {
            trackGAEvent("Friend", "getFollowers", "getfriendfollowedbystream");
        }
        return list;
    }
    
    /**
     * Paged followers, with the same null-versus-empty rules as the unpaged form.
     */
    public ArrayList<Friend> getFollowers(Friend user, int offset, int count) {
        ArrayList<Friend> list = null;
        try {
            String url = sConnection.getFriendsFollowedByStreamUrl(user.getId(), offset, count);
            String data = sConnection.getViaHttpConnection(url, true);
            if (data != null) {
                Log.d("SoundTrckr", data);
                JSONArray ja = new JSONObject(data).getJSONArray("followers");
                list = getFriendsFromJson(ja);
            } else {
                list = new ArrayList<Friend>();
            }
        } catch (JSONException | IOException | NullPointerException e) {
            list = null;
        } finally {
            trackGAEvent("Friend", "getFollowers", "getfriendfollowedbystream");
        }
        
        return list;
    }

    /**
     * Nearby stations inside myGeo. When fewer than 20 come back, every edge of myGeo is widened
     * by 0.1 and the search is repeated, up to 5 times. Example: x1=10.0, x2=10.5 with too few
     * results throughout gives six fetches, the last over 9.5..11.0. The caller's Geo is left at
     * 9.4..11.1.
     */
    public ArrayList<Station> getNearbyStations(Geo myGeo, SoundTrackerCursor.Bound bound) {
        String data = null;
        ArrayList<Station> stations;
        try {
            data = sConnection.getViaHttpConnection(sConnection.getNearbyStationsUrl(myGeo, bound), true);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (data == null) {
            stations = new ArrayList<Station>();
        } else {
            Log.d("Nearby stations", data);
            try {
                // A parse failure ends the search at once with an empty list and doesn't reset the
                // shared attempt counter.
                stations = parceStation(data);
            } catch (final JSONException e1) {
                stations = new ArrayList<Station>();
                return stations;
            }
            // The box is widened before the attempt limit is checked, so the final, exhausted
            // attempt still changes the caller's Geo.
            if (stations.size() < 20) {
                Log.d("Stations size", "" + stations.size());
                myGeo.setX1(myGeo.getX1() - 0.1D);
                myGeo.setX2(myGeo.getX2() + 0.1D);
                myGeo.setY1(myGeo.getY1() - 0.1D);
                myGeo.setY2(myGeo.getY2() + 0.1D);
                if (nearbyStationsAttempts < 5) {
                    nearbyStationsAttempts += 1;
                    stations = getNearbyStations(myGeo, bound);
                } else {
                    nearbyStationsAttempts = 0;
                }
            } else {
                nearbyStationsAttempts = 0;
            }
        }
        return stations;
    }
    
    /**
     * Unbounded form of the widening nearby search. It shares the same attempt counter and
     * 20-station threshold and also changes the caller's Geo.
     */
    public ArrayList<Station> getNearbyStations(Geo myGeo) {
        String data = null;
        ArrayList<Station> stations;
        try {
            data = sConnection.getViaHttpConnection(sConnection.getNearbyStationsUrl(myGeo), true);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (data == null) {
            stations = new ArrayList<Station>();
        } else {
            Log.d("Nearby stations", data);
            try {
                stations = parceStation(data);
            } catch (final JSONException e1) {
                stations = new ArrayList<Station>();
                return stations;
            }
            if (stations.size() < 20) {
                Log.d("Stations size", "" + stations.size());
                myGeo.setX1(myGeo.getX1() - 0.1D);
                myGeo.setX2(myGeo.getX2() + 0.1D);
                myGeo.setY1(myGeo.getY1() - 0.1D);
                myGeo.setY2(myGeo.getY2() + 0.1D);
                if (nearbyStationsAttempts < 5) {
                    nearbyStationsAttempts += 1;
                    stations = getNearbyStations(myGeo);
                } else {
                    nearbyStationsAttempts = 0;
                }
            } else {
                nearbyStationsAttempts = 0;
            }
        }
        return stations;
    }
    
    /**
     * Paged nearby search with no widening or retries. A null reply or parse failure gives an
     * empty list.
     */
    public ArrayList<Station> getNearbyStations(Geo myGeo, int offset, int count) {
        String data = null;
        try {
            data = sConnection.getViaHttpConnection(sConnection.getNearbyStationsUrl(myGeo, offset, count), true);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        ArrayList<Station> list;
        if (data == null) {
            list = new ArrayList<Station>();
        } else {
            Log.d("Nearby stations", data);
            try {
                list = parceStation(data);
            } catch (final JSONException e1) {
                list = new ArrayList<Station>();
            }
        }
        return list;
    }

    public ArrayList<Station> getNearbyStations(Geo myGeo, int offset, int count, String wrJson, boolean onAir) {
        return getNearbyStations(myGeo, offset, count);
    }
    
    private ArrayList<Station> getNotLiveStationsFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Station> myVector = new ArrayList<Station>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject inner = jsonArray.getJSONObject(i);
                    Station myStation = getNotLiveStationFromJsonObject(inner);
                    myVector.add(myStation);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return myVector;
    }

    private ArrayList<Station> getLiveStationsFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Station> myVector = new ArrayList<Station>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject inner = jsonArray.getJSONObject(i);
                    Station myStation = getLiveStationFromJsonObject(inner);
                    myVector.add(myStation);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return myVector;
    }
    
    private Station getLiveStationFromJsonObject(JSONObject jsonObject) throws JSONException {
        Station myStation = getStationFromJsonObject(jsonObject);
        myStation.setLiveStation(true);
        if (jsonObject != null) {
            JSONArray liveListenersJson = jsonObject.optJSONArray("liveListeners");
            ArrayList<Friend> liveListeners = new ArrayList<Friend>();
            if (liveListenersJson != null) {
                for (int i = 0; i < liveListenersJson.length(); i++) {
                    JSONObject liveListenerJson = liveListenersJson.optJSONObject(i);
                    if (liveListenerJson != null) {
                        JSONObject user = liveListenerJson.optJSONObject("user");
                        Friend liveListener = getLiveListenerFromJsonObject(user);
                        liveListeners.add(liveListener);
                    }
                }
                myStation.setLiveListeners(liveListeners);
            }
            
        }
        return myStation;
    }
    
    private Friend getLiveListenerFromJsonObject(JSONObject jsonObject) {
        Friend friend = new Friend();
        if (jsonObject != null) {
            friend.setFollowing(jsonObject.optBoolean("following"));
            friend.setId(jsonObject.optLong("id"));
            friend.setLikedStationsCount(jsonObject.optInt("likedStationCount"));
            friend.setCity(jsonObject.optString("location"));
            friend.setName(jsonObject.optString("name"));
            friend.setNumFollowers(jsonObject.optInt("numFollowers"));
            friend.setNumFollowing(jsonObject.optInt("numFollowing"));
            friend.setOnline(jsonObject.optString("online"));
            friend.setOwnerImageURL(jsonObject.optString("pictureUrl"));
            friend.setLocation(jsonObject.optDouble("x"), jsonObject.optDouble("y"));
        }
        return friend;
    }

    private Station getNotLiveStationFromJsonObject(JSONObject jsonObject) throws JSONException {
        Station myStation = getStationFromJsonObject(jsonObject);
        myStation.setLiveStation(false);
        if (jsonObject != null) {
            JSONArray lastListeners = jsonObject.optJSONArray("lastListener");
            if (lastListeners != null) {
                JSONObject lastListenerJson = lastListeners.optJSONObject(0);
                Friend lastListener = getLastListenerFromJsonObject(lastListenerJson);
                myStation.setLastListener(lastListener);
            }
        }
        return myStation;
    }
    
    private Friend getLastListenerFromJsonObject(JSONObject jsonObject) {
        Friend friend = new Friend();
        if (jsonObject != null) {
            friend.setId(jsonObject.optLong("id"));
            friend.setPlayTs(jsonObject.optString("playTs"));
            friend.setOwnerImageURL(jsonObject.optString("pictureUrl"));
            friend.setName(jsonObject.optString("name"));
        }
        return friend;
    }
    
    private Station getStationFromJsonObject(JSONObject jsonObject) throws JSONException {
        Station myStation = new Station();
        if (jsonObject != null) {
            myStation.setOwnerName(jsonObject.optString("ownerName"));
            myStation.setTagged(jsonObject.optBoolean("isTagged"));
            myStation.setCreatedTs(jsonObject.optString("createdTs"));
            myStation.setOwnerOnline(jsonObject.optBoolean("ownerOnline"));
            myStation.setOwnerId(jsonObject.optLong("ownerId"));
            myStation.setNumListeners(jsonObject.optInt("numListeners"));
            myStation.setFoursquareId(jsonObject.optString("foursquareId"));
            myStation.setStationImageURL(jsonObject.optString("image"));
            myStation.setPremiumContent(jsonObject.optBoolean("premiumContent"));
            myStation.setPlaceName(jsonObject.optString("placeName"));
            myStation.setNumTags(jsonObject.optInt("numTags"));
            myStation.setNumComments(jsonObject.optInt("numComments"));
            myStation.setStationId(jsonObject.optLong(ID));
            JSONArray artistsJson = jsonObject.optJSONArray("artists");
            ArrayList<Artist> artists = new ArrayList<Artist>();
            if (artistsJson != null) {
                for (int i = 0; i < artistsJson.length(); i++) {
                    Artist artist = new Artist();
                    JSONObject artistJson = artistsJson.optJSONObject(i);
                    if (artistJson != null) {
                        artist.setArtistId(artistJson.optLong(ID));
                        artist.setName(artistJson.optString(NAME));
                        artist.setImageUrl(artistJson.optString("image"));
                        artists.add(artist);
                    }
                }
            }
            myStation.setArtists(artists);
            myStation.setOwnerImage(jsonObject.optString("ownerImage"));
            myStation.setName(jsonObject.optString(NAME));
            myStation.setOwnerLocation(jsonObject.optString("ownerLocation"));
            myStation.setX(jsonObject.optDouble("x"));
            myStation.setY(jsonObject.optDouble("y"));
        }
        return myStation;
    }
    
    /**
     * Parses the "stations" array for the nearby searches. Each station needs name, id, owner
     * data, timestamps and images; one missing key drops only that station. A missing "stations"
     * array throws JSONException to the caller.
     */
    private ArrayList<Station> parceStation(String data) throws JSONException {
        ArrayList<Station> myVector = new ArrayList<Station>();
        JSONArray ja = new JSONObject(data).getJSONArray(STATIONS);
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject inner = ja.getJSONObject(i);
                    Station myStation = new Station();
                    myStation.setName(inner.getString(NAME));
                    myStation.setStationId(inner.getLong(ID));
                    myStation.setOwnerName(inner.getString("ownerName"));
                    myStation.setOwnerId(inner.getLong("ownerId"));
                    myStation.setCreatedTs(inner.getString("createdTs"));
                    myStation.setLastPlayedTs(inner.getString("lastPlayedTs"));
                    myStation.setOwnerImage(inner.getString("ownerImage"));
                    myStation.setStationImageURL(inner.getString("image"));
                    // Coordinates are read only when present, each on its own, so a station may
                    // end up with x set and y left at its default.
                    if (inner.has("x"))
                        myStation.setX(inner.optDouble("x"));
                    if (inner.has("y"))
                        myStation.setY(inner.optDouble("y"));
                    try {
                        myStation.setOwnerLocation(inner.getString("ownerLocation"));
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    myVector.add(myStation);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("Nearby stations", String.format("Count %d", myVector.size()));
        return myVector;
    }

    /**
     * Creates a geo tag and stores the server id on the given Geo, which is returned. Any failure,
     * including a missing "success" or "id", returns null.
     */
    public Geo addTag(Geo geo) {
    	try {
    		String data = sConnection.getViaHttpConnection(sConnection.getAddTagUrl(geo), true);
    		JSONObject outer = new JSONObject(data);
    		if (outer != null) {
    			try {
    				outer.getBoolean(SUCCESS);
    				geo.setId(outer.getLong(ID));
    			} catch (final Exception e) {
    				e.printStackTrace();
    				geo = null;
    			}
    		} else {
    			geo = null;
    		}
    	} catch (final Exception e) {
    		e.printStackTrace();
    		geo = null;
    	} finally {
    		trackGAEvent("Song", "addSongTag", "addtag");
    	}
    	return geo;
    }
    
    /**
     * Updates an existing geo tag and returns the success flag; an IOException gives false.
     */
    public boolean updateGeoTag(Geo geo) {
    	try {
    		String data = sConnection.getViaHttpConnection(sConnection.getUpdateTagUrl(geo), true);
    		return successCheck(data);
    	} catch (final IOException e) {
    		e.printStackTrace();
    	} finally {
    		trackGAEvent("Song", "updateGeoTag", "updatetag");
    	}
    	return false;
    }

    /**
     * Inbox comments, parsed with the strict getComment. The first element missing a required key
     * throws, and only the comments parsed before it are returned. A reply that isn't a success
     * gives an empty list.
     */
    public ArrayList<Comment> getInboxComments() {
        ArrayList<Comment> myVector = new ArrayList<Comment>();
        try {
            String url = sConnection.getInboxCommentsUrl();
            String data = sConnection.getViaHttpConnection(url, true);
            if (!successCheck(data)) {
                return myVector;
            }

            JSONObject outer = new JSONObject(data);
            Log.d("getInboxComments", "getInboxComments url: " + url);
            Log.d("getInboxComments", "getInboxComments data: " + data);

            JSONArray ja = outer.getJSONArray("comments");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject inner = (JSONObject) ja.get(i);
                    Comment comment = getComment(inner);
                    myVector.add(comment);
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Comment", "getInboxComments", "getinboxcomments");
        }
        return myVector;
    }
    
    /**
     * Chat threads for the inbox, paged. Each element is mapped through
     * getCommentFromUserChatMessages. A bad element ends the loop, keeping the items parsed before
     * it.
     */
    public ArrayList<Comment> getUserChatMessages(int offset, int count) {
        ArrayList<Comment> myVector = new ArrayList<Comment>();
        try {
            String url = sConnection.getUserChatMessagesUrl(offset, count);
            String data = sConnection.getViaHttpConnection(url, true);
            if (!successCheck(data)) {
                return myVector;
            }
            JSONArray ja = new JSONObject(data).getJSONArray("comments");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject inner = (JSONObject)ja.get(i);
                    Comment comment = getCommentFromUserChatMessages(inner);
                    myVector.add(comment);
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Comment", "getInboxComments", "getinboxcomments");
        }
        return myVector;
    }
    
    /**
     * Looks up an existing chat with a user. It returns -1 on failure or a reply that isn't a
     * success, and 0 when a successful reply has no "chatid", because optLong defaults to 0.
     */
    public long getUserExistInInbox(long userId) {
        try {
            long chatId = -1;
            try {
                String url = sConnection.getUserExistInInboxUrl(userId);
                String data = sConnection.getViaHttpConnection(url, true);
                if(successCheck(data)) {
                    final JSONObject inner = new JSONObject(data);
                    if (inner != null) {
                        chatId = inner.optLong("chatid");
                    }
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            return chatId;
        } finally {
        }
    }
    

    /**
     * Discovered tracks for a user, paged. Each "songs" element becomes an ElrarioData, which the
     * list accepts as a Tag. Any failure returns the items gathered so far.
     */
    public ArrayList<Tag> getDiscoveredTracks(long userId, int offset, int count) {
        ArrayList<Tag> myVector = new ArrayList<Tag>();
        try {
            try {
                String data = sConnection.getViaHttpConnection(sConnection.getDiscoveredTracksUrl(userId, offset, count), true);
                if (successCheck(data)) {
                    JSONArray ja = new JSONObject(data).getJSONArray("songs");
                    if (ja != null) {
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject inner = (JSONObject)ja.get(i);
                            ElrarioData elrarioData = getElrarioDataFromJson(inner);
                            myVector.add(elrarioData);
                        }
                    }
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        } finally {
        }
        return myVector;
    }
    
    /**
     * Saves a discovered track with its metadata and coordinates. It returns the server's record,
     * or null when the call fails or the reply isn't a success.
     */
    public ElrarioData addDiscoveredTrack(String artist, String album, String coverImageUrl, String title, double x, double y) {
        try {
            ElrarioData elrarioData = null;
            try {
                String data = sConnection.getViaHttpConnection(
                        sConnection.getAddDiscoveredTrackUrl(artist, album, coverImageUrl, title, x, y), true);
                if (successCheck(data)) {
                    JSONObject outer = new JSONObject(data);
                    elrarioData  = getElrarioDataFromJson(outer);            
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            return elrarioData;    
        } finally {
        }
    }
    
    /**
     * Maps a discovered-track record using only opt getters, so every missing key becomes ""/0 and
     * this method never throws.
     */
    private ElrarioData getElrarioDataFromJson(JSONObject jObject) {
        ElrarioData elrarioData = new ElrarioData();
        elrarioData.setId(jObject.optLong("id"));
        elrarioData.setName(jObject.optString("song"));
        elrarioData.setLocation(jObject.optString("location"));
        elrarioData.setAlbum(jObject.optString("album"));    
        elrarioData.setArtist(jObject.optString("artist"));
        elrarioData.setItunesBuyLinkUrl(jObject.optString("itunesBuyLinkUrl"));
        elrarioData.setDate(jObject.optString("createdTs"));
        elrarioData.setYoutubeLink(jObject.optString("youtubeLink"));		
        elrarioData.setYoutubeId(jObject.optString("youtubeId"));
        elrarioData.setOwnerId(jObject.optLong("ownerId"));
        elrarioData.setArtistImageUrl(jObject.optString("artistImageUrl"));
        elrarioData.setClipUrl(jObject.optString("clipRedirect30s")); 
        elrarioData.setArtworkUrl(jObject.optString("coverImageUrl"));
        elrarioData.setSongid(jObject.optLong("songid"));
        elrarioData.setArtistId(jObject.optLong("artistId"));
        return elrarioData;
    }
    
    /**
     * Deletes a discovered track and returns the success flag; any exception gives false.
     */
    public boolean deleteDiscoveredTrack(long trackId) {
        try {
            boolean successCheck = false;
            try {
                String data = sConnection.getViaHttpConnection(
                        sConnection.getDeleteDiscoveredTrackUrl(trackId), true);
                successCheck = successCheck(data);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            return successCheck;
        } finally {
        }
    }
    
    /**
     * Fetches artist details, links and events. It returns null when the call fails or the reply
     * isn't a success, and otherwise an Artist built by getArtistInfoFromJson.
     */
    public Artist getMusicInfoForArtist(long artistId) {
        try {
            Artist artist = null;
            try {
                String data = sConnection.getViaHttpConnection(sConnection.getMusicInfoForArtist(artistId), true);
                if (successCheck(data)) {
                    JSONObject artistJson = new JSONObject(data).getJSONObject("artist");
                    artist  = getArtistInfoFromJson(artistJson); 
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            return artist;    
        } finally {
        }
    }
    
    /**
     * Fills an Artist from three required parts: "artistInfo", "links" and "events". The first
     * missing one stops parsing and leaves the fields filled so far. Events are attached only if
     * all three are present.
     */
    private Artist getArtistInfoFromJson(JSONObject artistJson) {
        Artist artist = new Artist();
        try {
            JSONObject artistInfo = artistJson.getJSONObject("artistInfo");
            if (artistInfo != null) {
                artist.setImageUrl(artistInfo.optString("artistImageUrl"));
                artist.setArtistId(artistInfo.optLong("artistId"));
                artist.setSortName(artistInfo.optString("artistSortName"));
                artist.setCategory(artistInfo.optString("artistCategory"));
                artist.setName(artistInfo.optString("artistName"));
            }
            JSONObject links = artistJson.getJSONObject("links");
            if (links != null) {
                artist.setLinkTwitter(links.optString("twitter"));
                artist.setLinkFacebook(links.optString("facebook"));
                artist.setLinkYoutube(links.optString("youtube"));
                artist.setLinkWiki(links.optString("wikipedia"));
                artist.setLinkHomepage(links.optString("officialHomepage"));
            }
            ArrayList<Event> events = new ArrayList<Event>();
            JSONArray eventsJson = artistJson.getJSONArray("events");
            if (eventsJson != null) {
                for (int i = 0;  i < eventsJson.length(); i++) {
                    JSONObject eventJson  = eventsJson.getJSONObject(i);
                    if (eventJson != null) {
                        Event event = new Event();
                        event.setName(eventJson.optString("displayName"));
                        event.setDate(eventJson.optString("date"));
                        event.setUri(eventJson.optString("uri"));
                        event.setCity(eventJson.optString("city"));
                        events.add(event);
                    }    
                }
            }
            artist.setEvents(events);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return artist;
    }
    
    /**
     * Strict comment parser: every field except online and read is required, and a missing one
     * throws JSONException.
     */
    private Comment getComment(JSONObject inner) throws JSONException {
        Comment comment = new Comment();
        comment.setUserId(inner.getLong("userId"));
        comment.setObjectId(inner.getLong("objectId"));
        comment.setId(inner.getLong(ID));
        comment.setType(inner.getString("type"));
        comment.setComment(inner.getString("comment"));
        comment.setOwnerName(inner.getString("ownerName"));
        comment.setOwnerImageURL(inner.getString("ownerImage"));
        comment.setCreatedTs(inner.getString("createdTs"));
        comment.setPicture60URL(inner.getString("picture60"));
        comment.isOnline = inner.optBoolean("online");
        comment.setRead(inner.optBoolean("read"));
        return comment;
    }
    
    /**
     * Maps a chat thread summary to a Comment whose type is always "chat". The chat id becomes the
     * object id, and the sender comes from the nested "owner" object, which is required.
     */
    private Comment getCommentFromUserChatMessages(JSONObject inner) throws JSONException {
        Comment comment = new Comment();
        comment.setComment(inner.getString("text"));
        comment.setCreatedTs(inner.getString("createdTs"));
        comment.setId(inner.getLong("commentId"));
        comment.setObjectId(inner.getLong("chatId"));
        comment.setType("chat");
        comment.isOnline = inner.optBoolean("online");
        comment.setUnreadMessages(inner.optInt("unreadmessages"));
        JSONObject owner = inner.getJSONObject("owner");
        comment.setOwnerName(owner.getString(NAME));
        comment.setOwnerImageURL(owner.getString("pictureUrl"));
        comment.setUserId(owner.getLong("id"));
        comment.setLocation(owner.optString("location"));
        return comment;
    }

    /**
     * Comments on an object, paged. Comments whose type equals sharedtag or tag are left out. The
     * result may then hold fewer than count items even when the server returned count.
     */
    public ArrayList<Comment> getComments(String type, String objectID, int offset, int count) {

        ArrayList<Comment> myVector = new ArrayList<Comment>();
        try {
            String data = sConnection.getViaHttpConnection(
                    sConnection.getCommentsURL(type, objectID, offset, count), true);
            if (!successCheck(data)) {
                return myVector;
            }
            Log.d("Soundtracker comments", data);
            JSONArray ja = new JSONObject(data).getJSONArray("comments");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject inner = (JSONObject) ja.get(i);
                    Comment comment = getCommentFromJson(inner);

                    // A comment with no type would make getType() null here; the general catch
                    // then ends the loop with the comments kept so far.
                    if (!comment.getType().equals(Comment.Type.sharedtag) && !comment.getType().equals(Comment.Type.tag)) {
                        myVector.add(comment);
                    }
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Comment", "getComments", "getcomments");
        }
        return myVector;
    }

    /**
     * Lenient comment parser: each field is copied only if present, so it doesn't throw for
     * missing keys.
     */
    private Comment getCommentFromJson(JSONObject inner) throws JSONException {
        Comment comment = new Comment();
        if (inner.has("objectId")) {
            comment.setObjectId(inner.getLong("objectId"));
        }
        if (inner.has(ID)) {
            comment.setId(inner.getLong(ID));
        }
        if (inner.has("userId")) {
            comment.setUserId(inner.getLong("userId"));
        }
        if (inner.has("type")) {
            comment.setType(inner.getString("type"));
        } else if (inner.has("objectComentedType")) {
            comment.setType(inner.getString("objectComentedType"));
        }
        if (inner.has("comment")) {
            comment.setComment(inner.getString("comment"));
        }
        if (inner.has("ownerName")) {
            comment.setOwnerName(inner.getString("ownerName"));
        }
        if (inner.has("ownerImage")) {
            comment.setOwnerImageURL(inner.getString("ownerImage"));
        }
        if (inner.has("createdTs")) {
            comment.setCreatedTs(inner.getString("createdTs"));
        }
        if (inner.has("picture60")) {
            comment.setPicture60URL(inner.getString("picture60"));
        }

        comment.isOnline = inner.optBoolean("online");
        return comment;
    }

    /**
     * Posts a comment and, on success, sets its object id from the reply's "id". It returns the
     * same Comment, or null when the reply reports failure or anything throws.
     */
    public Comment addComment(Comment comment) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getAddCommentUrl(comment), true);
            Log.d("Soundtracker", data);
            JSONObject outer = new JSONObject(data);
            if (outer != null) {
                try {
                    boolean sux = outer.getBoolean(SUCCESS);
                    if (sux) {
                        comment.setObjectId(outer.getLong(ID));
                    } else {
                        comment = null;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    comment = null;
                }
            } else {
                comment = null;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            comment = null;
        } finally {
        	trackGAEvent("Comment", "addComment", "addcomment");
        }
        return comment;
    }

    /**
     * Updates a comment and returns the success flag; any exception gives false.
     */
    public boolean updateComment(Comment comment) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getUpdateCommentUrl(comment), true);
            return successCheck(data);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
        	trackGAEvent("Comment", "updateComment", "updatecomment");
        }
        return false;
    }

    /**
     * Deletes a comment and returns the success flag; any exception gives false.
     */
    public boolean deleteComment(Comment comment) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getDeleteCommentUrl(comment), true);
            return successCheck(data);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
        	trackGAEvent("Comment", "deleteComment", "deletecomment");
        }
        return false;
    }
    
    /**
     * Deletes a comment from the inbox, a different URL from deleteComment, and returns the
     * success flag.
     */
    public boolean deleteInboxComment(Comment comment) {
    	try {
    		String data = sConnection.getViaHttpConnection(sConnection.getDeleteInboxCommentUrl(comment), true);
    		return successCheck(data);
    	} catch (final Exception e) {
    		e.printStackTrace();
    	} finally {
    		trackGAEvent("Comment", "deleteInboxComment", "deleteinboxcommment");
    	}
    	return false;
    }

    /**
     * Marks a comment through its own URL and returns the success flag.
     */
    public boolean markComment(Comment comment) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getMarkCommentUrl(comment), true);
            Log.d("", "--comment mark " + data);
            return successCheck(data);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Comment", "markComment", "markcommment");
        }
        return false;
    }

    /**
     * Users the given user follows. A null reply makes the JSONObject constructor throw, so every
     * failure ends in an empty list, never null.
     */
    public ArrayList<Friend> getFollowing(Friend user) {
        try {
            Log.d("", "--following url" + sConnection.getFriendsStreamUrl(user));
            String data = sConnection.getViaHttpConnection(sConnection.getFriendsStreamUrl(user), true);
            if (data != null) {
                Log.d("Soundtracker", "--following: data: " + data);
            }
            JSONArray ja = new JSONObject(data).getJSONArray("friends");
            return getFriendsFromJson(ja);
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Friend", "getFollowing", "getfriendstream");
        }
        return new ArrayList<Friend>();
    }

    /**
     * Following list within a cursor range, with the same empty-list fallback.
     */
    public ArrayList<Friend> getFollowing(Friend user, SoundTrackerCursor.Bound friendsBound) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getFriendsStreamUrl(user, friendsBound), true);
            if (data != null) {
                Log.d("Soundtracker", data);
            }
            JSONArray ja = new JSONObject(data).getJSONArray("friends");
            return getFriendsFromJson(ja);
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Friend", "getFollowing", "getfriendstream");
        }
        return new ArrayList<Friend>();
    }
    
    /**
     * Paged following list, with the same empty-list fallback.
     */
    public ArrayList<Friend> getFollowing(Friend user, int offset, int count) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getFriendsStreamUrl(user, offset, count), true);
            if (data != null) {
                Log.d("Soundtracker", "following: " + data);
            }
            JSONArray ja = new JSONObject(data).getJSONArray("friends");
            return getFriendsFromJson(ja);
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Friend", "getFollowing", "getfriendstream");
        }
        return new ArrayList<Friend>();
    }

    /**
     * Suggested friends, paged. Unlike most list methods, a JSON or IO failure returns null.
     */
    public ArrayList<Friend> getSuggestedFriends(int offset, int count) {
        try {
            String url = sConnection.getSuggestedFriendsUrlV3(offset, count);
            String data = sConnection.getViaHttpConnection(url, true);
            JSONArray ja = new JSONObject(data).getJSONArray("friends");
            return getFriendsFromJson(ja);
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Friend", "getSuggestedFriends", "getsuggestedfriends");
        }
        return null;
    }
    
    /**
     * Number of suggested friends. It returns 0 when the reply reports failure or anything throws.
     */
    public int getSuggestedFriendsCount() {
        try {
            String url = sConnection.getSuggestedFriendsCountUrl();
            String data = sConnection.getViaHttpConnection(url, true);
            JSONObject outer = new JSONObject(data);
            if (!outer.getBoolean(SUCCESS)) {
                return 0;
            }
            return outer.getInt("count");
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Friend", "getSuggestedFriends", "getsuggestedfriends");
        }
        return 0;
    }


    /**
     * Friends suggested from a webmail address book. The email and password go into the URL. Each
     * entry needs id, name and pictureUrl; one missing key throws, and the method then returns
     * null.
     */
    public ArrayList<Friend> getWebmailSuggestedFriends(String email, String password) {
        ArrayList<Friend> list;
        try {
            String url = sConnection.getWebmailSuggestedFriendsUrl(email, password);
            String data = sConnection.getViaHttpConnection(url, true);
            list = new ArrayList<Friend>();
            JSONArray ja = new JSONObject(data).getJSONArray("friends");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject inner = (JSONObject) ja.get(i);
                    Friend friend = new Friend();
                    friend.setId(inner.getLong(ID));
                    friend.setName(inner.getString(NAME));
                    friend.setOwnerImageURL(inner.getString("pictureUrl"));
                    list.add(friend);
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            return null;
        } catch (final IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            trackGAEvent("Friend", "getWebmailSuggestedFriends", "getwebmailsuggestedfriends");
        }
        return list;
    }

    /**
     * Looks up users by an email list, sent with filter=true. Null, empty or all-blank input
     * returns an empty list without a request. Each user needs id, name and pictureUrl, and a
     * missing key ends the loop.
     */
    public ArrayList<Friend> findUsers(String emails) {
        ArrayList<Friend> myVector = new ArrayList<Friend>();
        if ((emails == null) || (emails.trim().length() == 0))
            return myVector;
        try {
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("emails", emails);
            table.put("filter", "true");
            String url = sConnection.getFindUsersUrl();
            String data = sConnection.postViaHttpConnection(url, table);
            if (data == null) {
                return myVector;
            }

            JSONArray ja = new JSONObject(data).getJSONArray("users");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject inner = (JSONObject) ja.get(i);
                    Friend friend = new Friend();
                    friend.setId(inner.getLong(ID));
                    friend.setName(inner.getString(NAME));
                    friend.setOwnerImageURL(inner.getString("pictureUrl"));
                    myVector.add(friend);
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Friend", "findUsers", "findusers");
        }
        return myVector;
    }
    
    /**
     * Count form of findUsers with the same input check. It returns 0 for blank input, a null
     * reply, a reply that reports failure, or any exception.
     */
    public int findUsersCount(String emails) {
        int ret = 0;
        if ((emails == null) || (emails.trim().length() == 0))
            return ret;
        try {
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("emails", emails);
            table.put("filter", "true");
            String url = sConnection.getFindUsersCountUrl();
            String data = sConnection.postViaHttpConnection(url, table);
            if (data == null) {
                return ret;
            }

            JSONObject outer = new JSONObject(data);
            if (!outer.getBoolean(SUCCESS)) {
                return ret;
            }
            return outer.getInt("count");
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Friend", "findUsers", "findusers");
        }
        return ret;
    }

    /**
     * Follows the user and returns the success flag; any exception gives false.
     */
    public boolean addFriend(final Friend user) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getAddFriendUrl(user), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Friend", "addFriend", "addfriend");
        }

        return false;
    }

    /**
     * Unfollows the user. Only on success is the given Friend's following flag set to false.
     */
    public boolean deleteFriend(final Friend user) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getDeleteFriendUrl(user), true);
            boolean success = successCheck(data);
            if (success) {
                user.setFollowing(false);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Friend", "deleteFriend", "deletefriend");
        }

        return false;
    }
    
    
    /**
     * Users who tagged a station, paged. The "users" array goes through the lenient friend parser.
     * Any failure gives an empty list.
     */
    public ArrayList<Friend> getUsersTaggedStation(final long stationId, int offset, int count) {
        ArrayList<Friend> result = new ArrayList<Friend>();
        try {
            String data = sConnection.getViaHttpConnection(
                    sConnection.getFriendsTaggedStationUrl(stationId, offset, count), true);
            Log.d("Likers", "response " + data + " for station id " + stationId);
            if (successCheck(data)) {
                result = getFriendsFromJson(new JSONObject(data).getJSONArray("users"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Parses the id as an int before widening it to long. A value that isn't a number gives an
     * empty Profile instead of a request.
     */
    public Profile getProfile(String userId) {
        Profile profile;
        try {
            long id = Integer.parseInt(userId);
            profile = getProfile(id);
        } catch (Exception e) {
            e.printStackTrace();
            profile = new Profile();
        }
        
        return profile;
    }
    
    /**
     * Builds a Profile from a reply with two levels. Gender, mood and language are read at the top
     * level; everything else comes from the nested "profile" object. If that object is missing,
     * the lookups throw, and the method returns an empty Profile, as it does for any failure.
     */
    public Profile getProfile(long userId) {
        Profile profile = null;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getProfile(userId), true);
            Log.d("tag", "--profile: " + data);
            if (successCheck(data)) {
                profile = new Profile();
                JSONObject json = new JSONObject(data);
                JSONObject jsonProfile = json.optJSONObject("profile");
                if (json.has("gender")) {
                    profile.setGender(json.getString("gender"));
                }
                if (json.has("mood")) {
                    profile.setMood(json.getString("mood"));
                }
                if (json.has("language")) {
                    profile.setLanguage(json.getString("language"));
                }
                if (jsonProfile.has("following")) {
                    profile.setFollowing(jsonProfile.getInt("following"));
                }
                if (jsonProfile.has("id")) {
                    profile.setId(jsonProfile.getLong("id"));
                }
                if (jsonProfile.has("location")) {
                    profile.setLocation(jsonProfile.getString("location"));
                }
                if (jsonProfile.has("name")) {
                    profile.setName(jsonProfile.getString("name"));
                }
                if (jsonProfile.has("numFollowers")) {
                    profile.setNumFollowers(jsonProfile.getInt("numFollowers"));
                }
                if (jsonProfile.has("numFollowing")) {
                    profile.setNumFollowing(jsonProfile.getInt("numFollowing"));
                }
                if (jsonProfile.has("online")) {
                    // The boolean online flag is stored as 1 for true and 0 for false.
                    profile.setOnline(jsonProfile.getBoolean("online") ? 1 : 0);
                }
                if (jsonProfile.has("pictureUrl")) {
                    profile.setPictureUrl(jsonProfile.getString("pictureUrl"));
                }
                if (jsonProfile.has("stationCount")) {
                    profile.setStationCount(jsonProfile.getInt("stationCount"));
                }
                if (jsonProfile.has("x")) {
                    profile.setX(jsonProfile.getDouble("x"));
                }
                if (jsonProfile.has("y")) {
                    profile.setY(jsonProfile.getDouble("y"));
                }
                if (jsonProfile.has("likedStationCount")) {
                    profile.setLikedStationCount(jsonProfile.getInt("likedStationCount"));
                }
                return profile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Profile", "getProfile", "getprofile");
        }
        
        return new Profile();
    }
    
    
    /**
     * Three-way result: 1 if the user follows the current user, 0 if not, and -1 when the call
     * fails or the reply isn't a success.
     */
    public int isFollower(long userId) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.isFollower(userId), true);
            if (successCheck(data)) {
                JSONObject isFollowerJsonSource = new JSONObject(data);
                Log.d("isFollower ", isFollowerJsonSource.toString());
                boolean isFollower = isFollowerJsonSource.optBoolean("isFollower");
                return isFollower ? 1 : 0;
            } else {
                Log.d("isFollower ", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Follower", "isFollower", "isFollower");
        }
        return -1;
    }
    
    /**
     * Same three-way result for whether the current user follows userId: 1 yes, 0 no, -1 unknown.
     */
    public int isFollowing(long userId) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.isFollowing(userId), true);
            if (successCheck(data)) {
                JSONObject isFollowingJsonSource = new JSONObject(data);
                Log.d("isFollowing ", isFollowingJsonSource.toString());
                boolean isFollowing = isFollowingJsonSource.optBoolean("isFollowing");
                return isFollowing ? 1 : 0;
            } else {
                Log.d("isFollowing ", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Following", "isFollowing", "isFollowing");
        }
        return -1;
    }
    

    /**
     * Uploads a named photo from raw bytes and returns the success flag; any exception gives
     * false.
     */
    public boolean uploadProfilePicture(String picName, byte[] fileBytes) {
        boolean successCheck = false;
        try {
            String data = sConnection.uploadPhoto(picName, fileBytes);
            successCheck = successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successCheck;
    }

    /**
     * Sends the device location and returns the success flag.
     */
    public boolean reportLocation(Location geo) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getReportLocationUrl(geo), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Account", "reportLocation", "reportlocation");
        }
        return false;
    }

    /**
     * Shares a geo tag with a user, adding a message, and returns the success flag.
     */
    public boolean shareTag(Friend user, Geo tag, String message) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getShareTagUrl(user, tag, message), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Sharing", "shareTag", "sharetag");
        }
        return false;
    }

    /**
     * Shares a station with a list of user ids given as one string, and returns the success flag.
     */
    public boolean shareStation(String userIds, Station station, String message) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getShareStationUrl(userIds, station, message), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }

        return false;
    }

    /**
     * Registers a push token with the server and returns the success flag.
     */
    public boolean updateIPhoneDeviceToken(String token) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getUpdateIPhoneDeviceTokenUrl(token), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Notifications", "updateIPhoneDeviceToken", "updateiphone");
        }
        return false;
    }

    /**
     * Removes the registered push token and returns the success flag.
     */
    public boolean deleteIPhoneDeviceToken() {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getDeleteIPhoneDeviceTokenUrl(), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Notifications", "deleteIPhoneDeviceToken", "deleteiphone");
        }
        return false;
    }

    /**
     * Starts a chat with a first message. It returns the chat id from the reply's
     * "comment.objectId", or -1 on failure.
     */
    public long newChat(Friend user, String message) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getNewChatUrl(user.getId(), message), true);
            if (!successCheck(data)) {
                return -1;
            }

            return new JSONObject(data).getJSONObject("comment").getLong("objectId");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Chat", "newChat", "newchat");
        }
        return -1;
    }

    /**
     * Sends a reply into an existing chat and returns the success flag.
     */
    public boolean replyToChat(long id, String message) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getReplyToChatUrl(id, message), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Chat", "replyToChat", "replytochat");
        }
        return false;
    }

    /**
     * Saves an address with its coordinates and returns the success flag.
     */
    public boolean addAddress(String address, Geo geo) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getAddAddressUrl(address, geo), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Account", "addAddress", "addaddress");
        }
        return false;
    }

    /**
     * Deletes a saved address by id and returns the success flag.
     */
    public boolean deleteAddress(long id) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getDeleteAddressUrl(id), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Account", "deleteAddress", "deleteaddress");
        }
        return false;
    }

    /**
     * Requests a password reset email. The forgot-password analytics event runs in finally, so it
     * is sent even when the request fails.
     */
    public boolean forgotPassword(String email) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getForgotPasswordUrl(email), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GAUtil.forgotPassword(sConnection.mContext);
        }
        return false;
    }

    /**
     * Asks the server to resend the verification email and returns the success flag.
     */
    public boolean resendVerification(String email) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getResendVerificationUrl(email), true);
            return successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Account", "resendVerification", "resendverification");
        }
        return false;
    }

    /**
     * Recent artist names for a station, joined with commas; each name is followed by one.
     * Example: ["A","B"] gives "A,B,". An empty array gives "", and any failure gives null.
     */
    public String getRecentStationArtists(long stationId, int number) {
        String result = "";
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getRecentStationArtistsUrl(stationId, number), true);
            JSONArray ja = new JSONObject(data).getJSONArray("artists");
            if (ja != null) {
                for (int p = 0; p < ja.length(); p++) {
                    result += ja.getString(p) + ",";
                }
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
            return null;
        } catch (final IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            trackGAEvent("Station", "getRecentStationArtists", "getrecentstationartists");
        }
        return result;
    }

    /**
     * Asks the server to shorten a URL. If anything fails, the original URL is returned, so the
     * caller always gets a usable link.
     */
    public String getShortUrl(String longURL) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getShortUrlRequest(longURL), true);
            Log.d("Short url", "ShortUrl: " + data);
            return new JSONObject(data).getJSONObject("data").getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Util", "getShortUrl", "shorten");
        }
        return longURL;
    }

    /**
     * Expands a short URL from the first "expand" entry's "long_url". Any failure returns the
     * input unchanged.
     */
    public String getExpandShortUrl(String shortURL) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getExpandShortUrlRequest(shortURL), true);
            Log.d("Expand Short url", data);
            return new JSONObject(data).getJSONObject("data").getJSONArray("expand").getJSONObject(0).getString("long_url");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            trackGAEvent("Util", "getExpandShortUrl", "expand");
        }
        return shortURL;
    }
    
    /**
     * Finds app users among Facebook ids. The ids are joined with a ';' after each one and posted
     * with nofollowing=true. A null reply or any failure gives an empty list.
     */
    public ArrayList<Friend> getFbFriends(String[] uids) {
        try {
            String url = sConnection.getFbUsersByUids(uids);
            Hashtable<String, String> table = new Hashtable<String, String>();
            StringBuffer uidsStr = new StringBuffer();
            // Example: {"11","22"} becomes "11;22;". An empty array sends "".
            for (int i = 0; i < uids.length; ++i){
                uidsStr.append(uids[i]).append(";");
            }
            table.put("fbuids", uidsStr.toString());
            table.put("nofollowing", "true");
            String data = sConnection.postViaHttpConnection(url, table);
            if (data == null) {
                return new ArrayList<Friend>();
            }
            Log.d("SoundTrckr", data);
            JSONArray ja = new JSONObject(data).getJSONArray("friends");
            ArrayList<Friend> list = getFriendsFromJson(ja);
            return list;
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Facebook", "getFbFriends", "fbuserbyuids");
        }
        return new ArrayList<Friend>();
    }
    
    /**
     * Count form of getFbFriends, with the same id encoding. It returns 0 on any failure or when
     * the reply reports failure.
     */
    public int getFbFriendsCount(String[] uids) {
        int ret = 0;
        try {
            String url = sConnection.getFbUsersByUidsCount(uids);
            Hashtable<String, String> table = new Hashtable<String, String>();
            StringBuffer uidsStr = new StringBuffer();
            for (int i = 0; i < uids.length; ++i){
                uidsStr.append(uids[i]).append(";");
            }
            table.put("fbuids", uidsStr.toString());
            table.put("nofollowing", "true");
            String data = sConnection.postViaHttpConnection(url, table);
            if (data == null) {
                return ret;
            }
            JSONObject outer = new JSONObject(data);
            if (!outer.getBoolean(SUCCESS)) {
                return ret;
            }
            ret = outer.getInt("count");
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Facebook", "getFbFriends", "fbuserbyuids");
        }
        return ret;
    }

    /**
     * Twitter form of the friend lookup. It uses the same trailing-';' encoding under
     * "twoauthuids" and gives an empty list on failure.
     */
    public ArrayList<Friend> getTwFriends(String[] uids) {
        try {
            String url = sConnection.getTwUsersByUids(uids);
            Hashtable<String, String> table = new Hashtable<String, String>();
            StringBuffer uidsStr = new StringBuffer();
            for (String s : uids) {
                uidsStr.append(s).append(";");
            }
            table.put("twoauthuids", uidsStr.toString());
            table.put("nofollowing", "true");
            String data = sConnection.postViaHttpConnection(url, table);
            if (data == null) {
                return new ArrayList<Friend>();
            }
            JSONArray ja = new JSONObject(data).getJSONArray("friends");
            ArrayList<Friend> list = getFriendsFromJson(ja);
            return list;
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Twitter", "getTwFriends", "twuserbyuids");
        }
        return new ArrayList<Friend>();
    }

    /**
     * Count of app users among Twitter ids. It returns 0 on any failure or when the reply reports
     * failure.
     */
    public int getTwFriendsCount(String[] uids) {
        try {
            String url = sConnection.getTwUsersByUidsCount(uids);
            Hashtable<String, String> table = new Hashtable<String, String>();
            StringBuffer uidsStr = new StringBuffer();
            for (String s : uids) {
                uidsStr.append(s).append(";");
            }
            table.put("twoauthuids", uidsStr.toString());
            table.put("nofollowing", "true");
            String data = sConnection.postViaHttpConnection(url, table);
            if (data == null) {
                return 0;
            }
            JSONObject outer = new JSONObject(data);
            if (!outer.getBoolean(SUCCESS)) {
                return 0;
            }
            return outer.getInt("count");
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Twitter", "getTwFriends", "twuserbyuids");
        }
        return 0;
    }
    
    /**
     * Google+ friends who use the app, fetched with a GET built from the user. It gives an empty
     * list on failure.
     */
    public ArrayList<Friend> getGpFriends(Friend user) {
        try {
            String url = sConnection.getGpFriendsUrl(user);
            String data = sConnection.getViaHttpConnection(url, true);
            if (data == null) {
                return new ArrayList<Friend>();
            }
            JSONArray ja = new JSONObject(data).getJSONArray("friends");
            ArrayList<Friend> list = getFriendsFromJson(ja);
            return list;
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("GooglePlus", "getGpFriends", "gplusgetfriend");
        }
        return new ArrayList<Friend>();
    }
    
    /**
     * Count of Google+ friends. It returns 0 on any failure or when the reply reports failure.
     */
    public int getGpFriendsCount(Friend user) {
        int ret = 0;
        try {
            String url = sConnection.getGpFriendsCountUrl(user);
            String data = sConnection.getViaHttpConnection(url, true);
            if (data == null) {
                return ret;
            }
            JSONObject outer = new JSONObject(data);
            if (!outer.getBoolean(SUCCESS)) {
                return ret;
            }
            ret = outer.getInt("count");
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("GooglePlus", "getGpFriends", "gplusgetfriend");
        }
        return ret;
    }
    
    /**
     * The user's tags. A reply that isn't a success gives an empty list. A bad element throws out
     * of the loop, and the method then returns a new empty list, dropping the tags already parsed.
     */
    public ArrayList<Tag> getTags(Friend user) {
        ArrayList<Tag> list;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getTagsUrl(user), true);
            list = new ArrayList<Tag>();
            if (successCheck(data)) {
                JSONArray tags = new JSONObject(data).getJSONArray("tags");
                for (int i = 0; i < tags.length(); i++) {
                    list.add(getTagFromJson(tags.getJSONObject(i)));
                }
            }
            return list;
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<Tag>();
    }
    
    /**
     * Paged form of getTags, with the same all-or-nothing handling when an element fails.
     */
    public ArrayList<Tag> getTags(Friend user, int offset, int count) {
        ArrayList<Tag> list;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getTagsUrl(user, offset, count), true);
            list = new ArrayList<Tag>();
            if (successCheck(data)) {
                JSONArray tags = new JSONObject(data).getJSONArray("tags");
                for (int i = 0; i< tags.length(); i++) {
                    list.add(getTagFromJson(tags.getJSONObject(i)));
                }
            }
            return list;
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<Tag>();
    }
    
    /**
     * The last num songs played on a station, mapped with the history tag parser. It is all or
     * nothing on a bad element, like getTags.
     */
    public ArrayList<Tag> getHistoryTags(long stationId, int num) {
        ArrayList<Tag> list;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getTagsHistoryUrl(stationId, num), true);
            list = new ArrayList<Tag>();
            if (successCheck(data)) {
                JSONArray tags = new JSONObject(data).getJSONArray("songs");
                for (int i = 0; i < tags.length(); i++) {
                    list.add(getHistoryTagFromJson(tags.getJSONObject(i)));
                }
            }
            return list;
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<Tag>();
    }
    
    /**
     * Listeners on air right now: offset 0, with num used as both count and num.
     */
    public ArrayList<Friend> getStationOnAirListeners(long stationId, int num) {
        return getStationListeners(stationId, 0, num, num, true);
    }
    
    /**
     * Paged listeners not limited to those on air; count is also passed as num.
     */
    public ArrayList<Friend> getStationListeners(long stationId, int offset, int count) {
        return getStationListeners(stationId, offset, count, count, false);
    }
    
    /**
     * Shared listener fetch. The onAir flag goes into the URL and is also stamped on every
     * returned Friend. Any failure gives an empty list.
     */
    private ArrayList<Friend> getStationListeners(long stationId, int offset, int count, int num, boolean onAir) {
        ArrayList<Friend> listeners = new ArrayList<Friend>();
        Log.d("SoundTrckr", "getStationListeners " + stationId);
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getStationListenersUrl(stationId, offset, count, num, onAir), true);
            if (successCheck(data)) {
                listeners = getListenersFromJson(new JSONObject(data).getJSONArray("listeners"), onAir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return listeners;
    }
    
    /**
     * Maps listener entries one by one and skips any that fail. A null array gives an empty list.
     */
    private ArrayList<Friend> getListenersFromJson(JSONArray array, boolean onAir) {
        ArrayList<Friend> list;
        if (array != null) {
            list = new ArrayList<Friend>(array.length());
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject inner = (JSONObject) array.get(i);
                    Friend friend = getListenerFromJson(inner, onAir);
                    list.add(friend);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            list = new ArrayList<Friend>();
        } 
        return list;
    }

    /**
     * Each listener entry wraps the user under "user", which is required. A null entry gives an
     * empty Friend.
     */
    private Friend getListenerFromJson(JSONObject inner, boolean onAir) throws JSONException {
        Friend friend = new Friend();
        if (inner != null) {
            JSONObject user = inner.getJSONObject("user");
            friend = getOnAirFriendFromJson(user, onAir);
        }
        return friend;
    }
    
    /**
     * Maps an array of users with the lenient friend parser. A failing element is skipped, not
     * fatal, and a null array gives an empty list.
     */
    private ArrayList<Friend> getFriendsFromJson(JSONArray array) {
        ArrayList<Friend> list;
        if (array != null) {
            list = new ArrayList<Friend>(array.length());
            Log.d("SoundTrckr", String.format("Friends count %d", array.length()));
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject inner = (JSONObject) array.get(i);
                    Friend friend = getFriendFromJson(inner);
                    list.add(friend);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            list = new ArrayList<Friend>();
        }
        return list;
    }
    
    /**
     * The live flag reflects the kind of query (on air or not), not any field in the JSON.
     */
    private Friend getOnAirFriendFromJson(JSONObject inner, boolean onAir) throws JSONException {
        Friend friend = getFriendFromJson(inner);
        friend.setLive(onAir);
        return friend;
    }
    
    /**
     * Lenient user parser used by most friend lists. Missing scalar keys become ""/0. The recent
     * artists, stations, location and following data are read only when present. A null object
     * gives an empty Friend.
     */
    private Friend getFriendFromJson(JSONObject inner) throws JSONException {
        Friend friend = new Friend();
        if (inner != null) {
            friend.setId(inner.optLong(ID));
            friend.setName(inner.optString(NAME));
            friend.setOwnerImageURL(inner.optString("pictureUrl"));
            friend.setOnline(inner.optString("online"));
            friend.setCity(inner.optString("location"));
            friend.setEmail(inner.optString("email"));
            if (inner.has("recentArtists")) {
                JSONArray j1 = inner.getJSONArray("recentArtists");
                for (int p = 0; p < j1.length(); p++) {
                    friend.addRecentArtist(j1.getString(p));
                }
                // Within the recent-artists branch, "online" is read again with getString, so that
                // branch needs the key to exist or the whole Friend fails.
                friend.setOnline(inner.getString("online"));
            }
            friend.setNumFollowers(inner.optInt("numFollowers"));
            friend.setNumFollowing(inner.optInt("numFollowing"));
            if (inner.has(STATIONS)) {
            	JSONArray stationsJson = inner.getJSONArray(STATIONS);
            	ArrayList<Station> stations = new ArrayList<Station>();
            	for (int i = 0; i < stationsJson.length(); i++) {
            		JSONObject s = stationsJson.getJSONObject(i);
            		Station station = new Station();
            		if (s.has(ID)) {
            			// Station ids here are read as int and then stored.
            			station.setStationId(s.getInt(ID));
            		}
            		if (s.has("image")) {
            			station.setStationImageURL(s.getString("image"));
            		}
            		if (s.has(NAME)) {
            			station.setName(s.getString(NAME));
            		}
            		if (s.has("premium")) {
            		    station.setPremiumContent(s.getBoolean("premium"));
            		}
            		stations.add(station);
            	}
            	friend.setLastListenedStations(stations);
            }
            // The location is set only when both coordinates exist.
            if (inner.has("x") && inner.has("y")) {
                friend.setLocation(inner.getDouble("x"), inner.getDouble("y"));
            }
            if (inner.has("following")) {
                // "following" is an integer flag: 0 means false and any other value means true.
                // For example, 2 counts as following.
                if (inner.getInt("following") == 0) {
                    friend.setFollowing(false);
                } else {
                    friend.setFollowing(true);
                }
            }
        }
        return friend;
    }
    
    private Friend getFriendShortInfoFromJson(JSONObject friendJson) throws JSONException {
        Friend friend = new Friend();
        friend.setId(friendJson.getLong(ID));
        friend.setName(friendJson.getString(NAME));
        friend.setOwnerImageURL(friendJson.getString("pictureUrl"));
        if (friendJson.has("following")) {
            if (friendJson.getInt("following") == 0) {
                friend.setFollowing(false);
            } else {
                friend.setFollowing(true);
            }
        }
        if (friendJson.has("location")) {
            friend.setCity(friendJson.getString("location"));
        }
        friend.setOnline(friendJson.optString("online"));
        return friend;
    }
    
    private ArrayList<Friend> getFriendsShortInfoFromJson(JSONArray friendsJsonArray) {
        ArrayList<Friend> list;
        if (friendsJsonArray != null) {
            list = new ArrayList<Friend>(friendsJsonArray.length());
            Log.d("SoundTrckr", String.format("Likers count %d", friendsJsonArray.length()));
            for (int i = 0; i < friendsJsonArray.length(); i++) {
                try {
                    JSONObject inner = (JSONObject) friendsJsonArray.get(i);
                    Friend friend = getFriendShortInfoFromJson(inner);
                    list.add(friend);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            list = new ArrayList<Friend>();
        }
        return list;
    }

    private void trackGAEvent(String category, String method, String apiCall) {
        // tracking of single API calls is turned off
    }
    
    /**
     * Sends an analytics event through GAUtil using the connection's context.
     */
    private void sendGAEvent(String category, String event, String label, Long value) {
    	GAUtil.sendEvent(sConnection.mContext, category, event, label, value);
    }

    /**
     * Refreshes a station from the server. On success it returns a new Station parsed from the
     * first element. Otherwise, or on any exception, it returns the object passed in, unchanged.
     */
    public Station updateCurrentStation(Station currStation) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getStationDataUrl(currStation), true);
            Log.d(getClass().getName(), "UpdateStationStatistics " + data);
            if (data != null && successCheck(data)) {
                JSONObject stationJSONObject = new JSONObject(data).getJSONArray(STATIONS).getJSONObject(0);
                currStation = getStationFromJson(stationJSONObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currStation;
    }
    
    /**
     * Lenient station parser used by most station lists. Each key is copied only if present. The
     * number and boolean fields are read with strict getters, so a wrong type still throws.
     */
    private Station getStationFromJson(JSONObject jo) throws JSONException {
        Station myStation = new Station();
        
        if (jo.has(NAME)) {
            myStation.setName(jo.getString(NAME));
        }

        if (jo.has(ID)) {
            myStation.setStationId(jo.getLong(ID));
        }

        if (jo.has("ownerName")) {
            myStation.setOwnerName(jo.getString("ownerName"));
        }

        if (jo.has("ownerImage")) {
            myStation.setOwnerImage(jo.getString("ownerImage"));
        }
        
        if (jo.has("ownerId")) {
            myStation.setOwnerId(jo.optLong("ownerId"));
        }
        
        if (jo.has("createdTs")) {
            myStation.setCreatedTs(jo.getString("createdTs"));
        }

        if (jo.has("lastPlayedTs")) {
            myStation.setLastPlayedTs(jo.getString("lastPlayedTs"));
        }
        if (jo.has("isTagged")) {
        	myStation.setTagged(jo.getBoolean("isTagged"));
        }
        if(jo.has("updatedTs")){
        	myStation.setUpdatedTs(jo.getString("updatedTs"));
        }
         
        if(jo.has("image")){
        	myStation.setStationImageURL(jo.getString("image"));
        }        
        if(jo.has("description")){
        	myStation.setDescription(jo.getString("description"));
        }
        // Coordinates are applied only as a pair, so a station never gets just one of them from
        // this parser.
        if(jo.has("x") && jo.has("y")){       	
        	myStation.setX(jo.getDouble("x"));
        	myStation.setY(jo.getDouble("y"));
        }
        if(jo.has("ownerLocation")){       	
        	myStation.setOwnerLocation(jo.getString("ownerLocation"));
        }
        if(jo.has("numTags")){       	
        	myStation.setNumTags(jo.getInt("numTags"));
        }
        if(jo.has("premiumContent")){
            myStation.setPremiumContent(jo.getBoolean("premiumContent"));
        }
        if (jo.has("numListeners")) {
            myStation.setNumListeners(jo.getInt("numListeners"));
        }
        // Artists are mapped in server order with getArtistFromJson, and the list is presized to
        // the array length.
        if(jo.has("artists")){
        	JSONArray ja = jo.getJSONArray("artists");
        	ArrayList<Artist> artists = new ArrayList<Artist>(ja.length());
            for (int i = 0; i < ja.length(); i++) {
                artists.add(getArtistFromJson(ja.getJSONObject(i)));
            }
            myStation.setArtists(artists);
        }
        
        return myStation;
    }
    
    /**
     * Maps a charts country: the name, a code read from "countryId", the flag image, and like and
     * listener counts, all optional.
     */
    private ChartsCountry getChartsCountryFromJson(JSONObject jo) throws JSONException {
        ChartsCountry myCountry = new ChartsCountry();
        
        if (jo.has("country")) {
            myCountry.setName(jo.getString("country"));
        }

        if (jo.has("countryId")) {
            myCountry.setCode(jo.getString("countryId"));
        }

        if (jo.has("flag")) {
            myCountry.setFlagImageUrl(jo.getString("flag"));
        }
        
        if (jo.has("likes")) {
            myCountry.setLikes(jo.getInt("likes"));
        }
        
        if (jo.has("listeners")) {
            myCountry.setListeners(jo.getInt("listeners"));
        }
        
        return myCountry;
    }
    
    /**
     * Maps a search-style artist. The id is kept as a string and the image comes from "artUrl".
     */
    private Artist getArtistFromJson(JSONObject jo) throws JSONException {
        Artist artist = new Artist();
        if (jo.has(NAME)) {
            artist.setName(jo.getString(NAME));
        }
        if (jo.has(ID)) {
            artist.setId(jo.getString(ID));
        }
        if (jo.has("artUrl")) {
            artist.setImageUrl(jo.getString("artUrl"));
        }
        if (jo.has("popularity")) {
            artist.setPopularity(jo.getInt("popularity"));
        }
        return artist;
    }
    
    /**
     * Uploads a bitmap as PNG under the "data" key. The bitmap is recycled on both success and
     * IOException, so the caller can't draw it afterwards.
     */
    public boolean uploadPhoto(Bitmap bitmap) {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        params.put("data", byteArray);
        boolean successCheck;
        try {
            successCheck = successCheck(sConnection.postViaHttpConnection(SoundTrackerConnection.getUploadPhotoUrl(), params));
            bitmap.recycle();
        } catch (IOException e) {
            successCheck = false;
            bitmap.recycle();
        }
        return successCheck;
    }
    
    /**
     * Deletes a tag by id and returns the success flag; any exception gives false.
     */
    public boolean deleteTag(long tagId) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getDeleteTagUrl(tagId), true);
            return successCheck(data);
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Tag", "deleteTag", "deleteTag");
        }
        return false;
    }
    
    /**
     * Asks an outside server whether the "runNeomobile" flag is set. It returns false on failure
     * or when the reply isn't a success.
     */
    public boolean isNeomobileCompanion() {
        boolean result = false;
        // Outside URLs are fetched with useClient switched off. The finally block then sets it to
        // true, not to the value it had before.
        sConnection.useClient = false;
        try {
            String data = sConnection.getViaHttpConnection(SoundTrackerConnection.getOutsideUrl("http://m.musicapp.example/app/serverinfo"), true);
            if (successCheck(data)) {
                result = new JSONObject(data).getBoolean("runNeomobile");
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            sConnection.useClient = true;
        }
        return result;
    }

    /**
     * Asks an outside service for this device's public address. It returns the "host" value, or ""
     * when it is missing or the call fails. useClient is switched off for the call and set back to
     * true afterwards.
     */
    public String getMyIp() {
        String hostIp = "";
        sConnection.useClient = false;
        try {
            String data = sConnection.getViaHttpConnection(SoundTrackerConnection.getOutsideUrl("http://smart-ip.net/geoip-json"), true);
            if (new JSONObject(data).has("host")) {
                hostIp = new JSONObject(data).getString("host");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            sConnection.useClient = true;
        }
        return hostIp;
    }

    /**
     * Tells an outside endpoint about the first start, from the given address. An empty ip skips
     * the request and gives false, and a null ip throws from length().
     */
    public boolean notifySoundtrackerAppFirstStart(String ip) {
        boolean result = false;
        // The address is placed into the URL with String.format, replacing its single %s.
        if (ip.length() > 0) {
            sConnection.useClient = false;
            try {
                String data = sConnection.getViaHttpConnection(String.format(SoundTrackerConnection.getOutsideUrl("https://m.musicapp.example/neomobile/notify?ip=%s"), ip), true);
                if (successCheck(data)) {
                    result = true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // a failed notification leaves the result false
            } finally {
                sConnection.useClient = true;
            }
        }
        return result;
    }
    
    /**
     * Removes the current user's tag from a station. The success check runs after the try block,
     * so a failed request reaches it with null and yields false.
     */
    public boolean deleteStationTag(Long stationId) {
    	String data = null;
        try {
            data = sConnection.getViaHttpConnection(sConnection.getDeleteStationTagUrl(stationId), true);
            Log.d("Delete station tag", data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
        	trackGAEvent("Tag", "deleteStationTag", "deleteTag");
        }
        
        return successCheck(data);
    }
    
    /**
     * Followers in a cursor range. Unlike the other two getFollowers forms, every failure here
     * gives an empty list instead of null.
     */
    public ArrayList<Friend> getFollowers(Friend user, SoundTrackerCursor.Bound bound) {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getFriendsFollowedByStreamUrl(user.getId(), bound), true);
            if (data != null) {
                Log.d("Soundtracker", data);
            }
            JSONArray ja = new JSONObject(data).getJSONArray("followers");
            ArrayList<Friend> list = getFriendsFromJson(ja);
            return list;
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
        } finally {
            trackGAEvent("Friend", "getFollowers", "getfollowedfriendstream");
        }
        return new ArrayList<Friend>();
    }

    /**
     * Reports a station purchase to the server with an empty POST body. On success it replaces the
     * user's purchased-stations info from "userStatus" and returns true. A failure returns false
     * and leaves the user unchanged.
     */
    public Boolean newPurchaseStation(String productId, String transactionId, Friend user, String payType) {
        try {
            String url = sConnection.getNewPurchasePostUrl(productId, transactionId, user.getId(), payType);
            Log.d("", "--newpurchase: payType " + payType);
            Log.d("", "--newpurchase: InAppBilling " + url);
            String data = sConnection.postViaHttpConnection(url, new Hashtable<String, String>());
            Log.d("", "--newpurchase: InAppBilling " + data);
            if (data != null) {
                JSONObject outer = new JSONObject(data);
                Log.d("", "--newpurchase: InAppBilling " + outer.getBoolean(SUCCESS));
                if (outer.getBoolean(SUCCESS)) {
                    user.setPurchasedStationsInfo(updatePurchasedStationsUserInfo(outer.getJSONObject("userStatus")));
                    return true;
                } else {
                    Log.d("", "--newpurchase: InAppBilling " + user.getPurchasedStationsInfo().getRemainingStations());
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Reports a subscription purchase. The receipt token is posted as "transactionreceipt". On
     * success it replaces the user's subscription info and returns true. A failure returns false
     * and leaves the user unchanged.
     */
    public Boolean newPurchaseSubscription(String productId, String transactionId, final Friend user, String payType, String token, String extra) {
        try {
            String url = sConnection.getNewPurchasePostUrl(productId, transactionId, user.getId(), payType);
            Log.d("newPurchaseSubscription", "newPurchaseSubscription : payType " + payType);
            Log.d("newPurchaseSubscription", "newPurchaseSubscription : InAppBilling " + url);
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("transactionreceipt", token);
            // For one pay type, the extra value is also posted as "amazonuserid"; other pay types
            // ignore extra. payType must not be null, or equals throws.
            if (payType.equals("Amazon")) {
                table.put("amazonuserid", extra);
            }
            String data = sConnection.postViaHttpConnection(url, table);
            Log.d("", "--newpurchasePost: InAppBilling " + data);
            if (data != null) {
                JSONObject outer = new JSONObject(data);
                Log.d("newPurchaseSubscription", "newPurchaseSubscription : InAppBilling " + outer.getBoolean(SUCCESS));
                if (outer.getBoolean(SUCCESS)) {
                    user.setPurchasedSubscriptionInfo(updatePurchasedSubscriptionUserInfo(outer));
                    return true;
                } else {
                    Log.d("newPurchaseSubscription", "newPurchaseSubscription : getPremiumExpirationDate " + user.getPurchasedSubscriptionInfo().getPremiumExpirationDate());
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    
    /**
     * Checks whether the server is ready for a product purchase. It returns the success flag
     * directly without updating the static successCheck field, and false on failure.
     */
    public boolean checkPurchaseServerReady(String productId) {
        boolean data = false;
        try {
            Log.d("", "--purchase : InAppBilling " + sConnection.getPurchaseServerReadyUrl(productId));
            String result = sConnection.getViaHttpConnection(sConnection.getPurchaseServerReadyUrl(productId), true);
            Log.d("", "--purchase : InAppBilling " + result);
            if (result != null) {
                data = new JSONObject(result).getBoolean(SUCCESS);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * Removes an artist from a station's seeds and returns the success flag; any exception gives
     * false.
     */
    public boolean removeArtistFromStation(long stationId, long artistId) {
        boolean successCheck = false;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getRemoveArtistUrl(stationId, artistId), true);
            successCheck = successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successCheck;
    }
    
    /**
     * Removes an album from a station and returns the success flag; any exception gives false.
     */
    public boolean removeAlbumFromStation(long stationId, long albumId) {
        boolean successCheck = false;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getRemoveAlbumUrl(stationId, albumId), true);
            successCheck = successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successCheck;
    }

    /**
     * Removes a single song from a station and returns the success flag; any exception gives
     * false.
     */
    public boolean removeSongFromStation(long stationId, long songId) {
        boolean successCheck = false;
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getRemoveSongUrl(stationId, songId), true);
            successCheck = successCheck(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return successCheck;
    }
    
    /**
     * Returns the server's "countryCode" for the device, or null when the reply is null, lacks the
     * key or the call fails.
     */
    public String getLocalCountry() {
        try {
            String data = sConnection.getViaHttpConnection(sConnection.getLocalCountryURL(), true);
            if (data != null) {
                return new JSONObject(data).getString("countryCode");
            }
        } catch (final JSONException ex) {
            ex.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
        }

        return null;
    }
    
    /**
     * Searches for the artist with a limit of 1 and returns the top match, or null when there are
     * no results. Despite the name, no station is created here.
     */
    public Artist createStationFromArtistName(String artistName) {
        Artist[] artists = searchForArtist(artistName, 1);
        if (artists != null && artists.length > 0) {
          return artists[0];
        }
        
        return null;
    }
    
    /**
     * Loads the active skin ad campaign of the given type. Only the first campaign is used. The
     * key-value pairs of every attribute object are copied into it, in order. It returns null on
     * any failure, including a reply that isn't a success or a campaign list that is empty.
     */
    public SkinAdCampaign getActiveSkinAdCamaign(String campaignTypeName) {
        try {
        	String data = sConnection.getViaHttpConnection(sConnection.getAdCampaignUrl(campaignTypeName), true);
        	Log.d("Soundtracker", data);

        	if (successCheck(data)) {
        		JSONObject campaignJson = new JSONObject(data).getJSONArray("campaigns").getJSONObject(0);
        		JSONArray attributes = campaignJson.getJSONArray("attributes");
        		SkinAdCampaign skinAdCampaign = new SkinAdCampaign();
        		skinAdCampaign.setDescription(campaignJson.getString("description"));
        		for (int i = 0; i < attributes.length(); i++) {
        			JSONObject tmpJson = attributes.getJSONObject(i);
        			// Every value is read with getString, so each attribute must be a string or
        			// convertible to one. A key repeated in a later object is passed to
        			// putAttribute again after the earlier one.
        			Iterator<String> tmpKeys = tmpJson.keys();

        			while (tmpKeys.hasNext()) {
        				String tmpKey = tmpKeys.next();
        				skinAdCampaign.putAttribute(tmpKey, tmpJson.getString(tmpKey));
        			}
        		}
        		return skinAdCampaign;
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
}
