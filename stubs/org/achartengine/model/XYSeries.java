// Stand-in for achartengine's XYSeries: a plain replacement written from this project's callers; not the library.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of x,y points, kept in the order they were added.
 * <p>
 * The min/max getters return {@code Double.MAX_VALUE} (min) and {@code -Double.MAX_VALUE} (max) while the
 * series is empty, so that {@code Math.min}/{@code Math.max} over several series ignores empty ones.
 */
public class XYSeries {
	private final String mTitle;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();
	private double mMinX = Double.MAX_VALUE;
	private double mMaxX = -Double.MAX_VALUE;
	private double mMinY = Double.MAX_VALUE;
	private double mMaxY = -Double.MAX_VALUE;

	public XYSeries(String title) {
		mTitle = title;
	}

	public synchronized void add(double x, double y) {
		mX.add(x);
		mY.add(y);
		mMinX = Math.min(mMinX, x);
		mMaxX = Math.max(mMaxX, x);
		mMinY = Math.min(mMinY, y);
		mMaxY = Math.max(mMaxY, y);
	}

	public synchronized void remove(int index) {
		mX.remove(index);
		mY.remove(index);
		initRange();
	}

	public synchronized void clear() {
		mX.clear();
		mY.clear();
		initRange();
	}

	private void initRange() {
		mMinX = mMinY = Double.MAX_VALUE;
		mMaxX = mMaxY = -Double.MAX_VALUE;
		for (int k = 0; k < mX.size(); k++) {
			mMinX = Math.min(mMinX, mX.get(k));
			mMaxX = Math.max(mMaxX, mX.get(k));
			mMinY = Math.min(mMinY, mY.get(k));
			mMaxY = Math.max(mMaxY, mY.get(k));
		}
	}

	public synchronized int getItemCount() {
		return mX.size();
	}

	public synchronized double getX(int index) {
		return mX.get(index);
	}

	public synchronized double getY(int index) {
		return mY.get(index);
	}

	public synchronized double getMinX() {
		return mMinX;
	}

	public synchronized double getMaxX() {
		return mMaxX;
	}

	public synchronized double getMinY() {
		return mMinY;
	}

	public synchronized double getMaxY() {
		return mMaxY;
	}
}
