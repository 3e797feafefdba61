package org.zkoss.pivot;

/**
 * A tree for row or column header.
 */
public interface PivotHeaderTree {
	/**
	 * Returns the root.
	 */
	public PivotHeaderNode getRoot();
	/**
	 * Returns the depth of this tree.
	 */
	public int getDepth();
}
