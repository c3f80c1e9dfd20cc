// Stand-in for achartengine's AbstractChart: a plain replacement written from this project's callers; not the library.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A chart that can draw itself into a rectangle of a canvas.
 */
public abstract class AbstractChart {

	/**
	 * Draws the chart.
	 *
	 * @param canvas the canvas to paint to
	 * @param x the left edge of the area to draw in
	 * @param y the top edge of the area to draw in
	 * @param width the width of the area
	 * @param height the height of the area
	 * @param paint a paint the chart may configure and use freely
	 */
	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

	/**
	 * Draws the polyline through the given points.
	 *
	 * @param canvas the canvas to paint to
	 * @param points x,y pairs: x0, y0, x1, y1, ...
	 * @param paint the paint of the series
	 * @param circular whether to close the path back to the first point
	 */
	protected void drawPath(Canvas canvas, float[] points, Paint paint, boolean circular) {
		if (points.length < 2) {
			return;
		}
		if (points.length < 4) {
			canvas.drawPoint(points[0], points[1], paint);
			return;
		}
		Path path = new Path();
		path.moveTo(points[0], points[1]);
		for (int i = 2; i + 1 < points.length; i += 2) {
			path.lineTo(points[i], points[i + 1]);
		}
		if (circular) {
			path.close();
		}
		canvas.drawPath(path, paint);
	}
}
