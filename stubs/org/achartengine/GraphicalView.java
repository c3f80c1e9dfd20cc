// Stand-in for achartengine's GraphicalView: a plain replacement written from this project's callers; not the library.
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.achartengine.chart.AbstractChart;

/**
 * A view that shows a chart: the chart draws itself into the view's area inside its padding.
 * No touch handling (the project disables pan and zoom).
 */
public class GraphicalView extends View {
	/** Size of {@link #toBitmap()} while the view has not been laid out yet. */
	private static final int FALLBACK_WIDTH = 800;
	private static final int FALLBACK_HEIGHT = 480;

	private final AbstractChart mChart;
	private final Paint mPaint = new Paint();

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		mChart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawChart(canvas, getWidth(), getHeight());
	}

	/**
	 * Renders the view (background and chart) into a new bitmap of the view's size, or of
	 * 800x480 when the view has not been laid out yet.
	 */
	public Bitmap toBitmap() {
		boolean laidOut = getWidth() > 0 && getHeight() > 0;
		int width = laidOut ? getWidth() : FALLBACK_WIDTH;
		int height = laidOut ? getHeight() : FALLBACK_HEIGHT;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable background = getBackground();
		if (background != null) {
			Rect bounds = background.copyBounds();
			background.setBounds(0, 0, width, height);
			background.draw(canvas);
			background.setBounds(bounds);
		}
		drawChart(canvas, width, height);
		return bitmap;
	}

	private void drawChart(Canvas canvas, int width, int height) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int chartWidth = width - left - getPaddingRight();
		int chartHeight = height - top - getPaddingBottom();
		if (mChart != null && chartWidth > 0 && chartHeight > 0) {
			mChart.draw(canvas, left, top, chartWidth, chartHeight, mPaint);
		}
	}
}
