package org.zkoss.pivot.util;

import java.util.List;

import org.zkoss.pivot.PivotField;

/**
 * A pivot export context.
 * It includes all information to be exported out such as pivot table, raw data, and the custom
 * configurations of out exported data.
 */
public interface PivotExportContext {

    /**
     * Returns the column offset from the top-left corner.
     */
    int getColumnOffset();

    /**
     * Returns the row offset from the top-left corner.
     */
    int getRowOffset();

    /**
     * Returns the column count in the pivot model.
     * 
     * @param headerOnly
     *            {@code true} if we only want the count of the columns as the
     *            column headers are displayed on the UI. And those columns that
     *            are not children and sub nodes are not counted.
     * @param includeSubtotals
     *            {@code true} if we want to include subtotal column headers.
     */
    int getColumnCount(boolean headerOnly, boolean includeSubtotals);

    /**
     * Returns the row count in the pivot model.
     * 
     * @param headerOnly
     *            {@code true} if we only want the count of the rows as the row
     *            headers are displayed on the UI. And those rows that are not
     *            children and sub nodes are not counted.
     * @param includeSubtotals
     *            {@code true} if we want to include subtotal row headers.
     */
    int getRowCount(boolean headerOnly, boolean includeSubtotals);

    /**
     * Returns the total of the columns in the target sheet.
     */
    int getSheetWidth();

    /**
     * Returns the total of the rows in the target sheet.
     */
    int getSheetHeight();

    /**
     * Gets the pivot cell at row, column position.
     */
    PivotExportCell getCell(int row, int column);

    /**
     * Gets the pivot title cell based on it's type.
     */
    PivotExportCell getTitleCell(PivotExportCell.Type type);

    /**
     * Returns an iterable to loop of all raw data in the original data source.
     */
    Iterable<? extends List<?>> getRawData();

    /**
     * Returns the names of the fields in the raw data set.
     * 
     * @see #getRawData()
     */
    Iterable<String> getRawColumns();

    PivotField[] getRowFields();

    PivotField[] getColumnFields();

    PivotField[] getDataFields();

    PivotField[] getAllFields();

    boolean isDataFieldColumnOrient();

    boolean isOpen();

    PivotExportSheetConfig getSheetConfig();

}
