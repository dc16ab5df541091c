/*
 * Works on the live layout params, so the view keeps the height of the last frame applied once the
 * animation ends.
 */
package net.selteza.gallerypic;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's layout height from one value to another as the animation runs.
 */
public class HeightAnimation extends Animation {

	private View view;
	private int fromHeight;
	private int toHeight;

	public HeightAnimation(View view, int fromHeight, int toHeight) {
		this.view = view;
		this.fromHeight = fromHeight;
		this.toHeight = toHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in the interpolated time: from 300 to 0 at 0.5 gives 150, and the cast truncates,
		// so 0.33 gives 201. requestLayout makes the parent measure again with the new height.
		view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight)
				* interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
