package org.zkoss.pivot.util;

import java.util.List;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.GroupHandler;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.impl.util.Texts;

/**
 * Utilities for pivot model to help developers get necessary information from
 * the trees.
 */
public class Trees {

    /**
     * Returns the count of subtotal calculators of the node.
     * 
     * @param node
     *            the node to get subtotal count.
     */
    public static int getSubtotalCount(PivotHeaderNode node) {
        return getSubtotalCount(node, false);
    }

    /**
     * Returns the count of subtotal calculators of the node. The root node has
     * no subtotals.
     * 
     * @param node
     *            the node to get subtotal count.
     * @param alwaysOpen
     *            {@code true} to calculate count as if the node is always
     *            openned.
     */
    public static int getSubtotalCount(PivotHeaderNode node, boolean alwaysOpen) {
        return (alwaysOpen ? !node.isLeaf() : !isTerminal(node)) && !isRoot(node) ? getSubtotalCount(node.getField()) : 0;
    }

    /**
     * Returns the count of subtotal calculators of the field.
     * 
     * @param field
     *            the field to get subtotal count.
     */
    public static int getSubtotalCount(PivotField field) {
        if (field == null)
            return 0;

        Calculator[] cals = field.getSubtotals();
        return cals == null ? 0 : cals.length;
    }

    /**
     * Returns the subtotal {@link Calculator} of the node.
     * 
     * @param node
     *            the node to get subtotal.
     * @param index
     *            the index of subtotal.
     */
    public static Calculator getCalculator(PivotHeaderNode node, int index) {
        return getCalculator(node.getField(), index);
    }

    /**
     * Returns the subtotal {@link Calculator} of the field.
     * 
     * @param field
     *            the field to get subtotal.
     * @param index
     *            the index of subtotal.
     */
    public static Calculator getCalculator(PivotField field, int index) {
        if (field == null)
            return null;

        if (index < 0)
            return field.getSummary();

        Calculator[] cals = field.getSubtotals();
        return cals == null || index >= cals.length ? null : cals[index];
    }

    /**
     * Returns the group key of the element based on the group setting of the
     * field. If no group setting, returns the original value.
     */
    public static Object getKey(PivotField field, Object elem) {
        GroupHandler gh = field.getGroupHandler();
        return gh != null ? gh.getGroup(elem) : elem;
    }

    /**
     * Returns total display size of the root node.
     * 
     * @see #getSize(PivotHeaderTree, boolean)
     */
    public static int getSize(PivotHeaderTree tree) {
        return getSize(tree, false);
    }

    /**
     * Returns total display size of the root node.
     * 
     * @param alwaysOpen
     *            {@code true} to calculate size as if all the nodes are
     *            expanded, which includes items hidden under closed nodes.
     */
    public static int getSize(PivotHeaderTree tree, boolean alwaysOpen) {
        return getSize(tree.getRoot(), alwaysOpen);
    }

    /**
     * Check if this node is a terminal node. A terminal node must be a leaf or
     * collapsed node.
     */
    public static boolean isTerminal(PivotHeaderNode node) {
        return node.isLeaf() || !node.isOpen();
    }

    /**
     * Returns if this node is the root of header tree. Used for checking when
     * calculating size of node to ignore root. root is not displayed on the UI.
     */
    public static boolean isRoot(PivotHeaderNode node) {
        return node.getDepth() == 0;
    }

    /**
     * Returns the pivot header node at the address specified in the tree.
     */
    public static PivotHeaderNode getNode(PivotHeaderTree tree, Object[] keys) {
    	PivotHeaderNode n = tree.getRoot();
        for (Object key : keys) {
            n = getChild(n, key);
            if (n == null)
                return null;
        }
        return n;
    }
    
    /**
	 * Returns the pivot header node at the address specified in the tree.
	 * @param tree the {@link PivotHeaderTree}.
     * @param indicies specify the node indicies of the tree node at each level.
     * @return the node coordinates.
     */
    public static PivotHeaderNode getNode(PivotHeaderTree tree, int[] indicies) {
        PivotHeaderNode n = tree.getRoot();
        for(int i : indicies){
        	if( i >= 0) n = getChild(n, i);
        	if(n == null) 
        		return null;
        }
        return n;
    }
    
    /**
     * Sets the open/close status for the node and all its sub nodes.
     * 
     * @param node
     *            the specified node
     * @param open
     *            true for open; false for close.
     */
    public static void openDown(PivotHeaderNode node, boolean open) {
        if (node == null)
            return;
        node.setOpen(open);
        if (!node.isLeaf())
            for (PivotHeaderNode child : node.getChildren())
                openDown(child, open);
    }
    
    /**
	 * Executes a traversal of the tree, no subtotal items will be run.
	 * @param tree the {@link PivotHeaderTree}.
	 * @param runner the {@link NodeRunner}.
	 */
	public static void traverse(PivotHeaderTree tree, NodeRunner runner) {
		traverse(tree, false, runner);
	}
	
	/**
	 * Executes a traversal of the tree, no subtotal items will be run.
	 * @param tree the {@link PivotHeaderTree}.
	 * @param alwaysOpen {@code true} to fully unfold the tree.
	 * @param runner the {@link NodeRunner}.
	 */
	public static void traverse(PivotHeaderTree tree, boolean alwaysOpen, NodeRunner runner) {
		traverse(tree, alwaysOpen, 0, -1, runner);
	}
    
    /**
     * Executes a traversal of the tree.
     * 
     * @param tree
     *            the {@link PivotHeaderTree}.
     * @param alwaysOpen
     *            If true, this method runs every single nodes, including those
     *            closed nodes.
     * @param offset
     *            Specify a offset where the traversal starts from. If offset is
     *            0, the top-leftmost node will be the start point of this
     *            traversal.
     * @param limit
     *            Specify how many index (leaf node) will be traversed. If limit
     *            is -1, the traversal will not stop. If limit is nonnegative
     *            number, the traversal stops after exceeds this limit.
     * @param runner
     *            a {@link NodeRunner}.
     */
	public static void traverse(PivotHeaderTree tree, boolean alwaysOpen, int offset, int limit, NodeRunner runner) {
		final TreeTravCtx tctx = new TreeTravCtx(alwaysOpen);
		PivotHeaderNode root = tree.getRoot();
		traverse(root, tctx, runner, offset, limit, 0, "");
	}

	private static void traverse(PivotHeaderNode node, TreeTravCtx tctx, NodeRunner runner,
			int offset, int limit, int dispIndex, String key) {

		final boolean asIfOpen = tctx.open;

		int nsize = node.getSize(asIfOpen);
		int calsize = node.getSubtotalCount(asIfOpen);
		final int tsize = nsize + calsize;

		final boolean inRange = (dispIndex + tsize >= offset) && (limit <= -1 || dispIndex <= offset + limit);

		if (!inRange) {
			return;
		}
		
		// traversal all node's children.
		if(!node.isLeaf() && (node.isOpen() || asIfOpen)) {

			int i = 0; 
			int cDispIndex = dispIndex;
			final int keyDepth = node.getDepth();
			for(PivotHeaderNode child : node.getChildren()) {
				int chtsize = child.getSize(asIfOpen) + child.getSubtotalCount(asIfOpen);

				// skip out of range child
				boolean beforeRange = cDispIndex + chtsize <= offset;
				boolean afterRange = (limit > -1) && cDispIndex >= offset + limit;
				boolean outOfRangeChild = beforeRange || afterRange;
				if (!outOfRangeChild) {
					String ckey = key + Texts.getRankKey(i, keyDepth);
					traverse(child, tctx, runner, offset, limit, cDispIndex, ckey);
				}

				if (afterRange) {
					break;
				}

				// skipped children count too, so each key holds the child's own rank
				i++;
				cDispIndex += chtsize;
			}			
		}

		tctx.index = dispIndex;
		tctx.calsize = calsize;
		tctx.nodesize = nsize;
		tctx.postindex = dispIndex + tsize;
		tctx.key = key;

		runner.onNode(node, tctx);
	}

    public static class TreeTravCtx {

        final boolean open;
	    int index = 0;
	    int postindex = 0;
	    int nodesize = 0;
	    int calsize = 0;
	    String key = "";

	    public TreeTravCtx(boolean open) {
		this.open = open;
	    }

	    /**
	     * Returns if this traversal treats the node as if it is open even if it
	     * is not open.
	     */
	    public boolean open() {
		return open;
	    }

	    /**
	     * Returns the index of traversed node.
	     */
	    public int index() {
		return index;
	    }

	    /**
	     * Returns the combined index of node and subtotals.
	     */
	    public int postindex() {
		return postindex;
	    }

	    /**
	     * Returns how many children will be traversed. This number includes
	     * closed child nodes too.
	     */
	    public int nodesize() {
		return nodesize;
	    }

	    /**
	     * Returns how many subtotal calculator items will be traversed.
	     */
	    public int calsize() {
		return calsize;
	    }

	    /**
	     * Returns traversed child node key.
	     */
	    public String key() {
            return key;
        }
    }

    public static interface NodeRunner {

        void onNode(PivotHeaderNode node, TreeTravCtx ctx);
    }

    private static int getSize(PivotHeaderNode node, boolean alwaysOpen) {
        if (alwaysOpen ? node.isLeaf() : isTerminal(node))
            return isRoot(node) ? 0 : 1; // shortcut recursive

        int size = getSubtotalCount(node, alwaysOpen);
        for (PivotHeaderNode child : node.getChildren()) // sum sizes of
                                                         // children
            size += getSize(child, alwaysOpen);
        return size;
    }

    // NOTE: the key can be the group of values by GroupHandler
    private static PivotHeaderNode getChild(PivotHeaderNode node, Object key) {

        // in this case, the node is leaf, so no child
        if (node == null || node.isLeaf())
            return null;
        for (PivotHeaderNode c : node.getChildren()) {
            Object cElem = c.getKey();
            if (cElem == null ? key == null : cElem.equals(key))
                return c;
        }
        return null;
    }
    private static PivotHeaderNode getChild(PivotHeaderNode node, int index){
    	if (node == null || node.isLeaf())
            return null;
    	final List<? extends PivotHeaderNode> list = node.getChildren();
    	return index < 0 || index >= list.size() ? null : list.get(index);
    }
}
