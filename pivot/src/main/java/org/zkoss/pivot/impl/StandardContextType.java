/*
 * Each constant wraps a context factory, and create() returns a new context made by that factory.
 * The static create(int) picks the constant by ordinal, the same index CalculatorContextSignature
 * uses for its standard-requirement flags.
 */
package org.zkoss.pivot.impl;

import org.zkoss.pivot.impl.calc.Context;
import org.zkoss.pivot.impl.calc.ContextFactory;
import org.zkoss.pivot.impl.calc.ContextType;
import org.zkoss.pivot.impl.calc.MinMaxContext;
import org.zkoss.pivot.impl.calc.ProductContext;
import org.zkoss.pivot.impl.calc.SumCountContext;
import org.zkoss.pivot.impl.calc.VarianceContext;

/**
 * The enumeration of standard context types.
 */
public enum StandardContextType implements ContextType {
	SUM_COUNT(SumCountContext.FACTORY),
	MIN_MAX(MinMaxContext.FACTORY),
	PRODUCT(ProductContext.FACTORY),
	VARIANCE(VarianceContext.FACTORY);

	private final ContextFactory<?> _factory;

	private StandardContextType(ContextFactory<?> factory) {
		this._factory = factory;
	}

	@Override
	public Context create() {
		return this._factory.create();
	}

	/**
	 * Utility method to create context.
	 */
	public static Context<?> create(int ordinal) {
		// An ordinal outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return values()[ordinal].create();
	}
}
