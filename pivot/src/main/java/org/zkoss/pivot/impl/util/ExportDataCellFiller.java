/*
 * Builds one grid of export cells for the data area, with the grand-total rows placed below the
 * paged data rows. Each cell holds the raw summary and the data field name. When the configured
 * renderer's output differs from the default renderer's, the cell holds a text label instead.
 */
package org.zkoss.pivot.impl.util;

import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.impl.SimplePivotRenderer;
import org.zkoss.pivot.util.PivotExportCell;

public class ExportDataCellFiller implements DataCellTraverser.CellFiller {
	private final int _gtRowOffset;
	private final PivotExportCell[][] _cells;
	private static final PivotRenderer DEFAULT_RENDERER = new SimplePivotRenderer();
	private final PivotRenderer _renderer;
	private final Pivottable _table;
	private final boolean _useRendererForDataCells;
	
	public ExportDataCellFiller(DataCellTraverser trav) {
		// With no renderer or table, useRendererForDataCells is false, so every cell stores the
		// raw summary.
		this(trav, null, null, false);
	}
	public ExportDataCellFiller(DataCellTraverser trav, PivotRenderer renderer, Pivottable table,
			boolean useRendererForDataCells) {
		int colSize = trav.getCellColumnSize();
		_gtRowOffset = trav.getCellRowSize();
		_cells = new PivotExportCell[_gtRowOffset + trav.getCellRowGTSize()][colSize];
		_table = table;
		_renderer = renderer;
		_useRendererForDataCells = useRendererForDataCells;
	}

	public PivotExportCell[][] getCells() {
		return _cells;
	}

	@Override
	public void fill(Number summary, PivotHeaderContext rowCtx, PivotHeaderContext colCtx, PivotField dataField, 
			int ri, int ci, boolean isRowGT) {
		if (isRowGT) {
			// The traverser indexes grand-total rows from zero, so they are shifted past the data
			// rows; with 10 data rows, grand-total row 0 lands at row 10.
			ri += _gtRowOffset;
		}
		
		if (_useRendererForDataCells) {
			String label = _renderer.renderCell(summary, _table, rowCtx, colCtx, dataField);
			String defaultLabel = DEFAULT_RENDERER.renderCell(summary, _table, rowCtx, colCtx, dataField);
			// The text replaces the number only when the custom label differs from the default
			// rendering.
			if (!label.equals(defaultLabel)) {
				_cells[ri][ci] = new PivotExportCell(PivotExportCell.Type.DATA, label, null);
				return;
			}
		}
		_cells[ri][ci] = new PivotExportCell(summary, dataField.getFieldName());
	}
}
