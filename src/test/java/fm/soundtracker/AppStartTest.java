/*
 * Starts the app from its launcher intent under Robolectric with native graphics, the way a
 * phone's first launch does. It checks that the first screen shows the tutorial fragment and the
 * sliding menu, and that the music service was started. It then walks the window's views to print
 * every text actually on screen, and draws the whole window into a PNG file under
 * target/screenshots.
 */
package fm.soundtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.soundtracker.fragments.SlidingMenuFragment;
import fm.soundtracker.fragments.TutorialFragment;
import fm.soundtracker.services.SoundTrackerMusicService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone does on its first launch, against the stand-in server: prints the
 * texts of the first screen and saves it as target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

	@Test
	public void launcherShowsTheFirstScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager resolves the launcher intent from the manifest, so this checks that
		// the root activity is the launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SoundTrackerRootActivity.class.getName(), launch.getComponent().getClassName());

		SoundTrackerRootActivity activity = Robolectric.buildActivity(SoundTrackerRootActivity.class, launch)
				.setup().visible().get();
		// Runs the work the main looper has queued, such as fragment transactions, so the
		// fragments exist before they are looked up.
		idle();

		// A first launch shows the tutorial over the menu and starts the music service.
		Fragment tutorial = activity.getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG);
		assertNotNull(tutorial);
		assertTrue(tutorial.isVisible());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuFragment.TAG));
		// Takes the first service start that the shadow application recorded during the activity's
		// start.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SoundTrackerMusicService.class.getName(), service.getComponent().getClassName());

		View decor = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(decor, texts);
		System.out.println("First screen:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		List<String> tutorialTexts = new ArrayList<String>();
		collectTexts(tutorial.getView(), tutorialTexts);
		// Because collectTexts skips views that are hidden or off screen, a non-empty list proves
		// the tutorial puts text on the visible screen.
		assertFalse(tutorialTexts.isEmpty());

		// The bitmap takes the decor's laid-out size, so it relies on visible() having attached
		// and measured the window; Bitmap.createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/screenshots/start.png");
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		try {
			// PNG is lossless, so the quality of 100 has no effect; compress returns false when
			// writing fails.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
		} finally {
			stream.close();
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void collectTexts(View view, List<String> texts) {
		// Only what is on the screen: not hidden views, not the tutorial's next page.
		if (view == null || !view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// Recurses depth-first, so texts come out in view-tree order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
