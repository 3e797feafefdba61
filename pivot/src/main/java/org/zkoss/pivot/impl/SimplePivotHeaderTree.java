package org.zkoss.pivot.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.impl.util.Calculations;
import org.zkoss.pivot.util.Trees;

/**
 * A simple implementation for {@link PivotHeaderTree}
 *
 */
public class SimplePivotHeaderTree implements PivotHeaderTree {

	/** target fields */
	private final PivotField[] _fields;
	/** root */
	final private SimplePivotHeaderNode _root = new SimplePivotHeaderNode(this);
	/** depth */
	private final int _depth;

	/** Constructor */
	public SimplePivotHeaderTree(PivotField[] fields) {
		// The root must be open, or getSize would count the whole tree as 1. The root has no
		// parent, so no cache is reset.
		_root.setOpen(true);
		this._fields = fields;
		// One level more than the fields, for the root.
		this._depth = fields.length + 1;
	}

	/** 
	 * Appends keys on the branches.
	 */
	SimplePivotHeaderNode appendKey(Object[] values, int offset) {
		if (values == null) {
			return _root;
		}

		SimplePivotHeaderNode n = _root;
		// Reads values[offset] to values[offset + fields.length - 1]; existing children are
		// reused, so equal keys share one branch.
		for (int i = 0; i < _depth - 1; ++i) {
			n = createChild(n, values[offset + i]);
		}
		return n;
	}

	/**
	 * Sort the tree using default comparator.
	 */
	public void sort() {
		this.sort(null);
	}

	/**
	 * Sort the tree.
	 * @param comparator the Comparator to determine the order of nodes. If null, default comparator is used.
	 */
	public void sort(Comparator<PivotHeaderNode> comparator) {
		sort(_root, comparator);
	}

	@Override
	public int getDepth() {
		return _depth;
	}

	@Override
	public SimplePivotHeaderNode getRoot() {
		return _root;
	}
	PivotField[] getFields() {
		return _fields;
	}
	
	//private//
	/**
	 * Sort the subtree under the given node by given comparator.
	 */
	private static void sort(SimplePivotHeaderNode node, Comparator<PivotHeaderNode> comparator) {
		if (node.isLeaf()) return;

		final List<SimplePivotHeaderNode> children = node.getChildren();
		if (comparator == null) {
			// Null means ordering by key through Calculations.compare.
			comparator = _DEF_CMPR;
		}

		Collections.sort(children, comparator);
		for (SimplePivotHeaderNode child : children) {
			sort(child, comparator);
		}
	}

	/**
	 * Default comparator for nodes.
	 */
	private static final Comparator<PivotHeaderNode> _DEF_CMPR = new Comparator<PivotHeaderNode>() {
		@Override
		public int compare(PivotHeaderNode n1, PivotHeaderNode n2) {
			final Object o1 = n1.getKey();
			final Object o2 = n2.getKey();
			return Calculations.compare(o1, o2);
		}
	};

	/** Gets key from for the field according to the depth then create child from the node. */
	private static SimplePivotHeaderNode createChild(SimplePivotHeaderNode node, Object value) {
		// A child at depth d + 1 uses fields[d], the same field getField() reports for it.
		final Object key = Trees.getKey(node.getTree().getFields()[node.getDepth()], value);
		SimplePivotHeaderNode n = node.getChild(key);
		if (n == null) {
			n = new SimplePivotHeaderNode(key, node);
		}
		return n;
	}
}
