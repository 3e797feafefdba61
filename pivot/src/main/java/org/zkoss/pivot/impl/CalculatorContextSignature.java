package org.zkoss.pivot.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.impl.calc.ContextType;
import org.zkoss.pivot.impl.calc.ContextualCalculator;

/**
 * The signature of required calculator context.
 */
public class CalculatorContextSignature {
	/** Row/Column fields requirement */
	private final Set<PivotField> _rcfSet = new HashSet<PivotField>();
	/** Data fields requirement  */
	private final Set<PivotField> _dfSet = new HashSet<PivotField>();
	/** Standard context requirement */
	private final boolean[] _stdCtxReq = new boolean[TabularPivotModel._STD_CAL_TYPE_SIZE]; //Standard context requirement
	/** Custom context type requirement */
	private final Set<ContextType<?>> _cusCtxTypeSet = new HashSet<ContextType<?>>(); //Custom context type requirement
	/** Available types array */
	private final ContextType<?>[] _cusCtxType;

	/** Custom context type requirement count */
	private final int _customCtxTypeCount;
	/** Total context type requirement count */
	private final int _totalCtxTypeCount;
	/** Data field requirement count */
	private final int _dfCount;

	/**
	 * Constructor.
	 * @param model input model to extract required calculator context signature
	 */
	public CalculatorContextSignature(TabularPivotModel model) {
		this(model, null, null);
	}

	/**
	 * Constructor.
	 * @param model input model to extract required calculator context signature
	 * @param extraDataFields extra data fields
	 * @param extraContextTypes extra context types
	 */
	public CalculatorContextSignature(TabularPivotModel model,
			PivotField[] extraDataFields, ContextType<?>[] extraContextTypes) {
		// Row and column arrays must be non-null; data and extra arrays may be null, which
		// scanDataFields skips.
		this.scanRCFields(model.getRowFields());
		this.scanRCFields(model.getColumnFields());
		this.scanDataFields(model.getDataFields());
		this.scanDataFields(extraDataFields);

		if (extraContextTypes != null) {
			for (ContextType<?> t : extraContextTypes) {
				this.addContextType(t);
			}
		}
		// Counts are taken only after every scan, so extra fields and types are included.
		_dfCount = _dfSet.size();
		_customCtxTypeCount = _cusCtxTypeSet.size();
		_totalCtxTypeCount = TabularPivotModel._STD_CAL_TYPE_SIZE + _customCtxTypeCount;

		// Array order follows HashSet iteration, so a custom type's index is only meaningful for
		// this instance; look it up with getIndexOf.
		_cusCtxType = new ContextType<?>[_customCtxTypeCount];
		int i = 0;
		for (ContextType<?> t : _cusCtxTypeSet) {
			_cusCtxType[i++] = t;
		}
	}

	/** Scan row/column fields. */
	private void scanRCFields(TabularPivotField[] rcfields) {
		int len = rcfields.length;
		for (int i = 0; i < len; ++i) {
			TabularPivotField f = rcfields[i];

			_rcfSet.add(f);
			// The last field's subtotals are skipped: its nodes are leaves, and leaves show no
			// subtotals.
			if (i < len - 1) { //skip last field (since they are leaves)
				final Calculator[] cals = f.getSubtotals();
				if (cals != null) {
					for (Calculator cal : cals) {
						scanForContext(cal);
					}
				}
			}
		}
	}

	private void scanDataFields(PivotField[] dfield) {
		if (dfield == null) return;

		for (PivotField f : dfield) {
			_dfSet.add(f);
			scanForContext(f.getSummary());
		}
	}

	/** Scan calculator and try to add the context. */
	private void scanForContext(Calculator cal) {
		// Every calculator met here must implement ContextualCalculator, or the cast throws
		// ClassCastException.
		addContextType(((ContextualCalculator<?>) cal).getContextType());
	}

	private void addContextType(ContextType<?> ctxType) {
		if (ctxType instanceof StandardContextType) {
			// Standard types are flagged by ordinal, so calculators sharing one type set a single
			// flag; custom types are deduplicated by set equality.
			_stdCtxReq[((StandardContextType) ctxType).ordinal()] = true;
		} else {
			_cusCtxTypeSet.add(ctxType);
		}
	}

	/** Returns the row/column fields requirement. */
	public Set<PivotField> getRowColumnFieldRequirement() {
		return Collections.unmodifiableSet(_rcfSet);
	}

	/** Returns the data fields requirement. */
	public Set<PivotField> getDataFieldRequirement() {
		return Collections.unmodifiableSet(_dfSet);
	}

	/** Returns the standard context requirement. */
	public boolean[] getStandardContextTypeRequirement() {
		// Returns the internal array, not a copy; changes made through it affect covers() and
		// toString().
		return _stdCtxReq;
	}

	/** Returns the custom context requirement. */
	public ContextType<?>[] getCustomContextTypeRequirement() {
		return _cusCtxType;
	}

	/** Returns the number of data field requirement. */
	public int getDataFieldCount() {
		return _dfCount;
	}

	/** Returns the number of custom context type requirement. */
	public int getCustomContextTypeCount() {
		return _customCtxTypeCount;
	}
	/** Returns the total number of context type requirement. */
	public int getTotalContextTypeCount() {
		return _totalCtxTypeCount;
	}

	/** Returns the custom context */
	public ContextType<?> getCustomContextType(int index) {
		return _cusCtxType[index];
	}

	/**
	 * Returns whether this signature covers the given signature.
	 */
	public boolean covers(CalculatorContextSignature signature) {
		// True when this signature has every field and context the given one requires; e.g. {Year,
		// Month} with SUM_COUNT covers {Year} with SUM_COUNT, not the reverse.
		if (!this.subsetOf(signature._rcfSet, _rcfSet)
				|| !this.subsetOf(signature._dfSet, _dfSet)) return false;

		for (int i = 0; i < TabularPivotModel._STD_CAL_TYPE_SIZE; ++i) {
			if (signature._stdCtxReq[i] && !_stdCtxReq[i]) return false;
		}

		return this.subsetOf(signature._cusCtxTypeSet, _cusCtxTypeSet);
	}

	/**
	 * Returns the index of the given custom context type
	 */
	public int getIndexOf(ContextType<?> type) {
		// Compares by identity, unlike the set that collected the types; returns -1 when absent.
		for (int i = 0; i < _cusCtxType.length; ++i)
			if (type == _cusCtxType[i]) return i;
		return -1;
	}

	/**
	 * Returns true if the set s1 is subset of other set.
	 */
	private static boolean subsetOf(Set<?> s1, Set<?> s2) {
		for (Object item : s1) {
			if (!s2.contains(item)) return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Example: "[Year, Month][Sales][...][2]", where the third part holds one 1 or 0 per
		// standard type and the last is the custom type count.
		return toString(_rcfSet) + toString(_dfSet) + toString(_stdCtxReq) + "[" + _cusCtxTypeSet.size() + "]";
	}

	private static String toString(Set<? extends PivotField> fset) {
		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		boolean suc = false;
		for (PivotField f : fset) {
			if (suc) {
				sb.append(", ");
			} else {
				suc = true;
			}
			sb.append(f.getFieldName());
		}
		return sb.append(']').toString();
	}

	private static String toString(boolean[] bools) {
		final StringBuilder sb = new StringBuilder();

		sb.append('[');
		for (boolean b : bools) {
			sb.append(b ? 1 : 0);
		}
		return sb.append(']').toString();
	}

}
