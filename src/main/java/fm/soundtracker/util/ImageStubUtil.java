/*
 * Picks a random placeholder drawable for users and for covers. Each array holds only
 * R.drawable.empty, so nextInt(1) returns 0 and both methods always return that resource.
 */
package fm.soundtracker.util;

import fm.soundtracker.R;

import java.util.Random;

public final class ImageStubUtil {

	private static final int[] USER_STUBS = new int[] { R.drawable.empty };
	private static final int[] COVER_STUBS = new int[] { R.drawable.empty };

	private static final Random RANDOM = new Random();

	public static final int getRndUserStubResId() {
		int num = RANDOM.nextInt(USER_STUBS.length);
		return USER_STUBS[num];
	}

	public static final int getRndCoverStubResId() {
		int num = RANDOM.nextInt(COVER_STUBS.length);
		return COVER_STUBS[num];
	}
}
