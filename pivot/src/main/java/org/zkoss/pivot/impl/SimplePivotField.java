/*
 * Holds a pivot field's name, title, type, group handler, subtotal calculators and summary
 * calculator, and reports every real change of them. Each setter compares the old and new value,
 * stores the new one only when they differ, and then passes the property name, old value and new
 * value to every registered listener in a FieldDataEvent. Listeners run synchronously and in the
 * order they were added.
 */
package org.zkoss.pivot.impl;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.zkoss.lang.Objects;
import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.GroupHandler;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.event.FieldDataEvent;
import org.zkoss.pivot.event.FieldDataListener;

public class SimplePivotField implements PivotField {
	protected String _name;
	protected String _title;
	protected Type _type = Type.UNUSED;

	protected GroupHandler _groupHandler;

	/**
	 * Accepts null and duplicate entries; a listener added twice is notified twice per change, and
	 * each removal drops only one occurrence.
	 */
	private List<FieldDataListener> _listeners = new LinkedList<FieldDataListener>();

	//Subtotal
	protected Calculator[] _subtotals;
	//Summary
	protected Calculator _summary;

	public SimplePivotField() {
	}

	/**
	 * Calling setTitle makes the title start out equal to the name; the "title" event it fires
	 * reaches nobody, since no listener can be registered yet.
	 */
	public SimplePivotField(String name) {
		this._name = name;
		this.setTitle(name);
	}

	public void setTitle(String title) {
		if (!Objects.equals(title, _title)) {
			String origin = _title;
			_title = title;

			this.fireEvent("title", origin, _title);
		}
	}

	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public Type getType() {
		return _type;
	}

	/**
	 * Identity comparison is enough here because the type values are enum constants.
	 */
	void setType(Type type) {
		if (type != _type) {
			Type origin = _type;
			_type = type;

			this.fireEvent("type", origin, _type);
		}
	}

	@Override
	public String getFieldName() {
		return _name;
	}

	public void setFieldName(String fieldName) {
		if (!Objects.equals(fieldName, _name)) {
			String original = _name;
			_name = fieldName;

			this.fireEvent("fieldName", original, _name);
		}
	}

	public void setGroupHandler(GroupHandler groupHandler) {
		// Compared by reference, so a different handler object fires an event even if it would
		// group values the same way.
		if (groupHandler != this._groupHandler) {
			Object original = this._groupHandler;
			this._groupHandler = groupHandler;

			this.fireEvent("groupHandler", original, _groupHandler);
		}
	}
	@Override
	public GroupHandler getGroupHandler() {
		return _groupHandler;
	}

	@Override
	public void addFieldDataListener(FieldDataListener f) {
		_listeners.add(f);
	}

	@Override
	public void removeFieldDataListener(FieldDataListener f) {
		_listeners.remove(f);
	}

	protected void fireEvent(String type, Object original, Object current) {
		final FieldDataEvent evt = new FieldDataEvent(this, type,
				original, current);
		for (FieldDataListener f : _listeners) {
			f.onChange(evt);
		}
	}

	protected void setSubtotals(Calculator[] subtotals) {
		// Arrays.equals compares element by element, so passing a new array holding the same
		// calculators in the same order fires nothing. The caller's array is stored and returned
		// as is, not copied.
		if (!Arrays.equals(_subtotals, subtotals)) {
			final Calculator[] original = _subtotals;
			_subtotals = subtotals;

			this.fireEvent("subtotals", original, _subtotals);
		}
	}

	@Override
	public Calculator[] getSubtotals() {
		return _subtotals;
	}

	@Override
	public Calculator getSubtotal(int index) {
		// Out-of-range indexes return null rather than throwing; with two subtotals, index 2 or -1
		// gives null, as does any index when no subtotals are set.
		return _subtotals == null || index < 0 || index >= _subtotals.length ? null
				: _subtotals[index];
	}

	protected void setSummary(Calculator summary) {
		if (_summary != summary) {
			Calculator original = _summary;
			_summary = summary;

			this.fireEvent("summary", original, _summary);
		}
	}

	@Override
	public Calculator getSummary() {
		return _summary;
	}
}
