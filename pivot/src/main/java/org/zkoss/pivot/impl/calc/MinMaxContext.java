/*
 * Keeps the largest and smallest numeric item seen, ignoring nulls and non-numbers. add feeds each
 * Number to both trackers, and merge folds in another context's trackers so partial results can be
 * combined. Both report null until a number arrives.
 */
package org.zkoss.pivot.impl.calc;

/**
 * A context that keeps track of both minimum and maximum values.
 */
public class MinMaxContext implements Context<MinMaxContext> {
	/**
	 * Starts untyped with each slot at its type's lowest value, so the first number always wins
	 * Math.max; e.g. adding 3 then 7L widens the int 3 into the long slot and getMax returns 7 as
	 * a Long.
	 */
	protected Numbers.MixedTypedNumber _max = new Numbers.MixedTypedNumber(Numbers.NULL,
		Integer.MIN_VALUE, Long.MIN_VALUE, Double.NEGATIVE_INFINITY) {
		protected int operateInt(int operand1, int operand2) {
			return Math.max(operand1, operand2);
		}
		protected long operateLong(long operand1, long operand2) {
			return Math.max(operand1, operand2);
		}
		protected double operateDouble(double operand1, double operand2) {
			return Math.max(operand1, operand2);
		}
	};
	protected Numbers.MixedTypedNumber _min = new Numbers.MixedTypedNumber(Numbers.NULL,
			Integer.MAX_VALUE, Long.MAX_VALUE, Double.POSITIVE_INFINITY) {
			protected int operateInt(int operand1, int operand2) {
				return Math.min(operand1, operand2);
			}
			protected long operateLong(long operand1, long operand2) {
				return Math.min(operand1, operand2);
			}
			protected double operateDouble(double operand1, double operand2) {
				return Math.min(operand1, operand2);
			}
		};
	
	@Override
	public void add(Object item) {
		if (item == null || !(item instanceof Number)) return;
		Number n = (Number)item;
		_max.operate(n);
		_min.operate(n);
	}
	
	@Override
	public void merge(MinMaxContext ctx) {
		_max.operate(ctx._max);
		_min.operate(ctx._min);
	}

	public Number getMax() {
		return _max.getValue();
	}
	public Number getMin() {
		return _min.getValue();
	}

	public static final ContextFactory<MinMaxContext> FACTORY = 
		new ContextFactory<MinMaxContext>() {
		public MinMaxContext create() {
			return new MinMaxContext();
		}
	};
}
