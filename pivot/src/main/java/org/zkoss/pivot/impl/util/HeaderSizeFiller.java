package org.zkoss.pivot.impl.util;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderContext;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.util.Trees;
import org.zkoss.pivot.util.Trees.TreeTravCtx;

/**
 * <dl>
 * <dt>Responsible for:</dt>
 * <dd>The resultant array's length is {@code [display offset] + [paged data size] + [data field count]}</dd>
 * <dd>Fill into resultant sizes array, on {@link #forNode} for terminal nodes and on {@link #forSubtotals}</dd>
 * <dd>If there are multiple data fields, fill the resultant array for all data fields in one single {@link #forNode} or {@link #forSubtotals} call</dd>
 * <dd>Send this filler to one single {@link HeaderTraverser}; meaning one filler handles only one header tree</dd>
 * </dl>
 * @see HeaderSizeInfo
 */
public abstract class HeaderSizeFiller extends AbstractFiller {
  private final boolean _hasDF;
  private final int _dispOffset;
  private final PivotField[] _dfs;
  private final int _dfsz;
  private final PivotHeaderTree _tree;
  private int[] _sizes;

  public HeaderSizeFiller(PivotField[] dataFields, boolean hasDataFields, int headerDispOffset,
      PivotHeaderTree tree) {
    _dfs = dataFields;
    _hasDF = hasDataFields && dataFields.length > 0;
    _dispOffset = headerDispOffset;
    // Without data fields, on this side or at all, each node takes exactly one slot.
    _dfsz = _hasDF ? dataFields.length : 1;
    _tree = tree;
  }

  @Override
  public void init(HeaderTraverser context, PagingInfo pgInfo) {
    super.init(context, pgInfo);
    // compute the paged size in order to allocate the array
    int rsize = context.getRealSize() * _dfsz - pgInfo.getCutoffStart();
    if (pgInfo.isLimited()) {
      rsize = Math.min(rsize, pgInfo.getLimit());
    }

    // length of the sizes array
    // [display offset] + [paged size] + [data fields]
    int len = _dispOffset + rsize + _dfsz;
    _sizes = new int[len];
    for (int i = 0; i < _dispOffset; ++i) {
      // row/column fields
      _sizes[i] = getRenderSize(new PivotHeaderContext(i - _dispOffset), getOffsetField(i));
    }
    for (int i = 0; i < _dfsz; ++i) {
      // when hasDataFields, the size is meant to be for header cells
      // when not, the size is for the grand total terminal node
      int ri = len - _dfsz + i;
      int dispIndex = ri - _dispOffset;
      PivotHeaderContext phc = new PivotHeaderContext(
          _tree.getRoot(),
          null,
          dispIndex);
      _sizes[ri] = getRenderSize(phc, _hasDF ? _dfs[i] : null);
    }
  }
  
  public int[] getSizes() {
    return _sizes;
  }
  
  @Override
  public void forNode(PivotHeaderNode node, TreeTravCtx ctx, int nodeIndex, int dispDepth) {
    // Non-terminal nodes get sizes only through forSubtotals.
    if (!Trees.isTerminal(node)) {
      return;
    }

    fill(node, ctx, nodeIndex, dispDepth, -1);
  }
  
  @Override
  public void forSubtotals(PivotHeaderNode node, TreeTravCtx ctx,
      int nodeIndex, int dispDepth, int calIndex) {
    
    fill(node, ctx, nodeIndex, dispDepth, calIndex);
  }

  /**
   * Returns the render size of a header.
   * 
   * @param headerCtx
   *          the header render context
   * @param dataField
   *          the field of the header
   * @return the render size
   */
  protected abstract int getRenderSize(PivotHeaderContext headerCtx, PivotField dataField);

  protected abstract PivotField getOffsetField(int offsetIndex);

  private void fill(PivotHeaderNode node, TreeTravCtx ctx,
      int nodeIndex, int dispDepth, int calIndex) {
    // construct size array
    int ni = nodeIndex * _dfsz - _pgInfo.getCutoffStart();
    int iStart = nodeIndex == 0 ? _pgInfo.getCutoffStart() : 0;
    // Stops at the page limit. For example, limit 5 with ni 4 leaves only i 0 for 2 data fields.
    int iLimit = _pgInfo.isLimited() ?
        Math.min(_dfsz, _pgInfo.getLimit() - ni) : 
        _dfsz;
    for (int i = iStart; i < iLimit; ++i) {
      int dispIndex = ni + i;
      Calculator cal = calIndex < 0 ? null : Trees.getCalculator(node, calIndex);
      PivotHeaderContext phc = new PivotHeaderContext(
          node, cal, dispIndex);
      _sizes[_dispOffset + dispIndex] =
          getRenderSize(phc, _hasDF ? _dfs[i] : node.getField());
    }
  }
}
