/*
 * Supplies the pivot table's default text and sizes: formatted cell numbers, header labels for
 * field values, grand totals and subtotals, and fixed column and row sizes. Each method works only
 * from its arguments, except renderCell, which shares the two number formats below.
 */
package org.zkoss.pivot.impl;

import java.text.DecimalFormat;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotRendererExt;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.impl.util.Texts;

/**
 * The simple-minded implementation of {@link PivotRendererExt}.
 */
public class SimplePivotRenderer implements PivotRendererExt {
	
	/**
	 * Keeps two fraction digits and groups by three, e.g. 1234.5 renders as "1,234.50".
	 */
	private DecimalFormat _fnf = new DecimalFormat("##,###.00");
	/**
	 * Drops the fraction and groups by three, e.g. 1234 renders as "1,234".
	 */
	private DecimalFormat _nnf = new DecimalFormat("##,###");
	public SimplePivotRenderer() {
		
	}
	@Override
	public String renderCell(Number result, Pivottable pivottable,
			PivotHeaderContext rowContext,
			PivotHeaderContext columnContext, PivotField dataField) {
		// Only Integer uses the whole-number format, so a Long 5 renders as "5.00"; a null result
		// gives an empty cell.
		return result == null ? "" : result instanceof Integer ?  _nnf.format(result) :  _fnf.format(result);
	}
	@Override
	public int getColumnSize(Pivottable pivottable,
			PivotHeaderContext columnContext, PivotField dataField) {
		// A grand-total column with a data field gets 150; every other column gets 100.
		return columnContext.isGrandTotal() && dataField != null ? 150 : 100;
	}
	@Override
	public int getRowSize(Pivottable pivottable, PivotHeaderContext rowContext,
			PivotField dataField) {
		return 20;
	}
	@Override
	public String renderField(Object fieldValue, Pivottable pivottable,
			PivotField field) {
		// DATA fields always show their title, whatever the value; other fields show "(null)" for
		// a null value.
		return field.getType() == PivotField.Type.DATA ? field.getTitle() : fieldValue == null ? "(null)" : String.valueOf(fieldValue);
	}
	@Override
	public String renderGrandTotalField(Pivottable pivottable,
			PivotField field) {
		return field == null ? "Grand Total" : ("Grand Total of " + field.getTitle());
	}
	@Override
	public String renderSubtotalField(Object fieldValue, Pivottable pivottable,
			PivotField field, Calculator calculator) {
		// The calculator must be non-null.
		String calLabel = Texts.capitalize(calculator.getLabel());
		// A null value shows as "Null". The label is the value followed by the capitalized
		// calculator label.
		String nm = fieldValue == null ? "Null" : fieldValue.toString();
		return nm + " " + calLabel;
	}
	@Override
	public String renderDataField(PivotField field) {
		// Uses the field name, not the title used by renderField.
		return field.getFieldName();
	}
	@Override
	public String renderCellSClass(Number result, Pivottable pivottable,
			PivotHeaderContext rowContext, PivotHeaderContext columnContext,
			PivotField dataField) {
		return null;
	}
	@Override
	public String renderCellStyle(Number result, Pivottable pivottable,
			PivotHeaderContext rowContext, PivotHeaderContext columnContext,
			PivotField dataField) {
		return null;
	}
}
