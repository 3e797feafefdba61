package org.zkoss.pivot.event;

/**
 * The pivot data listener used to listen the change of PivotModel.
 * 
 * @see org.zkoss.pivot.PivotModel#addPivotDataListener
 */
public interface PivotDataListener {
	/**
	 * Invoked if the model data is changed.
	 * @param event the occurred pivot data event.
	 */
	public void onChange(PivotDataEvent event);
}
