/*
 * Reduces a collection to one number by folding its numeric values left to right through the
 * subclass's pairwise compute step.
 */
package org.zkoss.pivot.impl;

import java.util.Collection;
import java.util.List;

import org.zkoss.pivot.impl.util.Calculations;

public abstract class NumericBinaryCalculator extends AbstractCalculator {
	public NumericBinaryCalculator(String name) {
		super(name);
	}

	public Number calculate(Collection<Object> values) {
		final List<Number> numbers = Calculations.getNumericValues(values, false);
		// With no numbers the result is getZero, which is null unless a subclass overrides it. A
		// single number is returned unchanged.
		if (numbers == null || numbers.isEmpty())
			return getZero();

		Number result = numbers.get(0);
		for (int i = 1; i < numbers.size(); i++) {
			result = compute(result, numbers.get(i));
		}
		return result;
	}

	protected abstract Number compute(Number left, Number right);

	protected Number getZero() {
		return null;
	}
}
