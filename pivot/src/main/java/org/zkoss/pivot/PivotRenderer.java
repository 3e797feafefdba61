package org.zkoss.pivot;

/**
 * The renderer provided for pivot table to render the related content
 */
public interface PivotRenderer {

	/**
	 * Returns the HTML fragment to represent the specified cell.
	 * 
	 * @param value the value of the given row and column context.
	 * @param table the target pivot table.
	 * @param rowCtx the row context of the cell
	 * @param colCtx the column context of the cell.
	 * @param field the related field for this cell,
	 *        null if the cell is grandtotal row, grandtotal column, or at 2nd body row
	 * @return the HTML fragment to represent the specified cell
	 */
	public String renderCell(Number value, Pivottable table,
			PivotHeaderContext rowCtx, PivotHeaderContext colCtx,
			PivotField field);

	/**
	 * Returns the HTML fragment to represent the specified row or column header
	 * field.
	 * 
	 * @param value the value of the given header field index.
	 * @param table the target pivot table.
	 * @param field the related field for this header.
	 *        null if the cell is grandtotal row or column.
	 * @return the HTML fragment to represent the specified row or column header
	 *         field.
	 */
	public String renderField(Object value, Pivottable table, PivotField field);

	/**
	 * Returns the HTML fragment to represent the specified data field.
	 * 
	 * @param field the related data field for this data header.
	 * @return the HTML fragment to represent the specified data field.
	 */
	public String renderDataField(PivotField field);

	/**
	 * Returns the HTML fragment to represent the specified subtotal row or
	 * column header.
	 * 
	 * @param value the value of the given field.
	 * @param table the target pivot table.
	 * @param field the related field for this subtotal row or column.
	 * @return the HTML fragment to represent the specified subtotal row or column
	 *         header.
	 */
	public String renderSubtotalField(Object value, Pivottable table,
			PivotField field, Calculator calculator);

	/**
	 * Returns the HTML fragment to represent the specified grandtotal row or
	 * column header.
	 *
	 * @param table the target pivot table.
	 * @param field the related field for this subtotal row or column.
	 * @return the HTML fragment to represent the specified grandtotal row or
	 *         column header.
	 */
	public String renderGrandTotalField(Pivottable table, PivotField field);

	/**
	 * Returns the width size of the given context.
	 * 
	 * @param table the target pivot table.
	 * @param colCtx the column context of the cell.
	 * @param field the related field for this cell.
	 * @return the width size of the given context.
	 */
	public int getColumnSize(Pivottable table, PivotHeaderContext colCtx,
			PivotField field);

	/**
	 * Returns the height size of the given context.
	 * 
	 * @param table the target pivot table.
	 * @param rowCtx the row context of the cell.
	 * @param field the related field for this cell.
	 * @return the height size of the given context.
	 */
	public int getRowSize(Pivottable table, PivotHeaderContext rowCtx,
			PivotField field);

}
