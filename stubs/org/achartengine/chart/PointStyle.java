// Stand-in for achartengine's PointStyle: a plain replacement written from this project's callers; not the library.
package org.achartengine.chart;

/**
 * How the points of a series are marked. The project only uses {@link #POINT}.
 */
public enum PointStyle {
	POINT
}
