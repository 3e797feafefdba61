/*
 * Walks the model's row and column header trees to visit every data cell on the current page. For
 * each cell it computes the grid position and summary value and hands them to every registered
 * CellFiller. The constructor derives the grid sizes from the header sizes, data field count and
 * orientation. Fillers read those sizes in their own constructors, so they are created after this
 * object and added with addCellFiller before fill runs. For each row and column node pair, a
 * SingleCellFillCtx expands subtotals and data fields into individual cells.
 */
package org.zkoss.pivot.impl.util;

import java.util.LinkedList;
import java.util.List;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.PivotModel;
import org.zkoss.pivot.util.Trees;

public class DataCellTraverser {
	/**
	 * Every filler receives every cell, in the order the fillers were added.
	 */
	private final List<CellFiller> _fillers = new LinkedList<CellFiller>();
	private final int _cellRowSize;
	private final int _cellColSize;
	private final int _cellRowGTSize;
	private final boolean _openAll;
	private final PivotModel _model;
	private final PagingInfo _pgInfo;
	private final boolean _isColOrient;
	private final PivotField[] _dataFields;
	
	public DataCellTraverser(PivotModel model, boolean isColOrient, int rowSize, int colSize, PagingInfo pgInfo, boolean open) { 
		_model = model;
		_pgInfo = pgInfo;
		_openAll = open;
		_dataFields = model.getFields(PivotField.Type.DATA);
		final int dflen = _dataFields.length;
		_isColOrient = isColOrient;
		//include grand total column
		colSize++;
		if (_isColOrient) {
			colSize *= dflen;
		} else {
			rowSize *= dflen;
		}
		// Only the row count is paged; the column count stays full.
		_cellRowSize = _pgInfo.getPagedSize(rowSize);
		_cellColSize = colSize;
		// There is one grand-total row in column orientation, and one per data field otherwise.
		_cellRowGTSize = _isColOrient ? 1 : dflen;
	}
	public void addCellFiller(CellFiller filler) {
		_fillers.add(filler);
	}
	public int getCellRowSize() {
		return _cellRowSize;
	}
	public int getCellColumnSize() {
		return _cellColSize;
	}
	public int getCellRowGTSize() {
		return _cellRowGTSize;
	}
	private static boolean isTerminal(PivotHeaderNode node, boolean open) {
		// With open, only leaves count as terminal; otherwise Trees.isTerminal decides.
		return open ? node.isLeaf() : Trees.isTerminal(node);
	}
	//-- public methods --//
	public void fill() {
		PivotHeaderTree rowTree = _model.getRowHeaderTree();
		final PivotHeaderTree colTree = _model.getColumnHeaderTree();
		final int offset = _pgInfo.getNodeStart(), limit = _pgInfo.getNodeLimit();
		Trees.traverse(rowTree, _openAll, offset, limit, new Trees.NodeRunner() {
			public void onNode(PivotHeaderNode rowNode, Trees.TreeTravCtx rowTctx) {
				final boolean isRowGT = Trees.isRoot(rowNode); //row GT
				int rowst = 0;
				if (!isRowGT) {
					// A non-terminal node's cells start nodesize positions after its own index.
					// Subtracting offset makes the row index relative to the page.
					rowst = rowTctx.index() + (isTerminal(rowNode, _openAll)? 0 : rowTctx.nodesize()) - offset;
					// Nodes that start at or past the page limit, or whose postindex does not
					// exceed offset, lie outside the page and are skipped.
					if ((_pgInfo.isLimited() && rowst >= limit) || rowTctx.postindex() <= offset)
						return; //end paging
				}
				
				final int rowStart = rowst;
				// The column tree is walked without paging, so every column is visited for each
				// row node on the page.
				Trees.traverse(colTree, _openAll, new Trees.NodeRunner() {
					public void onNode(PivotHeaderNode colNode, Trees.TreeTravCtx colTctx) {
						// Uses the same placement rule as rows, but with no offset because columns
						// are not paged.
						int colStart = colTctx.index() + (isTerminal(colNode, _openAll)? 0 : colTctx.nodesize());
						fill(rowNode, colNode, rowStart, colStart, isRowGT, _openAll);
					}
				});
			}
		});
	}

	public void fill(PivotHeaderNode rnode, PivotHeaderNode cnode, int rindex, int cindex, boolean isRowGT, boolean open) {
		// Creates a fresh context for each row and column node pair. It expands into one cell per
		// row subtotal, column subtotal and data field.
		new SingleCellFillCtx(this, rnode, cnode, rindex, cindex, isRowGT, open).fill();
	}
	
	//-- inner classes --//
	public interface CellFiller {
		void fill(Number summary, PivotHeaderContext rowCtx, PivotHeaderContext colCtx, PivotField dataField, 
				int ri, int ci, boolean isRowGT); //ri, ci for cell position
	}
	/** Single Cell filling context */
	private static class SingleCellFillCtx {
		final DataCellTraverser _context;
		final PivotHeaderNode _rnode, _cnode; //row and column node
		final int _rindex, _cindex; //row index and column index
		final boolean _isRowGT;
		final boolean _open;

		private SingleCellFillCtx(DataCellTraverser context, PivotHeaderNode rnode, PivotHeaderNode cnode,
				int rindex, int cindex, boolean isRowGT, boolean open) {
			_context = context;
			_rnode = rnode;
			_cnode = cnode;
			_rindex = rindex;
			_cindex = cindex;
			_isRowGT = isRowGT;
			_open = open;
		}

		private void fill() {
			// The root (grand total) and terminal nodes use calculator index -1, meaning no
			// subtotal. Other nodes produce one row per subtotal calculator.
			if (isTerminal(_rnode, _open) || Trees.isRoot(_rnode)) {
				fill(-1); //no subtotal
			} else { //subtotal cell
				int size = Trees.getSubtotalCount(_rnode, _open);
				for (int i = 0; i < size; i++) {
					fill(i);
				}
			}
		}
		private void fill(int rowCalIndex) {
			for (int di = 0; di < _context._dataFields.length; di++) {
				fill(rowCalIndex, di);
			}
		}
		private void fill(int rowCalIndex, int dataIndex) {
			if (isTerminal(_cnode, _open) || Trees.isRoot(_cnode)) {
				fill(rowCalIndex, -1, dataIndex); //no subtotal
			} else { //subtotal cell
				int size = Trees.getSubtotalCount(_cnode, _open);
				for (int i = 0; i < size; i++) {
					fill(rowCalIndex, i, dataIndex);
				}
			}
		}
		
		private void fill(int rowCalIndex, int colCalIndex, int dataIndex) {
			int dataSize = _context._dataFields.length;
			int ri = getPagedRowIndex(rowCalIndex, dataIndex);
			// Negative indices belong to earlier pages. Indices at or past the cell row count fall
			// outside this page, except grand-total rows, which are placed separately.
			if (ri < 0 || !(_isRowGT || ri < _context._cellRowSize))
				return;

			// Subtotal i sits i columns after the node's start column. In column orientation each
			// logical column expands to dataSize columns, so column 3 with data field 1 of 2
			// fields lands at 7.
			int ci = _cindex + Math.max(colCalIndex, 0);
			if (_context._isColOrient)
				ci = ci * dataSize + dataIndex;
			
			Number summary = (Number) _context._model.getValue(
					_rnode, rowCalIndex, _cnode, colCalIndex, dataIndex);
			
			Calculator rcal = Trees.getCalculator(_rnode, rowCalIndex);
			Calculator ccal = Trees.getCalculator(_cnode, colCalIndex);
			final PivotField dataField = _context._dataFields[dataIndex];
			final PivotHeaderContext rowCtx = new PivotHeaderContext(_rnode, rcal, ri);
			final PivotHeaderContext colCtx = new PivotHeaderContext(_cnode, ccal, ci);
			int gtri = _context._isColOrient ? 0 : dataIndex;
			// Grand-total cells are re-indexed from zero within their own grid instead of using
			// the paged row index.
			final int realRi = _isRowGT ? gtri : ri;
			for (CellFiller f :_context._fillers) {
				f.fill(summary, rowCtx, colCtx, dataField, realRi, ci, _isRowGT);
			}
		}
		private int getPagedRowIndex(int rowCalIndex, int dataIndex) {
			int dataSize = _context._dataFields.length;
			boolean hasDF = !_context._isColOrient; //datafields on row
			// len counts the page rows plus the grand-total rows, so grand totals take the last
			// slots. With cellRowSize 10 and 2 data fields on rows, len is 12 and the grand-total
			// rows are 10 and 11.
			int len = _context._cellRowSize + (hasDF ? dataSize : 1); //row max length
			if (_isRowGT) {
				return hasDF ? len - dataSize + dataIndex : len - 1;
			} else {
				int ri = _rindex + Math.max(rowCalIndex, 0);
				if (hasDF) {
					// With data fields on rows, each logical row expands to dataSize rows, and the
					// cutoff start is subtracted. The caller skips any negative result.
					ri = ri * dataSize + dataIndex - _context._pgInfo.getCutoffStart();
				}
				return ri;
			}
		}
	}
}
