/*
 * Keeps one visibility flag per point in a parallel list that the overridden add, remove and clear
 * update with the inherited points, so flag i belongs to point i.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesExtended extends XYSeries {

  private static final long serialVersionUID = 1L;

  private final List<Boolean> visibleFlags = new ArrayList<Boolean>();

  public XYSeriesExtended(String title) {
    super(title);
  }

  public synchronized void add(double x, double y, boolean visible) {
    super.add(x, y);
    visibleFlags.add(visible);
  }

  /**
   * A point added without a flag is visible.
   */
  @Override
  public synchronized void add(double x, double y) {
    // Defaults the flag to true.
    add(x, y, true);
  }

  @Override
  public synchronized void remove(int index) {
    super.remove(index);
    // The int argument picks removal by position, matching the removed point.
    visibleFlags.remove(index);
  }

  @Override
  public synchronized void clear() {
    super.clear();
    visibleFlags.clear();
  }

  public synchronized boolean getVisible(int index) {
    return visibleFlags.get(index);
  }
}
