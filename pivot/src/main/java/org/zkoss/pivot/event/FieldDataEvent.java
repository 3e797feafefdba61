/*
 * Carries one change to a pivot field: the field, a type string, and the values before and after,
 * each set only by the constructor and returned unchanged by the getters.
 */
package org.zkoss.pivot.event;

import org.zkoss.pivot.PivotField;

/**
* Represents the changes to a pivot data field.
* 
*/
public class FieldDataEvent {
	private PivotField _field;
	private String _type;
	private Object _origin;
	private Object _current;
	
	public FieldDataEvent(PivotField field, String type, Object origin, Object current) {
		_field = field;
		_type = type;
		_origin = origin;
		_current = current;
	}
	
	public PivotField getPivotField(){
		return _field;
	}
	
	public String getType(){
		return _type;
	}
	
	public Object getOrigin(){
		return _origin;
	}
	
	public Object getCurrent(){
		return _current;
	}	
}
