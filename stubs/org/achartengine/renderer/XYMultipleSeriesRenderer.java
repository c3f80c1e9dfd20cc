// Stand-in for achartengine's XYMultipleSeriesRenderer: a plain replacement written from this project's callers; not the library.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.TreeMap;

/**
 * Settings of an x/y chart; the stand-in chart reads only the visible range.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private static final long serialVersionUID = 1L;

	private float mAxisTitleTextSize = 12;
	private boolean mPanXEnabled = true;
	private boolean mPanYEnabled = true;
	private boolean mZoomXEnabled = true;
	private boolean mZoomYEnabled = true;
	private int mGridColor = Color.argb(75, 200, 200, 200);
	/** 0 (transparent) means: leave the margins as they are. */
	private int mMarginsColor = 0;
	private float mPointSize = 3;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private final TreeMap<Double, String> mYTextLabels = new TreeMap<Double, String>();
	private double[] mInitialRange;
	private double[] mRange;

	public void setAxisTitleTextSize(float textSize) {
		mAxisTitleTextSize = textSize;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		mPanXEnabled = enabledX;
		mPanYEnabled = enabledY;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		mZoomXEnabled = enabledX;
		mZoomYEnabled = enabledY;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	/** The colour of the area between the chart's bounds and the plot area. */
	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	/** Number of automatic numeric x labels (kept only; the stand-in draws text labels only). */
	public void setXLabels(int count) {
		mXLabels = count;
	}

	/** Number of automatic numeric y labels (kept only; the stand-in draws text labels only). */
	public void setYLabels(int count) {
		mYLabels = count;
	}

	public synchronized void clearXTextLabels() {
		mXTextLabels.clear();
	}

	public synchronized void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public synchronized void addYTextLabel(double y, String text) {
		mYTextLabels.put(y, text);
	}

	/**
	 * @param range minX, maxX, minY, maxY
	 */
	public void setInitialRange(double[] range) {
		mInitialRange = range == null ? null : range.clone();
	}

	/**
	 * @param range minX, maxX, minY, maxY
	 */
	public void setRange(double[] range) {
		mRange = range == null ? null : range.clone();
	}

	/** minX, maxX, minY, maxY as set by {@link #setRange}, or null when no range was set. */
	public double[] getRange() {
		return mRange == null ? null : mRange.clone();
	}
}
