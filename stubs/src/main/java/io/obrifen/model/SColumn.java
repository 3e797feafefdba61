/* Stand-in (stubs/): a column of the spreadsheet model; see the README. */
package io.obrifen.model;

/**
 * A column of a sheet: its width in pixels (0 for the default one) and how it was set.
 */
public class SColumn {
	private int _width;
	private boolean _customWidth;
	private boolean _bestFit;

	public int getWidth() {
		return _width;
	}

	public void setWidth(int width) {
		_width = width;
	}

	public boolean isCustomWidth() {
		return _customWidth;
	}

	public void setCustomWidth(boolean customWidth) {
		_customWidth = customWidth;
	}

	public boolean isBestFit() {
		return _bestFit;
	}

	public void setBestFit(boolean bestFit) {
		_bestFit = bestFit;
	}
}
