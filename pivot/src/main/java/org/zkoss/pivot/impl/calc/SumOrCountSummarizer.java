package org.zkoss.pivot.impl.calc;

// A summarizer that returns the sum of numbers if there are only numbers in the list;
// otherwise the total count of list.
public class SumOrCountSummarizer implements Summarizer<SumCountContext> {

	/* Gets the result of the given context {@link Context}.
	 * @param context the SumCountContext
	 * @return the sum of numbers or the total count of list
	 */
	public Number getResult(SumCountContext context) {
		final int count = context.getCount();
		// Items 2 and 3 give 5, while 2, 3 and "x" give 3. An empty context returns the null sum.
		return count == context.getNumberCount() ?
			context.getSum(): count;
	}
}
