package org.zkoss.pivot.impl.calc;

/**
 * Calculates the standard deviation of a population of numeric values.
 */
public class StandardDeviationPSummarizer implements Summarizer<VarianceContext> {

	/* Gets the result of the given context {@link Context}.
	 * @param context the VarianceContext
	 * @return the population standard deviation
	 */
	public Number getResult(VarianceContext context) {
		final Double var = context.getVarP();
		// Square root of the population variance. Null when no numbers were added.
		return var == null ? null: Math.sqrt(var);
	}
}
