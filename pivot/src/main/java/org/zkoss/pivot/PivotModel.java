package org.zkoss.pivot;

import org.zkoss.pivot.event.PivotDataListener;

/**
* The PivotModel provides data to Pivottable. 
*/
public interface PivotModel {
	/** 
	 * Returns the pivot fields of the specified type.
	 */
	public PivotField[] getFields(PivotField.Type type);
	/** 
	 * Returns the all pivot fields of this model.
	 */
	public PivotField[] getFields();
	
	/**
	 * Returns the tree data model represents row header.
	 */
	public PivotHeaderTree getRowHeaderTree();
	
	/**
	 * Returns the tree data model represents column header.
	 */
	public PivotHeaderTree getColumnHeaderTree();
	
	/**
	 * Returns the value for the specified row node, column node and data field. 
	 * 
	 * @param rowNode the row header node
	 * @param rowCalculatorIndex the index of the row calculator
	 * @param columnNode the column header node
	 * @param columnCalculatorIndex the index of the column calculator
	 * @param dataFieldIndex the index of data field
	 */
	public Object getValue(PivotHeaderNode rowNode,int rowCalculatorIndex,PivotHeaderNode columnNode,int columnCalculatorIndex,int dataFieldIndex);

	/**
	 * Add a {@link PivotDataListener} to the model.
	 */
	public void addPivotDataListener(PivotDataListener listener);
	
	/**
	 * Remove a {@link PivotDataListener} from the model.
	 */	
	public void removePivotDataListener(PivotDataListener listener);

}
