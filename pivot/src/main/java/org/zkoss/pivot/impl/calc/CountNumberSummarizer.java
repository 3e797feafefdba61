package org.zkoss.pivot.impl.calc;

// A summarizer that only counts the number of numbers.
public class CountNumberSummarizer implements Summarizer<SumCountContext> {

	/* Gets the result of the given context {@link Context}.
	 * @param context the SumCountContext
	 * @return the count of numbers
	 */
	public Number getResult(SumCountContext context) {
		// Only Number items are counted. Nulls and non-numeric items are excluded.
		return context.getNumberCount();
	}
}
