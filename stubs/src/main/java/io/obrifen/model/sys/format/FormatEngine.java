/* Stand-in (stubs/): formats cells as a spreadsheet shows them; see the README. */
package io.obrifen.model.sys.format;

import org.apache.poi.ss.usermodel.DataFormatter;

import io.obrifen.model.SCell;

/**
 * Gives the text a cell shows: its text, or its number in the cell's data format, formatted by
 * POI's {@link DataFormatter}.
 */
public class FormatEngine {
	/** Returns the cell's display text, or null for a blank cell. */
	public FormatResult format(SCell cell, FormatContext context) {
		switch (cell.getType()) {
		case STRING:
			return new FormatResult(cell.getStringValue());
		case NUMBER:
			String format = cell.getCellStyle().getDataFormat();
			return new FormatResult(new DataFormatter(context.getLocale())
					.formatRawCellContents(cell.getNumberValue(), -1, format));
		default:
			return null;
		}
	}
}
