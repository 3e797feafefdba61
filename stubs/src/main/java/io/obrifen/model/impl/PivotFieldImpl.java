/* Stand-in (stubs/): a row or column field of a pivot table; see the README. */
package io.obrifen.model.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import io.obrifen.model.SPivotField;
import io.obrifen.model.SubtotalFunction;

/**
 * A row or column field: axis, outline form, items, subtotals and number format.
 */
public class PivotFieldImpl implements SPivotField {
	private final String _name;
	private final int _sourceIndex;
	private Axis _axis;
	private boolean _outline = true;
	private boolean _showDetail = true;
	private boolean _showSubtotals = true;
	private Set<SubtotalFunction> _subtotals = EnumSet.noneOf(SubtotalFunction.class);
	private String _numberFormat;
	private final List<PivotItemImpl> _items = new ArrayList<>();

	public PivotFieldImpl(String name, int sourceIndex) {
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

	public Axis getAxis() {
		return _axis;
	}

	public void setAxis(Axis axis) {
		_axis = axis;
	}

	public boolean isOutline() {
		return _outline;
	}

	public void setOutline(boolean outline) {
		_outline = outline;
	}

	/** Returns whether the field's items show their details. */
	public boolean isShowDetail() {
		return _showDetail;
	}

	public void setShowDetail(boolean showDetail) {
		_showDetail = showDetail;
	}

	public boolean isShowSubtotals() {
		return _showSubtotals;
	}

	public void setShowSubtotals(boolean showSubtotals) {
		_showSubtotals = showSubtotals;
	}

	public Set<SubtotalFunction> getSubtotals() {
		return _subtotals;
	}

	public void setSubtotals(Set<SubtotalFunction> subtotals) {
		_subtotals = EnumSet.noneOf(SubtotalFunction.class);
		_subtotals.addAll(subtotals);
	}

	public String getNumberFormat() {
		return _numberFormat;
	}

	public void setNumberFormat(String numberFormat) {
		_numberFormat = numberFormat;
	}

	public void addItem(PivotItemImpl item) {
		_items.add(item);
	}

	public List<PivotItemImpl> getItems() {
		return Collections.unmodifiableList(_items);
	}
}
