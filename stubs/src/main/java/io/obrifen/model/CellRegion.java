/* Stand-in (stubs/): a rectangle of cells in the spreadsheet model; see the README. */
package io.obrifen.model;

/**
 * A rectangle of cells, from its first row and column to its last ones, all 0-based.
 */
public class CellRegion {
	private final int _row, _column, _lastRow, _lastColumn;

	public CellRegion(int row, int column, int lastRow, int lastColumn) {
		_row = row;
		_column = column;
		_lastRow = lastRow;
		_lastColumn = lastColumn;
	}

	public int getRow() {
		return _row;
	}

	public int getColumn() {
		return _column;
	}

	public int getLastRow() {
		return _lastRow;
	}

	public int getLastColumn() {
		return _lastColumn;
	}

	/** Returns whether the cell at the row and column lies in this region. */
	public boolean contains(int row, int column) {
		return row >= _row && row <= _lastRow && column >= _column && column <= _lastColumn;
	}
}
