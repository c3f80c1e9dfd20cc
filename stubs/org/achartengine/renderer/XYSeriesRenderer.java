// Stand-in for achartengine's XYSeriesRenderer: a plain replacement written from this project's callers; not the library.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * The look of one line series: line width and point style (kept, not drawn) on top of the colour.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private static final long serialVersionUID = 1L;

	private PointStyle mPointStyle = PointStyle.POINT;
	private float mLineWidth = 1;

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public float getLineWidth() {
		return mLineWidth;
	}
}
