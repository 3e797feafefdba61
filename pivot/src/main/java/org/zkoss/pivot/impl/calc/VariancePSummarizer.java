package org.zkoss.pivot.impl.calc;

/**
 * Calculates the variance of a population of numeric values.
 */
public class VariancePSummarizer implements Summarizer<VarianceContext> {

	/* Gets the result of the given context.
	 * @param context the VarianceContext
	 * @return the population variance
	 */
	public Number getResult(VarianceContext context) {
		// Null when no numbers were added. A single number gives exactly 0.
		return context.getVarP();
	}
}
