package org.zkoss.pivot.impl;

import java.util.Comparator;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.impl.util.Calculations;

/**
 * The tabular implementation for {@link PivotField}
 *
 * @see TabularPivotModel
 */
public class TabularPivotField extends SimplePivotField {
	/** The default key comparator */
	protected static final Comparator<Object> DEFAULT_KEY_COMPARATOR =
		new Comparator<Object>() {
			public int compare(Object k1, Object k2) {
				return Calculations.compare(k1, k2);
			}
		};
	/** The (reversed) default key comparator */
	protected static final Comparator<Object> DEFAULT_KEY_COMPARATOR_DESC = 
		new Comparator<Object>() {
		public int compare(Object k1, Object k2) {
			// Negates the ascending result, e.g. keys 1 and 2 sort as 2, 1.
			return -Calculations.compare(k1, k2);
		}
	};

	/**
	 * Returned by getSummary when no summary is set, so getSummary never returns null.
	 */
	public static final StandardCalculator DEFAULT_CALCULATOR =	StandardCalculator.SUM_OR_COUNT;

	//the data column index
	private int _dataIndex = -1; //0-based
	
	// The key comparator; null means the default (ascending) one
	private Comparator<Object> _comparator;

	/** Constructor */
	public TabularPivotField() {
	}

	public TabularPivotField(String fieldName) {
		super(fieldName);
	}
	
	/** 
	 * Sets the index of the column in the source data. Ignored in
	 * other type of {@link PivotModel}.
	 */
	void setSourceDataIndex(int dataIndex) {
		// Fires a "dataIndex" event only when the index changes; -1 means the field is not bound
		// to a column.
		if (dataIndex != this._dataIndex) {
			int origin = this._dataIndex;
			this._dataIndex = dataIndex;

			this.fireEvent("dataIndex", origin, this._dataIndex);
		}
	}

	/** 
	 * Returns index of the column in the source data.
	 * Returns -1 if it doesn't binding to a column
	 */
	public int getSourceDataIndex() {
		return _dataIndex;
	}

	@Override
	public Calculator getSummary() {
		return _summary == null ? DEFAULT_CALCULATOR : _summary;
	}
	/** Sets the order of keys. If ascending, the default order is used. */
	void setKeyOrder(boolean ascending) {
		// Ascending clears the comparator, discarding any custom one set through setKeyComparator.
		this._comparator = ascending ? null : DEFAULT_KEY_COMPARATOR_DESC;
	}
	/** Sets the comparator of keys. */
	void setKeyComparator(Comparator<Object> comparator) {
		this._comparator = comparator;
	}
	public Comparator<Object> getComparator() {
		// Null falls back to ascending order, so this never returns null.
		return _comparator == null ? DEFAULT_KEY_COMPARATOR : _comparator;
	}
}
