package org.zkoss.pivot.impl.calc;

/**
 * Calculates the sum of a list of values. Non-numeric values are ignored.
 */
public class SumSummarizer implements Summarizer<SumCountContext> {

	/* Calculates the sum of a list of values.
	 * @param context the SumCountContext
	 * @return the sum of numeric values
	 */
	public Number getResult(SumCountContext context) {
		// Null when no number was added, even if non-numeric items were.
		return context.getSum();
	}
}
