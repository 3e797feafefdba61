package org.zkoss.pivot.impl.calc;

/**
 * Calculates the average of a list of numeric values. Non-numeric values are ignored.
 */
public class AverageSummarizer implements Summarizer<SumCountContext> {

	/* Calculates the average of a list of numeric values.
	 * @param context the SumCountContext
	 * @return the result
	 */
	public Number getResult(SumCountContext context) {
		int ncount = context.getNumberCount();
		// No numeric items gives null. Sum 12 over 4 yields Integer 3, and sum 10 over 4 yields
		// 2.5.
		return ncount == 0 ? null : Numbers.divide(context.getSum(), ncount);
	}
}
