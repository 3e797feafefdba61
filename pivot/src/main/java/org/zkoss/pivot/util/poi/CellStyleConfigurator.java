package org.zkoss.pivot.util.poi;

import io.obrifen.model.SCell;

import org.zkoss.pivot.util.PivotExportCell;

/**
 * Configures the style of Pivot Table cells when exporting to an
 * excel file.
 */
public interface CellStyleConfigurator {
	/**
	 * Configure the style of each cell in crosstable
	 * @param type type of cell in crosstable
	 * @param cell cell of crosstable
	 * @param styleFactory style factory to create cell style
	 */
	public void config(PivotExportCell.Type type, SCell cell, StyleFactory styleFactory);
	/**
	 * get DataFormat of CellStyle
	 * @param pattern of data format
	 * @return data format string
	 */
	public String getDataFormat(String pattern);
}
