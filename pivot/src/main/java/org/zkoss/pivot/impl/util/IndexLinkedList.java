/*
 * Keeps elements in insertion order and also maps each key to its element; re-adding a key
 * replaces the mapping but keeps the old element.
 */
package org.zkoss.pivot.impl.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class IndexLinkedList<K, T> extends LinkedList<T> {
  private static final long serialVersionUID = 1L;
  private final Map<K, T> _map = new HashMap<K, T>();
  
  public T query(K key) {
    return _map.get(key);
  }
  
  public void add(K key, T element) {
    _map.put(key, element);
    add(element);
  }
}
