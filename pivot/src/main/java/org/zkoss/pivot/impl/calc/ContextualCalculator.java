package org.zkoss.pivot.impl.calc;

import org.zkoss.pivot.Calculator;

/**
 * An extended {@link Calculator} interface that supports managed context.
 */
public interface ContextualCalculator<C extends Context<C>> extends Calculator {

	/**
	 * Gets the result of the given context {@link Context}.
	 */
	public Number getResult(C ctx);

	/**
	 * Gets the context type of this calculator.
	 */
	public ContextType<C> getContextType();
}
