package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeriesExtended;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * The line chart rendering class.
 */
public class LineChartExtended extends LineChart {
  private static final long serialVersionUID = 1L;

  /** Debug identifiers */
  private static final String TAG = LineChartExtended.class.getSimpleName();

  private static final boolean D = false;

  private int index = 0;

  /**
   * Builds a new line chart instance.
   * 
   * @param dataset
   *          the multiple series dataset
   * @param renderer
   *          the multiple series renderer
   */
  public LineChartExtended(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(dataset, renderer);
    index = 0;
  }

  /**
   * The graphical representation of a series.
   * 
   * @param canvas
   *          the canvas to paint to
   * @param points
   *          the array of points to be used in drawing the series
   * @param paint
   *          the paint used to draw the series
   */
  @Override
  protected void drawPath(Canvas canvas, float[] points, Paint paint, boolean circular) {
    // Assumes one call per series in dataset order; wraps to the first series after the last,
    // also when series were removed since the last drawing.
    if (index >= getDataset().getSeriesCount()) {
      index = 0;
    }

    // Every series in the dataset must be an XYSeriesExtended, or this cast throws.
    XYSeriesExtended series = (XYSeriesExtended) getDataset().getSeriesAt(index++);
    for (int i = 0; i < (series.getItemCount() - 1); i++) {
      // Points hold x,y pairs, so segment i reads indices 2i to 2i+3; for i = 1 that is points[2]
      // to points[5].
      int internIndex = (i) * 2;

      float startX = points[internIndex];
      float stopX = points[internIndex + 2];
      float startY = points[internIndex + 1];
      float stopY = points[internIndex + 3];

      boolean startVisible = series.getVisible(i);
      boolean stopVisible = series.getVisible(i + 1);

      // A single visible end becomes a dot; hidden pairs draw nothing.
      if (startVisible && stopVisible) {
        canvas.drawLine(startX, startY, stopX, stopY, paint);
      } else if (startVisible) {
        canvas.drawPoint(startX, startY, paint);
      } else if (stopVisible) {
        canvas.drawPoint(stopX, stopY, paint);
      }
    }
  }
}
