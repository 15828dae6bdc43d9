/*
 * Turns a touch that goes down and then up on a view into a horizontal swipe callback. The
 * callback only fires if the finger moved at least MIN_DISTANCE dp sideways between the two
 * events.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Erkennt ein waagerechtes Wischen auf der View und meldet die Richtung an das SwipeInterface.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {
	// Mindestweg des Wischens in dp
	static final int MIN_DISTANCE = 100;
	private final float minPixel;
	private final SwipeInterface swipeInterface;
	private float downX;

	public ActivitySwipeDetector(Activity activity, SwipeInterface swipeInterface) {
		this.swipeInterface = swipeInterface;
		// Converts the dp threshold to pixels. At density 2.0 a swipe must cover 200 px.
		this.minPixel = MIN_DISTANCE * activity.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				return true;
			case MotionEvent.ACTION_UP:
				// The value is positive when the finger moved left. For example, down at 500 and
				// up at 250 gives 250, which is reported as right-to-left.
				float deltaX = downX - event.getX();
				// Shorter moves return false, so they are not consumed as a swipe.
				if (Math.abs(deltaX) < minPixel) return false;
				if (deltaX > 0) swipeInterface.onRightToLeft(v);
				else swipeInterface.onLeftToRight(v);
				return true;
		}
		return false;
	}
}
