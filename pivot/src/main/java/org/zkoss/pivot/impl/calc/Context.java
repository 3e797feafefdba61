package org.zkoss.pivot.impl.calc;

/**
 * An accumulating data structure for data summarizations.
 *
 */
public interface Context<C extends Context<C>> {
	/** Adds or accumulates the given object to this context.
	 */
	public void add(Object item);
	/** Merges (sub-)context into this context.
	 */
	public void merge(C ctx);
}
