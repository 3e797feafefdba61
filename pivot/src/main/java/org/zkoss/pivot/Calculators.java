/*
 * Holds the shared pivot aggregators: sum, count, max, min and average. Sum, max and min reuse the
 * numeric fold in NumericBinaryCalculator and supply only the pairwise step, which chooses int,
 * long or double arithmetic from the getBound ranks of both operands. Count and average work on
 * the whole collection, and average takes its total from SUM.
 */
package org.zkoss.pivot;

import java.util.Collection;
import java.util.List;

import org.zkoss.pivot.impl.AbstractCalculator;
import org.zkoss.pivot.impl.NumericBinaryCalculator;
import org.zkoss.pivot.impl.util.Calculations;

public class Calculators {
	public static final NumericBinaryCalculator SUM = new NumericBinaryCalculator("sum") {
		protected Number compute(Number left, Number right) {
			final int leftBound = getBound(left), rightBound = getBound(right);

			// The wider rank of the two operands wins. For example, Integer 3 plus Long 5 gives
			// long 8, and Integer 3 plus Double 0.5 gives 3.5.
			if (leftBound <= BOUND_INTEGER && rightBound <= BOUND_INTEGER)
				return left.intValue() + right.intValue();
			else if (leftBound <= BOUND_LONG && rightBound <= BOUND_LONG)
				return left.longValue() + right.longValue();
			else
				return left.doubleValue() + right.doubleValue();
		};

		// An empty or non-numeric collection sums to 0, while max and min keep the inherited null.
		protected Number getZero() {
			return 0;
		}
	};
	public static final Calculator COUNT = new AbstractCalculator("count") {
		public Number calculate(Collection<Object> values) {
			values = Calculations.getNonNullValues(values);
			if (values == null)
				return null;

			final int size = values.size();
			// When no non-null values remain, the count is null rather than 0.
			return size == 0 ? null : size;
		}
	};
	public static final Calculator MAX = new NumericBinaryCalculator("max") {
		protected Number compute(Number left, Number right) {
			final int leftBound = getBound(left), rightBound = getBound(right);

			if (leftBound <= BOUND_INTEGER && rightBound <= BOUND_INTEGER)
				return Math.max(left.intValue(), right.intValue());
			else if (leftBound <= BOUND_LONG && rightBound <= BOUND_LONG)
				return Math.max(left.longValue(), right.longValue());
			else
				return Math.max(left.doubleValue(), right.doubleValue());
		};
	};
	public static final Calculator MIN = new NumericBinaryCalculator("min") {
		protected Number compute(Number left, Number right) {
			final int leftBound = getBound(left), rightBound = getBound(right);

			if (leftBound <= BOUND_INTEGER && rightBound <= BOUND_INTEGER)
				return Math.min(left.intValue(), right.intValue());
			else if (leftBound <= BOUND_LONG && rightBound <= BOUND_LONG)
				return Math.min(left.longValue(), right.longValue());
			else
				return Math.min(left.doubleValue(), right.doubleValue());
		};
	};
	public static final Calculator AVERAGE = new AbstractCalculator("average") {
		public Number calculate(Collection<Object> values) {
			final List<Number> numbers = Calculations.getNumericValues(values, false);
			if (numbers == null)
				return null;

			final int size = numbers.size();
			if (size == 0)
				return null;

			// SUM filters values through the same numeric call, so it totals exactly the numbers
			// counted in size. For example, 1, 2 and 4 sum to int 7, which gives 7.0 / 3.
			final Number sum = SUM.calculate(values);
			return sum.doubleValue() / size;
		}
	};

	// Ranks a number by the narrowest primitive type that can hold it without loss
	private static int getBound(Number number) {
		// Float, BigDecimal and any other Number fall to the double rank.
		if (number instanceof Byte || number instanceof Short || number instanceof Integer)
			return BOUND_INTEGER;
		else if (number instanceof Long)
			return BOUND_LONG;
		else
			return BOUND_DOUBLE;
	}

	/**
	 * These ranks must stay in ascending order, because compute tests both operands with <=
	 * against them.
	 */
	private static final int BOUND_INTEGER = 0, BOUND_LONG = 1, BOUND_DOUBLE = 2;
}
