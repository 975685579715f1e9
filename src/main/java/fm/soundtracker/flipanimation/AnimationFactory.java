/*
 * Flips a ViewAnimator to its next child like a card: the shown child rotates about its vertical
 * centre line until it is edge-on, then the next child rotates in from the opposite edge.
 * flipTransition builds both half animations, installs them as the out and in animations and calls
 * showNext, and FlipAnimation computes each frame's 3D rotation with a Camera.
 */
package fm.soundtracker.flipanimation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card flip between the children of a ViewAnimator: the shown child turns away about its vertical
 * axis, then the next one turns in.
 */
public class AnimationFactory {

	public enum FlipDirection {
		RIGHT_LEFT
	}

	/**
	 * Length of each half in milliseconds; the whole flip takes twice this, 600 ms.
	 */
	private static final long HALF_FLIP_DURATION = 300;

	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		// The leaving child turns from facing the viewer to edge-on at -90 degrees, speeding up as
		// it goes.
		Animation out = new FlipAnimation(0, -90);
		out.setDuration(HALF_FLIP_DURATION);
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new FlipAnimation(90, 0);
		in.setDuration(HALF_FLIP_DURATION);
		// The start offset holds the entering child edge-on until the leaving half has ended, so
		// the two halves play one after the other instead of together.
		in.setStartOffset(HALF_FLIP_DURATION);
		in.setInterpolator(new DecelerateInterpolator());
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}

	/**
	 * Turns a view about its vertical centre line from one angle to another.
	 */
	private static class FlipAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		/**
		 * One Camera per animation, reused on every frame.
		 */
		private final Camera mCamera = new Camera();
		private float mCenterX;
		private float mCenterY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The pivot is the view's own centre, taken from its size when the animation is
			// initialized; a view 200 wide turns about x = 100.
			mCenterX = width / 2f;
			mCenterY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear step from the start angle to the end angle; the interpolator has already
			// shaped the time. For the entering half at time 0.5 this gives 90 + (0 - 90) * 0.5 =
			// 45 degrees.
			float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			// Saving and restoring around the rotation keeps each frame's angle from adding onto
			// the previous frame's.
			mCamera.save();
			mCamera.rotateY(degrees);
			mCamera.getMatrix(matrix);
			mCamera.restore();
			// Moving the centre to the origin before the rotation and back after it makes the view
			// turn about its centre line instead of its left edge.
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
		}
	}
}
