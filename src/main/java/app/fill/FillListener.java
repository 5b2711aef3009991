/*
 * Receives a fill task's result buffer and its region bounds, or notice of cancellation.
 */
package app.fill;

import java.util.EventListener;

public interface FillListener extends EventListener {
	/**
	 * The bounds are min and max corners, first set both to the seed point.
	 */
	public void onFillComplete(byte[] data, int width, int height, int xMin, int yMin, int xMax, int yMax);
	public void onFillCancelled();
}
