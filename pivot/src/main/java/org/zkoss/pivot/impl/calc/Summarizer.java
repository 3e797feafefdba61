package org.zkoss.pivot.impl.calc;

/**
 * A summarizer that gathers information (by using a context) 
 * from a list of values.
 * @see ContextualCalculator
 */

public interface Summarizer<C extends Context<C>> {
	
	/** Gets the result of the given context.
	 */
	public Number getResult(C context);
}
