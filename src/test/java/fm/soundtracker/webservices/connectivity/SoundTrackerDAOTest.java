/*
 * Exercises SoundTrackerDAO over HTTP against a StandInServer started afresh for each test, with
 * the DAO pointed at it through the server URL preference. setUp stores that URL and rebuilds the
 * DAO singleton; tearDown drops the singleton before stopping the server. Each test seeds accounts
 * and paid flags on the server, signs in through login, then checks what the DAO returns. The
 * session lives in the cookie of the static SoundTrackerDAO.sConnection, so every call after a
 * login acts as the account signed in last.
 */
package fm.soundtracker.webservices.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.data.Tag;
import fm.soundtracker.server.StandInServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * SoundTrackerDAO against the stand-in backend server, reached through the "server_url" setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundTrackerDAOTest {

    private StandInServer mServer;
    private SoundTrackerDAO mDao;

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL is already stored when the DAO is built two
        // lines below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SoundTrackerConnection.SERVER_URL_KEY, mServer.getBaseUrl()).commit();
        // Drops any DAO left by an earlier test so that getInstance builds a new one rather than
        // handing back the old instance.
        SoundTrackerDAO.destroy();
        mDao = SoundTrackerDAO.getInstance(app);
    }

    @After
    public void tearDown() {
        // The DAO goes first, then the server it talks to.
        SoundTrackerDAO.destroy();
        mServer.stop();
    }

    /**
     * Fails the test on a refused login; otherwise returns the account the server reports for the
     * new session, with its id and names filled in.
     */
    private Friend login(String email, String password) throws Exception {
        Friend user = new Friend();
        user.setEmail(email);
        user.setPassword(password);
        assertTrue(mDao.loginUser(user));
        return mDao.getUserInfo(user);
    }

    @Test
    public void sessionCookieSurvivesBetweenCallsAndClearCookieDropsIt() throws Exception {
        // addAccount returns the server's id for the account, which the DAO's user info must
        // match.
        long id = mServer.addAccount("ann@example.com", "secret", "Ann", "Lee");

        Friend user = login("ann@example.com", "secret");
        assertEquals(id, user.getId());
        assertEquals("Ann", user.getFirstName());
        // successCheck is a static flag set by the call just made, so it must be read right after
        // getLikedStations.
        mDao.getLikedStations();
        assertTrue(SoundTrackerDAO.successCheck);

        SoundTrackerDAO.sConnection.clearCookie();
        // With the cookie gone there is no session: user info comes back with id 0 and the next
        // call reports failure.
        assertEquals(0L, mDao.getUserInfo(new Friend()).getId());
        mDao.getLikedStations();
        assertFalse(SoundTrackerDAO.successCheck);
    }

    @Test
    public void aLoginWhileAnOutsideCallIsInFlightKeepsItsSession() throws Exception {
        long id = mServer.addAccount("ann@example.com", "secret", "Ann", "Lee");
        // the app's first-start ping clears the flag on another thread for its outside call
        SoundTrackerDAO.sConnection.useClient = false;
        try {
            assertEquals(id, login("ann@example.com", "secret").getId());
        } finally {
            SoundTrackerDAO.sConnection.useClient = true;
        }
        assertEquals(id, mDao.getUserInfo(new Friend()).getId());
    }

    @Test
    public void wrongPasswordFailsLogin() throws Exception {
        mServer.addAccount("ann@example.com", "secret", "Ann", "Lee");
        Friend user = new Friend();
        user.setEmail("ann@example.com");
        user.setPassword("guess");

        assertFalse(mDao.loginUser(user));
        // A refused login leaves no session, so user info reads id 0.
        assertEquals(0L, mDao.getUserInfo(new Friend()).getId());
    }

    @Test
    public void createdStationBringsItsFirstSongAndANextSongFollows() throws Exception {
        mServer.addAccount("ann@example.com", "secret", "Ann", "Lee");
        Friend user = login("ann@example.com", "secret");
        // a new account has no station credits
        assertNull(mDao.createStationV3V4("Rock", user, 41.9, 12.5));

        mServer.setPaid("ann@example.com", true);
        // Re-reads the user after setPaid so that the Friend handed to createStationV3V4 carries
        // the paid account's state.
        user = mDao.getUserInfo(user);
        Station station = mDao.createStationV3V4("Rock", user, 41.9, 12.5);
        assertNotNull(station);
        assertTrue(station.getStationId() > 0);
        Song first = station.getSong();
        assertNotNull(first);
        // The song's stream is served from the same base URL the DAO was given.
        assertTrue(first.getUrl().startsWith(mServer.getBaseUrl()));

        Song next = mDao.getNextSong(station, true);
        assertNotNull(next);
        assertTrue(next.getId() > 0);
        assertFalse(first.getTitle().equals(next.getTitle()));
        assertEquals(station.getStationId(), next.getStationId());
        assertTrue(mDao.reportSongPlay(next));
    }

    @Test
    public void likedStationsRoundTrip() throws Exception {
        mServer.addAccount("ann@example.com", "secret", "Ann", "Lee");
        mServer.setPaid("ann@example.com", true);
        Friend ann = login("ann@example.com", "secret");
        Station station = mDao.createStationV3V4("Jazz", ann, 41.9, 12.5);
        // Bob signs in last, so the tag below is set by Bob on a station that Ann owns.
        mServer.addAccount("bob@example.com", "secret", "Bob", "Ray");
        login("bob@example.com", "secret");

        assertTrue(mDao.addStationTag(station.getStationId()));
        ArrayList<Station> liked = mDao.getLikedStations(0, 10);
        assertEquals(1, liked.size());
        assertEquals(station.getStationId(), liked.get(0).getStationId());
        // The owner name joins Ann's first and last names with a space.
        assertEquals("Ann Lee", liked.get(0).getOwnerName());
        assertTrue(liked.get(0).isTagged());

        assertTrue(mDao.deleteStationTag(station.getStationId()));
        assertTrue(mDao.getLikedStations(0, 10).isEmpty());
    }

    @Test
    public void favouriteSongsRoundTrip() throws Exception {
        mServer.addAccount("ann@example.com", "secret", "Ann", "Lee");
        mServer.setPaid("ann@example.com", true);
        Friend ann = login("ann@example.com", "secret");
        Station station = mDao.createStationV3V4("Pop", ann, 41.9, 12.5);
        Song song = mDao.getNextSong(station, true);

        // The returned tag id is what deleteTag takes later; a value above 0 means the tag was
        // stored.
        long tagId = mDao.addSongTag(song);
        assertTrue(tagId > 0);
        ArrayList<Tag> tags = mDao.getTags(ann, 0, 10);
        assertEquals(1, tags.size());
        assertEquals(song.getId(), tags.get(0).getSongid());
        // The tag takes the song's title as its name.
        assertEquals(song.getTitle(), tags.get(0).getName());

        assertTrue(mDao.deleteTag(tagId));
        assertTrue(mDao.getTags(ann, 0, 10).isEmpty());
    }
}
