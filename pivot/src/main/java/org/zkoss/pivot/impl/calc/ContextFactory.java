package org.zkoss.pivot.impl.calc;

/**
 * Creates a fresh {@link Context} instance based on the type of the data needs to be summarized.
 */
public interface ContextFactory<C extends Context<C>> {
	/** Creates a fresh {@link Context} instance based on the type of the data needs to be summarized.
	 */
	public Context<C> create();
}
