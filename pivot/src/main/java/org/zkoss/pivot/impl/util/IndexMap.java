/*
 * Gives each distinct item a stable index by order of first insertion; a duplicate put returns its
 * existing index, and getList shows items in index order, read-only.
 */
package org.zkoss.pivot.impl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexMap<T> {
  private Map<T, Integer> _map = new HashMap<T, Integer>();
  private List<T> _list = new ArrayList<T>();
  
  public int put(T item) {
    if (_map.containsKey(item)) {
      return _map.get(item);
    }
    int index = _list.size();
    _list.add(item);
    _map.put(item, index);
    return index;
  }
  
  public List<T> getList() {
    return Collections.unmodifiableList(_list);
  }
}
