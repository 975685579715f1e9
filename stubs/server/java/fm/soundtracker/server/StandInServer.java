// Stand-in for the SoundTracker backend (stubs/server): an in-memory HTTP server that answers every
// path SoundTrackerConnection builds, in the JSON shapes SoundTrackerDAO parses. Test code only.
package fm.soundtracker.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Accounts and cookie sessions, stations built from the seed catalogue, next songs, likes,
 * favourites, follows, feed, comments and chat, nearby, charts, discovered tracks, devices and short
 * URLs. Every answer carries "success"; errors carry the app's error codes
 * (webservices/connectivity/response). New accounts have no station credits and no subscription;
 * only test code makes an account paid ({@link #setPaid}).
 *
 * Start: {@code java -cp target/test-classes fm.soundtracker.server.StandInServer [port]} (0 or none
 * picks a free port); it prints its base URL, which the app takes from the preference "server_url".
 */
public class StandInServer {

    static final String COOKIE = "stsession";
    static final String E_SERVER = "e_server";
    static final String E_MISSING = "e_missing";
    static final String E_SESSION = "e_session";
    static final String E_STATION = "e_station_none";
    static final String E_STATION_ACCESS = "e_station_access";
    static final String E_LICENSE = "e_license";
    static final String E_FORMAT = "e_unavailable_format";
    static final String STATIONS_PRODUCT = "fm.soundtracker.products.stations.ten";
    static final String SUBSCRIPTION_PRODUCT = "fm.soundtracker.subscription";
    static final long DAY = 24L * 60 * 60 * 1000;

    static final class Account {
        long id;
        String email;
        String password;
        String first = "";
        String last = "";
        String gender = "";
        String mood = "";
        String language = "en";
        String city = "";
        String fbUid;
        String twUid;
        String gpUid;
        byte[] picture;
        int pictureVersion;
        double x;
        double y;
        boolean located;
        int remainingStations;
        boolean paid;
        long premiumUntil;
        final Set<Long> following = new LinkedHashSet<Long>();
        final Set<String> devices = new LinkedHashSet<String>();
        final List<Long> listened = new ArrayList<Long>();
        final List<String> addresses = new ArrayList<String>();

        String name() {
            return (first + " " + last).trim();
        }
    }

    static final class Station {
        long id;
        String name;
        long ownerId;
        long created;
        long lastPlayed;
        String genre;
        final List<Long> seeds = new ArrayList<Long>();
        double x;
        double y;
        boolean located;
        boolean premium;
        String placeName;
        long firstSongId;
        final Set<Long> likers = new LinkedHashSet<Long>();
        final Set<Long> removedArtists = new LinkedHashSet<Long>();
        final Set<Long> removedAlbums = new LinkedHashSet<Long>();
        final Set<Long> removedSongs = new LinkedHashSet<Long>();
        final Set<Long> listeners = new LinkedHashSet<Long>();
        final Set<Long> allListeners = new LinkedHashSet<Long>();
        final List<long[]> plays = new ArrayList<long[]>();
    }

    static final class Favourite {
        long id;
        long accountId;
        long songId;
        long created;
    }

    static final class Message {
        long id;
        String type;
        long objectId;
        long userId;
        long recipientId;
        String text;
        long created;
        boolean read;
    }

    static final class Chat {
        long id;
        long a;
        long b;
    }

    static final class Event {
        String type;
        long created;
        long actorId;
        long stationId;
        long friendId;
        long messageId;
        long favouriteId;
    }

    static final class Track {
        long id;
        long accountId;
        String artist;
        String album;
        String cover;
        String title;
        double x;
        double y;
        long created;
        Catalogue.Song song;
    }

    private static final class Req {
        String path;
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        String token;
        String remote;
        Account me;
        final List<String> setCookies = new ArrayList<String>();

        String p(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        long l(String key) {
            try {
                return Long.parseLong(p(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int i(String key, int byDefault) {
            try {
                return Integer.parseInt(p(key).trim());
            } catch (NumberFormatException e) {
                return byDefault;
            }
        }

        double d(String key) {
            try {
                return Double.parseDouble(p(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private static final class Raw {
        int status = 200;
        String type;
        byte[] body = new byte[0];
        String location;
    }

    private final Catalogue mCatalogue;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private long mNextId = 1;

    private final Map<Long, Account> mAccounts = new LinkedHashMap<Long, Account>();
    private final Map<String, Long> mSessions = new HashMap<String, Long>();
    private final Map<Long, Station> mStations = new LinkedHashMap<Long, Station>();
    private final Map<String, Integer> mCursors = new HashMap<String, Integer>();
    private final Map<Long, Favourite> mFavourites = new LinkedHashMap<Long, Favourite>();
    private final Map<Long, Message> mMessages = new LinkedHashMap<Long, Message>();
    private final Map<Long, Chat> mChats = new LinkedHashMap<Long, Chat>();
    private final List<Event> mEvents = new ArrayList<Event>();
    private final Map<Long, Track> mTracks = new LinkedHashMap<Long, Track>();
    private final Map<String, String> mShortUrls = new LinkedHashMap<String, String>();
    private final List<Map<String, Object>> mPins = new ArrayList<Map<String, Object>>();

    public StandInServer() throws IOException {
        mCatalogue = Catalogue.load();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }

    /** Listens on 127.0.0.1 at the port (0 picks a free one). */
    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
        }
    }

    /** The URL the app's "server_url" preference takes, ending in '/'. */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** Test code: an account that can log in with e-mail and password; returns its id. */
    public synchronized long addAccount(String email, String password, String first, String last) {
        Account account = newAccount(email, password);
        account.first = first;
        account.last = last;
        return account.id;
    }

    /** Test code only: a paid account has a valid subscription and may buy station credits. */
    public synchronized void setPaid(String email, boolean paid) {
        Account account = byEmail(email);
        if (account != null) {
            account.paid = paid;
            account.premiumUntil = paid ? System.currentTimeMillis() + 30 * DAY : 0;
        }
    }

    /**
     * Test code: a station of the account's, seeded with the catalogue's first artist and told in
     * the feed; a premium one plays for subscribers only. Returns its id.
     */
    public synchronized long addStation(String ownerEmail, String name, boolean premium, double x, double y) {
        Station station = new Station();
        station.id = mNextId++;
        station.name = name;
        station.ownerId = byEmail(ownerEmail).id;
        station.created = System.currentTimeMillis();
        station.premium = premium;
        station.seeds.add(mCatalogue.artists.keySet().iterator().next());
        station.firstSongId = pool(station).get(0).id;
        if (x != 0 || y != 0) {
            station.x = x;
            station.y = y;
            station.located = true;
        }
        mStations.put(station.id, station);
        event("createStation", station.ownerId).stationId = station.id;
        return station.id;
    }

    /** Test code: the first account follows the second. */
    public synchronized void follow(String email, String followedEmail) {
        byEmail(email).following.add(byEmail(followedEmail).id);
    }

    /** Test code: the account likes the station, as tag/station/add does. */
    public synchronized void like(String email, long stationId) {
        long id = byEmail(email).id;
        if (mStations.get(stationId).likers.add(id)) {
            event("createStationTag", id).stationId = stationId;
        }
    }

    /** Test code: the ids of the accounts that like the station. */
    public synchronized Set<Long> likersOf(long stationId) {
        return new LinkedHashSet<Long>(mStations.get(stationId).likers);
    }

    /** Test code: the texts of the comments on the station. */
    public synchronized List<String> commentsOn(long stationId) {
        List<String> texts = new ArrayList<String>();
        for (Message message : mMessages.values()) {
            if ("station".equals(message.type) && message.objectId == stationId) {
                texts.add(message.text);
            }
        }
        return texts;
    }

    /** Test code: the account's last known latitude and longitude, or null. */
    public synchronized double[] locationOf(String email) {
        Account account = byEmail(email);
        return account.located ? new double[] { account.x, account.y } : null;
    }

    /** Test code: whether the station still stands. */
    public synchronized boolean hasStation(long stationId) {
        return mStations.containsKey(stationId);
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange exchange) throws IOException {
        Object answer;
        Req req = new Req();
        try {
            readRequest(exchange, req);
            synchronized (this) {
                req.me = req.token == null ? null : mAccounts.get(mSessions.get(req.token));
                answer = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = fail(E_SERVER);
        }
        Raw raw;
        if (answer instanceof Raw) {
            raw = (Raw) answer;
        } else {
            raw = new Raw();
            raw.type = "application/json; charset=UTF-8";
            raw.body = Json.write(answer).getBytes("UTF-8");
        }
        for (String cookie : req.setCookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        if (raw.type != null) {
            exchange.getResponseHeaders().set("Content-Type", raw.type);
        }
        if (raw.location != null) {
            exchange.getResponseHeaders().set("Location", raw.location);
        }
        exchange.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(raw.body);
        out.close();
    }

    private static void readRequest(HttpExchange exchange, Req req) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        req.path = path.startsWith("/") ? path.substring(1) : path;
        req.remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        parseForm(exchange.getRequestURI().getRawQuery(), req.params);
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && COOKIE.equals(pair[0])) {
                    req.token = pair[1];
                }
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
        } else if (body.length > 0) {
            parseForm(new String(body, "UTF-8"), req.params);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req req) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headStart);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, "UTF-8");
            byte[] data = new byte[Math.max(0, next - 2 - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = attribute(head, "name");
            if (attribute(head, "filename") != null) {
                req.files.put(name, data);
            } else if (name != null) {
                req.params.put(name, new String(data, "UTF-8"));
            }
            start = next;
        }
    }

    private static String attribute(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 4;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> answer = Json.obj("success", true);
        answer.putAll(Json.obj(keysAndValues));
        return answer;
    }

    static Map<String, Object> fail(String code) {
        return Json.obj("success", false, "status", "error", "error", code);
    }

    static String ts(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static <T> List<T> page(List<T> list, Req req) {
        int offset = Math.max(0, req.i("offset", 0));
        int count = req.i("count", list.size());
        if (offset >= list.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(list.subList(offset, Math.min(list.size(), offset + Math.max(0, count))));
    }

    // ---- routing ----

    private Object route(Req req) throws IOException {
        String path = req.path;
        if (path.startsWith("img/")) {
            return image(path);
        }
        if (path.startsWith("stream/") || path.startsWith("clip/")) {
            return audio(path.startsWith("clip/") ? 5 : 10);
        }
        if (path.startsWith("s/")) {
            return redirect(mShortUrls.get(path.substring(2)));
        }
        if (path.startsWith("outside/")) {
            return outside(req);
        }
        Object answer = publicCall(req);
        if (answer != null) {
            return answer;
        }
        if (req.me == null) {
            return fail(E_SESSION);
        }
        answer = accountCall(req);
        if (answer == null) {
            answer = stationCall(req);
        }
        if (answer == null) {
            answer = socialCall(req);
        }
        return answer != null ? answer : fail(E_MISSING);
    }

    /** Calls that need no session (or use it when there is one). */
    private Object publicCall(Req req) {
        String path = req.path;
        if ("account/login".equals(path)) {
            Account account = byEmail(req.p("email"));
            if (account == null || account.password == null || !account.password.equals(req.p("password"))) {
                return fail(E_MISSING);
            }
            return login(req, account);
        } else if ("account/create".equals(path)) {
            String email = req.p("email").trim();
            if (email.indexOf('@') < 1 || req.p("password").length() == 0) {
                return fail(E_MISSING);
            }
            if (byEmail(email) != null) {
                return fail(E_SERVER);
            }
            Account account = newAccount(email, req.p("password"));
            account.first = req.p("firstname");
            account.last = req.p("lastname");
            account.gender = req.p("gender");
            account.mood = req.p("mood");
            return login(req, account);
        } else if ("account/forgotpassword".equals(path) || "account/resendverification".equals(path)) {
            return byEmail(req.p("email")) != null ? ok() : fail(E_MISSING);
        } else if ("account/facebook/login".equals(path)) {
            return socialLogin(req, "fb", req.p("fuid"));
        } else if ("account/twitter/login".equals(path)) {
            return socialLogin(req, "tw", req.p("twoauthuid"));
        } else if ("account/googleplus/login".equals(path)) {
            return socialLogin(req, "gp", req.p("gplusid"));
        } else if ("account/facebook/register".equals(path)) {
            return socialLink(req, "fb", req.p("fuid"));
        } else if ("account/twitter/register".equals(path)) {
            return socialLink(req, "tw", req.p("twoauthuid"));
        } else if ("account/googleplus/register".equals(path)) {
            return socialLink(req, "gp", req.p("gplusid"));
        } else if ("genres".equals(path)) {
            List<Object> genres = new ArrayList<Object>();
            for (Catalogue.Genre genre : mCatalogue.genres.values()) {
                genres.add(Json.obj("id", genre.id, "name", genre.name));
            }
            return ok("genres", genres);
        } else if ("artists/search".equals(path)) {
            return searchArtists(req);
        } else if ("artist/info".equals(path)) {
            return artistInfo(req.l("id"));
        } else if ("stations".equals(path)) {
            return ok("stations", stations(page(ownedBy(req.l("userid")), req), req.me));
        } else if ("stations/byid".equals(path)) {
            List<Station> list = new ArrayList<Station>();
            for (String id : req.p("ids").split(",")) {
                Station station = station(id);
                if (station != null) {
                    list.add(station);
                }
            }
            return ok("stations", stations(page(list, req), req.me));
        } else if ("station/data".equals(path)) {
            Station station = station(req.p("id"));
            return station == null ? fail(E_STATION) : ok("stations", stations(Collections.singletonList(station), req.me));
        } else if ("stations/trendy".equals(path)) {
            return ok("stations", stations(page(ranked(), req), req.me));
        } else if ("stations/nearby".equals(path)) {
            return ok("stations", stations(page(nearby(req), req), req.me));
        } else if ("charts/countries".equals(path)) {
            return chartsCountries();
        } else if ("charts/stations".equals(path)) {
            return chartsStations(req);
        } else if ("station/nextsong".equals(path)) {
            return nextSong(req);
        } else if ("station/listeners".equals(path)) {
            return listeners(req);
        } else if ("station/likers".equals(path)) {
            Station station = station(req.p("id"));
            if (station == null) {
                return fail(E_STATION);
            }
            return ok("users", friends(page(accounts(station.likers), req), req.me));
        } else if ("station/recentartists".equals(path)) {
            return recentArtists(req);
        } else if ("tags/history".equals(path)) {
            return history(req);
        } else if ("tags".equals(path)) {
            return favourites(req);
        } else if ("comments".equals(path)) {
            return comments(req);
        } else if ("profile".equals(path)) {
            return profile(req);
        } else if ("following".equals(path) || "followers".equals(path)) {
            Account account = mAccounts.get(req.l("userid"));
            if (account == null) {
                return ok("friends", new ArrayList<Object>(), "followers", new ArrayList<Object>());
            }
            List<Account> list = "following".equals(path) ? accounts(account.following) : followersOf(account.id);
            return ok("following".equals(path) ? "friends" : "followers", friends(page(list, req), req.me));
        } else if ("feed".equals(path) || "news".equals(path)) {
            return news(req, "feed".equals(path));
        } else if ("discovery/tracks".equals(path)) {
            return tracks(req);
        } else if ("purchase/ready".equals(path)) {
            String product = req.p("productid");
            return product.startsWith(STATIONS_PRODUCT) || product.startsWith(SUBSCRIPTION_PRODUCT) ? ok() : fail(E_MISSING);
        } else if (path.startsWith("device/")) {
            return device(req);
        } else if ("proximity/pin".equals(path) || "proximity/pins".equals(path)) {
            return proximity(req);
        } else if ("shorten".equals(path)) {
            String code = Long.toString(mNextId++, 36);
            mShortUrls.put(code, req.p("longUrl"));
            return ok("status_code", 200, "data", Json.obj("url", mBaseUrl + "s/" + code, "long_url", req.p("longUrl")));
        } else if ("expand".equals(path)) {
            String shortUrl = req.p("shortUrl");
            String longUrl = mShortUrls.get(shortUrl.substring(shortUrl.lastIndexOf('/') + 1));
            if (longUrl == null) {
                return fail(E_MISSING);
            }
            return ok("data", Json.obj("expand", Collections.singletonList(Json.obj("short_url", shortUrl, "long_url", longUrl))));
        } else if ("geo/country".equals(path)) {
            // the app's requests come from this machine: a private address has no country
            return Json.obj("success", false, "status", "fail", "message", "private range");
        } else if ("campaigns".equals(path)) {
            return ok("campaigns", new ArrayList<Object>());
        }
        return null;
    }

    // ---- accounts ----

    private Account newAccount(String email, String password) {
        Account account = new Account();
        account.id = mNextId++;
        account.email = email;
        account.password = password;
        mAccounts.put(account.id, account);
        return account;
    }

    private Account byEmail(String email) {
        for (Account account : mAccounts.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return account;
            }
        }
        return null;
    }

    private Account bySocialId(String kind, String uid) {
        if (uid == null || uid.length() == 0) {
            return null;
        }
        for (Account account : mAccounts.values()) {
            String id = "fb".equals(kind) ? account.fbUid : "tw".equals(kind) ? account.twUid : account.gpUid;
            if (uid.equals(id)) {
                return account;
            }
        }
        return null;
    }

    private Map<String, Object> login(Req req, Account account) {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, account.id);
        req.setCookies.add(COOKIE + "=" + token + "; Path=/; HttpOnly");
        req.me = account;
        return ok("id", account.id);
    }

    private Map<String, Object> socialLogin(Req req, String kind, String uid) {
        Account account = bySocialId(kind, uid);
        return account == null ? fail(E_MISSING) : login(req, account);
    }

    /** Links the social id to the account with the e-mail, made when there is none. */
    private Map<String, Object> socialLink(Req req, String kind, String uid) {
        if (uid.length() == 0) {
            return fail(E_MISSING);
        }
        Account account = bySocialId(kind, uid);
        if (account == null) {
            String email = req.p("email").trim();
            account = email.indexOf('@') > 0 ? byEmail(email) : null;
            if (account == null) {
                account = newAccount(email.indexOf('@') > 0 ? email : null, null);
            }
        }
        if ("fb".equals(kind)) {
            account.fbUid = uid;
        } else if ("tw".equals(kind)) {
            account.twUid = uid;
        } else {
            account.gpUid = uid;
        }
        return ok();
    }

    private boolean premium(Account account) {
        return account.premiumUntil > System.currentTimeMillis();
    }

    private Map<String, Object> subscription(Account account) {
        return Json.obj("premiumExpirationDate", account.premiumUntil > 0 ? ts(account.premiumUntil) : null);
    }

    private Map<String, Object> userStatus(Account account) {
        return Json.obj("remainingStations", account.remainingStations, "stationsCount", ownedBy(account.id).size());
    }

    private String pictureUrl(Account account) {
        return mBaseUrl + "img/user/" + account.id + "/" + account.pictureVersion + "/n.jpeg";
    }

    private Object accountCall(Req req) {
        Account me = req.me;
        String path = req.path;
        if ("account/logout".equals(path)) {
            mSessions.remove(req.token);
            req.setCookies.add(COOKIE + "=; Path=/; Max-Age=0");
            return ok();
        } else if ("user/info".equals(path)) {
            return ok("id", me.id, "first", me.first, "last", me.last, "fullname", me.name(), "email", me.email,
                    "pictureUrl", pictureUrl(me), "online", true, "city", me.city, "gender", me.gender,
                    "language", me.language, "userStatus", userStatus(me));
        } else if ("user/subscription".equals(path)) {
            return ok("subscription", subscription(me), "serverDate", ts(System.currentTimeMillis()));
        } else if ("user/promocode".equals(path)) {
            // no promo code matches
            return fail(E_MISSING);
        } else if ("purchase/new".equals(path)) {
            if (!me.paid) {
                return fail(E_LICENSE);
            }
            if (req.p("productid").startsWith(STATIONS_PRODUCT)) {
                me.remainingStations += 10;
                return ok("userStatus", userStatus(me));
            }
            return ok("subscription", subscription(me), "serverDate", ts(System.currentTimeMillis()));
        } else if ("account/update".equals(path)) {
            if (req.params.containsKey("email")) {
                Account other = byEmail(req.p("email"));
                if (other != null && other != me) {
                    return fail(E_SERVER);
                }
                me.email = req.p("email");
            }
            if (req.params.containsKey("password")) {
                me.password = req.p("password");
            }
            if (req.params.containsKey("firstname")) {
                me.first = req.p("firstname");
            }
            if (req.params.containsKey("lastname")) {
                me.last = req.p("lastname");
            }
            if (req.params.containsKey("gender")) {
                me.gender = req.p("gender");
            }
            if (req.params.containsKey("mood")) {
                me.mood = req.p("mood");
            }
            return ok();
        } else if ("account/photo".equals(path)) {
            if (req.files.isEmpty()) {
                return fail(E_MISSING);
            }
            me.picture = req.files.values().iterator().next();
            me.pictureVersion++;
            return ok("pictureUrl", pictureUrl(me));
        } else if ("location/report".equals(path)) {
            me.x = req.d("x");
            me.y = req.d("y");
            me.located = true;
            return ok();
        } else if ("address/add".equals(path)) {
            me.addresses.add(req.p("address"));
            return ok("id", me.addresses.size());
        } else if ("address/delete".equals(path)) {
            int index = req.i("id", 0) - 1;
            if (index < 0 || index >= me.addresses.size() || me.addresses.get(index) == null) {
                return fail(E_MISSING);
            }
            me.addresses.set(index, null);
            return ok();
        } else if ("geotag/add".equals(path) || "geotag/update".equals(path)) {
            me.x = (req.d("x1") + req.d("x2")) / 2;
            me.y = (req.d("y1") + req.d("y2")) / 2;
            me.located = true;
            return ok("id", me.id);
        } else if ("discovery/add".equals(path)) {
            Track track = new Track();
            track.id = mNextId++;
            track.accountId = me.id;
            track.artist = req.p("artist");
            track.album = req.p("album");
            track.cover = req.p("cover");
            track.title = req.p("title");
            track.x = req.d("x");
            track.y = req.d("y");
            track.created = System.currentTimeMillis();
            for (Catalogue.Song song : mCatalogue.songs.values()) {
                if (song.title.equalsIgnoreCase(track.title) && song.album.artist.name.equalsIgnoreCase(track.artist)) {
                    track.song = song;
                }
            }
            mTracks.put(track.id, track);
            Map<String, Object> answer = ok();
            answer.putAll(track(track));
            return answer;
        } else if ("discovery/delete".equals(path)) {
            Track track = mTracks.get(req.l("id"));
            if (track == null || track.accountId != me.id) {
                return fail(E_MISSING);
            }
            mTracks.remove(track.id);
            return ok();
        }
        return null;
    }

    private Map<String, Object> tracks(Req req) {
        List<Track> list = new ArrayList<Track>();
        for (Track track : mTracks.values()) {
            if (track.accountId == req.l("userid")) {
                list.add(0, track);
            }
        }
        List<Object> songs = new ArrayList<Object>();
        for (Track track : page(list, req)) {
            songs.add(track(track));
        }
        return ok("songs", songs);
    }

    private Map<String, Object> track(Track track) {
        Map<String, Object> json = Json.obj("id", track.id, "song", track.title, "artist", track.artist, "album",
                track.album, "coverImageUrl", track.cover, "createdTs", ts(track.created), "ownerId", track.accountId);
        if (track.song != null) {
            json.putAll(Json.obj("songid", track.song.id, "artistId", track.song.album.artist.id, "artistImageUrl",
                    artistImage(track.song.album.artist), "clipRedirect30s", mBaseUrl + "clip/" + track.song.id + ".mp3"));
        }
        return json;
    }

    private Map<String, Object> device(Req req) {
        String path = req.path;
        if (path.endsWith("/register")) {
            Account account = byEmail(req.p("email"));
            if (account == null || req.p("regid").length() == 0) {
                return fail(E_MISSING);
            }
            account.devices.add(path + ":" + req.p("regid"));
            return ok();
        } else if (path.endsWith("/remove")) {
            Account account = mAccounts.get(req.l("userid"));
            String key = path.substring(0, path.lastIndexOf('/')) + "/register:" + req.p("regid");
            return account != null && account.devices.remove(key) ? ok() : fail(E_MISSING);
        } else if (path.startsWith("device/iphone/") && req.me != null) {
            req.me.devices.remove("iphone");
            if (path.endsWith("/update")) {
                req.me.devices.add("iphone:" + req.p("token"));
            }
            return ok();
        }
        return fail(E_SESSION);
    }

    private Map<String, Object> proximity(Req req) {
        Set<String> networks = new LinkedHashSet<String>();
        for (String network : req.p("nearbyNetworks").split(";")) {
            if (network.indexOf('|') >= 0) {
                networks.add(network.substring(network.indexOf('|') + 1));
            }
        }
        if ("proximity/pin".equals(req.path)) {
            mPins.add(Json.obj("songid", req.l("songid"), "stationid", req.l("stationid"), "networks", networks,
                    "createdTs", ts(System.currentTimeMillis())));
            return ok();
        }
        List<Object> pins = new ArrayList<Object>();
        for (Map<String, Object> pin : mPins) {
            if (!Collections.disjoint(networks, (Set<?>) pin.get("networks"))) {
                pins.add(pin);
            }
        }
        return ok("pins", pins);
    }

    // ---- stations and songs ----

    private Station station(String id) {
        try {
            return mStations.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<Station> ownedBy(long userId) {
        List<Station> list = new ArrayList<Station>();
        for (Station station : mStations.values()) {
            if (station.ownerId == userId) {
                list.add(0, station);
            }
        }
        return list;
    }

    /** Most liked first, then most listened. */
    private List<Station> ranked() {
        List<Station> list = new ArrayList<Station>(mStations.values());
        Collections.sort(list, new Comparator<Station>() {
            @Override
            public int compare(Station a, Station b) {
                if (a.likers.size() != b.likers.size()) {
                    return b.likers.size() - a.likers.size();
                }
                return b.allListeners.size() - a.allListeners.size();
            }
        });
        return list;
    }

    private List<Station> nearby(Req req) {
        List<Station> list = new ArrayList<Station>();
        for (Station station : mStations.values()) {
            if (station.located && station.x >= req.d("x1") && station.x <= req.d("x2") && station.y >= req.d("y1")
                    && station.y <= req.d("y2")) {
                list.add(station);
            }
        }
        return list;
    }

    /** The station's songs, one artist after another, without the removed ones. */
    private List<Catalogue.Song> pool(Station station) {
        List<Catalogue.Artist> artists = new ArrayList<Catalogue.Artist>();
        for (Long id : station.seeds) {
            artists.add(mCatalogue.artists.get(id));
        }
        for (Catalogue.Artist seed : new ArrayList<Catalogue.Artist>(artists)) {
            for (Catalogue.Artist artist : mCatalogue.artistsOfGenre(seed.genreId)) {
                if (!artists.contains(artist)) {
                    artists.add(artist);
                }
            }
        }
        List<List<Catalogue.Song>> byArtist = new ArrayList<List<Catalogue.Song>>();
        for (Catalogue.Artist artist : artists) {
            List<Catalogue.Song> songs = new ArrayList<Catalogue.Song>();
            if (!station.removedArtists.contains(artist.id)) {
                for (Catalogue.Album album : artist.albums) {
                    for (Catalogue.Song song : album.songs) {
                        if (!station.removedAlbums.contains(album.id) && !station.removedSongs.contains(song.id)) {
                            songs.add(song);
                        }
                    }
                }
            }
            byArtist.add(songs);
        }
        List<Catalogue.Song> pool = new ArrayList<Catalogue.Song>();
        for (int i = 0; ; i++) {
            boolean any = false;
            for (List<Catalogue.Song> songs : byArtist) {
                if (i < songs.size()) {
                    pool.add(songs.get(i));
                    any = true;
                }
            }
            if (!any) {
                return pool;
            }
        }
    }

    private String cursorKey(Req req, Station station) {
        return (req.me != null ? "u" + req.me.id : "t" + req.token) + "/" + station.id;
    }

    private Map<String, Object> nextSong(Req req) {
        Station station = station(req.p("id"));
        if (station == null) {
            return fail(E_STATION);
        }
        if (!"mp3".equals(req.p("format"))) {
            return fail(E_FORMAT);
        }
        List<Catalogue.Song> pool = pool(station);
        if (pool.isEmpty()) {
            return fail(E_STATION);
        }
        String key = cursorKey(req, station);
        Integer cursor = mCursors.get(key);
        int index = cursor == null ? 0 : cursor;
        mCursors.put(key, index + 1);
        Catalogue.Song song = pool.get(index % pool.size());
        return ok("song", Json.obj("id", song.id, "name", song.title, "artist", song.album.artist.name, "album",
                song.album.title, "duration", song.duration, "url", mBaseUrl + "stream/" + song.id + ".mp3",
                "artworkUrl", albumImage(song.album), "artistId", song.album.artist.id, "albumId", song.album.id,
                "artistImageUrl", artistImage(song.album.artist), "isTagged", favourite(req.me, song.id) != null));
    }

    private Object stationCall(Req req) {
        Account me = req.me;
        String path = req.path;
        if ("station/create".equals(path) || "station/create/genre".equals(path)) {
            return createStation(req);
        }
        if ("song/reportplay".equals(path)) {
            Station station = station(req.p("stationid"));
            if (station == null) {
                return fail(E_STATION);
            }
            long songId = req.l("id") != 0 ? req.l("id") : station.firstSongId;
            if (mCatalogue.songs.get(songId) == null) {
                return fail(E_MISSING);
            }
            station.plays.add(new long[] {songId, System.currentTimeMillis(), me.id});
            return ok();
        }
        if ("tags/stations".equals(path)) {
            List<Station> liked = new ArrayList<Station>();
            for (Station station : mStations.values()) {
                if (station.likers.contains(me.id)) {
                    liked.add(0, station);
                }
            }
            List<Object> tags = new ArrayList<Object>();
            for (Station station : page(liked, req)) {
                Account owner = mAccounts.get(station.ownerId);
                tags.add(Json.obj("station", station(station, me), "owner",
                        Json.obj("id", owner.id, "name", owner.name(), "pictureUrl", pictureUrl(owner))));
            }
            return ok("tags", tags);
        }
        if ("tag/song/add".equals(path)) {
            Catalogue.Song song = mCatalogue.songs.get(req.l("songid"));
            if (song == null) {
                return fail(E_MISSING);
            }
            Favourite favourite = favourite(me, song.id);
            if (favourite == null) {
                favourite = new Favourite();
                favourite.id = mNextId++;
                favourite.accountId = me.id;
                favourite.songId = song.id;
                favourite.created = System.currentTimeMillis();
                mFavourites.put(favourite.id, favourite);
                Event event = event("createSongTag", me.id);
                event.favouriteId = favourite.id;
            }
            return ok("id", favourite.id);
        }
        if ("tag/delete".equals(path)) {
            Favourite favourite = mFavourites.get(req.l("id"));
            if (favourite == null || favourite.accountId != me.id) {
                return fail(E_MISSING);
            }
            mFavourites.remove(favourite.id);
            return ok();
        }
        if ("tag/share".equals(path)) {
            return mAccounts.containsKey(req.l("userid")) ? ok() : fail(E_MISSING);
        }
        Station station = station(req.p("id"));
        if (!path.startsWith("station/") && !path.startsWith("tag/station/")) {
            return null;
        }
        if (station == null) {
            return fail(E_STATION);
        }
        if ("station/play".equals(path)) {
            for (Station other : mStations.values()) {
                other.listeners.remove(me.id);
            }
            station.listeners.add(me.id);
            station.allListeners.add(me.id);
            station.lastPlayed = System.currentTimeMillis();
            me.listened.remove(station.id);
            me.listened.add(0, station.id);
            if (req.d("x") != 0 || req.d("y") != 0) {
                me.x = req.d("x");
                me.y = req.d("y");
                me.located = true;
            }
            event("nowPlaying", me.id).stationId = station.id;
            return ok();
        } else if ("tag/station/add".equals(path)) {
            if (station.likers.add(me.id)) {
                event("createStationTag", me.id).stationId = station.id;
            }
            return ok();
        } else if ("tag/station/delete".equals(path)) {
            return station.likers.remove(me.id) ? ok() : fail(E_MISSING);
        } else if ("station/share".equals(path)) {
            for (String id : req.p("userids").split(",")) {
                Account to = mAccounts.get(parseId(id));
                if (to != null) {
                    message("sharedstation", station.id, me.id, to.id, req.p("message"));
                }
            }
            event("shareStation", me.id).stationId = station.id;
            return ok();
        }
        if (station.ownerId != me.id) {
            return fail(E_STATION_ACCESS);
        }
        if ("station/delete".equals(path)) {
            mStations.remove(station.id);
            return ok();
        } else if ("station/remove/artist".equals(path)) {
            station.removedArtists.add(req.l("artistid"));
            return ok();
        } else if ("station/remove/album".equals(path)) {
            station.removedAlbums.add(req.l("albumid"));
            return ok();
        } else if ("station/remove/song".equals(path)) {
            station.removedSongs.add(req.l("songid"));
            return ok();
        }
        return null;
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Map<String, Object> createStation(Req req) {
        Account me = req.me;
        Station station = new Station();
        if ("station/create/genre".equals(req.path)) {
            Catalogue.Genre genre = mCatalogue.genreByName(req.p("genre"));
            if (genre == null) {
                return fail(E_STATION);
            }
            station.genre = genre.name;
            station.name = genre.name;
            for (Catalogue.Artist artist : mCatalogue.artistsOfGenre(genre.id)) {
                station.seeds.add(artist.id);
            }
        } else {
            StringBuilder names = new StringBuilder();
            for (String id : req.p("artists").split(",")) {
                Catalogue.Artist artist = mCatalogue.artists.get(parseId(id));
                if (artist != null && !station.seeds.contains(artist.id)) {
                    station.seeds.add(artist.id);
                    names.append(names.length() > 0 ? ", " : "").append(artist.name);
                }
            }
            station.name = req.p("name").trim().length() > 0 ? req.p("name").trim() : names.toString();
            station.placeName = req.params.get("placename");
        }
        if (station.seeds.isEmpty()) {
            return fail(E_STATION);
        }
        if (!premium(me)) {
            if (me.remainingStations <= 0) {
                return fail(E_LICENSE);
            }
            me.remainingStations--;
        }
        station.id = mNextId++;
        station.ownerId = me.id;
        station.created = System.currentTimeMillis();
        if (req.d("x") != 0 || req.d("y") != 0) {
            station.x = req.d("x");
            station.y = req.d("y");
            station.located = true;
        }
        Catalogue.Song first = pool(station).get(0);
        station.firstSongId = first.id;
        mStations.put(station.id, station);
        mCursors.put(cursorKey(req, station), 1);
        event("createStation", me.id).stationId = station.id;
        return ok("stationId", station.id, "name", station.name, "createdTs", ts(station.created), "newstation", true,
                "image", stationImage(station), "play", mBaseUrl + "stream/" + first.id + ".mp3", "songname",
                first.title, "artist", first.album.artist.name, "artwork", albumImage(first.album), "duration",
                first.duration, "album", first.album.title, "artistImageUrl", artistImage(first.album.artist),
                "ownerLocation", location(station), "userStatus", userStatus(me));
    }

    private Map<String, Object> listeners(Req req) {
        Station station = station(req.p("id"));
        if (station == null) {
            return fail(E_STATION);
        }
        boolean onAir = "true".equals(req.p("onair"));
        List<Account> list = accounts(onAir ? station.listeners : station.allListeners);
        List<Object> listeners = new ArrayList<Object>();
        for (Map<String, Object> friend : friends(page(list, req), req.me)) {
            listeners.add(Json.obj("user", friend));
        }
        return ok("listeners", listeners);
    }

    private Map<String, Object> recentArtists(Req req) {
        Station station = station(req.p("id"));
        if (station == null) {
            return fail(E_STATION);
        }
        Set<String> names = new LinkedHashSet<String>();
        for (int i = station.plays.size() - 1; i >= 0 && names.size() < req.i("count", 3); i--) {
            names.add(mCatalogue.songs.get(station.plays.get(i)[0]).album.artist.name);
        }
        return ok("artists", names);
    }

    private Map<String, Object> history(Req req) {
        Station station = station(req.p("stationid"));
        if (station == null) {
            return fail(E_STATION);
        }
        List<Object> songs = new ArrayList<Object>();
        for (int i = station.plays.size() - 1; i >= 0 && songs.size() < req.i("count", 10); i--) {
            long[] play = station.plays.get(i);
            Catalogue.Song song = mCatalogue.songs.get(play[0]);
            songs.add(Json.obj("songid", song.id, "albumArt", albumImage(song.album), "name", song.title, "artist",
                    song.album.artist.name, "album", song.album.title, "playTs", ts(play[1]), "clipUrl",
                    mBaseUrl + "clip/" + song.id + ".mp3", "location", mAccounts.get(play[2]).city));
        }
        return ok("songs", songs);
    }

    private Favourite favourite(Account account, long songId) {
        if (account != null) {
            for (Favourite favourite : mFavourites.values()) {
                if (favourite.accountId == account.id && favourite.songId == songId) {
                    return favourite;
                }
            }
        }
        return null;
    }

    private Map<String, Object> favourites(Req req) {
        List<Favourite> list = new ArrayList<Favourite>();
        for (Favourite favourite : mFavourites.values()) {
            if (favourite.accountId == req.l("userid")) {
                list.add(0, favourite);
            }
        }
        List<Object> tags = new ArrayList<Object>();
        for (Favourite favourite : page(list, req)) {
            tags.add(tag(favourite));
        }
        return ok("tags", tags);
    }

    private Map<String, Object> tag(Favourite favourite) {
        Catalogue.Song song = mCatalogue.songs.get(favourite.songId);
        Account owner = mAccounts.get(favourite.accountId);
        Map<String, Object> tag = Json.obj("id", favourite.id, "songid", song.id, "name", song.title, "artist",
                song.album.artist.name, "album", song.album.title, "artworkUrl", albumImage(song.album), "clipUrl",
                mBaseUrl + "clip/" + song.id + ".mp3", "date", ts(favourite.created), "ownerId", owner.id,
                "ownerImage", pictureUrl(owner), "location", owner.city);
        if (owner.located) {
            tag.putAll(Json.obj("x", owner.x, "y", owner.y));
        }
        return tag;
    }

    // ---- charts and artists ----

    private Map<String, Object> chartsCountries() {
        List<Object> countries = new ArrayList<Object>();
        int likes = 0;
        for (Station station : mStations.values()) {
            likes += station.likers.size();
        }
        for (Catalogue.Country country : mCatalogue.countries.values()) {
            countries.add(Json.obj("country", country.name, "countryId", country.code, "flag",
                    mBaseUrl + "img/flag/" + country.code + ".png", "likes", likes, "listeners", listenersNow()));
        }
        return ok("countries", countries);
    }

    private int listenersNow() {
        Set<Long> all = new LinkedHashSet<Long>();
        for (Station station : mStations.values()) {
            all.addAll(station.listeners);
        }
        return all.size();
    }

    /** The first station of every page is the country's header; the chart follows. */
    private Map<String, Object> chartsStations(Req req) {
        Catalogue.Country country = mCatalogue.countries.get(req.p("country").toLowerCase(Locale.US));
        if (country == null) {
            return fail(E_MISSING);
        }
        List<Object> stations = new ArrayList<Object>();
        stations.add(Json.obj("id", 0, "name", "Top stations in " + country.name, "image",
                mBaseUrl + "img/flag/" + country.code + ".png", "createdTs", ts(System.currentTimeMillis())));
        List<Station> ranked = ranked();
        int offset = req.i("offset", 0);
        if (offset < ranked.size()) {
            stations.addAll(stations(ranked.subList(offset, Math.min(ranked.size(), offset + 20)), req.me));
        }
        return ok("stations", stations);
    }

    private Map<String, Object> searchArtists(Req req) {
        String query = req.p("q").trim().toLowerCase(Locale.US);
        List<Catalogue.Artist> found = new ArrayList<Catalogue.Artist>();
        for (Catalogue.Artist artist : mCatalogue.artists.values()) {
            if (query.length() > 0 && artist.name.toLowerCase(Locale.US).contains(query)) {
                found.add(artist);
            }
        }
        Collections.sort(found, new Comparator<Catalogue.Artist>() {
            @Override
            public int compare(Catalogue.Artist a, Catalogue.Artist b) {
                return b.popularity - a.popularity;
            }
        });
        List<Object> artists = new ArrayList<Object>();
        for (Catalogue.Artist artist : found.subList(0, Math.min(found.size(), req.i("count", 16)))) {
            artists.add(artist(artist));
        }
        return ok("artists", artists);
    }

    private Map<String, Object> artist(Catalogue.Artist artist) {
        return Json.obj("id", String.valueOf(artist.id), "name", artist.name, "artUrl", artistImage(artist),
                "popularity", artist.popularity);
    }

    private Map<String, Object> artistInfo(long id) {
        Catalogue.Artist artist = mCatalogue.artists.get(id);
        if (artist == null) {
            return fail(E_MISSING);
        }
        return ok("artist", Json.obj("artistInfo", Json.obj("artistId", artist.id, "artistName", artist.name,
                "artistSortName", artist.name.startsWith("The ") ? artist.name.substring(4) + ", The" : artist.name,
                "artistCategory", mCatalogue.genres.get(artist.genreId).name, "artistImageUrl", artistImage(artist)),
                "links", Json.obj(), "events", new ArrayList<Object>()));
    }

    // ---- JSON of stations and users ----

    private String stationImage(Station station) {
        return mBaseUrl + "img/station/" + station.id + "/n.jpeg";
    }

    private String albumImage(Catalogue.Album album) {
        return mBaseUrl + "img/album/" + album.id + "/n.jpeg";
    }

    private String artistImage(Catalogue.Artist artist) {
        return mBaseUrl + "img/artist/" + artist.id + "/n.jpeg";
    }

    private String location(Station station) {
        if (station.placeName != null && station.placeName.length() > 0) {
            return station.placeName;
        }
        return mAccounts.get(station.ownerId).city;
    }

    private List<Map<String, Object>> stations(List<Station> list, Account viewer) {
        List<Map<String, Object>> json = new ArrayList<Map<String, Object>>();
        for (Station station : list) {
            json.add(station(station, viewer));
        }
        return json;
    }

    private Map<String, Object> station(Station station, Account viewer) {
        Account owner = mAccounts.get(station.ownerId);
        List<Object> artists = new ArrayList<Object>();
        for (Long id : station.seeds) {
            artists.add(artist(mCatalogue.artists.get(id)));
        }
        long lastPlayed = station.lastPlayed > 0 ? station.lastPlayed : station.created;
        Map<String, Object> json = Json.obj("id", station.id, "name", station.name, "ownerName", owner.name(),
                "ownerId", owner.id, "ownerImage", pictureUrl(owner), "createdTs", ts(station.created),
                "lastPlayedTs", ts(lastPlayed), "updatedTs", ts(lastPlayed), "isTagged",
                viewer != null && station.likers.contains(viewer.id), "image", stationImage(station), "description",
                station.genre != null ? station.genre + " radio" : "Radio of " + station.name, "ownerLocation",
                location(station), "numTags", station.likers.size(), "premiumContent", station.premium, "numListeners",
                station.listeners.size(), "artists", artists);
        if (station.located) {
            json.putAll(Json.obj("x", station.x, "y", station.y));
        }
        return json;
    }

    private List<Account> accounts(Set<Long> ids) {
        List<Account> list = new ArrayList<Account>();
        for (Long id : ids) {
            if (mAccounts.containsKey(id)) {
                list.add(mAccounts.get(id));
            }
        }
        return list;
    }

    private List<Account> followersOf(long id) {
        List<Account> list = new ArrayList<Account>();
        for (Account account : mAccounts.values()) {
            if (account.following.contains(id)) {
                list.add(account);
            }
        }
        return list;
    }

    private boolean online(Account account) {
        for (Long id : mSessions.values()) {
            if (id == account.id) {
                return true;
            }
        }
        return false;
    }

    private List<Map<String, Object>> friends(List<Account> list, Account viewer) {
        List<Map<String, Object>> json = new ArrayList<Map<String, Object>>();
        for (Account account : list) {
            json.add(friend(account, viewer));
        }
        return json;
    }

    private Map<String, Object> friend(Account account, Account viewer) {
        List<Object> stations = new ArrayList<Object>();
        Set<String> artists = new LinkedHashSet<String>();
        for (Long id : account.listened) {
            Station station = mStations.get(id);
            if (station != null && stations.size() < 5) {
                stations.add(Json.obj("id", station.id, "image", stationImage(station), "name", station.name,
                        "premium", false));
                for (Long artist : station.seeds) {
                    artists.add(mCatalogue.artists.get(artist).name);
                }
            }
        }
        Map<String, Object> json = Json.obj("id", account.id, "name", account.name(), "pictureUrl",
                pictureUrl(account), "online", online(account), "location", account.city, "numFollowers",
                followersOf(account.id).size(), "numFollowing", account.following.size(), "recentArtists", artists,
                "stations", stations, "following", viewer != null && viewer.following.contains(account.id) ? 1 : 0);
        if (account.located) {
            json.putAll(Json.obj("x", account.x, "y", account.y));
        }
        return json;
    }

    private Map<String, Object> profile(Req req) {
        Account account = mAccounts.get(req.l("userid"));
        if (account == null) {
            return fail(E_MISSING);
        }
        int liked = 0;
        for (Station station : mStations.values()) {
            if (station.likers.contains(account.id)) {
                liked++;
            }
        }
        Map<String, Object> profile = Json.obj("id", account.id, "name", account.name(), "pictureUrl",
                pictureUrl(account), "location", account.city, "online", online(account), "following",
                req.me != null && req.me.following.contains(account.id) ? 1 : 0, "numFollowers",
                followersOf(account.id).size(), "numFollowing", account.following.size(), "stationCount",
                ownedBy(account.id).size(), "likedStationCount", liked);
        if (account.located) {
            profile.putAll(Json.obj("x", account.x, "y", account.y));
        }
        return ok("gender", account.gender, "mood", account.mood, "language", account.language, "profile", profile);
    }

    // ---- follows, friends, comments, chat, feed ----

    private Event event(String type, long actorId) {
        Event event = new Event();
        event.type = type;
        event.actorId = actorId;
        event.created = System.currentTimeMillis();
        mEvents.add(event);
        return event;
    }

    private Message message(String type, long objectId, long userId, long recipientId, String text) {
        Message message = new Message();
        message.id = mNextId++;
        message.type = type;
        message.objectId = objectId;
        message.userId = userId;
        message.recipientId = recipientId;
        message.text = text;
        message.created = System.currentTimeMillis();
        mMessages.put(message.id, message);
        return message;
    }

    private Object socialCall(Req req) {
        Account me = req.me;
        String path = req.path;
        if ("follow/add".equals(path) || "follow/delete".equals(path)) {
            Account other = mAccounts.get(req.l("userid"));
            if (other == null || other == me) {
                return fail(E_MISSING);
            }
            if ("follow/delete".equals(path)) {
                return me.following.remove(other.id) ? ok() : fail(E_MISSING);
            }
            if (me.following.add(other.id)) {
                event("newFriend", me.id).friendId = other.id;
            }
            return ok();
        } else if ("follow/isfollowing".equals(path)) {
            return ok("isFollowing", me.following.contains(req.l("userid")));
        } else if ("follow/isfollower".equals(path)) {
            Account other = mAccounts.get(req.l("userid"));
            return ok("isFollower", other != null && other.following.contains(me.id));
        } else if ("friends/suggested".equals(path) || "friends/suggested/count".equals(path)) {
            List<Account> list = new ArrayList<Account>();
            for (Account account : mAccounts.values()) {
                if (account != me && !me.following.contains(account.id)) {
                    list.add(account);
                }
            }
            return path.endsWith("/count") ? ok("count", list.size()) : ok("friends", friends(page(list, req), me));
        } else if (path.startsWith("friends/find")) {
            List<Account> list = new ArrayList<Account>();
            for (String email : req.p("emails").split(",")) {
                Account account = byEmail(email);
                if (account != null && account != me && !list.contains(account)
                        && !("true".equals(req.p("filter")) && me.following.contains(account.id))) {
                    list.add(account);
                }
            }
            if (path.endsWith("/count")) {
                return ok("count", list.size());
            }
            List<Object> users = new ArrayList<Object>();
            for (Account account : list) {
                users.add(Json.obj("id", account.id, "name", account.name(), "pictureUrl", pictureUrl(account)));
            }
            return ok("users", users);
        } else if (path.startsWith("friends/facebook") || path.startsWith("friends/twitter")) {
            String kind = path.startsWith("friends/facebook") ? "fb" : "tw";
            List<Account> list = new ArrayList<Account>();
            for (String uid : req.p("fb".equals(kind) ? "fbuids" : "twoauthuids").split(";")) {
                Account account = bySocialId(kind, uid.trim());
                if (account != null && account != me && !list.contains(account)
                        && !("true".equals(req.p("nofollowing")) && me.following.contains(account.id))) {
                    list.add(account);
                }
            }
            return path.endsWith("/count") ? ok("count", list.size()) : ok("friends", friends(list, me));
        } else if (path.startsWith("friends/googleplus") || "friends/webmail".equals(path)) {
            // the server reads no Google+ circles and no web-mail address books
            return path.endsWith("/count") ? ok("count", 0) : ok("friends", new ArrayList<Object>());
        } else if ("stations/friends".equals(path)) {
            List<Station> list = new ArrayList<Station>();
            Account account = mAccounts.get(req.l("userid"));
            for (Account friend : accounts(account == null ? new LinkedHashSet<Long>() : account.following)) {
                list.addAll(ownedBy(friend.id));
            }
            return ok("stations", stations(list, me));
        }
        return chatCall(req);
    }

    private Map<String, Object> comment(Message message, boolean withRead) {
        Account owner = mAccounts.get(message.userId);
        Map<String, Object> json = Json.obj("id", message.id, "objectId", message.objectId, "userId", owner.id,
                "type", message.type, "comment", message.text, "ownerName", owner.name(), "ownerImage",
                pictureUrl(owner), "picture60", pictureUrl(owner), "createdTs", ts(message.created), "online",
                online(owner));
        if (withRead) {
            json.put("read", message.read);
        }
        return json;
    }

    private Map<String, Object> comments(Req req) {
        List<Message> list = new ArrayList<Message>();
        for (Message message : mMessages.values()) {
            if (message.type.equals(req.p("type")) && message.objectId == req.l("objectid")) {
                list.add(0, message);
            }
        }
        if ("chat".equals(req.p("type"))) {
            Chat chat = mChats.get(req.l("objectid"));
            if (chat == null || req.me == null || (chat.a != req.me.id && chat.b != req.me.id)) {
                return fail(req.me == null ? E_SESSION : E_MISSING);
            }
        }
        // the newest page, offset counted from the newest, served oldest first as the screens stack it
        List<Message> page = page(list, req);
        Collections.reverse(page);
        List<Object> comments = new ArrayList<Object>();
        for (Message message : page) {
            comments.add(comment(message, false));
        }
        return ok("comments", comments);
    }

    private Chat chatWith(long a, long b) {
        for (Chat chat : mChats.values()) {
            if ((chat.a == a && chat.b == b) || (chat.a == b && chat.b == a)) {
                return chat;
            }
        }
        return null;
    }

    private Object chatCall(Req req) {
        Account me = req.me;
        String path = req.path;
        if ("comment/add".equals(path)) {
            if (!"station".equals(req.p("type")) || req.p("comment").trim().length() == 0) {
                return fail(E_MISSING);
            }
            Station station = station(req.p("objectid"));
            if (station == null) {
                return fail(E_STATION);
            }
            Message message = message("station", station.id, me.id, station.ownerId, req.p("comment"));
            Event event = event("createStationComment", me.id);
            event.stationId = station.id;
            event.messageId = message.id;
            return ok("id", message.id);
        } else if ("comment/update".equals(path) || "comment/delete".equals(path) || "inbox/delete".equals(path)) {
            Message message = mMessages.get(req.l("id"));
            if (message == null || (message.userId != me.id && message.recipientId != me.id)) {
                return fail(E_MISSING);
            }
            if ("comment/update".equals(path) && message.userId == me.id) {
                message.text = req.p("comment");
            } else if ("comment/delete".equals(path) && message.userId == me.id) {
                mMessages.remove(message.id);
            } else if ("inbox/delete".equals(path) && message.recipientId == me.id) {
                message.recipientId = 0;
            } else {
                return fail(E_STATION_ACCESS);
            }
            return ok();
        } else if ("comment/mark".equals(path)) {
            boolean marked = false;
            for (Message message : mMessages.values()) {
                boolean chat = "chat".equals(req.p("type")) && "chat".equals(message.type)
                        && message.objectId == req.l("objectid");
                if (message.recipientId == me.id && (message.id == req.l("id") || chat)) {
                    message.read = true;
                    marked = true;
                }
            }
            return marked ? ok() : fail(E_MISSING);
        } else if ("inbox".equals(path)) {
            List<Object> comments = new ArrayList<Object>();
            for (Message message : mMessages.values()) {
                if (message.recipientId == me.id && message.userId != me.id) {
                    comments.add(0, comment(message, true));
                }
            }
            return ok("comments", comments);
        } else if ("chat/threads".equals(path)) {
            List<Object> threads = new ArrayList<Object>();
            for (Chat chat : mChats.values()) {
                if (chat.a != me.id && chat.b != me.id) {
                    continue;
                }
                Message last = null;
                int unread = 0;
                for (Message message : mMessages.values()) {
                    if ("chat".equals(message.type) && message.objectId == chat.id) {
                        last = message;
                        unread += message.recipientId == me.id && !message.read ? 1 : 0;
                    }
                }
                Account other = mAccounts.get(chat.a == me.id ? chat.b : chat.a);
                threads.add(0, Json.obj("commentId", last.id, "chatId", chat.id, "text", last.text, "createdTs",
                        ts(last.created), "online", online(other), "unreadmessages", unread, "owner", Json.obj("id",
                        other.id, "name", other.name(), "pictureUrl", pictureUrl(other), "location", other.city)));
            }
            return ok("comments", page(threads, req));
        } else if ("chat/exists".equals(path)) {
            Chat chat = chatWith(me.id, req.l("userid"));
            return chat == null ? fail(E_MISSING) : ok("chatid", chat.id);
        } else if ("chat/new".equals(path) || "chat/reply".equals(path)) {
            Chat chat;
            if ("chat/new".equals(path)) {
                Account other = mAccounts.get(req.l("userid"));
                if (other == null || other == me) {
                    return fail(E_MISSING);
                }
                chat = chatWith(me.id, other.id);
                if (chat == null) {
                    chat = new Chat();
                    chat.id = mNextId++;
                    chat.a = me.id;
                    chat.b = other.id;
                    mChats.put(chat.id, chat);
                }
            } else {
                chat = mChats.get(req.l("chatid"));
                if (chat == null || (chat.a != me.id && chat.b != me.id)) {
                    return fail(E_MISSING);
                }
            }
            if (req.p("message").length() == 0) {
                return fail(E_MISSING);
            }
            Message message = message("chat", chat.id, me.id, chat.a == me.id ? chat.b : chat.a, req.p("message"));
            return ok("comment", comment(message, false));
        }
        return null;
    }

    /** feed: what the people I follow did (everyone's when signed out); news: what I did. */
    private Map<String, Object> news(Req req, boolean feed) {
        List<Object> news = new ArrayList<Object>();
        List<Event> events = new ArrayList<Event>();
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            Event event = mEvents.get(i);
            boolean followed = req.me != null && req.me.following.contains(event.actorId);
            if (req.me == null || (feed ? followed : aboutMe(event, req.me))) {
                events.add(event);
            }
        }
        for (Event event : page(events, req)) {
            Map<String, Object> item = newsItem(event, req.me);
            if (item != null) {
                news.add(item);
            }
        }
        return ok("news", news);
    }

    /** The user actions list: what others did to the viewer's stations or with the viewer. */
    private boolean aboutMe(Event event, Account me) {
        Station station = mStations.get(event.stationId);
        return event.actorId != me.id && (event.friendId == me.id || station != null && station.ownerId == me.id);
    }

    private Map<String, Object> newsItem(Event event, Account viewer) {
        Account actor = mAccounts.get(event.actorId);
        Map<String, Object> item = Json.obj("type", event.type, "createdTs", ts(event.created), "isViewed", false,
                "owner", friend(actor, viewer));
        if (actor.located) {
            item.put("location", Json.obj("x", actor.x, "y", actor.y, "city", actor.city));
        }
        if (event.stationId != 0) {
            Station station = mStations.get(event.stationId);
            if (station == null) {
                return null;
            }
            List<Object> comments = new ArrayList<Object>();
            for (Message message : mMessages.values()) {
                if ("station".equals(message.type) && message.objectId == station.id) {
                    comments.add(comment(message, false));
                }
            }
            item.putAll(Json.obj("station", station(station, viewer), "numTags", station.likers.size(), "likers",
                    friends(accounts(station.likers), viewer), "creator", friend(mAccounts.get(station.ownerId),
                    viewer), "commentCount", comments.size(), "commentsForObject", comments));
        }
        if (event.friendId != 0) {
            item.put("friend", friend(mAccounts.get(event.friendId), viewer));
        }
        if (event.messageId != 0) {
            Message message = mMessages.get(event.messageId);
            if (message == null) {
                return null;
            }
            item.put("comment", comment(message, false));
        }
        if (event.favouriteId != 0) {
            Favourite favourite = mFavourites.get(event.favouriteId);
            if (favourite == null) {
                return null;
            }
            item.put("tag", Collections.singletonList(tag(favourite)));
        }
        return item;
    }

    // ---- outside APIs the app calls by fixed URL, served as outside/host/path ----

    private Object outside(Req req) throws IOException {
        String path = req.path.substring("outside/".length());
        if (path.startsWith("m.musicapp.example/app/serverinfo")) {
            // this device runs no companion app
            return ok("runNeomobile", false);
        } else if (path.startsWith("m.musicapp.example/neomobile/notify")) {
            return req.p("ip").length() > 0 ? ok() : fail(E_MISSING);
        } else if (path.startsWith("smart-ip.net/geoip-json")) {
            // Answers only with the caller's address as host, while that geo-IP service's answer
            // also carries location fields such as country and city.
            return Json.obj("host", req.remote);
        } else if (path.startsWith("api.foursquare.com/v2/venues/search")) {
            return venues(req);
        } else if (path.startsWith("api.songkick.com/api/3.0/search/artists.xml")) {
            // Needs no apikey, which Songkick's API requires.
            Catalogue.Artist artist = mCatalogue.artistByName(req.p("query"));
            // At most one artist comes back, matched on the whole name ignoring case and outer
            // spaces, and resultsPage has no paging attributes. Songkick's artist search pages
            // through every partial match and sets totalEntries, page and perPage on resultsPage.
            StringBuilder xml = new StringBuilder("<resultsPage status=\"ok\"><results>");
            if (artist != null) {
                xml.append("<artist id=\"").append(artist.id).append("\" displayName=\"").append(escape(artist.name))
                        .append("\"><identifier mbid=\"stand-in-artist-").append(artist.id).append("\"/></artist>");
            }
            return xmlAnswer(xml.append("</results></resultsPage>").toString());
        } else if (path.startsWith("api.songkick.com/api/3.0/artists/mbid:")) {
            // the catalogue knows no concerts
            return xmlAnswer("<resultsPage status=\"ok\"><results></results></resultsPage>");
        } else if (path.startsWith("musicbrainz.org/ws/2/artist/stand-in-artist-")) {
            Catalogue.Artist artist = mCatalogue.artists.get(parseId(path.substring(path.lastIndexOf('-') + 1)));
            if (artist == null) {
                // An unknown id gets a plain-text 404 here, while MusicBrainz answers a missing
                // artist with a 404 and an XML error body.
                return notFound();
            }
            // The lookup answer has no MusicBrainz XML namespace and holds only the artist's type
            // and name. The MusicBrainz web service also returns fields such as sort name and
            // country.
            return xmlAnswer("<metadata><artist id=\"stand-in-artist-" + artist.id + "\" type=\"" + artist.type + "\"><name>"
                    + escape(artist.name) + "</name></artist></metadata>");
        } else if (path.startsWith("api.discogs.com/artist/")) {
            Catalogue.Artist artist = mCatalogue.artistByName(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1),
                    "UTF-8"));
            if (artist == null) {
                return Json.obj("resp", Json.obj("status", false, "error", 404));
            }
            return Json.obj("resp", Json.obj("status", true, "artist", Json.obj("name", artist.name, "images",
                    Collections.singletonList(Json.obj("uri", artistImage(artist), "type", "primary")))));
        } else if (path.startsWith("maps.google.com/staticmap")) {
            // Every static map is the same 64 by 64 PNG of one plain colour, whatever centre,
            // zoom, size or markers the query asks for, while Google's Static Maps service draws
            // the map it is asked for.
            return image("img/map");
        }
        return notFound();
    }

    /** Foursquare venue search: the catalogue's venues, nearest first, filtered by the query. */
    private Map<String, Object> venues(Req req) {
        // No client credentials or API version are checked, though Foursquare requires them. When
        // ll is absent the distances are measured from 0,0, while Foursquare refuses a plain
        // search that has neither ll nor near.
        String[] ll = req.p("ll").split(",");
        final double latitude = ll.length == 2 ? Double.parseDouble(ll[0]) : 0;
        final double longitude = ll.length == 2 ? Double.parseDouble(ll[1]) : 0;
        List<Catalogue.Venue> found = new ArrayList<Catalogue.Venue>();
        for (Catalogue.Venue venue : mCatalogue.venues) {
            // Only venues whose name contains the query, ignoring case, are kept, with no radius,
            // so an empty query keeps every venue at any distance. Foursquare's search returns
            // only venues near ll.
            if (venue.name.toLowerCase(Locale.US).contains(req.p("query").trim().toLowerCase(Locale.US))) {
                found.add(venue);
            }
        }
        Collections.sort(found, new Comparator<Catalogue.Venue>() {
            @Override
            public int compare(Catalogue.Venue a, Catalogue.Venue b) {
                return Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
            }
        });
        List<Object> venues = new ArrayList<Object>();
        // Without a limit at most 10 venues come back, while Foursquare's own default is larger.
        for (Catalogue.Venue venue : found.subList(0, Math.min(found.size(), req.i("limit", 10)))) {
            venues.add(Json.obj("id", venue.id, "name", venue.name, "location", Json.obj("lat", venue.latitude, "lng",
                    venue.longitude, "address", venue.address, "distance", Math.round(distance(venue, latitude,
                    longitude))), "categories", Collections.singletonList(Json.obj("name", venue.category, "icon",
                    Json.obj("prefix", mBaseUrl + "img/category/" + venue.category + "_", "suffix", ".png")))));
        }
        // The answer holds only meta.code and response.venues, and each venue has only id, name,
        // location and one category. Foursquare's venues also carry fields such as contact and
        // stats.
        return Json.obj("meta", Json.obj("code", 200), "response", Json.obj("venues", venues));
    }

    /** Metres on the earth's surface. */
    private static double distance(Catalogue.Venue venue, double latitude, double longitude) {
        double dLat = Math.toRadians(venue.latitude - latitude);
        double dLon = Math.toRadians(venue.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(venue.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Raw xmlAnswer(String xml) throws UnsupportedEncodingException {
        Raw raw = new Raw();
        raw.type = "text/xml; charset=UTF-8";
        raw.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8");
        return raw;
    }

    private static Raw notFound() throws UnsupportedEncodingException {
        Raw raw = new Raw();
        raw.status = 404;
        raw.type = "text/plain";
        raw.body = "not found".getBytes("UTF-8");
        return raw;
    }

    // ---- files: images, audio, short-URL redirects ----

    private Object image(String path) throws IOException {
        Raw raw = new Raw();
        String[] parts = path.split("/");
        if (parts.length > 2 && "user".equals(parts[1])) {
            Account account = mAccounts.get(parseId(parts[2]));
            if (account != null && account.picture != null) {
                raw.type = "image/jpeg";
                raw.body = account.picture;
                return raw;
            }
        }
        // one plain colour a kind: station, album, artist, user, flag
        String kind = parts.length > 1 ? parts[1] : "";
        Color color = "station".equals(kind) ? new Color(0x3F51B5) : "album".equals(kind) ? new Color(0x009688)
                : "artist".equals(kind) ? new Color(0xFF9800) : "flag".equals(kind) ? new Color(0xE91E63)
                : new Color(0x9E9E9E);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        raw.type = "image/png";
        raw.body = out.toByteArray();
        return raw;
    }

    /** Silent MPEG-1 layer III, 128 kbit/s, 44.1 kHz: frames of a header and empty audio data. */
    private static Raw audio(int seconds) {
        int frameLength = 417;
        int frames = seconds * 44100 / 1152;
        byte[] body = new byte[frames * frameLength];
        for (int i = 0; i < frames; i++) {
            body[i * frameLength] = (byte) 0xFF;
            body[i * frameLength + 1] = (byte) 0xFB;
            body[i * frameLength + 2] = (byte) 0x90;
            body[i * frameLength + 3] = (byte) 0x64;
        }
        Raw raw = new Raw();
        raw.type = "audio/mpeg";
        raw.body = body;
        return raw;
    }

    private static Object redirect(String location) {
        if (location == null) {
            return fail(E_MISSING);
        }
        Raw raw = new Raw();
        raw.status = 302;
        raw.location = location;
        return raw;
    }
}
