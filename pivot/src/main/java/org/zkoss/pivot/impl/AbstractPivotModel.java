package org.zkoss.pivot.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.zkoss.pivot.PivotModel;
import org.zkoss.pivot.event.PivotDataEvent;
import org.zkoss.pivot.event.PivotDataListener;

/**
 * The abstract pivot model that supports
 * the full functionality of the {@link #addPivotDataListener}
 * method.
 *
 */
public abstract class AbstractPivotModel implements PivotModel, Serializable {
	private static final long serialVersionUID = 201102110924L;

	/**
	 * Transient and written by hand in writeObject; deserialization skips this initializer, so
	 * readObject must rebuild the list.
	 */
	private transient List<PivotDataListener> _listeners = new LinkedList<PivotDataListener>();

	//-- PivotModel --//
	/** Adds a data listener.
	 */
	public void addPivotDataListener(PivotDataListener p) {
		if (p == null) {
			// Rejecting null here means fireEvent never calls a null listener.
			throw new NullPointerException();
		}
		_listeners.add(p);
	}

	/** Removes a data listener.
	 */
	public void removePivotDataListener(PivotDataListener p) {
		_listeners.remove(p);
	}

	/**
	 * Fires an event that indicates this model has changed.
	 *
	 * <p>All registered {@link PivotDataListener} instances will be called
	 * to handle this event.
	 */
	protected void fireEvent() {
		final PivotDataEvent evt = new PivotDataEvent(this);
		// The list is iterated directly, so a listener must not add or remove listeners from
		// inside onChange.
		for (PivotDataListener p : _listeners) {
			p.onChange(evt);
		}
	}

	/** Save listeners before serialized. */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();

		// The count comes first, then each listener, which must itself be serializable; readObject
		// reads them back in this order.
		s.writeInt(_listeners.size());
		for (PivotDataListener p : _listeners) {
			s.writeObject(p);
		}
	}

	/** Restore listeners. */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();

		_listeners = new LinkedList<PivotDataListener>();

		int size = s.readInt();
		for (int i = 0; i < size; i++) {
			_listeners.add((PivotDataListener) s.readObject());
		}
	}
}
