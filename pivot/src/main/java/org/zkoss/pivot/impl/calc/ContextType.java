package org.zkoss.pivot.impl.calc;

/**
 * Provides type information of a {@link Context}.
 */
public interface ContextType<C extends Context<C>>{

	/**
	 * A factory method to create a fresh {@link Context} instance.
	 */
	public C create();
}
