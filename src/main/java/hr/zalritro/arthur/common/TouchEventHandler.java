/*
 * Packs up to five pointers of a MotionEvent into reused arrays and passes them to native code.
 * Coordinates are scaled by 256, and a mask marks the pointers still down.
 */
package hr.zalritro.arthur.common;

import android.view.MotionEvent;

public final class TouchEventHandler
{
	final long[] pointerIds = new long[5];
	final int[] xs = new int[5];
	final int[] ys = new int[5];

	public final boolean sendTouchEvent(long sid, MotionEvent event)
	{
		int actionMasked = event.getActionMasked();
		int actionIndex = -1;

		switch (actionMasked) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			actionIndex = event.getActionIndex();
			break;

		default:
			break;
		}

		// Pointers beyond five are dropped. For example, three fingers with the second lifting
		// (action index 1) give the mask 0b101, which is 5.
		int pointerCount = Math.min(event.getPointerCount(), 5);
		int up_mask = 0;

		for (int i = 0; i < pointerCount; i++) {
			pointerIds[i] = event.getPointerId(i);
			// Scaling keeps fractions as whole numbers; for example, x 10.5 becomes 2688.
			xs[i] = (int) (event.getX(i) * 256.0F);
			ys[i] = (int) (event.getY(i) * 256.0F);
			// bit i is set for every pointer except the one being lifted
			if (i != actionIndex)
				up_mask |= 1 << i;
		}

		Natives.touchEvent(sid, up_mask, pointerIds, xs, ys, pointerCount);

		return true;
	}
}
