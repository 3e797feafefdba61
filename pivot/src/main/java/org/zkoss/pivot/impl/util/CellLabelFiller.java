/*
 * Collects the rendered text of every data cell into two grids, one for normal rows and one for
 * row grand totals. Both grids are sized from the traverser's cell sizes when the filler is
 * constructed.
 */
package org.zkoss.pivot.impl.util;

import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.Pivottable;

public class CellLabelFiller implements DataCellTraverser.CellFiller {
	private final Pivottable _table;
	private final PivotRenderer _renderer;
	private final String[][] _dataCells;
	private final String[][] _rowGTCells;
	
	public CellLabelFiller(Pivottable table, PivotRenderer renderer, DataCellTraverser trav) {
		_table = table;
		_renderer = renderer;
		int colSize = trav.getCellColumnSize();
		_dataCells = new String[trav.getCellRowSize()][colSize];
		_rowGTCells = new String[trav.getCellRowGTSize()][colSize];
	}

	public String[][] getDataCells() {
		return _dataCells;
	}

	public String[][] getRowGrandTotalCells() {
		return _rowGTCells;
	}

	@Override
	public void fill(Number summary, PivotHeaderContext rowCtx, PivotHeaderContext colCtx, PivotField dataField, 
			int ri, int ci, boolean isRowGT) {
		// The renderer's string goes into the grand-total grid when isRowGT is set and otherwise
		// into the data grid, at the ri and ci positions the traverser computed.
		String result = _renderer.renderCell(summary, _table, rowCtx, colCtx, dataField);
		(isRowGT ? _rowGTCells : _dataCells)[ri][ci] = result;
	}
}
