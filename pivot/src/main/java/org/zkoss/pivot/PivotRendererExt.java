package org.zkoss.pivot;

/**
 * the Extension interface of {@link PivotRenderer}.
 */
public interface PivotRendererExt extends PivotRenderer {

	/**
	 * Returns the CSS class string of specified cell.
	 */
	public String renderCellSClass(Number value, Pivottable table,
			PivotHeaderContext rowCtx, PivotHeaderContext colCtx,
			PivotField field);

	/**
	 * Returns the CSS style string of specified cell.
	 */
	public String renderCellStyle(Number value, Pivottable table,
			PivotHeaderContext rowCtx, PivotHeaderContext colCtx,
			PivotField field);

}
