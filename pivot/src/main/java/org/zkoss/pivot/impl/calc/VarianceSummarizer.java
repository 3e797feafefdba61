package org.zkoss.pivot.impl.calc;

/**
 * Calculates the variance of a sample of numeric values.
 */
public class VarianceSummarizer implements Summarizer<VarianceContext> {

	/* Gets the result of the given context.
	 * @param context the VarianceContext
	 * @return the sample variance
	 */
	public Number getResult(VarianceContext context) {
		// Null with fewer than two numbers.
		return context.getVar();
	}
}
