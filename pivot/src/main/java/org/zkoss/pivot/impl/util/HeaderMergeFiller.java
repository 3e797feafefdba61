package org.zkoss.pivot.impl.util;

import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.util.Trees.TreeTravCtx;

/**
 * Records one span per displayed node and display depth: a positive count of covered nodes, -1 for
 * a closed node, -2 for a sub-total cell.
 */
public class HeaderMergeFiller extends AbstractFiller {
  private int[][] _merges;
  private int[] _hasCutoffs;

  @Override
  public void init(HeaderTraverser context, PagingInfo pgInfo) {
    super.init(context, pgInfo);
    int depth = context.getDepth();
    _merges = new int[context.getRealSize()][depth];
    _hasCutoffs = new int[depth];
  }

  public int[][] getSpans() {
    return _merges;
  }

  public int[] getIconCutoffs() {
    return _hasCutoffs;
  }
  
  @Override
  public void forNode(PivotHeaderNode node, TreeTravCtx ctx, int nodeIndex, int dispDepth) {
    _merges[nodeIndex][dispDepth] = getSpan(node, ctx, nodeIndex);
  }
  
  @Override
  public void forSubtotals(PivotHeaderNode node, TreeTravCtx ctx,
      int nodeIndex, int dispDepth, int calIndex) {
    // -2 marks sub-total cells so they stay distinct from the -1 of closed nodes.
    _merges[nodeIndex][dispDepth] = -2;
  }
  
  private int getSpan(PivotHeaderNode node, TreeTravCtx ctx, int nodeIndex) {
    if (node.isLeaf()) {
      // a leaf header's column or row span is always 1
      return 1;
    } else if (!node.isOpen()) {
      // a closed node hides its children
      return -1;
    } else {
      // start from the number of children
      int span = ctx.nodesize();
      // Only the first node on the page can start before it. For example, nodeStart 5 with
      // ctx.index() 3 cuts 2 off a span of 4.
      if (nodeIndex == 0) {
        // if this node is the first node, check if there's a cutoff before
        int cutoff = _pgInfo.getNodeStart() - ctx.index();
        if (cutoff > 0) {
          span -= cutoff;
          // getDepth() - 1 is the same index as dispDepth in forNode.
          _hasCutoffs[node.getDepth() - 1] = 1;
        }
      }
      if (_pgInfo.isLimited()) {
        // limited, subtract the part of the span beyond the page end
        span -= Math.max(ctx.index() + ctx.nodesize() - _pgInfo.getNodeEnd(), 0);
      }
      return span;
    }
  }
}
