package org.zkoss.pivot;

/**
 * A group handler.
 */
public interface GroupHandler {
	/**
	 * Returns a valid group key from the given key, {@code null} if the key
	 * doesn't belong to any group.
	 * @param key the key to be checking.
	 * @return the valid group key, {@code null} if the key doesn't belong to any group.
	 */
	public Object getGroup(Object key);
}
