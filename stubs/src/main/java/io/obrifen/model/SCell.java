/* Stand-in (stubs/): a cell of the spreadsheet model; see the README. */
package io.obrifen.model;

import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * A cell of a sheet: a number, a text or nothing, and a style. A date is kept as the number a
 * spreadsheet gives it, shown in a date format unless the cell has a format of its own.
 */
public class SCell {
	/** The type of a cell's value. */
	public enum CellType { NUMBER, STRING, BLANK }

	/** The date format given to a date in a cell without a format of its own. */
	public static final String DATE_FORMAT = "m/d/yy";

	private final SSheet _sheet;
	private Object _value;
	private SCellStyle _style;

	SCell(SSheet sheet) {
		_sheet = sheet;
	}

	public CellType getType() {
		return _value == null ? CellType.BLANK : _value instanceof String ? CellType.STRING : CellType.NUMBER;
	}

	/** Returns whether the cell holds no value. */
	public boolean isNull() {
		return _value == null;
	}

	public void setNumberValue(Double value) {
		_value = value;
	}

	public Double getNumberValue() {
		return _value instanceof Double ? (Double) _value : null;
	}

	public void setStringValue(String value) {
		_value = value;
	}

	public String getStringValue() {
		return _value instanceof String ? (String) _value : null;
	}

	public void setDateValue(Date date) {
		_value = DateUtil.getExcelDate(date);
		if (SCellStyle.GENERAL.equals(getCellStyle().getDataFormat())) {
			SCellStyle style = _sheet.getBook().createCellStyle();
			style.setDataFormat(DATE_FORMAT);
			_style = style;
		}
	}

	/** Returns the cell's own style, or the book's default one. */
	public SCellStyle getCellStyle() {
		return _style != null ? _style : _sheet.getBook().getDefaultCellStyle();
	}

	public void setCellStyle(SCellStyle style) {
		_style = style;
	}

	/** Returns whether the cell has a style of its own. */
	public boolean hasOwnStyle() {
		return _style != null;
	}
}
