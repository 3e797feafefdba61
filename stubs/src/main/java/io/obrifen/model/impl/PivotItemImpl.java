/* Stand-in (stubs/): an item of a pivot field; see the README. */
package io.obrifen.model.impl;

/**
 * An item of a row or column field: its index among the field's items and its value.
 */
public class PivotItemImpl {
	private final int _index;
	private final Object _value;

	public PivotItemImpl(int index, Object value) {
		_index = index;
		_value = value;
	}

	public int getIndex() {
		return _index;
	}

	public Object getValue() {
		return _value;
	}
}
