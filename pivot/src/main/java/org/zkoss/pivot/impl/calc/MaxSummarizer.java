package org.zkoss.pivot.impl.calc;

/**
 * Calculates the maximum of a list of values. Non-numeric values are ignored.
 */
public class MaxSummarizer implements Summarizer<MinMaxContext> {

	/* Calculates the maximum of a list of values.
	  * @param context the MinMaxContext
	 * @return the maximum value
	 */
	public Number getResult(MinMaxContext context) {
		// Null when no number was added, because the type then stays NULL.
		return context.getMax();
	}
}
