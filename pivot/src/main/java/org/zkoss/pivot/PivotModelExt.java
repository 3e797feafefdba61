package org.zkoss.pivot;

import java.util.Comparator;

/**
 * An extension of {@link PivotModel} which allows changing field settings.
 * 
 */
public interface PivotModelExt extends PivotModel{
	
	/**
	 * Set one pivot field use type
	 */
	public void setFieldType(PivotField field, PivotField.Type type);
	
	/**
	 * Set one pivot field use type at the given index
	 */
	public void setFieldType(PivotField field, PivotField.Type type, int index);
	
	/**
	 * Return all suppored calculators by this pivotModel.
	 */
	public Calculator[] getSupportedCalculators();
	
	/**
	 * Set one pivot field summary calculator.
	 */
	public void setFieldSummary(PivotField field, Calculator cal);
	
	/**
	 * Set one pivot field subtotal calculators.
	 */
	public void setFieldSubtotals(PivotField field, Calculator[] cals);

	/**
	 * To control sort order
	 */
	public static interface SortCtrl {
		
		/**
		 * Ascending is true if you want ascending order
		 */
		public void setFieldKeyOrder(PivotField field, boolean ascending);
		
		/**
		 * Set comparator to sort keys of a given field
		 */
		public void setFieldKeyComparator(PivotField field, Comparator<Object> orderByCustomComparator);
	}
}
