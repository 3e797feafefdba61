/* Stand-in (stubs/): a book of the spreadsheet model; see the README. */
package io.obrifen.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A book: its sheets in order, the active one, its fonts and styles, and attributes.
 */
public class SBook {
	private final List<SSheet> _sheets = new ArrayList<>();
	private final List<SFont> _fonts = new ArrayList<>();
	private final Map<String, Object> _attributes = new HashMap<>();
	private final SCellStyle _defaultStyle;
	private int _activeSheet;

	SBook(String name) {
		_defaultStyle = new SCellStyle(createFont());
	}

	/** Adds a sheet of the given name at the end. */
	public SSheet createSheet(String name) {
		for (SSheet sheet : _sheets)
			if (sheet.getSheetName().equalsIgnoreCase(name))
				throw new IllegalArgumentException("A sheet named " + name + " exists already");
		SSheet sheet = new SSheet(this, name);
		_sheets.add(sheet);
		return sheet;
	}

	public int getNumOfSheet() {
		return _sheets.size();
	}

	public SSheet getSheet(int index) {
		return _sheets.get(index);
	}

	public int getSheetIndex(SSheet sheet) {
		return _sheets.indexOf(sheet);
	}

	/** Moves the sheet to the index. */
	public void moveSheetTo(SSheet sheet, int index) {
		_sheets.remove(sheet);
		_sheets.add(index, sheet);
	}

	public int getActiveSheetIndex() {
		return _activeSheet;
	}

	public void setActiveSheetIndex(int index) {
		_activeSheet = index;
	}

	public Object getAttribute(String name) {
		return _attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		_attributes.put(name, value);
	}

	/** Returns the style of cells without a style of their own. */
	public SCellStyle getDefaultCellStyle() {
		return _defaultStyle;
	}

	/** Creates a style like the default one. */
	public SCellStyle createCellStyle() {
		return new SCellStyle(_defaultStyle);
	}

	/** Creates a font like the default one. */
	public SFont createFont() {
		SFont font = new SFont();
		_fonts.add(font);
		return font;
	}

	public List<SFont> getFonts() {
		return Collections.unmodifiableList(_fonts);
	}

	/** Drops the book's sheets. */
	public void destroy() {
		_sheets.clear();
	}
}
