/* Stand-in (stubs/): a pivot table of the spreadsheet model; see the README. */
package io.obrifen.model.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.obrifen.model.CellRegion;
import io.obrifen.model.SPivotLayoutItem;
import io.obrifen.model.SPivotTable;

/**
 * A pivot table: its fields, data fields, row and column items, grand totals, style and the
 * offsets of its header and data within its location.
 */
public class PivotTableImpl implements SPivotTable {
	private final String _name, _sourceSheetName;
	private final CellRegion _source, _location;
	private final List<PivotFieldImpl> _fields = new ArrayList<>();
	private final List<PivotDataFieldImpl> _dataFields = new ArrayList<>();
	private List<SPivotLayoutItem> _rowItems = Collections.emptyList(), _columnItems = Collections.emptyList();
	private boolean _showGrandTotalRow = true, _showGrandTotalColumn = true, _dataOnRows;
	private String _styleName;
	private boolean[] _styleFlags = new boolean[5];
	private int[] _offsets = {1, 1, 1};

	public PivotTableImpl(String name, String sourceSheetName, CellRegion source, CellRegion location) {
		_name = name;
		_sourceSheetName = sourceSheetName;
		_source = source;
		_location = location;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String getSourceSheetName() {
		return _sourceSheetName;
	}

	@Override
	public CellRegion getSourceRegion() {
		return _source;
	}

	@Override
	public CellRegion getLocation() {
		return _location;
	}

	/** Adds a row or column field; fields lie on their axis in the order added. */
	public void addField(PivotFieldImpl field) {
		_fields.add(field);
	}

	public List<PivotFieldImpl> getFields() {
		return Collections.unmodifiableList(_fields);
	}

	public void addDataField(PivotDataFieldImpl field) {
		_dataFields.add(field);
	}

	public List<PivotDataFieldImpl> getDataFields() {
		return Collections.unmodifiableList(_dataFields);
	}

	public void setLayoutItems(List<SPivotLayoutItem> rowItems, List<SPivotLayoutItem> columnItems) {
		_rowItems = rowItems;
		_columnItems = columnItems;
	}

	public List<SPivotLayoutItem> getRowItems() {
		return _rowItems;
	}

	public List<SPivotLayoutItem> getColumnItems() {
		return _columnItems;
	}

	/** Returns whether the grand-total row, below the rows, shows. */
	public boolean isShowGrandTotalRow() {
		return _showGrandTotalRow;
	}

	public void setShowGrandTotalRow(boolean show) {
		_showGrandTotalRow = show;
	}

	/** Returns whether the grand-total column, after the columns, shows. */
	public boolean isShowGrandTotalColumn() {
		return _showGrandTotalColumn;
	}

	public void setShowGrandTotalColumn(boolean show) {
		_showGrandTotalColumn = show;
	}

	public boolean isDataOnRows() {
		return _dataOnRows;
	}

	public void setDataOnRows(boolean dataOnRows) {
		_dataOnRows = dataOnRows;
	}

	/**
	 * Sets the named table style and whether it shows row headers, column headers, row stripes,
	 * column stripes and the last column.
	 */
	public void setStyle(String name, boolean rowHeaders, boolean columnHeaders, boolean rowStripes,
			boolean columnStripes, boolean lastColumn) {
		_styleName = name;
		_styleFlags = new boolean[] {rowHeaders, columnHeaders, rowStripes, columnStripes, lastColumn};
	}

	public String getStyleName() {
		return _styleName;
	}

	/** Returns the flags given to {@link #setStyle}, in its order. */
	public boolean[] getStyleFlags() {
		return _styleFlags;
	}

	/** Sets the first header row, first data row and first data column within the location. */
	public void setLocationOffsets(int firstHeaderRow, int firstDataRow, int firstDataColumn) {
		_offsets = new int[] {firstHeaderRow, firstDataRow, firstDataColumn};
	}

	/** Returns the offsets given to {@link #setLocationOffsets}, in its order. */
	public int[] getLocationOffsets() {
		return _offsets;
	}
}
