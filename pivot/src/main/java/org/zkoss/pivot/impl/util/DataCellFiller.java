package org.zkoss.pivot.impl.util;

import java.util.List;

import org.zkoss.json.JSONObject;
import org.zkoss.lang.Strings;
import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.PivotModel;
import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.PivotRendererExt;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.util.Trees;

/**
 * Fills data cells.
 */
public class DataCellFiller {
	private final boolean _isRenderExt;
	private final Pivottable _table;
	private final PivotModel _model;
	private final PivotRenderer _renderer;
	private final PagingInfo _pgInfo;
	private final boolean _isColOrient;

	private final PivotField[] _dataFields;
	private final String[][] _dataCells;
	private final String[][] _rowGTCells;
	private final String[][] _dataCellClasses;
	private final String[][] _rowGTCellClasses;
	private boolean _dataCellClsNonempty = false;
	private boolean _rowGTCellClsNonempty = false;
	private IndexMap<String> _styleIMap;
	private JSONObject _styleKMap;

	public DataCellFiller(Pivottable table, PivotModel model,
			PivotRenderer renderer, int rowSize, int colSize, PagingInfo pgInfo) {
		_isRenderExt = renderer instanceof PivotRendererExt;
		_table = table;
		_model = model;
		_renderer = renderer;
		_pgInfo = pgInfo;
		_dataFields = model.getFields(PivotField.Type.DATA);
		_isColOrient = "column".equals(table.getDataFieldOrient());

		// Data fields multiply the columns when laid out in columns, otherwise the rows.
		if (_isColOrient) {
			colSize *= _dataFields.length;
		} else {
			rowSize *= _dataFields.length;
		}

		// paging
		rowSize -= pgInfo.getCutoffStart();
		// Only the rows of the current page are allocated: cutoff start rows are dropped and the
		// rest are capped at the limit.
		if (_pgInfo.isLimited()) {
			rowSize = Math.min(rowSize, _pgInfo.getLimit());
		}

		// initial array of cells
		_dataCells = new String[rowSize][colSize];
		_dataCellClasses = _isRenderExt ? new String[rowSize][colSize] : null;

		// initial array of row grand total cells
		int rowDFSize = _isColOrient ? 1 : _dataFields.length;
		_rowGTCells = new String[rowDFSize][colSize];
		_rowGTCellClasses = _isRenderExt ? new String[rowDFSize][colSize] : null;
	}

	public void fill(final PivotHeaderTree rowTree, final PivotHeaderTree colTree) {
		Trees.traverse(rowTree, new Trees.NodeRunner() {
			public void onNode(final PivotHeaderNode rowNode, Trees.TreeTravCtx rowTctx) {
				boolean isRowGT = Trees.isRoot(rowNode);

				// paging by node count
				int rowst = 0;
				if (!isRowGT) {
					int pgNodeStart = _pgInfo.getNodeStart();
					// Non-terminal nodes are offset by their node size, and the page node start is
					// subtracted so rows count from the page start.
					rowst = rowTctx.index() + (Trees.isTerminal(rowNode) ? 0 : rowTctx.nodesize()) - pgNodeStart;
					// Skip row nodes at or past the page node limit, or whose post-order index is
					// not after the page start. The root, the grand total, is never skipped.
					if ((_pgInfo.isLimited() && rowst >= _pgInfo.getNodeLimit())
							|| rowTctx.postindex() <= pgNodeStart) {
						return;
					}
				}

				final int rowStart = rowst;

				Trees.traverse(colTree, new Trees.NodeRunner() {
					@Override
					public void onNode(PivotHeaderNode colNode, Trees.TreeTravCtx colTctx) {
						int colStart = colTctx.index() + (Trees.isTerminal(colNode) ? 0 : colTctx.nodesize());
						fill(rowNode, colNode, rowStart, colStart, isRowGT);
					}
				});
			}
		});
	}
	/** Returns the data cells. Row index first, column index second (and take DF index into account). */
	public String[][] getDataCells() {
		return _dataCells;
	}
	/** Returns the row grand total cells (null elements for missing cells). */
	public String[][] getRowGrandTotalCells() {
		return _rowGTCells;
	}
	/** Returns data cell classes, or null if not PivotRendererExt or no element not empty. */
	public String[][] getDataCellClasses() {
		return _dataCellClsNonempty ? _dataCellClasses : null;
	}
	/** Returns the row grand total cell classes, or null. */
	public String[][] getRowGrandTotalCellClasses() {
		return _rowGTCellClsNonempty ? _rowGTCellClasses : null;
	}

	/** Returns a list of CSS styles for effective data cells, or null. */
	public List<String> getStyleValues() {
		return _styleIMap == null ? null : _styleIMap.getList();
	}

	/**
	 * Returns a JSONObject as a map of effective data cell keys
	 * (in the format of "[gt#]{row-index}#{col-index}") and
	 * values of style index in the list of {@link #getStyleValues()}, or null.
	 */
	public JSONObject getStyleKeys() {
		return _styleKMap;
	}

	/**
	 * Fills the cells at the intersection of the given row and column header
	 * nodes, including their subtotal cells, for each data field.
	 *
	 * @param rnode row header node
	 * @param cnode column header node
	 * @param rindex the starting row index of the row header node
	 * @param cindex the starting column index of the column header node
	 * @param isRowGT whether row is grand total
	 */
	public void fill(PivotHeaderNode rnode, PivotHeaderNode cnode, int rindex,
			int cindex, boolean isRowGT) {
		new SingleCellFiller(this, rnode, cnode, rindex, cindex, isRowGT).fill();
	}

	/**
	 * Fills all cells for one pair of row and column header nodes.
	 */
	private static class SingleCellFiller {
		final DataCellFiller _context;
		final PivotHeaderNode _rnode;
		final PivotHeaderNode _cnode;
		final int _rindex;
		final int _cindex;
		final boolean _isRowGT;

		private SingleCellFiller(DataCellFiller context, PivotHeaderNode rnode,
				PivotHeaderNode cnode, int rindex, int cindex, boolean isRowGT) {
			_context = context;
			_rnode = rnode;
			_cnode = cnode;
			_rindex = rindex;
			_cindex = cindex;
			_isRowGT = isRowGT;
		}

		/**
		 * Cells are visited per row calculator, then per data field, then per column calculator.
		 */
		private void fill() {
			// row subtotals
			if (Trees.isTerminal(_rnode) || Trees.isRoot(_rnode)) {
				fill(-1);
			} else {
				int size = Trees.getSubtotalCount(_rnode);
				for (int i = 0; i < size; i++) {
					fill(i);
				}
			}
		}
		private void fill(int rowCalIndex) {
			// data fields
			for (int di = 0; di < _context._dataFields.length; di++) {
				fill(rowCalIndex, di);
			}
		}
		private void fill(int rowCalIndex, int dataIndex) {
			if (Trees.isTerminal(_cnode) || Trees.isRoot(_cnode)) {
				fill(rowCalIndex, -1, dataIndex);
			} else {
				int size = Trees.getSubtotalCount(_cnode);
				for (int i = 0; i < size; i++) {
					fill(rowCalIndex, i, dataIndex);
				}
			}
		}
		private void fill(int rowCalIndex, int colCalIndex, int dataIndex) {
			String[][] dcs = _context._dataCells;
			int dataSize = _context._dataFields.length;

			// paging
			int ri = getPagedRowIndex(rowCalIndex, dataIndex);
			// A negative index lies before the page. The grand total index always lies past the
			// data rows, so the upper bound applies only to other rows.
			if (ri < 0 || (!_isRowGT && ri >= dcs.length)) {
				return;
			} // out of page

			// column index
			int ci = _cindex + Math.max(colCalIndex, 0);
			if (_context._isColOrient) {
				// Data fields interleave within each column slot, e.g. slot 3 with 3 data fields
				// and data index 2 gives column 11.
				ci = ci * dataSize + dataIndex; // resize
			}

			// render node value
			Number summary = (Number) _context._model.getValue(_rnode, rowCalIndex, _cnode, colCalIndex, dataIndex);
			Calculator rcal = Trees.getCalculator(_rnode, rowCalIndex);
			Calculator ccal = Trees.getCalculator(_cnode, colCalIndex);
			PivotField dataField = _context._dataFields[dataIndex];

			PivotHeaderContext rowCtx = new PivotHeaderContext(_rnode, rcal, ri);
			PivotHeaderContext colCtx = new PivotHeaderContext(_cnode, ccal, ci);

			String result = _context._renderer.renderCell(summary, _context._table, rowCtx, colCtx, dataField);

			// With column orientation all data fields share the single grand total row.
			int gtri = _context._isColOrient ? 0 : dataIndex; // for row GT
			if (_isRowGT) {
				_context._rowGTCells[gtri][ci] = result;
			} else {
				dcs[ri][ci] = result;
			}

			if (_context._isRenderExt) {
				PivotRendererExt rendererExt = (PivotRendererExt) _context._renderer;
				String sclass = rendererExt.renderCellSClass(summary, _context._table, rowCtx, colCtx, dataField);
				// A null class is stored as an empty string. Any non-null class, even an empty
				// one, makes the getter return the array.
				if (sclass == null) {
					sclass = "";
				} else {
					if (_isRowGT) {
						_context._rowGTCellClsNonempty = true;
					} else {
						_context._dataCellClsNonempty = true;
					}
				}

				if (_isRowGT) {
					_context._rowGTCellClasses[gtri][ci] = sclass;
				} else {
					_context._dataCellClasses[ri][ci] = sclass;
				}

				String style = rendererExt.renderCellStyle(summary, _context._table, rowCtx, colCtx, dataField);
				// Blank styles are not recorded. Both maps are created with the first style, so
				// their getters return null when no cell has a style.
				if (!Strings.isBlank(style)) {
					if (_context._styleIMap == null) {
						_context._styleIMap = new IndexMap<String>();
					}
					if (_context._styleKMap == null) {
						_context._styleKMap = new JSONObject();
					}
					int i = _context._styleIMap.put(style);
					// Grand total keys use the grand total row index, not the row index passed in
					// rowCtx.
					String key = (_isRowGT ? "gt#" : "") + (_isRowGT ? gtri : ri) + "#" + ci;
					_context._styleKMap.put(key, i);
				}
			}
		}
		/** Paging by node count. */
		private int getPagedRowIndex(int rowCalIndex, int dataIndex) {
			int dataSize = _context._dataFields.length;
			boolean hasDF = !_context._isColOrient; // data fields are laid out along rows
			// For the grand total the returned index lies just past the data rows, e.g. with 10
			// data rows and 2 data fields along rows it is 10 or 11; the cell itself is stored in
			// _rowGTCells instead.
			int len = _context._dataCells.length + (hasDF ? dataSize : 1);
			if (_isRowGT) {
				return hasDF ? len - dataSize + dataIndex : len - 1;
			}

			int ri = _rindex + Math.max(rowCalIndex, 0);
			if (hasDF) {
				// Example: rindex 3 with no subtotal, 2 data fields, data index 1 and cutoff start
				// 4 gives 3 * 2 + 1 - 4 = 3.
				ri = ri * dataSize + dataIndex - (_context._pgInfo.getCutoffStart());
			}
			return ri;
		}
	}
}
