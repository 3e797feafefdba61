package org.zkoss.pivot;

/**
 * The interface for calculators.
 * A calculator performs numeric operation for pivot data fields.
 * There are two kinds of calculators:
 *              
 * <ol>
 *  <li>Summary Calculators: The summary caculator use all values of one pivot data field.</li>
 *  <li>Subtotal calculators: The subtotal caculator use selected values in the field grouped by its pivot data row/column field.</li>
 * </ol>
 *
 */
public interface Calculator {
	
	/**
	 * Returns the display label of this calculator.
	 */
	public String getLabel();
	
	/**
	 * Returns the label key of this calculator.
	 */
	public String getLabelKey();
}
