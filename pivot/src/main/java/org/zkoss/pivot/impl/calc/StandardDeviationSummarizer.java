package org.zkoss.pivot.impl.calc;

/**
 * Calculates the standard deviation of a sample of numeric values.
 */
public class StandardDeviationSummarizer implements Summarizer<VarianceContext> {

	/* Gets the result of the given context {@link Context}.
	 * @param context the VarianceContext
	 * @return the sample standard deviation
	 */
	public Number getResult(VarianceContext context) {
		final Double var = context.getVar();
		// Square root of the sample variance. Null with fewer than two numbers.
		return var == null ? null: Math.sqrt(var);
	}
}
