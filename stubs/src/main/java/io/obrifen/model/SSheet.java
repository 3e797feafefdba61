/* Stand-in (stubs/): a sheet of the spreadsheet model; see the README. */
package io.obrifen.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.obrifen.model.impl.PivotTableImpl;

/**
 * A sheet of a book: its cells, merged regions, columns, pivot tables and visibility.
 */
public class SSheet {
	/** Whether a sheet shows in the book. */
	public enum SheetVisible { VISIBLE, HIDDEN }

	private final SBook _book;
	private final String _name;
	private final TreeMap<Integer, TreeMap<Integer, SCell>> _rows = new TreeMap<>();
	private final TreeMap<Integer, SColumn> _columns = new TreeMap<>();
	private final List<CellRegion> _merged = new ArrayList<>();
	private final List<SPivotTable> _pivotTables = new ArrayList<>();
	private SheetVisible _visible = SheetVisible.VISIBLE;

	SSheet(SBook book, String name) {
		_book = book;
		_name = name;
	}

	public SBook getBook() {
		return _book;
	}

	public String getSheetName() {
		return _name;
	}

	/** Returns the cell at the row and column, made when first asked for. */
	public SCell getCell(int row, int column) {
		return _rows.computeIfAbsent(row, r -> new TreeMap<>()).computeIfAbsent(column, c -> new SCell(this));
	}

	/** Returns the rows that hold cells, each as its cells by column. */
	public Map<Integer, TreeMap<Integer, SCell>> getRows() {
		return Collections.unmodifiableMap(_rows);
	}

	/** Returns the last row that holds a cell, or -1 if none does. */
	public int getEndRowIndex() {
		return _rows.isEmpty() ? -1 : _rows.lastKey();
	}

	public void addMergedRegion(CellRegion region) {
		_merged.add(region);
	}

	/** Returns the merged region that holds the cell, or null if none. */
	public CellRegion getMergedRegion(int row, int column) {
		for (CellRegion region : _merged)
			if (region.contains(row, column))
				return region;
		return null;
	}

	public List<CellRegion> getMergedRegions() {
		return Collections.unmodifiableList(_merged);
	}

	/** Returns the column at the index, made when first asked for. */
	public SColumn getColumn(int index) {
		return _columns.computeIfAbsent(index, i -> new SColumn());
	}

	public Map<Integer, SColumn> getColumns() {
		return Collections.unmodifiableMap(_columns);
	}

	public SheetVisible getSheetVisible() {
		return _visible;
	}

	public void setSheetVisible(SheetVisible visible) {
		_visible = visible;
	}

	/**
	 * Adds a pivot table over the source region of the named sheet, laid out in the location.
	 */
	public SPivotTable addPivotTable(String name, String sourceSheetName, CellRegion source, CellRegion location) {
		PivotTableImpl table = new PivotTableImpl(name, sourceSheetName, source, location);
		_pivotTables.add(table);
		return table;
	}

	public List<SPivotTable> getPivotTables() {
		return Collections.unmodifiableList(_pivotTables);
	}
}
