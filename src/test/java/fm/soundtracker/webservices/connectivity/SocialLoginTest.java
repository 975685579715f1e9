package fm.soundtracker.webservices.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.data.Friend;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The backend side of the Facebook and Twitter sign-ins, which the app reaches once the
 * outside service has given it the user's id: here those services are out of reach, so the DAO
 * logins by id are driven directly.
 */
public class SocialLoginTest extends AppTestBase {

	@Test
	public void firstSocialLoginRegistersTheIdAndTheNextFindsTheAccount() {
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance(RuntimeEnvironment.getApplication());

		Friend facebook = new Friend();
		facebook.setFbUid("100200");
		facebook.setEmail("dee@example.com");
		assertTrue(dao.loginFacebook(facebook));
		long facebookId = dao.getUserInfo(new Friend()).getId();
		assertTrue(facebookId > 0);
		assertTrue(dao.loginFacebook(facebook));
		assertEquals(facebookId, dao.getUserInfo(new Friend()).getId());

		Friend twitter = new Friend();
		twitter.setTwUid("300400");
		twitter.setFirstName("Eve");
		twitter.setLastName("Sun");
		assertTrue(dao.loginTwitter(twitter));
		Friend signedIn = dao.getUserInfo(new Friend());
		assertNotEquals(facebookId, signedIn.getId());
		assertEquals("Eve", signedIn.getFirstName());
		Friend again = new Friend();
		again.setTwUid("300400");
		assertTrue(dao.loginTwitter(again));
		assertEquals(signedIn.getId(), dao.getUserInfo(new Friend()).getId());
	}
}
