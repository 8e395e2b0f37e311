/*
 * Animates a view's layout height between zero and a fixed target. It grows the view after
 * expand() and shrinks it after collapse(). The direction must be chosen before the animation
 * runs, and with neither call it collapses.
 */
package cz.dratemex.ihcma.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
	private View mView;
	private int mTargetHeight;
	private boolean mDown;

	public ExpandAnimation(View v, int targetHeight) {
		mView = v;
		mTargetHeight = targetHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int newHeight;
		// With a target of 200 and an interpolated time of 0.25, the height is 50 when expanding
		// and 150 when collapsing.
		if (mDown)
			newHeight = (int) (mTargetHeight * interpolatedTime);
		else newHeight = (int) (mTargetHeight * (1 - interpolatedTime));

		mView.getLayoutParams().height = newHeight;
		// Makes the new height in the layout params take effect on each frame.
		mView.requestLayout();
	}

	public ExpandAnimation expand() {
		mDown = true;
		return this;
	}

	public ExpandAnimation collapse() {
		mDown = false;
		return this;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
						   int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

}
