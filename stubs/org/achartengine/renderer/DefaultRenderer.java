// Stand-in for achartengine's DefaultRenderer: a plain replacement written from this project's callers; not the library.
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Chart-wide settings and the list of series renderers (renderer i draws series i).
 * The setters only keep their values; the stand-in chart reads the background and the series renderers.
 */
public class DefaultRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean mAntialiasing = true;
	private int mAxesColor = Color.LTGRAY;
	private float mChartTitleTextSize = 15;
	private boolean mShowCustomTextGrid = false;
	private int mLabelsColor = Color.LTGRAY;
	private float mLabelsTextSize = 10;
	private float mLegendTextSize = 12;
	private boolean mPanEnabled = true;
	private boolean mZoomEnabled = true;
	private boolean mApplyBackgroundColor = false;
	private int mBackgroundColor = Color.BLACK;
	private int[] mMargins = new int[] { 20, 30, 10, 20 };

	public void setAntialiasing(boolean antialiasing) {
		mAntialiasing = antialiasing;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public void setChartTitleTextSize(float textSize) {
		mChartTitleTextSize = textSize;
	}


	public void setShowCustomTextGrid(boolean showGrid) {
		mShowCustomTextGrid = showGrid;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public void setLegendTextSize(float textSize) {
		mLegendTextSize = textSize;
	}

	public void setPanEnabled(boolean enabled) {
		mPanEnabled = enabled;
	}

	public void setZoomEnabled(boolean enabled) {
		mZoomEnabled = enabled;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	/**
	 * @param margins top, left, bottom, right, in pixels
	 */
	public void setMargins(int[] margins) {
		mMargins = margins == null ? null : margins.clone();
	}

	public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public synchronized void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
		mRenderers.add(index, renderer);
	}

	/** Removes the renderer if present; does nothing otherwise. */
	public synchronized void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.remove(renderer);
	}

	public synchronized int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}
}
