package org.zkoss.pivot;

import java.util.List;

/**
 * A node of a pivot header tree.
 * 
 */
public interface PivotHeaderNode {

	/**
	 * Return the tree which node belongs
	 */
	public PivotHeaderTree getTree();
	
	/**
	 * Return the parent node
	 */
	public PivotHeaderNode getParent();

	/**
	 * Retruns all the children of this node.
	 */
	public List<? extends PivotHeaderNode> getChildren();

	/**
	 * Returne the depth of this node
	 */
	public int getDepth();

	/**
	 * To tell current node is leaf
	 */
	public boolean isLeaf();

	/**
	 * Get children who has given key
	 */
	public PivotHeaderNode getChild(Object key);

	/**
	 * Get the size of this node
	 * @param withSubtotal true if you want add subtotal layers
	 */
	public int getSize(boolean withSubtotal);

	/**
	 * Return how many subtotal node would appear in this node
	 * @param includeSelf true if you want include this node
	 */
	public int getSubtotalCount(boolean includeSelf);

	/**
	 * Return the key of the node
	 */
	public Object getKey();	
	
	/**
	 * Get pivot field of this node
	 */
	public PivotField getField();
	
	/**
	 * Tell current node status is open
	 */
	public boolean isOpen();
	
	/**
	 * Set whether the node is open
	 * @param open true if you want show the row/column data
	 */
	public void setOpen(boolean open);
	
}
