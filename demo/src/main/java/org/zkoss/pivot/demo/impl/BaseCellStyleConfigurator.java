package org.zkoss.pivot.demo.impl;

import io.obrifen.model.SCell;
import io.obrifen.model.SCellStyle;

import org.zkoss.pivot.util.PivotExportCell;
import org.zkoss.pivot.util.poi.CellStyleConfigurator;
import org.zkoss.pivot.util.poi.StyleFactory;

/**
 * Abstract, so it is only used through a concrete subclass.
 */
public abstract class BaseCellStyleConfigurator implements CellStyleConfigurator {

	/**
	 * Set the cell style for title and header cells: titles bold, headers italic
	 *
	 * @param type 
	 * 			The type of current cell
	 * @param cell 
	 * 			The exported cell
	 * @param styleFactory 
	 * 			{@link StyleFactory} utility
	 */
	public void config(PivotExportCell.Type type, SCell cell, StyleFactory styleFactory) {
		// Cell types not listed here match no case and keep their existing style.
		switch(type) {
			case TITLE_DATA:
			case TITLE_COLUMN:
			case TITLE_ROW:
				SCellStyle style = styleFactory.createCellStyle();
				// 700 is the standard bold font weight, the value POI uses for bold.
				style.setFont(styleFactory.getOrCreateFontWithBoldWeight((short) 700));
				cell.setCellStyle(style);
				break;
			case COLUMN_DATA:
			case ROW_DATA:
				style = styleFactory.createCellStyle();
				style.setFont(styleFactory.getOrCreateFontWithItalic(true));
				cell.setCellStyle(style);
		}
		
	}
	
}
