package org.zkoss.pivot.impl.util;

import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.util.Trees;
import org.zkoss.pivot.util.Trees.NodeRunner;
import org.zkoss.pivot.util.Trees.TreeTravCtx;

/**<dl>
 * <dt>Responsible for:</dt>
 * <dd>Traverse a header tree by paging info and send node information to filler instances</dd>
 * <dd>Fill only the nodes within the page given by {@link PagingInfo}</dd>
 * <dd>Warning: Terminal node is not always equal to a data index when there are multiple data fields</dd>
 * </dl>
 */
public class HeaderTraverser {
  private final PivotHeaderTree _tree;
  private final PagingInfo _pgInfo;
  private final int _size;
  private final int _depth;
  private final int _nodeStart;
  private final int _nodeEnd;
  private final int _nodeLimit;
  private final boolean _isLimited;
  private final boolean _open;
  private final int _realSize;

  public HeaderTraverser(PivotHeaderTree tree, PagingInfo pgInfo, boolean open) {
    _tree = tree;
    _pgInfo = pgInfo;
    _open = open;
    _size = Trees.getSize(tree, open);
    // Matches dispDepth, which is node.getDepth() - 1.
    _depth = tree.getDepth() - 1;
    _nodeStart = pgInfo.getNodeStart();
    _nodeEnd = pgInfo.getNodeEnd();
    _nodeLimit = pgInfo.getNodeLimit();
    _isLimited = pgInfo.isLimited();
    int s = _size - _nodeStart;
    // For example, size 10 with nodeStart 4 gives 6 nodes, or 3 when nodeLimit is 3.
    _realSize = _isLimited ? Math.min(_pgInfo.getNodeLimit(), s) : s;
  }

  /**
   * Returns total header size.
   * @return size
   */
  public int getSize() {
    return _size;
  }

  /**
   * Returns the size of header nodes after applying paging.
   * @return real header size
   */
  public int getRealSize() {
    return _realSize;
  }

  public int getDepth() {
    return _depth;
  }

  /**
   * Every filler is initialised before traversal, and afterFill runs only after the whole tree is
   * visited. Fillers are called in array order.
   */
  public void run(final Filler[] fillers) {
    for (Filler f : fillers) {
      f.init(this, _pgInfo);
    }

    Trees.traverse(_tree, _open, new NodeRunner() {
      
      @Override
      public void onNode(PivotHeaderNode node, TreeTravCtx ctx) {
        fill(node, ctx, fillers);
      }
    });
    for (Filler f : fillers) {
      f.afterFill();
    }
  }

  private void fill(PivotHeaderNode node, TreeTravCtx ctx, Filler[] fillers) {
    if (Trees.isRoot(node)) {
      return;
    }

    // filter only paged row nodes
    if (ctx.postindex() <= _nodeStart 
        || _isLimited && ctx.index() >= _nodeEnd) {
      return;
    }
    boolean isTerminal = _open ? node.isLeaf() : Trees.isTerminal(node);
    int dispDepth = node.getDepth() - 1;
    int index = ctx.index() - _nodeStart;
    // index of the first sub-total of this node, relative to the page start
    int calStart = index + ctx.nodesize();
    if (isTerminal || calStart > 0) {
      // terminal nodes are always included; a non-terminal node only when
      // its sub-totals reach into the page
      int noderi = Math.max(index, 0);
      for (Filler f : fillers) {
        f.forNode(node, ctx, noderi, dispDepth);
      }
    }
    
    if (!isTerminal) {
      // Sub-totals before the page are skipped. For example, calStart -2 with calsize 3 fills only
      // i 2, at node index 0.
      int iStart = Math.max(-calStart, 0);
      // _nodeLimit - calStart stops sub-totals at the page end.
      int iLimit = _isLimited ?
          Math.min(ctx.calsize(), _nodeLimit - calStart) :
          ctx.calsize();
      // the loop does not always start at the first calculator, so the
      // calculator index is passed separately from the node index
      for (int i = iStart; i < iLimit; ++i) {
        for (Filler f : fillers) {
          f.forSubtotals(node, ctx, calStart + i, dispDepth, i);
        }
      }
    }
  }
  
  /**
   * Each filler gets init first, then forNode and forSubtotals, then afterFill.
   */
  public static interface Filler {
    void init(HeaderTraverser context, PagingInfo info);
    void forNode(PivotHeaderNode node, TreeTravCtx ctx, int nodeIndex, int dispDepth);
    void forSubtotals(PivotHeaderNode node, TreeTravCtx ctx, int nodeIndex, int dispDepth, int calIndex);
    void afterFill();
  }
}
