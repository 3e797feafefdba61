package org.zkoss.pivot.impl.calc;

/**
 * Calculates the minimum of a list of values. Non-numeric values are ignored.
 */
public class MinSummarizer implements Summarizer<MinMaxContext> {

	/* Calculates the minimum of a list of values. 
	 * @param context the MinMaxContext
	 * @return the minimum value
	 */
	public Number getResult(MinMaxContext context) {
		// Null when no number was added.
		return context.getMin();
	}
}
