// Stand-in for achartengine's ChartFactory: a plain replacement written from this project's callers; not the library.
// It holds only the project's own extension getLineChartViewExtended.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.LineChartExtended;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Creates chart views.
 */
public class ChartFactory {

	private ChartFactory() {
	}

	/**
	 * A line chart view drawn by {@link LineChartExtended} (which leaves out points marked invisible).
	 * Every series of the dataset must be an {@code XYSeriesExtended}.
	 *
	 * @throws IllegalArgumentException if the dataset or the renderer is null
	 */
	public static GraphicalView getLineChartViewExtended(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		if (dataset == null || renderer == null) {
			throw new IllegalArgumentException("Dataset and renderer must not be null");
		}
		return new GraphicalView(context, new LineChartExtended(dataset, renderer));
	}
}
