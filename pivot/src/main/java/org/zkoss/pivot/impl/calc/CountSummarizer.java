package org.zkoss.pivot.impl.calc;

/**
 * A summarizer that counts the number of items, including non-numeric values.
 */
public class CountSummarizer implements Summarizer<SumCountContext> {

	/* Gets the result of the given context {@link Context}.
	 * @param context the SumCountContext
	 * @return the total count of items
	 */
	public Number getResult(SumCountContext context) {
		// Counts every non-null item, numeric or not. Nulls are never counted.
		return context.getCount();
	}
}
