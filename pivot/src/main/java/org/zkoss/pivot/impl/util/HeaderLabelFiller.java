/*
 * Renders header and subtotal labels and stores each label as the integer an IndexMap returns from
 * put. The result is a grid of these IDs plus the list returned by the IndexMap.
 */
package org.zkoss.pivot.impl.util;

import java.util.List;

import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.util.Trees;

public class HeaderLabelFiller extends AbstractFiller {
	private final Pivottable _table;
	private final PivotRenderer _renderer;
	private int[][] _labels;
	private IndexMap<String> _imap = new IndexMap<String>(); 
	
	public HeaderLabelFiller(Pivottable table, PivotRenderer renderer) {
		_table = table;
		_renderer = renderer;
	}
	@Override
	public void init(HeaderTraverser context, PagingInfo pgInfo) {
		super.init(context, pgInfo);
		// The grid is sized from the traverser, so init must run before any forNode or
		// forSubtotals call.
		_labels = new int[context.getRealSize()][context.getDepth()];
	}
	public int[][] getLabelIDs() {
		return _labels;
	}
	public List<String> getLabelList() {
		return _imap.getList();
	}
	@Override
	public void forNode(PivotHeaderNode node, Trees.TreeTravCtx ctx, int nodeIndex, int dispDepth) {
		String label = _renderer.renderField(node.getKey(), _table, node.getField());
		_labels[nodeIndex][dispDepth] = _imap.put(label);
	}
	@Override
	public void forSubtotals(PivotHeaderNode node, Trees.TreeTravCtx ctx, int nodeIndex, int dispDepth, int calIndex) {
		// Subtotal labels depend on the calculator chosen by calIndex, so the subtotals of one
		// node can render differently.
		String label = _renderer.renderSubtotalField(node.getKey(), _table, node.getField(), Trees.getCalculator(node, calIndex));
		_labels[nodeIndex][dispDepth] = _imap.put(label);
	}
}
