/* Stand-in (stubs/): a data field of a pivot table; see the README. */
package io.obrifen.model.impl;

import io.obrifen.model.SPivotDataField;

/**
 * A data field: its subtotal and number format.
 */
public class PivotDataFieldImpl implements SPivotDataField {
	private final String _name;
	private final int _sourceIndex;
	private Subtotal _subtotal = Subtotal.SUM;
	private String _numberFormat;

	public PivotDataFieldImpl(String name, int sourceIndex) {
		_name = name;
		_sourceIndex = sourceIndex;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public int getSourceIndex() {
		return _sourceIndex;
	}

	@Override
	public Subtotal getSubtotal() {
		return _subtotal;
	}

	public void setSubtotal(Subtotal subtotal) {
		_subtotal = subtotal;
	}

	public String getNumberFormat() {
		return _numberFormat;
	}

	public void setNumberFormat(String numberFormat) {
		_numberFormat = numberFormat;
	}
}
