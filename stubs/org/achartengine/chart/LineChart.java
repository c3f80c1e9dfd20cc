// Stand-in for achartengine's LineChart: a plain replacement written from this project's callers; not the library.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart: scales every series into the area and calls
 * {@link #drawPath(Canvas, float[], Paint, boolean)} once per series, in dataset order, with one x,y
 * pair per item, in the colour and line width of the series renderer at the same index. The range
 * is the renderer's where set, otherwise the min/max over all series. No axes, grid or labels.
 */
public class LineChart extends XYChart {

	public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		XYMultipleSeriesDataset dataset = getDataset();
		XYMultipleSeriesRenderer renderer = getRenderer();
		if (renderer.isApplyBackgroundColor()) {
			canvas.drawColor(renderer.getBackgroundColor());
		}
		double[] range = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				range[0] = Math.min(range[0], series.getX(k));
				range[1] = Math.max(range[1], series.getX(k));
				range[2] = Math.min(range[2], series.getY(k));
				range[3] = Math.max(range[3], series.getY(k));
			}
		}
		double[] set = renderer.getRange();
		for (int i = 0; set != null && i < 4 && i < set.length; i++) {
			range[i] = set[i];
		}
		double xScale = width / Math.max(range[1] - range[0], 1e-9);
		double yScale = height / Math.max(range[3] - range[2], 1e-9);
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			float[] points = new float[series.getItemCount() * 2];
			for (int k = 0; k < series.getItemCount(); k++) {
				points[2 * k] = (float) (x + (series.getX(k) - range[0]) * xScale);
				points[2 * k + 1] = (float) (y + height - (series.getY(k) - range[2]) * yScale);
			}
			paint.reset();
			paint.setStyle(Paint.Style.STROKE);
			if (i < renderer.getSeriesRendererCount()) {
				XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
				paint.setColor(seriesRenderer.getColor());
				paint.setStrokeWidth(seriesRenderer.getLineWidth());
			}
			drawPath(canvas, points, paint, false);
		}
	}
}
