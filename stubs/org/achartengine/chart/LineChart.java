// Stand-in for achartengine's LineChart: a plain replacement written from this project's callers; not the library.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart.
 * <p>
 * {@link #draw} paints the background, the margins, the grid at the text labels, the axes and the text
 * labels, then scales every series into the plot area and calls
 * {@link #drawPath(Canvas, float[], Paint, boolean)} exactly once per series, in dataset order (also for
 * empty series), with one x,y pair per item. The paint carries the colour and line width of the series
 * renderer at the same index. The visible range is the renderer's range if set, otherwise the min/max
 * over all series.
 */
public class LineChart extends XYChart {
	private static final float LABEL_GAP = 4;

	public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		XYMultipleSeriesDataset dataset = getDataset();
		XYMultipleSeriesRenderer renderer = getRenderer();
		boolean antialias = renderer.isAntialiasing();

		int[] margins = renderer.getMargins();
		int marginTop = margin(margins, 0);
		int marginLeft = margin(margins, 1);
		int marginBottom = margin(margins, 2);
		int marginRight = margin(margins, 3);
		float left = x + marginLeft;
		float top = y + marginTop;
		float right = x + width - marginRight;
		float bottom = y + height - marginBottom;

		// Background and margins
		paint.reset();
		paint.setAntiAlias(antialias);
		paint.setStyle(Paint.Style.FILL);
		if (renderer.isApplyBackgroundColor()) {
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
		paint.setColor(renderer.getMarginsColor());
		canvas.drawRect(x, y, x + width, top, paint);
		canvas.drawRect(x, bottom, x + width, y + height, paint);
		canvas.drawRect(x, top, left, bottom, paint);
		canvas.drawRect(right, top, x + width, bottom, paint);

		int seriesCount = dataset.getSeriesCount();
		if (right <= left || bottom <= top) {
			// No room for a plot, but keep one drawPath call per series
			for (int i = 0; i < seriesCount; i++) {
				drawPath(canvas, new float[0], seriesPaint(paint, renderer, i, antialias), false);
			}
			return;
		}

		// Visible range: minX, maxX, minY, maxY
		double[] range = visibleRange(dataset, renderer);
		double minX = range[0];
		double minY = range[2];
		double xScale = (right - left) / (range[1] - range[0]);
		double yScale = (bottom - top) / (range[3] - range[2]);

		Map<Double, String> xLabels = renderer.getXTextLabels();
		Map<Double, String> yLabels = renderer.getYTextLabels();

		// Grid at the text labels
		if (renderer.isShowCustomTextGrid()) {
			paint.reset();
			paint.setAntiAlias(antialias);
			paint.setColor(renderer.getGridColor());
			for (Double value : xLabels.keySet()) {
				if (inRange(value, range[0], range[1])) {
					float px = (float) (left + (value - minX) * xScale);
					canvas.drawLine(px, top, px, bottom, paint);
				}
			}
			for (Double value : yLabels.keySet()) {
				if (inRange(value, range[2], range[3])) {
					float py = (float) (bottom - (value - minY) * yScale);
					canvas.drawLine(left, py, right, py, paint);
				}
			}
		}

		// Axes
		paint.reset();
		paint.setAntiAlias(antialias);
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		// Text labels
		paint.reset();
		paint.setAntiAlias(antialias);
		paint.setColor(renderer.getLabelsColor());
		float textSize = renderer.getLabelsTextSize();
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// Below the x axis, but kept inside the chart's area when the bottom margin is too small
		float xLabelY = Math.min(bottom + LABEL_GAP - paint.ascent(), y + height - paint.descent());
		for (Map.Entry<Double, String> label : xLabels.entrySet()) {
			if (inRange(label.getKey(), range[0], range[1])) {
				float px = (float) (left + (label.getKey() - minX) * xScale);
				canvas.drawText(label.getValue(), px, xLabelY, paint);
			}
		}
		Paint.Align yAlign = renderer.getYLabelsAlign();
		float yLabelX;
		if (yAlign == Paint.Align.RIGHT) {
			yLabelX = left - LABEL_GAP;
		} else if (yAlign == Paint.Align.LEFT) {
			yLabelX = x + LABEL_GAP;
		} else {
			yAlign = Paint.Align.CENTER;
			yLabelX = (x + left) / 2;
		}
		paint.setTextAlign(yAlign);
		for (Map.Entry<Double, String> label : yLabels.entrySet()) {
			if (inRange(label.getKey(), range[2], range[3])) {
				float py = (float) (bottom - (label.getKey() - minY) * yScale);
				canvas.drawText(label.getValue(), yLabelX, py + textSize / 3, paint);
			}
		}

		// Series, clipped to the plot area
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < seriesCount; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			int count = series.getItemCount();
			float[] points = new float[count * 2];
			for (int k = 0; k < count; k++) {
				points[2 * k] = (float) (left + (series.getX(k) - minX) * xScale);
				points[2 * k + 1] = (float) (bottom - (series.getY(k) - minY) * yScale);
			}
			drawPath(canvas, points, seriesPaint(paint, renderer, i, antialias), false);
		}
		canvas.restore();
	}

	private static int margin(int[] margins, int index) {
		return (margins != null && margins.length > index) ? Math.max(0, margins[index]) : 0;
	}

	private static boolean inRange(double value, double min, double max) {
		return value >= min && value <= max;
	}

	/** Sets up the paint for series i from the series renderer at the same index, if there is one. */
	private static Paint seriesPaint(Paint paint, XYMultipleSeriesRenderer renderer, int index, boolean antialias) {
		paint.reset();
		paint.setAntiAlias(antialias);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		if (index < renderer.getSeriesRendererCount()) {
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(index);
			paint.setColor(seriesRenderer.getColor());
			if (seriesRenderer instanceof XYSeriesRenderer) {
				paint.setStrokeWidth(((XYSeriesRenderer) seriesRenderer).getLineWidth());
			}
		}
		return paint;
	}

	/**
	 * The renderer's range where set (values that are not finite count as unset), otherwise the min/max over
	 * all series; spans of zero are widened so that scaling never divides by zero.
	 */
	private static double[] visibleRange(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			if (series.getItemCount() > 0) {
				minX = Math.min(minX, series.getMinX());
				maxX = Math.max(maxX, series.getMaxX());
				minY = Math.min(minY, series.getMinY());
				maxY = Math.max(maxY, series.getMaxY());
			}
		}
		if (minX > maxX) {
			minX = 0;
			maxX = 1;
			minY = 0;
			maxY = 1;
		}
		double[] result = new double[] { minX, maxX, minY, maxY };

		double[] set = renderer.getRange();
		if (set != null) {
			for (int i = 0; i < 4 && i < set.length; i++) {
				if (!Double.isNaN(set[i]) && !Double.isInfinite(set[i])) {
					result[i] = set[i];
				}
			}
		}
		widen(result, 0);
		widen(result, 2);
		return result;
	}

	private static void widen(double[] range, int minIndex) {
		if (!(range[minIndex + 1] > range[minIndex])) {
			double middle = range[minIndex];
			range[minIndex] = middle - 0.5;
			range[minIndex + 1] = middle + 0.5;
		}
	}
}
