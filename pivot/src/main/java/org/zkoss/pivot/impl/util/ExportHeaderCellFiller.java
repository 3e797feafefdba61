/*
 * Turns a header traversal into a grid of export cells indexed by node position and display depth.
 * Each cell holds the rendered label, key, field name and a pair of spans. Span pairs are ordered
 * horizontal-first for column headers and vertical-first for row headers. Horizontal spans are
 * scaled by the data field count.
 */
package org.zkoss.pivot.impl.util;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.util.PivotExportCell;
import org.zkoss.pivot.util.Trees;

public class ExportHeaderCellFiller extends AbstractFiller {
	private final Pivottable _table;
	private final PivotRenderer _renderer;
	private PivotExportCell[][] _nodes;
	private final boolean _isCol;
	private final int _dfSize;
	private int _depth;
	
	public ExportHeaderCellFiller(Pivottable table, PivotRenderer renderer, boolean isColumn, int dataFieldSize) {
		_table = table;
		_renderer = renderer;
		_isCol = isColumn;
		_dfSize = dataFieldSize;
	}

	public PivotExportCell[][] getExportCells() {
		return _nodes;
	}
	@Override
	public void init(HeaderTraverser context, PagingInfo pgInfo) {
		super.init(context, pgInfo);
		_depth = context.getDepth();
		// init must run before any forNode or forSubtotals call, because it sizes the grid from
		// the traverser's real size and depth.
		_nodes = new PivotExportCell[context.getRealSize()][_depth];
	}
	@Override
	public void forNode(PivotHeaderNode node, Trees.TreeTravCtx ctx, int nodeIndex, int dispDepth) {
		int[] spans = getSpans(node, ctx);
		final PivotExportCell.Type type = _isCol ? PivotExportCell.Type.COLUMN : PivotExportCell.Type.ROW;
		Object key = node.getKey();
		String label = _renderer.renderField(key, _table, node.getField());
		_nodes[nodeIndex][dispDepth] = new PivotExportCell(type, label, key, spans, node.getField().getFieldName());
	}
	@Override
	public void forSubtotals(PivotHeaderNode node, Trees.TreeTravCtx ctx, int nodeIndex, int dispDepth, int calIndex) {
		// A subtotal cell stretches from the node's depth down to the last level, so depth 3 and
		// node depth 2 give a vspan of 2. Across, it covers one slot per data field.
		int vspan = _depth + 1 - node.getDepth();
		int[] spans = _isCol ? new int[]{_dfSize, vspan} : new int[]{vspan, _dfSize};
		final PivotExportCell.Type type = _isCol ? PivotExportCell.Type.COLUMN_SUBTOTAL : PivotExportCell.Type.ROW_SUBTOTAL;
		Object key = node.getKey();
		Calculator calculator = Trees.getCalculator(node, calIndex);
		String label = _renderer.renderSubtotalField(key, _table, node.getField(), calculator);
		_nodes[nodeIndex][dispDepth] = new PivotExportCell(type, label, key, spans, node.getField().getFieldName(), calculator);
	}
	private int[] getSpans(PivotHeaderNode node, Trees.TreeTravCtx ctx) {
		boolean open = ctx.open() || node.isOpen();
		// An open non-leaf node spans its nodesize descendants times the data fields; a leaf or
		// closed node spans one. For example, 2 data fields and a nodesize of 3 give 6.
		int hspan = _dfSize * (node.isLeaf() || !open ? 1 : ctx.nodesize());
		// A closed non-leaf node extends down through the remaining levels (_depth + 1 minus the
		// node depth); every other node takes one level.
		int vspan = node.isLeaf() || open ? 1 : _depth + 1 - node.getDepth();
		return _isCol ? new int[]{hspan, vspan} : new int[]{vspan, hspan};
	}
}
