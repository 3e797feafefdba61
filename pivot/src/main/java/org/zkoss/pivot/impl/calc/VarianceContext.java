package org.zkoss.pivot.impl.calc;

/**
 * A context that keeps track of the sum of the squared, and the sum of the list, 
 * and the count of the list.
 */
public class VarianceContext implements Context<VarianceContext> {
	/**
	 * Variance is derived from these sums as (sqsum - sum*sum/n) / (n-1). For example, 1, 2, 3
	 * give 14, 6 and 3, so the sample variance is 1 and the population variance is 2/3.
	 */
	protected double _sqsum = 0;
	protected double _sum = 0;
	protected int _ncount = 0;

	@Override
	public void add(Object item) {
		if (item == null || !(item instanceof Number)) return;
		// Every numeric type, including Long, is converted to double here.
		final double n = ((Number)item).doubleValue();
		_sqsum += n * n;
		_sum += n;
		++_ncount;
	}

	@Override
	public void merge(VarianceContext ctx) {
		// Plain field addition, so merged results match adding all items to one context.
		_sqsum += ctx._sqsum;
		_sum += ctx._sum;
		_ncount += ctx._ncount;
	}

	/** Returns the sum of the squared values of the numbers.
	 */
	public double getSumOfSquare() {
		return _sqsum;
	}
	/** Returns the sum of the values of the numbers.
	 */
	public double getSum() {
		return _sum;
	}
	/** Returns the count of the numbers.
	 * <p>Note: "numbers" means the number of valid numbers; i.e., it excludes nulls and non-numbers.
	 */
	public int getNumberCount() {
		return _ncount;
	}
	/** Returns the sample variance, or null if the count of numbers is less than 2.
	 */
	public Double getVar() {
		// Case 0 or 1: undefined (null), Case 2+: valid.
		return _ncount < 2 ? null : Double.valueOf((_sqsum - _sum * _sum / _ncount) / (_ncount - 1));
	}
	/** Returns the population variance, or null if the count of numbers is 0.
	 */
	public Double getVarP() {
		// Case 0: undefined (null), Case 1+: valid.
		return _ncount == 0 ? null : Double.valueOf((_sqsum - _sum * _sum / _ncount) / _ncount);
	}

	public static final ContextFactory<VarianceContext> FACTORY = 
		new ContextFactory<VarianceContext>() {
		public VarianceContext create() {
			return new VarianceContext();
		}
	};
}
