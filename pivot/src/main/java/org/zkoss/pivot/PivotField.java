package org.zkoss.pivot;

import org.zkoss.pivot.event.FieldDataListener;

/**
* A pivot field represents field which holds data for analyzing. 
*
* <p>The values are accessed through the {@link PivotModel}.
* <p>
* The pivot fields have settings which decide the data usage.<br>
*    The <code>Type</code> decides the field function.<br>
*    Calculators are for performing summary and subtotals.<br>
* 
*/
public interface PivotField {

	/**
	 * Returns the title of the field.
	 */
	public String getTitle();

	/**
	 * Return the use type of this field.
	 */
	public Type getType();

	/**
	 * Get field name specified by {@link PivotModel}.
	 */
	public String getFieldName();

	/**
	 * Returns the group handler, which handles grouping to the field data. 
	 */
	public GroupHandler getGroupHandler();

	/**
	 * Add a listener which listens on the field data events.
	 */
	public void addFieldDataListener(FieldDataListener listener);

	/**
	 * Remove a listener which listens on the field data events
	 * previously added by {@link #addFieldDataListener(FieldDataListener)}.
	 */
	public void removeFieldDataListener(FieldDataListener listener);

	/**
	 * Returns list of sub total calculators of this field.
	 */
	public Calculator[] getSubtotals();

	/**
	 * Returns one subtotal calculator of this field in given index.
	 */
	public Calculator getSubtotal(int index);

	/**
	 * Returns the summary calculator of this field.
	 */
	public Calculator getSummary();

	/**
	 * Data field use type
	 */
	public static enum Type{
		/**
		 * The declaration order is not the client's type code. PivotUIEvent maps 0 to DATA, 1 to
		 * ROW and 2 to COLUMN, and has no code for UNUSED, so reordering these constants leaves
		 * that mapping unchanged.
		 */
		COLUMN,ROW,DATA,UNUSED
	}
}
