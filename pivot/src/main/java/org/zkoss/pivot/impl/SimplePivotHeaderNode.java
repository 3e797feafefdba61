/*
 * Forms one node of a header tree, where a node at depth d is keyed by a value of the tree's field
 * d-1 and the root has depth 0 and no key. Building a child attaches it to its parent's lazily
 * created, key-indexed child list. Its hash is the parent's hash with "[key]" appended, so keys A
 * then B give "[A][B]". Sizes count the header slots a node spans, are cached, and setOpen clears
 * the cached sizes of the ancestors.
 */
package org.zkoss.pivot.impl;

import java.util.List;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.impl.util.IndexLinkedList;

/**
 * A simple implementation for pivot header node.
 *
 */
public class SimplePivotHeaderNode implements PivotHeaderNode {
	/** header tree */
	final private SimplePivotHeaderTree _tree;
	/** parent node */
	final private SimplePivotHeaderNode _parent;
	/** children */
	private IndexLinkedList<Object, SimplePivotHeaderNode> _children;
	/** depth */
	final private int _depth;
	/** key */
	final private Object _key;
	/** cached sizes (-1 if not computed yet) */
	private transient int _size = -1;
	/**
	 * Caches the size counted as if this node and all its descendants were open; -1 means it has
	 * not been computed yet.
	 */
	private transient int _sizeAsIfOpen = -1;
	final private String _hash;

	/** is this node open */
	private boolean _open;

	public SimplePivotHeaderNode(SimplePivotHeaderTree tree) {
		this._parent = null;
		this._tree = tree;
		this._depth = 0;
		this._key = null;
		_hash = "";
	}

	/** Constructor. */
	public SimplePivotHeaderNode(Object key, SimplePivotHeaderNode parent) {
		this._parent = parent;
		// Registering with the parent here means constructing a node is all it takes to attach it
		// under its key.
		if (parent != null) parent.initChildren().add(key, this);
		this._tree = parent.getTree();
		this._depth = parent.getDepth() + 1;
		this._key = key;
		_hash = parent._hash + "[" + key + "]";
	}

	@Override
	public SimplePivotHeaderTree getTree() {
		return _tree;
	}

	@Override
	public List<SimplePivotHeaderNode> getChildren() {
		return this.initChildren();
	}

	@Override
	public int getDepth() {
		return this._depth;
	}

	@Override
	public Object getKey() {
		return _key;
	}

	@Override
	public SimplePivotHeaderNode getParent() {
		return this._parent;
	}

	@Override
	public SimplePivotHeaderNode getChild(Object key) {
		return this._children == null ? null : this._children.query(key);
	}

	@Override
	public boolean isLeaf() {
		return this._children == null || this._children.isEmpty();
	}

	@Override
	public boolean isOpen() {
		return this._open;
	}

	@Override
	public void setOpen(boolean open) {
		this._open = open;
		// Only the ancestors' cached sizes depend on this node's open flag. The node's own cache
		// is read only while it is open, so it needs no reset.
		for (SimplePivotHeaderNode p = this.getParent(); p != null; p = p.getParent()) {
			p._size = -1;
		}
	}

	@Override
	public PivotField getField() {
		// A node at depth d takes field d-1 of the tree's fields; the root has no field.
		return this._depth == 0 ? null : this._tree.getFields()[_depth - 1];
	}

	/** Returns whether it is a root. */
	public boolean isRoot() {
		return _depth == 0;
	}
	/** Returns the "hash" */
	public String getHash() {
		return _hash;
	}
	@Override
	public int getSubtotalCount(boolean asIfOpen) {
		// A root, a leaf or a closed node (unless asIfOpen) has no subtotal slots; otherwise it
		// has one slot per subtotal calculator of its field.
		if (this.isRoot() || this.isLeaf() || !(asIfOpen || this.isOpen())) return 0;

		Calculator[] subs = this.getField().getSubtotals();
		return subs == null ? 0 : subs.length;
	}

	@Override
	public int getSize(boolean asIfOpen) {
		// A leaf or collapsed node takes one slot; an open node sums its children's sizes plus
		// their subtotal slots. Example: a closed child counts 1, and an open child with 3 leaves
		// and 1 subtotal calculator counts 3+1=4, giving a total of 5.
		if (this.isLeaf() || !(_open || asIfOpen)) return 1;

		if (asIfOpen) {
			if (_sizeAsIfOpen < 0) {
				_sizeAsIfOpen = 0;
				for (SimplePivotHeaderNode n : this.getChildren()) {
					_sizeAsIfOpen += n.getSize(true) + n.getSubtotalCount(true);
				}
			}
			return _sizeAsIfOpen;
		} else {
			if (_size < 0) {
				_size = 0;
				for (SimplePivotHeaderNode n : this.getChildren()) {
					_size += n.getSize(false) + n.getSubtotalCount(false);
				}
			}
			return _size;
		}
	}

	/** Returns the children (creating the list if necessary). */
	protected IndexLinkedList<Object, SimplePivotHeaderNode> initChildren() {
		if (_children == null) {
			_children = new IndexLinkedList<Object, SimplePivotHeaderNode>();
		}
		return _children;
	}

	@Override
	public String toString() {
		return _hash != null ? _hash : super.toString();
	}
}
