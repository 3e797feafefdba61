package org.zkoss.pivot.impl.util;

/**
 * <dl>
 * <dt>Responsible for:</dt>
 * <dd>Hold some paging information: start, end (exclusive) and limit</dd>
 * <dd>Hold useful information that could be computed earlier before actual filling: nodeStart, nodeEnd (exclusive), nodeLimit and start and end cutoff offsets</dd>
 * <dd>Must know data index start and limit, and total data size first</dd>
 * </dl>
 **/
public class PagingInfo {
  private final int _start;
  private final int _limit;
  private final int _end;
  private final int _dataSize;
  private final boolean _isLimited;
  private final int _nodeStart;
  private final int _nodeLimit;
  private final int _nodeEnd;
  private final int _cutoffStart;
  private final int _cutoffEnd;
  
  /**
   * Initializes the paging setting. It's not limited.
   * 
   * @param dataSize
   *          the size of data
   */
  public PagingInfo(int dataSize) {
    this(0, -1, dataSize);
  }

  /**
   * Initializes the paging setting.
   * 
   * @param start
   *          the data index start, it cannot be negative
   * @param limit
   *          the limit of data, a negative number means unlimited
   * @param dataSize
   *          the size of data
   */
  public PagingInfo(int start, int limit, int dataSize) {
    if (start < 0) {
      throw new IllegalArgumentException("start index cannot be less than 0.");
    } else if (dataSize < 0) {
      throw new IllegalArgumentException("data size must not be negative.");
    }
    
    _isLimited = limit >= 0;
    _start = start;
    _dataSize = dataSize;
    // Zero is treated as 1 only for the node arithmetic; getDataSize still returns 0.
    if (dataSize <= 0) {
      // when data field size is zero
      dataSize = 1;
    }
    // For example, dataSize 3 and start 7 give nodeStart 2 and cutoffStart 1.
    _nodeStart = start / dataSize;
    _cutoffStart = start % dataSize;
    if (_isLimited) {
      _limit = limit;
      _end = start + limit;
      // For example, start 7 with limit 4 gives end 11, nodeEnd 4, nodeLimit 2 and cutoffEnd 1.
      // With limit 5, end 12 gives cutoffEnd 0.
      _nodeEnd = (_end - 1) / dataSize + 1;
      _nodeLimit = _nodeEnd - _nodeStart;
      // the 2nd modulo is to handle when this is 0
      _cutoffEnd = (dataSize - _end % dataSize) % dataSize;
    } else {
      // Unlimited paging uses -1 in these fields, so check isLimited before using them.
      _nodeEnd = -1;
      _nodeLimit = -1;
      _end = -1;
      _limit = -1;
      _cutoffEnd = 0;
    }
  }
  
  public int getDataSize() {
    return _dataSize;
  }
  
  public int getStart() {
    return _start;
  }
  
  public int getLimit() {
    return _limit;
  }
  
  public int getEnd() {
    return _end;
  }
  
  public boolean isLimited() {
    return _isLimited;
  }
  
  public int getNodeStart() {
    return _nodeStart;
  }
  
  public int getNodeLimit() {
    return _nodeLimit;
  }
  
  public int getNodeEnd() {
    return _nodeEnd;
  }
  
  /**
   * @return the offset of the start data index within the first node
   */
  public int getCutoffStart() {
    return _cutoffStart;
  }

  /**
   * Gets the naive cutoff offset in the end: does not consider the node:data
   * ratio.
   * <br/>Please use {@link #getRealCutoffEnd} if any sub-total or more is
   * involved.
   * 
   * @return the naive cutoff offset at the end
   */
  public int getNaiveCutoffEnd() {
    return _cutoffEnd;
  }

  /**
   * Returns the real cutoff at the end when the node:data ratio is involved.
   * 
   * @param realNodeSize
   *          the real size of nodes, usually {@link HeaderTraverser#getRealSize()}
   * @return the real cutoff at the end which is at least <b>0</b>
   */
  public int getRealCutoffEnd(int realNodeSize) {
    // For example, 2 nodes with dataSize 3, limit 4 and cutoffStart 1 give 1. The unadjusted
    // _dataSize is used here.
    return Math.max(realNodeSize * _dataSize - _limit - _cutoffStart, 0);
  }
  
  /**
   * Computes the size after paging.
   * 
   * @param size
   *          size of data
   * @return the size of data after paging
   */
  public int getPagedSize(int size) {
    // For example, size 10 with cutoffStart 1 and limit 4 gives 4, or 9 when unlimited.
    size -= getCutoffStart();
    return isLimited() ? Math.min(size, getLimit()) : size;
  }
}
