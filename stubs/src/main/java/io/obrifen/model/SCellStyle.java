/* Stand-in (stubs/): a cell style of the spreadsheet model; see the README. */
package io.obrifen.model;

/**
 * A cell style of a book: font, data format and text wrapping, and the indention and rotation
 * that the width measuring reads.
 */
public class SCellStyle {
	/** The data format of a style that has none of its own. */
	public static final String GENERAL = "General";

	private SFont _font;
	private String _dataFormat = GENERAL;
	private boolean _wrapText;
	private int _indention;
	private int _rotation;

	/** Creates a style with the given font. */
	public SCellStyle(SFont font) {
		_font = font;
	}

	/** Creates a copy of the given style. */
	public SCellStyle(SCellStyle src) {
		_font = src._font;
		_dataFormat = src._dataFormat;
		_wrapText = src._wrapText;
		_indention = src._indention;
		_rotation = src._rotation;
	}

	public SFont getFont() {
		return _font;
	}

	public void setFont(SFont font) {
		_font = font;
	}

	public String getDataFormat() {
		return _dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		_dataFormat = dataFormat;
	}

	public boolean isWrapText() {
		return _wrapText;
	}

	public void setWrapText(boolean wrapText) {
		_wrapText = wrapText;
	}

	public int getIndention() {
		return _indention;
	}

	public int getRotation() {
		return _rotation;
	}
}
