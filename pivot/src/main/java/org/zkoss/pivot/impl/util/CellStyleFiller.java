/*
 * Gathers a CSS class and an inline style for each data cell from an extended renderer while the
 * traverser visits the cells. Classes go into a data grid and a grand-total grid. Each style is
 * put into an IndexMap, and a JSON object maps each cell's position key to the index that put
 * returned.
 */
package org.zkoss.pivot.impl.util;

import java.util.List;

import org.zkoss.json.JSONObject;
import org.zkoss.lang.Strings;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotRendererExt;
import org.zkoss.pivot.Pivottable;

public class CellStyleFiller implements DataCellTraverser.CellFiller {
	private final Pivottable _table;
	private final PivotRendererExt _renderer;
	private final String[][] _dataCellClasses;
	private final String[][] _rowGTCellClasses;
	private boolean _dataCellClsNonempty = false;
	private boolean _rowGTCellClsNonempty = false;
	private IndexMap<String> _styleIMap;
	private JSONObject _styleKMap;
	
	public CellStyleFiller(Pivottable table, PivotRendererExt renderer, DataCellTraverser trav) {
		_table = table;
		_renderer = renderer;
		int colSize = trav.getCellColumnSize();
		_dataCellClasses = new String[trav.getCellRowSize()][colSize];
		_rowGTCellClasses = new String[trav.getCellRowGTSize()][colSize];
	}

	public String[][] getDataCellClasses() {
		// Returns null instead of a grid of empty strings when no cell received a non-null class.
		return _dataCellClsNonempty ? _dataCellClasses : null;
	}

	public String[][] getRowGrandTotalCellClasses() {
		return _rowGTCellClsNonempty ? _rowGTCellClasses : null;
	}

	public List<String> getStyleValues() {
		return _styleIMap == null ? null : _styleIMap.getList();
	}

	public JSONObject getStyleKeys() {
		return _styleKMap;
	}

	@Override
	public void fill(Number summary, PivotHeaderContext rowCtx, PivotHeaderContext colCtx, PivotField dataField, 
			int ri, int ci, boolean isRowGT) {
		String sclass = _renderer.renderCellSClass(summary, _table, rowCtx, colCtx, dataField);
		// A null class is stored as an empty string and does not set the non-empty flag.
		if (sclass == null) {
			sclass = "";
		} else if (isRowGT) {
			_rowGTCellClsNonempty = true;
		} else {
			_dataCellClsNonempty = true;
		}
		(isRowGT ? _rowGTCellClasses : _dataCellClasses)[ri][ci] = sclass;
		
		String style = _renderer.renderCellStyle(summary, _table, rowCtx, colCtx, dataField);
		if (!Strings.isBlank(style)) {
			if (_styleIMap == null)
				_styleIMap = new IndexMap<String>();
			if (_styleKMap == null)
				_styleKMap = new JSONObject();
			int i = _styleIMap.put(style);
			// Keys look like "2#5" for data cells and "gt#0#5" for grand-total cells. Only cells
			// with a non-blank style get an entry, so getStyleKeys stays null if no cell had one.
			String key = (isRowGT ? "gt#" : "") + ri + "#" + ci;
			_styleKMap.put(key, i);
		}
	}
}
