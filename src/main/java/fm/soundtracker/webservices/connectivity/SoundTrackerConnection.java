/*
 * Turns the app's requests into backend URLs and form bodies and sends them over
 * HttpURLConnection. The URL builders go through url(), which prefixes the base that getServer
 * resolves at call time from the server_url preference or the static production flag; free-text
 * query values pass through encode(). Callers build a URL, and for a POST a body map, then hand it
 * to getViaHttpConnection or postViaHttpConnection, both of which end in execute. execute sends
 * and records cookies only for the base server's own paths. The static context and production flag
 * are shared by all instances, so a static builder called before any instance exists falls back to
 * the production base.
 */
package fm.soundtracker.webservices.connectivity;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import fm.soundtracker.artist.Artist;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Geo;
import fm.soundtracker.data.Place;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.data.UpdateData;
import fm.soundtracker.proximity.ScanData;
import fm.soundtracker.util.SoundTrackerCursor;
import fm.soundtracker.util.WurflUtils;
import fm.soundtracker.webservices.connectivity.response.ErrorCodes;
import fm.soundtracker.webservices.connectivity.response.ResponseCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP client of the SoundTracker backend: builds every request URL and post body and keeps the
 * session cookie that the login calls set.
 *
 * Paths are relative to the base URL (the default preference "server_url" when set, else the
 * production or stage server). All are GET unless marked POST; lists page with offset/count.
 * account/: login, logout, create, update, photo (POST, multipart), forgotpassword,
 *   resendverification, facebook/login, facebook/register, twitter/login, twitter/register,
 *   googleplus/login, googleplus/register (POST unless named above as GET)
 * user/: info, subscription; user/promocode (POST); purchase/new (POST), purchase/ready
 * station/: create, create/genre, delete, data, play, nextsong, recentartists, share, listeners,
 *   likers, remove/artist, remove/album, remove/song; stations, stations/byid, stations/trendy,
 *   stations/friends, stations/nearby; song/reportplay
 * tag/: song/add, delete, station/add, station/delete, share; tags, tags/history, tags/stations
 * comments, comment/add, comment/update, comment/delete, comment/mark, inbox, inbox/delete,
 *   chat/threads, chat/exists, chat/new, chat/reply
 * following, followers, friends/suggested(/count), friends/webmail, friends/find(/count) (POST),
 *   friends/facebook(/count) (POST), friends/twitter(/count) (POST), friends/googleplus(/count),
 *   follow/add, follow/delete, follow/isfollower, follow/isfollowing, profile
 * feed, news; location/report, geotag/add, geotag/update, address/add, address/delete,
 *   proximity/pins, proximity/pin (POST)
 * charts/countries, charts/stations; artists/search, artist/info, genres
 * discovery/tracks, discovery/add, discovery/delete
 * device/gcm/register, device/gcm/remove, device/adm/register, device/adm/remove (POST),
 *   device/iphone/update, device/iphone/delete
 * shorten, expand, geo/country, campaigns
 * outside/host/path: outside APIs called by fixed URL (getOutsideUrl), while "server_url" is set
 */
public class SoundTrackerConnection {

    private static final String TAG = "SoundTrackerConnection";

    /**
     * Used when server_url is empty and the production flag is true; the stage base is used when
     * the flag is false. Both already end in a slash, so getServer leaves them as they are.
     */
    public static final String PRODUCTION_SERVER = "http://api.soundtracker.example/";
    public static final String STAGE_SERVER = "http://stage.soundtracker.example/";
    /** Default preference that points the app at another server, e.g. "http://127.0.0.1:8080/". */
    public static final String SERVER_URL_KEY = "server_url";

    /**
     * In milliseconds: 15 seconds to connect and 30 seconds to read. execute applies both to every
     * request, and a timeout reaches the caller as an IOException.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Separates the parts of every multipart body built here. writePart opens each part with two
     * dashes and this value, and the body is closed by two dashes, the value and two more dashes.
     */
    private static final String BOUNDARY = "----SoundTrackerBoundary7MA4YWxkTrZu0gW";

    /**
     * Static, so every instance shares one server choice. Each constructor given a context reloads
     * it from preferences, and setActiveServer changes it for all instances.
     */
    private static boolean sProduction = true;
    /**
     * Kept statically so the static URL builders can read the server_url preference; it stays null
     * until the first instance is built with a context.
     */
    private static Context sContext;

    /**
     * Audio formats of the next song, in the order they are asked for.
     */
    public enum SongFormat {
        /**
         * The param strings are the lowercase values that can be sent as the format query of
         * getNextSong.
         */
        MP3("mp3"), AAC("aac");

        private final String mParam;

        SongFormat(String param) {
            mParam = param;
        }

        public String getParam() {
            return mParam;
        }
    }

    /**
     * Handed to WurflUtils when the login and account bodies are built.
     */
    public Context mContext;
    /**
     * The DAO clears it around its calls to outside hosts. execute tells those by their URL, so a call
     * that another thread makes meanwhile keeps the session cookie.
     */
    public boolean useClient = true;

    /**
     * Session cookies by name. Insertion order keeps the Cookie header stable, and every read and
     * write holds this map's lock so concurrent requests do not interleave changes.
     */
    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    public SoundTrackerConnection(Context context) {
        mContext = context;
        // A null context leaves the static context and production flag as they were, so the
        // settings of an earlier instance stay in force.
        if (context != null) {
            // Prefers the application context, so the static reference does not hold on to an
            // activity.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // AppSettings.PREFS_NAME / SERVER_STATUS
            sProduction = sContext.getSharedPreferences("SoundTracker", Context.MODE_PRIVATE)
                    .getBoolean("serverStatus", true);
        }
    }

    public static void setActiveServer(boolean production) {
        // Changes the base for all instances at once. When a context is known, the choice is also
        // persisted so the next constructor reads the same value; commit writes it before
        // returning.
        sProduction = production;
        if (sContext != null) {
            sContext.getSharedPreferences("SoundTracker", Context.MODE_PRIVATE).edit()
                    .putBoolean("serverStatus", production).commit();
        }
    }

    /**
     * Resolved on every call, so a change to server_url or to the flag takes effect on the next
     * request without rebuilding anything.
     */
    private static String getServer() {
        String server = null;
        if (sContext != null) {
            server = PreferenceManager.getDefaultSharedPreferences(sContext).getString(SERVER_URL_KEY, null);
        }
        // An empty or missing override falls back to the flag: true picks production, false picks
        // stage.
        if (TextUtils.isEmpty(server)) {
            server = sProduction ? PRODUCTION_SERVER : STAGE_SERVER;
        }
        // Adds a trailing slash when it is missing, so url("genres") yields the base followed by
        // /genres instead of gluing the path onto the host or port.
        return server.endsWith("/") ? server : server + "/";
    }

    /**
     * An outside API's URL; while "server_url" is set it goes to that server as outside/host/path.
     */
    public static String getOutsideUrl(String url) {
        // Reads the preference itself instead of calling getServer, because getServer never
        // returns empty and so cannot show whether an override is set.
        String server = sContext == null ? null
                : PreferenceManager.getDefaultSharedPreferences(sContext).getString(SERVER_URL_KEY, null);
        if (TextUtils.isEmpty(server)) {
            // Without an override the outside URL is used unchanged and the request goes to that
            // host directly.
            return url;
        }
        return getServer() + "outside/" + url.substring(url.indexOf("://") + 3);
    }

    /**
     * Appends an endpoint path to the base that is current at call time.
     */
    private static String url(String path) {
        return getServer() + path;
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty value, so a missing field appears as key= instead
            // of throwing.
            return CustomURLEncoder.encode(value == null ? "" : value);
        } catch (UnsupportedEncodingException e) {
            // If the encoder rejects its charset, the value is sent empty instead of the exception
            // reaching the caller.
            return "";
        }
    }

    private static String page(int offset, int count) {
        // A paging fragment with no leading separator: offset 40 and count 20 give
        // offset=40&count=20, and each caller adds the ? or & itself.
        return "offset=" + offset + "&count=" + count;
    }

    private static String page(SoundTrackerCursor.Bound bound) {
        // The same fragment, taken from a cursor bound's offset and count.
        return page(bound.getOffset(), bound.getCount());
    }

    private static String box(Geo geo) {
        // The bounding-box fragment, in the order x1, x2, y1, y2, appended without encoding.
        return "x1=" + geo.getX1() + "&x2=" + geo.getX2() + "&y1=" + geo.getY1() + "&y2=" + geo.getY2();
    }

    // ---- HTTP ----

    public static void print(String message) {
        // String.valueOf turns a null message into the text null before it is logged.
        Log.d(TAG, String.valueOf(message));
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        // Collects every byte first and decodes once as UTF-8, so a multibyte character split
        // across two 4096-byte reads is still decoded whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Closes the stream it was given once the end is reached.
        is.close();
        return out.toString("UTF-8");
    }

    public void clearCookie() {
        synchronized (mCookies) {
            // After this the next request to the base server goes out with no Cookie header, until
            // a response sets a cookie again.
            mCookies.clear();
        }
    }

    public void newSession() {
        // Only forgets the stored cookies; nothing is sent to the server here.
        clearCookie();
    }

    /**
     * GET; with checkErrors an answer carrying the session error drops the session cookie and marks a
     * stored login as needing a re-login.
     */
    public String getViaHttpConnection(String url, boolean checkErrors) throws IOException {
        // A GET, because execute receives no body.
        String response = execute(url, null, null);
        if (checkErrors) {
            // Runs before the caller sees the answer, so by then a session error has already
            // cleared the cookies.
            checkErrors(response);
        }
        return response;
    }

    /**
     * POST of a form; values that are byte arrays make it a multipart upload.
     */
    public String postViaHttpConnection(String url, Map<String, ?> params) throws IOException {
        boolean multipart = false;
        for (Object value : params.values()) {
            // A single byte-array value is enough to switch the whole request to multipart.
            if (value instanceof byte[]) {
                multipart = true;
            }
        }
        if (multipart) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getValue() instanceof byte[]) {
                    // Byte arrays become file parts named after their key; the key photo gives the
                    // filename photo.png.
                    writePart(body, entry.getKey(), entry.getKey() + ".png", (byte[]) entry.getValue());
                } else {
                    // Other values become plain text parts in UTF-8; String.valueOf sends a null
                    // value as the text null.
                    writePart(body, entry.getKey(), null, String.valueOf(entry.getValue()).getBytes("UTF-8"));
                }
            }
            // The closing delimiter, with two dashes after the boundary, ends the multipart body.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            return execute(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
        }
        // Form encoding: each key and value is encoded and the pairs are joined by & in the map's
        // iteration order, e.g. a=1&b=x%20y style.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
        }
        // Declares UTF-8 to match the bytes that are sent.
        return execute(url, "application/x-www-form-urlencoded; charset=UTF-8", form.toString().getBytes("UTF-8"));
    }

    public String uploadPhoto(String picName, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // One file part named picName with the filename picName.jpg, posted to account/photo.
        writePart(body, picName, picName + ".jpg", data);
        body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return execute(getUploadPhotoUrl(), "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
    }

    /**
     * Asks the server for the next song of the station; null when the request fails.
     */
    public String getNextSong(Station station, boolean initStation, String formatParam) {
        try {
            // Goes through the session check, so an expired session clears the cookies and flags a
            // re-login before the caller gets the answer.
            return getViaHttpConnection(url("station/nextsong?id=" + station.getStationId() + "&init=" + initStation
                    + "&format=" + encode(formatParam)), true);
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure, including a timeout or an error status with no body, gives null
            // instead of an exception.
            return null;
        }
    }

    private static void writePart(ByteArrayOutputStream body, String name, String fileName, byte[] data)
            throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("--").append(BOUNDARY).append("\r\n");
        // Each part starts with the boundary line and its name; a file part adds a filename and an
        // octet-stream type on the following line.
        head.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append("\"\r\n");
            head.append("Content-Type: application/octet-stream");
        }
        // The blank line that separates the part's headers from its data; without it the data
        // would be read as more headers.
        head.append("\r\n\r\n");
        body.write(head.toString().getBytes("UTF-8"));
        body.write(data);
        // CRLF after the data, so the next boundary line starts on its own line.
        body.write("\r\n".getBytes("UTF-8"));
    }

    private String execute(String url, String contentType, byte[] body) throws IOException {
        // Only creates the connection object; the request goes out at getResponseCode below.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // only this server's own calls carry and store the session cookie
        String server = getServer();
        // Only the base server's own paths count as the session. Proxied outside/ calls and
        // absolute outside URLs neither send nor change cookies. Because getServer is read now, a
        // URL built before the base changed is treated as outside.
        boolean session = url.startsWith(server) && !url.startsWith(server + "outside/");
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (session) {
                String cookie = getCookieHeader();
                // An empty cookie store sends no Cookie header at all rather than an empty one.
                if (cookie.length() > 0) {
                    connection.setRequestProperty("Cookie", cookie);
                }
            }
            // A body makes the request a POST; without one the connection stays on GET.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                // Fixed-length streaming sends the known length up front instead of buffering the
                // body a second time.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Sends the request and waits for the status; headers and body can be read only after
            // this.
            int status = connection.getResponseCode();
            if (session) {
                // Cookies are stored for every status, so an error answer can still set or remove
                // them.
                storeCookies(connection.getHeaderFields());
            }
            // From status 400 up the body comes from the error stream, which keeps the server's
            // error JSON readable for checkErrors.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                // Nothing to read, for example an error status with an empty error stream, is
                // reported as an IOException that carries the status and the URL.
                throw new IOException("HTTP " + status + " " + url);
            }
            return convertStreamToString(in);
        } finally {
            // Disconnects whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    private String getCookieHeader() {
        // Joins name=value pairs with a semicolon and a space; cookies a=1 and b=2 give a=1; b=2,
        // in the order they were first set.
        StringBuilder header = new StringBuilder();
        synchronized (mCookies) {
            for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
                if (header.length() > 0) {
                    header.append("; ");
                }
                header.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
        }
        return header.toString();
    }

    private void storeCookies(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are compared without regard to case. A null header key never matches,
            // because equalsIgnoreCase returns false for null.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                // Only the text before the first semicolon is the cookie itself; the rest are
                // attributes.
                String pair = value.split(";")[0];
                int eq = pair.indexOf('=');
                // Skips values that have no = or an empty name.
                if (eq <= 0) {
                    continue;
                }
                String name = pair.substring(0, eq).trim();
                synchronized (mCookies) {
                    // A header containing max-age=0 anywhere removes the cookie. Otherwise the new
                    // value replaces any earlier one of the same name, which keeps its original
                    // position in the header.
                    if (value.toLowerCase().contains("max-age=0")) {
                        mCookies.remove(name);
                    } else {
                        mCookies.put(name, pair.substring(eq + 1).trim());
                    }
                }
            }
        }
    }

    private void checkErrors(String response) {
        try {
            // Parses the whole answer as one JSON object; an array or plain text throws and is
            // ignored below.
            JSONObject json = new JSONObject(response);
            if (ErrorCodes.ERROR_SESSION.equals(json.optString(ResponseCodes.ERROR))) {
                print("session expired");
                // The cookies are cleared before the re-login flag is set, so no later request
                // reuses the expired session.
                clearCookie();
                AppSettings settings = sContext != null ? new AppSettings(sContext) : null;
                // Only a stored login is flagged; with no context, nothing beyond the cookies
                // changes.
                if (settings != null && settings.isLoggedIn()) {
                    settings.setReloginNeeded(true);
                }
            }
        } catch (Exception e) {
            // not a JSON answer: left to the caller
        }
    }

    // ---- account ----

    public String getLoginAccountPostUrl() {
        return url("account/login");
    }

    public Hashtable<String, String> getLoginAccountPostBody(Friend user) {
        Hashtable<String, String> body = new Hashtable<String, String>();
        // valueOf keeps nulls out of the Hashtable, which rejects null values.
        body.put("email", valueOf(user.getEmail()));
        body.put("password", valueOf(user.getPassword()));
        // WurflUtils adds its device entries to the same table.
        WurflUtils.addWurflData(body, mContext);
        return body;
    }

    public String getLogoutUrl() {
        return url("account/logout");
    }

    public String getCreateAccountPostUrl() {
        return url("account/create");
    }

    public Hashtable<String, String> getCreateAccountPostBody(Friend user) {
        Hashtable<String, String> body = new Hashtable<String, String>();
        body.put("email", valueOf(user.getEmail()));
        body.put("password", valueOf(user.getPassword()));
        // Trimming after valueOf means a null name becomes an empty value instead of throwing, and
        // surrounding spaces are not sent.
        body.put("firstname", valueOf(user.getFirstName()).trim());
        body.put("lastname", valueOf(user.getLastName()).trim());
        body.put("gender", valueOf(user.getGender()));
        body.put("mood", valueOf(user.getMood()));
        WurflUtils.addWurflData(body, mContext);
        return body;
    }

    public String getUpdateAccountPostUrl() {
        return url("account/update");
    }

    public Hashtable<String, String> getUpdateAccountPostBody(UpdateData user) {
        Hashtable<String, String> body = new Hashtable<String, String>();
        // Null fields are left out of the body instead of being sent empty.
        putIfSet(body, "password", user.password);
        putIfSet(body, "mood", user.mood);
        putIfSet(body, "lastname", user.lastName);
        putIfSet(body, "firstname", user.firstName);
        putIfSet(body, "email", user.email);
        putIfSet(body, "gender", user.gender);
        return body;
    }

    public static String getUploadPhotoUrl() {
        // Static, so the URL can be built without an instance; uploadPhoto posts to it.
        return url("account/photo");
    }

    public String getForgotPasswordUrl(String email) {
        // The address is encoded, so characters such as + reach the server as part of the value.
        return url("account/forgotpassword?email=" + encode(email));
    }

    public String getResendVerificationUrl(String email) {
        return url("account/resendverification?email=" + encode(email));
    }

    public String getUserInfoUrlV2() {
        return url("user/info");
    }

    public String getFbLoginPostUrl() {
        return url("account/facebook/login");
    }

    public Hashtable<String, String> getFbLoginPostBody(String fbUid) {
        Hashtable<String, String> body = new Hashtable<String, String>();
        body.put("fuid", valueOf(fbUid));
        WurflUtils.addWurflData(body, mContext);
        return body;
    }

    public String getFbIdAuthenticationPostUrl() {
        return url("account/facebook/register");
    }

    public String getTwLoginPostUrl() {
        return url("account/twitter/login");
    }

    public Hashtable<String, String> getTwLoginPostBody(String twUid) {
        Hashtable<String, String> body = new Hashtable<String, String>();
        body.put("twoauthuid", valueOf(twUid));
        WurflUtils.addWurflData(body, mContext);
        return body;
    }

    public String getTwIdRegistrationPostUrl(Friend user) {
        // The token and secret are sent in the query of this URL, each encoded separately.
        return url("account/twitter/register?token=" + encode(user.getTwitterToken()) + "&secret="
                + encode(user.getTwitterSecret()));
    }

    public String getGpLoginPostUrl(Friend user) {
        return url("account/googleplus/login?token=" + encode(user.getGooglePlusToken()));
    }

    public Hashtable<String, String> getGpLoginPostBody(String gpUid) {
        Hashtable<String, String> body = new Hashtable<String, String>();
        body.put("gplusid", valueOf(gpUid));
        WurflUtils.addWurflData(body, mContext);
        return body;
    }

    public String getGpIdRegistrationUrl(Friend user) {
        return url("account/googleplus/register?token=" + encode(user.getGooglePlusToken()));
    }

    private static String valueOf(String value) {
        // Maps null to an empty string for the Hashtable bodies.
        return value == null ? "" : value;
    }

    private static void putIfSet(Hashtable<String, String> body, String key, String value) {
        // Skips nulls, which Hashtable would reject with a NullPointerException.
        if (value != null) {
            body.put(key, value);
        }
    }

    // ---- subscriptions and purchases ----

    public String getCheckSubscriptionUrl(long userId) {
        return url("user/subscription?userid=" + userId);
    }

    public String getPromocodePostUrl(long userId) {
        return url("user/promocode?userid=" + userId);
    }

    public String getNewPurchasePostUrl(String productId, String transactionId, long userId, String payType) {
        // The product, transaction and pay type are encoded; the numeric user id is appended as it
        // is.
        return url("purchase/new?productid=" + encode(productId) + "&transactionid=" + encode(transactionId)
                + "&userid=" + userId + "&paytype=" + encode(payType));
    }

    public String getPurchaseServerReadyUrl(String productId) {
        // The query carries only the product id.
        return url("purchase/ready?productid=" + encode(productId));
    }

    // ---- stations ----

    /**
     * @param name station name whose blanks the caller already sent as %20
     * @param version a ready query fragment such as "version=4"
     */
    public String getCreateStationUrl(Artist[] artistSeed, String name, double x, double y, String version,
            Place place) {
        // Artist ids are joined with commas, so ids 12 and 7 become 12,7 and are sent encoded as a
        // single artists value; a null seed sends an empty value.
        StringBuilder artists = new StringBuilder();
        if (artistSeed != null) {
            for (Artist artist : artistSeed) {
                if (artists.length() > 0) {
                    artists.append(',');
                }
                artists.append(artist.getId());
            }
        }
        // Encoding turns the caller's %20 into %2520, and the replace puts it back, so My%20Mix
        // becomes My%2520Mix and then My%20Mix again. version is appended raw after &.
        String url = "station/create?artists=" + encode(artists.toString()) + "&name="
                + encode(name).replace("%2520", "%20") + "&x=" + x + "&y=" + y + "&" + version;
        if (place != null) {
            // The place id and name are added only when a place is given.
            url += "&placeid=" + encode(place.getId()) + "&placename=" + encode(place.getName());
        }
        return url(url);
    }

    public static String getCreateStationWithGenreUrl(String genre, Friend user, double x, double y, String version)
            throws IOException {
        // Calls CustomURLEncoder directly, so an encoding failure reaches the caller as an
        // IOException instead of becoming an empty genre.
        return url("station/create/genre?genre=" + CustomURLEncoder.encode(genre) + "&userid=" + user.getId()
                + "&x=" + x + "&y=" + y + "&" + version);
    }

    public String getDeleteStationUrl(long stationId) {
        return url("station/delete?id=" + stationId);
    }

    public String getStationsUrl(long userId, SoundTrackerCursor.Bound bound, String version) {
        // The three overloads share one path: with a bound, with no paging, or with an explicit
        // offset and count. version is always appended raw at the end.
        return url("stations?userid=" + userId + "&" + page(bound) + "&" + version);
    }

    public String getStationsUrl(long userId, String version) {
        return url("stations?userid=" + userId + "&" + version);
    }

    public String getStationsUrl(long userId, String version, int offset, int count) {
        return url("stations?userid=" + userId + "&" + page(offset, count) + "&" + version);
    }

    public String getStationUriById(String ids, SoundTrackerCursor.Bound bound) {
        // The ids are encoded together as one value, so any separators inside them are escaped
        // with it.
        return url("stations/byid?ids=" + encode(ids) + "&" + page(bound));
    }

    public String getStationUriById(String id) {
        return url("stations/byid?ids=" + encode(id));
    }

    public String getStationDataUrl(Station station) {
        return url("station/data?id=" + station.getStationId());
    }

    public String getStationPlayUrl(long stationID, double x, double y) {
        // The coordinates are appended as plain decimal text.
        return url("station/play?id=" + stationID + "&x=" + x + "&y=" + y);
    }

    public String getTrendyStationsUrl() {
        return url("stations/trendy");
    }

    public String getTrendyStationsUrl(int offset, int count) {
        return url("stations/trendy?" + page(offset, count));
    }

    public String getFriendsStationsUrl(long userId) {
        return url("stations/friends?userid=" + userId);
    }

    public String getRecentStationArtistsUrl(long stationId, int number) {
        return url("station/recentartists?id=" + stationId + "&count=" + number);
    }

    public String getRemoveArtistUrl(long stationId, long artistId) {
        return url("station/remove/artist?id=" + stationId + "&artistid=" + artistId);
    }

    public String getRemoveAlbumUrl(long stationId, long albumId) {
        return url("station/remove/album?id=" + stationId + "&albumid=" + albumId);
    }

    public String getRemoveSongUrl(long stationId, long songId) {
        return url("station/remove/song?id=" + stationId + "&songid=" + songId);
    }

    public String getShareStationUrl(String userIds, Station station, String message) {
        return url("station/share?id=" + station.getStationId() + "&userids=" + encode(userIds) + "&message="
                + encode(message));
    }

    public String getStationListenersUrl(long stationId, int offset, int count, int num, boolean onAir) {
        // num and onair are sent next to the paging pair.
        return url("station/listeners?id=" + stationId + "&" + page(offset, count) + "&num=" + num + "&onair="
                + onAir);
    }

    public String getReportSongPlayUrl(Song song) {
        // The station id comes from the song itself.
        return url("song/reportplay?id=" + song.getId() + "&stationid=" + song.getStationId());
    }

    // ---- tags: favourite songs and liked stations ----

    public String getAddSongTagUrl(long songId) {
        return url("tag/song/add?songid=" + songId);
    }

    public String getDeleteTagUrl(long tagId) {
        return url("tag/delete?id=" + tagId);
    }

    public String getTagsUrl(Friend user) {
        return url("tags?userid=" + user.getId());
    }

    public String getTagsUrl(Friend user, int offset, int count) {
        // Like the overload above, with the paging pair appended.
        return url("tags?userid=" + user.getId() + "&" + page(offset, count));
    }

    public String getTagsHistoryUrl(long stationId, int num) {
        // num is sent under the name count.
        return url("tags/history?stationid=" + stationId + "&count=" + num);
    }

    public String getAddStationTagUrl(long stationId) {
        return url("tag/station/add?id=" + stationId);
    }

    public String getDeleteStationTagUrl(Long stationId) {
        return url("tag/station/delete?id=" + stationId);
    }

    public static String getStationTagsUrl() {
        return url("tags/stations");
    }

    public static String getStationTagsUrl(int offset, int count) {
        return url("tags/stations?" + page(offset, count));
    }

    public String getFriendsTaggedStationUrl(long stationId, int offset, int count) {
        return url("station/likers?id=" + stationId + "&" + page(offset, count));
    }

    public String getShareTagUrl(Friend user, Geo tag, String message) {
        // Only the message is encoded; the user id and box are appended raw.
        return url("tag/share?userid=" + user.getId() + "&" + box(tag) + "&message=" + encode(message));
    }

    // ---- comments, inbox and chat ----

    private static String typeOf(Comment comment) {
        // The enum's name, or empty when the comment has no type, so the URL never carries the
        // text null.
        return comment.getType() == null ? "" : comment.getType().name();
    }

    public String getCommentsURL(String type, String objectID, int offset, int count) {
        return url("comments?type=" + encode(type) + "&objectid=" + encode(objectID) + "&" + page(offset, count));
    }

    public String getAddCommentUrl(Comment comment) {
        // The object id is appended unencoded; only the comment text is encoded.
        return url("comment/add?type=" + typeOf(comment) + "&objectid=" + comment.getObjectId() + "&comment="
                + encode(comment.getComment()));
    }

    public String getUpdateCommentUrl(Comment comment) {
        return url("comment/update?id=" + comment.getId() + "&comment=" + encode(comment.getComment()));
    }

    public String getDeleteCommentUrl(Comment comment) {
        return url("comment/delete?id=" + comment.getId());
    }

    public String getDeleteInboxCommentUrl(Comment comment) {
        return url("inbox/delete?id=" + comment.getId() + "&type=" + typeOf(comment));
    }

    public String getMarkCommentUrl(Comment comment) {
        // Marking needs the type and the object id besides the comment's id.
        return url("comment/mark?id=" + comment.getId() + "&type=" + typeOf(comment) + "&objectid="
                + comment.getObjectId());
    }

    public String getInboxCommentsUrl() {
        return url("inbox");
    }

    public String getUserChatMessagesUrl(int offset, int count) {
        return url("chat/threads?" + page(offset, count));
    }

    public String getUserExistInInboxUrl(long userId) {
        return url("chat/exists?userid=" + userId);
    }

    public String getNewChatUrl(long userId, String message) {
        return url("chat/new?userid=" + userId + "&message=" + encode(message));
    }

    public String getReplyToChatUrl(long chatId, String message) {
        return url("chat/reply?chatid=" + chatId + "&message=" + encode(message));
    }

    // ---- friends and profiles ----

    public String getFriendsStreamUrl(Friend user) {
        return url("following?userid=" + user.getId());
    }

    public String getFriendsStreamUrl(Friend user, SoundTrackerCursor.Bound bound) {
        // The following overloads differ only in paging: none, a bound, or an explicit offset and
        // count.
        return url("following?userid=" + user.getId() + "&" + page(bound));
    }

    public String getFriendsStreamUrl(Friend user, int offset, int count) {
        return url("following?userid=" + user.getId() + "&" + page(offset, count));
    }

    public String getFriendsFollowedByStreamUrl(long userId) {
        return url("followers?userid=" + userId);
    }

    public String getFriendsFollowedByStreamUrl(long userId, int offset, int count) {
        // The follower overloads follow the same pattern as the following ones above.
        return url("followers?userid=" + userId + "&" + page(offset, count));
    }

    public String getFriendsFollowedByStreamUrl(long userId, SoundTrackerCursor.Bound bound) {
        return url("followers?userid=" + userId + "&" + page(bound));
    }

    public String getSuggestedFriendsUrlV3(int offset, int count) {
        return url("friends/suggested?" + page(offset, count));
    }

    public String getSuggestedFriendsCountUrl() {
        return url("friends/suggested/count");
    }

    public String getWebmailSuggestedFriendsUrl(String email, String password) {
        // Both values are encoded into the query.
        return url("friends/webmail?email=" + encode(email) + "&password=" + encode(password));
    }

    public String getFindUsersUrl() {
        return url("friends/find");
    }

    public String getFindUsersCountUrl() {
        return url("friends/find/count");
    }

    public String getFbUsersByUids(String[] uids) {
        return url("friends/facebook");
    }

    public String getFbUsersByUidsCount(String[] uids) {
        return url("friends/facebook/count");
    }

    public String getTwUsersByUids(String[] uids) {
        return url("friends/twitter");
    }

    public String getTwUsersByUidsCount(String[] uids) {
        return url("friends/twitter/count");
    }

    public String getGpFriendsUrl(Friend user) {
        // The id and the token are each encoded into the query; the count variant below uses the
        // same pair.
        return url("friends/googleplus?gplusid=" + encode(user.getGooglePlusUid()) + "&token="
                + encode(user.getGooglePlusToken()));
    }

    public String getGpFriendsCountUrl(Friend user) {
        return url("friends/googleplus/count?gplusid=" + encode(user.getGooglePlusUid()) + "&token="
                + encode(user.getGooglePlusToken()));
    }

    public String getAddFriendUrl(Friend user) {
        return url("follow/add?userid=" + user.getId());
    }

    public String getDeleteFriendUrl(Friend user) {
        return url("follow/delete?userid=" + user.getId());
    }

    public String getProfile(long userId) {
        return url("profile?userid=" + userId);
    }

    public String isFollower(long userId) {
        return url("follow/isfollower?userid=" + userId);
    }

    public String isFollowing(long userId) {
        return url("follow/isfollowing?userid=" + userId);
    }

    // ---- feed and news ----

    public String getFeedUrl(int offset, int count) {
        return url("feed?" + page(offset, count));
    }

    public String getNewsUrl(int offset, int count) {
        return url("news?" + page(offset, count));
    }

    // ---- nearby, location and proximity ----

    public String getNearbyStationsUrl(Geo geo, SoundTrackerCursor.Bound bound) {
        return url("stations/nearby?" + box(geo) + "&" + page(bound));
    }

    public String getNearbyStationsUrl(Geo geo) {
        return url("stations/nearby?" + box(geo));
    }

    public String getNearbyStationsUrl(Geo geo, int offset, int count) {
        return url("stations/nearby?" + box(geo) + "&" + page(offset, count));
    }

    public String getReportLocationUrl(Location geo) {
        // Latitude is sent as x and longitude as y.
        return url("location/report?x=" + geo.getLatitude() + "&y=" + geo.getLongitude());
    }

    public String getAddTagUrl(Geo geo) {
        return url("geotag/add?" + box(geo));
    }

    public String getUpdateTagUrl(Geo geo) {
        return url("geotag/update?id=" + geo.getId() + "&" + box(geo));
    }

    public String getAddAddressUrl(String address, Geo geo) {
        return url("address/add?address=" + encode(address) + "&" + box(geo));
    }

    public String getDeleteAddressUrl(long id) {
        return url("address/delete?id=" + id);
    }

    public String getProximityPinSongGetUrl(ScanData scanData) {
        // The scan is sent in the query here and in a POST body for the pin call below; both use
        // the same four keys.
        return url("proximity/pins?" + encodeScan(scanData));
    }

    public String getProximityPinSongPostUrl() {
        return url("proximity/pin");
    }

    public Map<String, String> getProximityPinSongPostBody(ScanData scanData, Song song) {
        Map<String, String> body = new HashMap<String, String>();
        // Nulls become empty strings. The network list goes in as raw joined text, because
        // postViaHttpConnection encodes every value later.
        body.put("deviceHardwareID", valueOf(scanData.getDeviceHardwareID()));
        body.put("deviceNetworkHardwareID", valueOf(scanData.getDeviceNetworkHardwareID()));
        body.put("deviceNetworkWirelessName", valueOf(scanData.getDeviceNetworkWirelessName()));
        body.put("nearbyNetworks", nearbyNetworks(scanData));
        // The song and station ids are sent as decimal text.
        body.put("songid", String.valueOf(song.getId()));
        body.put("stationid", String.valueOf(song.getStationId()));
        return body;
    }

    private static String encodeScan(ScanData scanData) {
        // Every value is encoded, including the joined network list, whose | and ; separators are
        // escaped with it.
        return "deviceHardwareID=" + encode(scanData.getDeviceHardwareID()) + "&deviceNetworkHardwareID="
                + encode(scanData.getDeviceNetworkHardwareID()) + "&deviceNetworkWirelessName="
                + encode(scanData.getDeviceNetworkWirelessName()) + "&nearbyNetworks="
                + encode(nearbyNetworks(scanData));
    }

    /** "name|bssid;name|bssid" in scan order (strongest first). */
    private static String nearbyNetworks(ScanData scanData) {
        StringBuilder networks = new StringBuilder();
        for (ScanData.NearbyNetwork network : scanData.getNearbyNetworks()) {
            if (networks.length() > 0) {
                networks.append(';');
            }
            // Null fields become empty, so a network with no name and the id ab gives |ab; an
            // empty scan gives an empty string.
            networks.append(valueOf(network.wirelessName)).append('|').append(valueOf(network.wirelessHardwareID));
        }
        return networks.toString();
    }

    // ---- charts, artists, genres ----

    public String getChartsCountriesUrl() {
        return url("charts/countries");
    }

    public String getChartsStationsUrl(String offset, String country) {
        // offset is a string here and is encoded just like the country.
        return url("charts/stations?offset=" + encode(offset) + "&country=" + encode(country));
    }

    public String getSearchArtistUrlV5(String search, int numOfResults) {
        // numOfResults is sent under the name count.
        return url("artists/search?q=" + encode(search) + "&count=" + numOfResults);
    }

    public String getMusicInfoForArtist(long artistId) {
        return url("artist/info?id=" + artistId);
    }

    public static String getGenresUrl() {
        return url("genres");
    }

    // ---- discovered tracks ----

    public String getDiscoveredTracksUrl(long userId, int offset, int count) {
        return url("discovery/tracks?userid=" + userId + "&" + page(offset, count));
    }

    public String getAddDiscoveredTrackUrl(String artist, String album, String coverImageUrl, String title, double x,
            double y) {
        // The text fields are each encoded; the coordinates are appended raw.
        return url("discovery/add?artist=" + encode(artist) + "&album=" + encode(album) + "&cover="
                + encode(coverImageUrl) + "&title=" + encode(title) + "&x=" + x + "&y=" + y);
    }

    public String getDeleteDiscoveredTrackUrl(long trackId) {
        return url("discovery/delete?id=" + trackId);
    }

    // ---- devices ----

    public static String getGcmRegDeviceUrl() {
        // The device registration URLs are static and carry no query; their data goes in the
        // request body.
        return url("device/gcm/register");
    }

    public static String getGcmRemoveDeviceUrl() {
        return url("device/gcm/remove");
    }

    public static String getAdmRegDeviceUrl() {
        return url("device/adm/register");
    }

    public static String getAdmRemoveDeviceUrl() {
        return url("device/adm/remove");
    }

    public String getUpdateIPhoneDeviceTokenUrl(String token) {
        // The token is encoded, so any reserved characters in it stay inside the one value.
        return url("device/iphone/update?token=" + encode(token));
    }

    public String getDeleteIPhoneDeviceTokenUrl() {
        return url("device/iphone/delete");
    }

    // ---- misc ----

    public String getShortUrlRequest(String longURL) {
        // Encoding keeps the long URL's own ? and & inside the one longUrl parameter.
        return url("shorten?longUrl=" + encode(longURL));
    }

    public String getExpandShortUrlRequest(String shortURL) {
        return url("expand?shortUrl=" + encode(shortURL));
    }

    public String getLocalCountryURL() {
        return url("geo/country");
    }

    public String getAdCampaignUrl(String campaignTypeName) {
        // The campaign type name is encoded as the single type value.
        return url("campaigns?type=" + encode(campaignTypeName));
    }
}
