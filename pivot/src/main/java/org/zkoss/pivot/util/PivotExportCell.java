/*
 * Holds one immutable cell for pivot export. A data cell holds a number, while header and title
 * cells hold a label, an optional key, a span, a field name and an optional calculator. Every
 * public constructor delegates to the private one. A cell built from a number is always of type
 * DATA, and a cell built from a label has a null value. The span array is split into column and
 * row counts, and both default to 1 when the array is null.
 */
package org.zkoss.pivot.util;

import org.zkoss.pivot.Calculator;

/**
 * A pivot export cell. It can be a value (number), label (string), and/or key
 * (object). Also, it might span for more than one cell.
 */
public class PivotExportCell {
	
	/**
	 * The type of this cell.
	 */
	public enum Type {
		/** Row and Column */
		TITLE_DATA,
	    /** top title */
		TITLE_COLUMN,
	    /** left title */
		TITLE_ROW,
		/** column header */
		COLUMN,
		COLUMN_SUBTOTAL,
		/** column data */
		COLUMN_DATA,
		COLUMN_GRAND_TOTAL,
		/** row header */
		ROW,
		ROW_SUBTOTAL,
		/** row data */
		ROW_DATA,
		ROW_GRAND_TOTAL,
		/** normal data */
		DATA;

	    /**
	     * Only the three TITLE_ constants count as titles, and every header, subtotal, grand total
	     * and data type returns false.
	     */
	    public static boolean isTitle(Type type) {
	    	switch (type) {
	    	case TITLE_DATA:
	    	case TITLE_COLUMN:
	    	case TITLE_ROW:
	    		return true;
	    	default:
	    		return false;
	    	}
	    }
	}

	private final Number _value;
	private final String _label;
	private final Object _key;
	private final int _rspan;
	private final int _cspan;
	private final Type _type;
	private final String _fieldName;
	private final Calculator _calculator;

	public PivotExportCell(Number value) {
		this(Type.DATA, value, null, null, null, null, null);
	}

	public PivotExportCell(Number value, String fieldName) {
		this(Type.DATA, value, null, null, null, fieldName, null);
	}

	/**
	 * A label cell has no number, so getValue returns null.
	 */
	public PivotExportCell(Type type, String label, int[] span) {
		this(type, null, label, null, span, null, null);
	}

	public PivotExportCell(Type type, String label, Object key, int[] span, String fieldName) {
		this(type, null, label, key, span, fieldName, null);
	}

	public PivotExportCell(Type type, String label, Object key, int[] span, String fieldName, Calculator calculator) {
		this(type, null, label, key, span, fieldName, calculator);
	}

	private PivotExportCell(Type type, Number value, String label, Object key, int[] span, String fieldName,
			Calculator calculator) {
		_type = type;
		_value = value;
		_label = label;
		_key = key;

		// Index 0 of the span array is the column span and index 1 is the row span, so a non-null
		// array needs at least two entries. For example, {3, 2} gives getColumnSpan() 3 and
		// getRowSpan() 2.
		_cspan = span == null ? 1 : span[0];
		_rspan = span == null ? 1 : span[1];
		_fieldName = fieldName;
		_calculator = calculator;
	}

	public Type getType() {
		return _type;
	}

	public Number getValue() {
		return _value;
	}

	public String getLabel() {
		return _label;
	}

	public Object getKey() {
		return _key;
	}

	public int getRowSpan() {
		return _rspan;
	}

	public int getColumnSpan() {
		return _cspan;
	}

	public String getFieldName() {
		return _fieldName;
	}
	
	public Calculator getCalcuator() {
		return _calculator;
	}

	@Override
	public String toString() {
		// The number is preferred over the label, and the spans print as rows*columns. For
		// example, label "Total" with span {3, 2} gives "Total (2*3)".
		String v = _value != null ? _value.toString() : _label;
		if (v == null)
			v = "(null)";
		return v + " (" + _rspan + "*" + _cspan + ")";
	}
}
