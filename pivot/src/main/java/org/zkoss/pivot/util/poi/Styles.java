/*
 * Creates a new cell style and font in the given workbook, and lets an optional configurator
 * adjust both for the export cell type.
 */
package org.zkoss.pivot.util.poi;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.zkoss.pivot.util.Exports;

public class Styles {

	public static CellStyle create(Workbook workbook, CellStyleConfigurator configurator,
			Exports.PivotExportCell.Type type) {
		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		if (configurator != null)
			configurator.config(type, style, font);
		style.setFont(font);
		return style;
	}
}
