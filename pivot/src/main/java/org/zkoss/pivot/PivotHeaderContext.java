package org.zkoss.pivot;

import org.zkoss.pivot.util.Trees;

/**
 * Represents the tree node and subtotal or summary calculator of a pivot cell in header.
 */
public class PivotHeaderContext {
	private final PivotHeaderNode _node;
	private final Calculator _cal;
	private final int _index;
	
	/**
	 * Creates a context with neither node nor calculator.
	 * @param displayIndex
	 */
	public PivotHeaderContext(int displayIndex) {
		this(null, null, displayIndex);
	}
	
	public PivotHeaderContext(PivotHeaderNode node, Calculator calculator, int displayIndex){
		_index = displayIndex;
		_node = node;
		_cal = calculator;
	}

	/**
	 * Returns the node associated with this context, or null if none.
	 */
	public PivotHeaderNode getNode() {
		return _node;
	}

	/**
	 * Returns the calculator of this header or null if no subtotal/summary calculator for this header.
	 */
	public Calculator getCalculator() {
		return _cal;
	}

	/**
	 * Return the display index of this header.
	 */
	public int getDisplayIndex() {
		return _index;
	}
	
	/**
	 * Only a context whose node is the tree root counts as a grand total. A context built from a
	 * display index alone has no node and is never one.
	 */
	public boolean isGrandTotal(){
		return _node != null && Trees.isRoot(_node);
	}
}
