// Stand-in for achartengine's SimpleSeriesRenderer: a plain replacement written from this project's callers; not the library.
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

/**
 * The look of one series. Serializable because the activities keep the whole chart renderer in their
 * instance state.
 */
public class SimpleSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mColor = Color.BLUE;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
