package org.zkoss.pivot.ui;

import org.zkoss.pivot.PivotField;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * An event to indicate user edit from the pivot field control,
 * e.g. field type changed, summary changed, subtotals changed.
 *
 */
public class PivotFieldControlChangeEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final PivotField _field;
	private final PivotField.Type _oldType;
	private final PivotField.Type _newType;

	/**
	 * Both types are null when only the summary or subtotals changed.
	 */
	public PivotFieldControlChangeEvent(Component target, PivotField field, PivotField.Type oldType, PivotField.Type newType) {
		// Listeners register under this event name.
		super("onPivotFieldControlChange", target);
		_field = field;
		_oldType = oldType;
		_newType = newType;
	}

	/**
	 * Returns the PivotField which has changed.
	 *
	 * @return
	 */
	public PivotField getPivotField() {
		return _field;
	}
	/**
	 * Returns the old field type that has changed.
	 *
	 * @return the old type or null if the field type is not changed.
	 */
	public PivotField.Type getOldType() {
		return _oldType;
	}
	/**
	 * Returns the field type that has changed.
	 *
	 * @return the new type or null if the field type is not changed.
	 */
	public PivotField.Type getNewType() {
		return _newType;
	}
}
