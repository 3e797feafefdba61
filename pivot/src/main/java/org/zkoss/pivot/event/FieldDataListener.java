package org.zkoss.pivot.event;

/**
 * The field data listener used to listen the change of a PivotField.
 * 
 * @see org.zkoss.pivot.PivotField#addFieldDataListener
 */
public interface FieldDataListener {
	/**
	 * Invoked if the field data is changed.
	 * @param event the occurred field data event.
	 */
	public void onChange(FieldDataEvent event);
}
