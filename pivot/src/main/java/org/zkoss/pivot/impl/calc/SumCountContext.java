/*
 * Sums the numeric items and counts both all non-null items and the numeric ones, which
 * summarizers use for sum, count and average.
 */
package org.zkoss.pivot.impl.calc;

/**
 * A context that keeps track of the sum of a list of numeric values and the count of the list.
 */
public class SumCountContext implements Context<SumCountContext> {
	/**
	 * Starts untyped, so getSum returns null until a number is added.
	 */
	protected Numbers.MixedTypedNumber _sum = new Numbers.MixedTypedNumber() {
		protected int operateInt(int operand1, int operand2) {
			return operand1 + operand2;
		}
		protected long operateLong(long operand1, long operand2) {
			return operand1 + operand2;
		}
		protected double operateDouble(double operand1, double operand2) {
			return operand1 + operand2;
		}
	};
	protected int _numCount = 0;
	protected int _count = 0;

	@Override
	public void add(Object item) {
		if (item == null) return;
		// Non-numbers still count here, so getCount can exceed getNumberCount; e.g. adding "a", 2
		// and 3.5 gives counts 3 and 2 and a sum of 5.5 as a Double.
		++_count;
		if (item instanceof Number) {
			++_numCount;
			_sum.operate((Number)item);
		}
	}
	
	@Override
	public void merge(SumCountContext ctx) {
		_count += ctx._count;
		_numCount += ctx._numCount;
		_sum.operate(ctx._sum);
	}

	public int getCount() {
		return _count;
	}
	public int getNumberCount() {
		return _numCount;
	}	
	public Number getSum() {
		return _sum.getValue();
	}

	public static final ContextFactory<SumCountContext> FACTORY = 
		new ContextFactory<SumCountContext>() {
		public SumCountContext create() {
			return new SumCountContext();
		}
	};
}
