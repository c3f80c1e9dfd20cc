// Stand-in for droidText's harmony.java.awt.Color: a plain replacement written from this project's callers; not the library.
// It extends java.awt.Color so that OpenPDF's FontFactory.getFont and PdfPCell.setBackgroundColor take it.
package harmony.java.awt;

/**
 * The colours the project uses in its PDF reports.
 */
public class Color extends java.awt.Color {
	private static final long serialVersionUID = 1L;

	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color WHITE = new Color(255, 255, 255);
	public static final Color LIGHT_GRAY = new Color(192, 192, 192);

	private Color(int r, int g, int b) {
		super(r, g, b);
	}
}
