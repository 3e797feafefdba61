/*
 * Reports that export found two conflicting values in one field's raw data. The field and both
 * values are kept for callers, and getMessage builds its text from them when it is called.
 */
package org.zkoss.pivot.util;

import java.io.IOException;

import org.zkoss.pivot.PivotField;

/**
 * An exception thrown when the raw data contains duplicate values that Excel
 * would report as unreadable content.
 */
public class ExcelUnreadableException extends IOException {
	private static final long serialVersionUID = -173607158853331704L;
	
	private PivotField _field;
	private String _oldValue;
	private String _newValue;

	public ExcelUnreadableException() {}

	public ExcelUnreadableException(PivotField field, String oldValue,
			String newValue) {
		_field = field;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	
	public PivotField getField() {
		return _field;
	}

	public String getOldValue() {
		return _oldValue;
	}

	public String getNewValue() {
		return _newValue;
	}
	
	@Override
	public String getMessage() {
		// With the no-arg constructor all three fields are null, and String.format prints each of
		// them as "null".
		return String.format(
				"Raw data contains duplicate value ('%s', '%s') in column '%s'. "
						+ "Excel would report an unreadable content error. Please fix the data before export to xlsx format.",
				_oldValue, _newValue, _field == null ? null : _field.getFieldName());
	}

}
