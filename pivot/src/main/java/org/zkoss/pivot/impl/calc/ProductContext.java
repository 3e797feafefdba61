/*
 * Multiplies together the numeric items added, skipping nulls and non-numbers, and combines
 * partial products on merge.
 */
package org.zkoss.pivot.impl.calc;

/**
 * A context that keeps track of product of a list of numeric values.
 */
public class ProductContext implements Context<ProductContext> {
	/**
	 * Starts untyped with every slot at 1, so the first number multiplies the identity; getProduct
	 * returns null until one arrives, and merging an empty context leaves the product as it is.
	 */
	protected Numbers.MixedTypedNumber _product = new Numbers.MixedTypedNumber(1) {
		protected double operateDouble(double operand1, double operand2) {
			return operand1 * operand2;
		}
		protected int operateInt(int operand1, int operand2) {
			return operand1 * operand2;
		}
		protected long operateLong(long operand1, long operand2) {
			return operand1 * operand2;
		}
	};

	@Override
	public void add(Object item) {
		if (item != null && item instanceof Number)
			_product.operate((Number)item);
	}
	
	@Override
	public void merge(ProductContext ctx) {
		_product.operate(ctx._product);
	}

	public Number getProduct() {
		return _product.getValue();
	}

	public static final ContextFactory<ProductContext> FACTORY =
		new ContextFactory<ProductContext>() {
			public ProductContext create() {
				return new ProductContext();
			}
	};
}
