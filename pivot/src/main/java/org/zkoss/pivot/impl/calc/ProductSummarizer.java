package org.zkoss.pivot.impl.calc;

/**
 * Calculates the product of a list of numeric values.
 */
public class ProductSummarizer implements Summarizer<ProductContext> {

	/* Gets the result of the given context {@link Context}.
	 * @param context the ProductContext
	 * @return the product result
	 */
	public Number getResult(ProductContext context) {
		// Null when no number was added.
		return context.getProduct();
	}
}
