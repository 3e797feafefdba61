/* Stand-in (stubs/): a font of the spreadsheet model; see the README. */
package io.obrifen.model;

/**
 * A font of a book: name, height in points, weight, italic and underline.
 */
public class SFont {
	/** The weight of a font. */
	public enum Boldweight { NORMAL, BOLD }

	/** The underline of a font. */
	public enum Underline { NONE, SINGLE }

	private String _name = "Calibri";
	private int _heightPoints = 11;
	private Boldweight _boldweight = Boldweight.NORMAL;
	private boolean _italic;
	private Underline _underline = Underline.NONE;

	public String getName() {
		return _name;
	}

	public int getHeightPoints() {
		return _heightPoints;
	}

	public Boldweight getBoldweight() {
		return _boldweight;
	}

	public void setBoldweight(Boldweight boldweight) {
		_boldweight = boldweight;
	}

	public boolean isItalic() {
		return _italic;
	}

	public void setItalic(boolean italic) {
		_italic = italic;
	}

	public Underline getUnderline() {
		return _underline;
	}
}
