/*
 * Aggregates a table of rows, each a List indexed by column position, into a pivot. Every column
 * becomes a field that moves between the row, column, data and unused roles, and each role change
 * marks the scheme dirty and fires an event. Header trees and cell contexts are rebuilt lazily,
 * through CalculatorContextSpace.update, the next time a header tree is requested. The space keeps
 * three maps of CalculatorContextGroup: source groups filled from raw rows, base groups merged
 * from the source when its signature covers the current scheme, and derived groups merged on
 * demand for intermediate node pairs. getValue picks a calculator from the row and column
 * positions and reads its result from the matching group's context.
 */
package org.zkoss.pivot.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.lang.Library;
import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.PivotModelExt;
import org.zkoss.pivot.event.FieldDataEvent;
import org.zkoss.pivot.event.FieldDataListener;
import org.zkoss.pivot.impl.calc.Context;
import org.zkoss.pivot.impl.calc.ContextType;
import org.zkoss.pivot.impl.calc.ContextualCalculator;
import org.zkoss.pivot.util.Trees;

public class TabularPivotModel extends AbstractPivotModel implements PivotModelExt, PivotModelExt.SortCtrl{

	private static final long serialVersionUID = 201002110924L;
	
	/**
	 * Rows are only iterated. Each value is read by a field's source data index, so every row
	 * needs an entry at each used field's index.
	 */
	private final Iterable<? extends List<?>> _rawData;
    /**
     * All fields in column order. _fieldMap holds the same objects split by role, and
     * setFieldType0 keeps each field in exactly one role list.
     */
    private final List<TabularPivotField> _fields = new ArrayList<TabularPivotField>();
    private final Map<PivotField.Type, List<TabularPivotField>> _fieldMap = new HashMap<PivotField.Type, List<TabularPivotField>>();
    private final Map<TabularPivotField, FieldDataListener> _fieldListeners = new HashMap<TabularPivotField, FieldDataListener>();
	
	protected final CalculatorContextSpace _space;
	
	/**
	 * Read once from library properties, and only the exact string "true" turns them on. When on,
	 * that tree is fully expanded after each rebuild, and first-level subtotal accumulation is
	 * skipped for that axis.
	 */
	private final boolean _openRowTreeOnInit;
	private final boolean _openColumnTreeOnInit;
	
	private SimplePivotHeaderTree _rowTree;
	private SimplePivotHeaderTree _colTree;
	/**
	 * _schemeDirty records a role or ordering change and _dataDirty records updateRawData. Either
	 * flag makes the next header-tree request rebuild, but only _dataDirty forces the source to be
	 * reloaded from raw data.
	 */
	private boolean _schemeDirty;
	private boolean _dataDirty;
	
	public TabularPivotModel(Iterable<? extends List<?>> data, List<String> columns){
		// The row iterable is kept as given and iterated again on each full reload.
		if(data == null || columns == null){
			throw new IllegalArgumentException();
		}
		
        _rawData = data;
        _openColumnTreeOnInit = "true".equals(Library.getProperty("org.zkoss.pivot.pivotModel.columnOpenOnInit"));
        _openRowTreeOnInit = "true".equals(Library.getProperty("org.zkoss.pivot.pivotModel.rowOpenOnInit"));
		
		// The space keeps this model so it can read field roles and signatures on each update.
		_space = new CalculatorContextSpace(this);
		initFields(columns);
	}
	
	/**
	 * Creates one field per column name, using its position as the source data index, and puts
	 * each in the UNUSED list. For example, columns [Region, Year, Sales] get indices 0, 1 and 2.
	 * Every role list is created first, so lookups in _fieldMap never return null.
	 */
	private void initFields(List<String> columns) {
		for (PivotField.Type t : PivotField.Type.values()) {
            _fieldMap.put(t, new ArrayList<TabularPivotField>());
        }
        List<TabularPivotField> unused = _fieldMap.get(PivotField.Type.UNUSED);
        int i = 0;
        for (String name : columns) {
            TabularPivotField tpf = new TabularPivotField(name);
            tpf.setType(PivotField.Type.UNUSED);
            tpf.setSourceDataIndex(i++);
            _fields.add(tpf);
            unused.add(tpf);
            FieldDataListener listener = new FieldDataListener() {
				public void onChange(FieldDataEvent event) {
					_schemeDirty = true;
					_dataFields = null;
                    fireEvent();
				}
			};
			_fieldListeners.put(tpf, listener);
			tpf.addFieldDataListener(listener);
        }
        // The first tree request therefore always builds the context space.
        _schemeDirty = true;
	}
	
	public Iterable<? extends List<?>> getRawData() {
        return _rawData;
    }
	
	public void setFieldType(String fieldName, PivotField.Type type) {
		setFieldType(getField(fieldName), type);
	}
	
	/**
	 * A non-negative index inserts the field at that position in the target role list, which sets
	 * its order among the row, column or data fields; a negative index appends.
	 */
	public void setFieldType(PivotField field, PivotField.Type type, int index) {
		setFieldType0(field, type, index);
        fireEvent();
	}
	
	public void setFieldType(PivotField field, PivotField.Type type){
		setFieldType0(field, type, -1);
		fireEvent();
	}
	
	/**
	 * A null type means UNUSED. Removal from the old role list must succeed; otherwise the field's
	 * stored type and the role lists disagree, and an IllegalStateException is thrown before
	 * anything changes.
	 */
	private void setFieldType0(PivotField field, PivotField.Type type, int index) {
		TabularPivotField tpf = cast(field);
		if (type == null) {
			type = PivotField.Type.UNUSED;
		}
		PivotField.Type oldtype = tpf.getType();
		if (!_fieldMap.get(oldtype).remove(tpf)) {
			throw new IllegalStateException("Pivot field type out of sync.");
		}
		// A non-negative index must be at most the target list's size, as List.add requires.
		if (index < 0) {
			_fieldMap.get(type).add(tpf);
		} else {
			_fieldMap.get(type).add(index, tpf);
		}
		tpf.setType(type);
		_schemeDirty = true;
		// The cached data-field array goes stale only when DATA is the old or the new role.
		if (oldtype == PivotField.Type.DATA || type == PivotField.Type.DATA) {
			_dataFields = null;
		}
		// Dropping a data field runs a forced reload from raw data at once and discards the
		// returned trees. _schemeDirty stays set, so the next tree request rebuilds again, this
		// time over the freshly loaded source.
		if (oldtype == PivotField.Type.DATA && type == PivotField.Type.UNUSED) {
			_space.update(true);
		}
		
	}

	public int getSourceDataIndex(PivotField field){
		return cast(field).getSourceDataIndex();
	}

    public final TabularPivotField[] getRowFields() {
        return getFields(PivotField.Type.ROW);
    }

    public final TabularPivotField[] getColumnFields() {
        return getFields(PivotField.Type.COLUMN);
    }

    public final TabularPivotField[] getDataFields() {
        return getFields(PivotField.Type.DATA);
    }
    
    /**
     * Cached DATA array, shared by every getDataFields caller, including the context space. It is
     * reset to null whenever the DATA list changes or a field listener fires.
     */
    private TabularPivotField[] _dataFields;
	
	/**
	 * Other roles get a fresh array on each call; only the DATA array is reused.
	 */
	public TabularPivotField[] getFields(PivotField.Type type){
		if (type == PivotField.Type.DATA) {
			if (_dataFields == null) {
				_dataFields = _fieldMap.get(type).toArray(new TabularPivotField[0]);
			}
			return _dataFields;
		}
        return _fieldMap.get(type).toArray(new TabularPivotField[0]);
	}
	
	public TabularPivotField[] getFields() {
		return _fields.toArray(new TabularPivotField[0]);
	}
	
	/**
	 * Linear search by exact name. It returns the first match or null, and a null name throws
	 * NullPointerException.
	 */
	public TabularPivotField getField(String fieldName) {
        for (TabularPivotField pf: _fields) {
            if (fieldName.equals(pf.getFieldName())) {
                return pf;
            }
        }
        return null;
	}
	
	public void removeField(String fieldName){
		removeField(getField(fieldName));
	}
	
	public void removeField(PivotField field){
		setFieldType(field, PivotField.Type.UNUSED);
	}
	
	/**
	 * Uses setFieldType0, so only one event fires for the whole reset. With complete set, the
	 * summary, subtotals, group handler and comparator are also cleared.
	 */
	public void clearAllFields(boolean complete){
		for(TabularPivotField tpf : _fields){
			setFieldType0(tpf, PivotField.Type.UNUSED, -1);
			if(complete){
				tpf.setSummary(null);
				tpf.setSubtotals(null);
				tpf.setGroupHandler(null);
				tpf.setKeyComparator(null);
			}
		}
		_schemeDirty = true;
		fireEvent();
	}
	
	public void setFieldKeyOrder(String fieldName, boolean ascending){
		setFieldKeyOrder(getField(fieldName), ascending);
	}
	
	/**
	 * Only marks the scheme dirty. The new order takes effect when the trees are rebuilt and
	 * sorted with NODE_COMPARATOR.
	 */
	public void setFieldKeyOrder(PivotField field, boolean ascending){
		cast(field).setKeyOrder(ascending);
		_schemeDirty = true;
		fireEvent();
	}
	
	public void setFieldKeyComparator(String fieldName, Comparator<Object> comparator){
		setFieldKeyComparator(getField(fieldName), comparator);
	}
	
	public void setFieldKeyComparator(PivotField field, Comparator<Object> comparator){
		cast(field).setKeyComparator(comparator);
		_schemeDirty = true;
		fireEvent();
	}
	
	/**
	 * Sets only the data flag: nothing is recomputed until a header tree is requested, and
	 * listeners are not notified.
	 */
	public void updateRawData() {
		_dataDirty = true;
		// no event
	}

	/**
	 * Standard calculators come first, then the custom ones in HashSet iteration order, which is
	 * unspecified.
	 */
	public Calculator[] getSupportedCalculators() {
		Calculator[] stds = StandardCalculator.values();
		List<Calculator> res = new ArrayList<Calculator>(_STD_CAL_TYPE_SIZE+_customCals.size());
		res.addAll(Arrays.asList(stds));
		res.addAll(_customCals);
		return res.toArray(new Calculator[0]);
	}

	/**
	 * Custom calculators are kept in a set, so adding the same one twice has no effect.
	 */
	private final Set<ContextualCalculator<?>> _customCals = new HashSet<ContextualCalculator<?>>();
	
	public void addSupportedCalculator(ContextualCalculator<?> cal){
		_customCals.add(cal);
	}
	
	public void removeSupportedCalculator(ContextualCalculator<?> cal){
        _customCals.remove(cal);
	}
	
	public void clearSupportedCalculators(){
        _customCals.clear();
	}
	
	/**
	 * Delegates to the field and sets no flag and fires no event here. An unknown name throws
	 * NullPointerException because getField returns null.
	 */
	public void setFieldSummary(String fieldName, Calculator summary) {
		getField(fieldName).setSummary(summary);
	}
	
	public void setFieldSummary(PivotField field, Calculator summary) {
		cast(field).setSummary(summary);
	}

	public void setFieldSubtotals(String fieldName, Calculator[] subtotals) {
		getField(fieldName).setSubtotals(subtotals);
	}
	
	public void setFieldSubtotals(PivotField field, Calculator[] subtotals) {
		cast(field).setSubtotals(subtotals);
	}

	/**
	 * Rebuilds only when a flag is set. The space returns fresh row and column trees, which are
	 * then sorted and optionally expanded. Both flags are cleared only after every step succeeds,
	 * so an exception leaves the model dirty and the next request tries again.
	 */
	protected final void updateContextSpace() {
		if(!_schemeDirty && !_dataDirty){
			return;
		}
		SimplePivotHeaderTree[] trees = _space.update(_dataDirty);
		_rowTree = trees[0];
		_colTree = trees[1];
		
		sortRowTree(_rowTree);
		sortColumnTree(_colTree);

		if(_openColumnTreeOnInit){
			Trees.openDown(_colTree.getRoot(), true);
		}
		if(_openRowTreeOnInit){
			Trees.openDown(_rowTree.getRoot(), true);
		}
		
		_schemeDirty = false;
		_dataDirty = false;
	}

	/**
	 * Protected hook for ordering. By default it sorts by each field's comparator on node keys.
	 */
	protected void sortRowTree(SimplePivotHeaderTree rowTree) {
		rowTree.sort(NODE_COMPARATOR);
	}
	
	protected void sortColumnTree(SimplePivotHeaderTree colTree) {
		colTree.sort(NODE_COMPARATOR);
	}
	
	/**
	 * 
	 * @deprecated use {@link #sortColumnTree} or {@link #sortRowTree} instead
	 */
	@Deprecated
	protected void sortTrees() {
		sortRowTree(_rowTree);
		sortColumnTree(_colTree);
	}
	
	/**
	 * Feeds each raw row to the runner in iteration order. Note that the tree parameters are in
	 * column-then-row order, unlike the runner's.
	 */
	protected void iterateRawData(SimplePivotHeaderTree colTree, SimplePivotHeaderTree rowTree, RawDataRunner runner) {
		for (List<?> row : _rawData) {
			runner.run(row, rowTree, colTree);
		}
	}
	
	public Number getValue(PivotHeaderNode rowNode, int rowCalIndex,
			PivotHeaderNode colNode, int colCalIndex, int dataIndex) {
		SimplePivotHeaderNode srNode = cast(rowNode);
		SimplePivotHeaderNode scNode = cast(colNode);
		
		boolean rRoot = rowNode == null || Trees.isRoot(rowNode);
		boolean cRoot = colNode == null || Trees.isRoot(colNode);
		
		// A null calculator means the crossing row and column subtotals differ, and the cell is
		// left empty.
		ContextualCalculator cal = getCalculator(srNode, rowCalIndex, scNode, colCalIndex, dataIndex);
		if(cal == null){
			return null;
		}
		
		// Example: if Sales and Qty were the data fields when the source was loaded and only Qty
		// remains, Qty's current index 0 maps to source block 1.
		if(rRoot && cRoot){
			// For the overall grand total, the data index must be translated to the source group's
			// data order, after the calculator is picked by the data field's own index.
			dataIndex = _space.getOverallGrandtotalIdxMapping(dataIndex);
		}
		
		// Fetches or builds the group for this node pair, then takes the slot for this data field
		// and the calculator's context type.
		Context ctx = _space.getGroup(srNode, scNode, true).getContext(dataIndex, cal);
		return cal.getResult(ctx);
	}
	
	/**
	 * A position counts as a summary when its calc index is negative or its node is the root. A
	 * summary on both axes uses the data field's own summary. A summary on one axis uses the other
	 * axis field's subtotal at that axis's calc index.
	 */
	protected final ContextualCalculator<?> getCalculator(SimplePivotHeaderNode rowNode, int rowCalIndex,
            SimplePivotHeaderNode colNode, int colCalIndex, int dataIndex) {
        boolean rsmry = rowCalIndex < 0 || Trees.isRoot(rowNode);
        boolean csmry = colCalIndex < 0 || Trees.isRoot(colNode);
        if(rsmry){
        	if(csmry){
        		// r-go g-default, c-go g-default
        		return cast(getDataFields()[dataIndex].getSummary());
        	}else{
        		return cast(colNode.getField().getSubtotal(colCalIndex));
        	}
        }
        if(csmry){
        	// r-x g-sub, c-go g-default
        	return cast(rowNode.getField().getSubtotal(rowCalIndex));
        }
        // r-x g-sub, c-x g-sub
        ContextualCalculator<?> calR = cast(rowNode.getField().getSubtotal(rowCalIndex));
        ContextualCalculator<?> calC = cast(colNode.getField().getSubtotal(colCalIndex));
        // Where row and column subtotals cross, a value exists only if both positions hold the
        // very same calculator instance.
        return calR == calC ? calR : null;
    }
	
	
	/**
	 * Both getters trigger the lazy rebuild, so either may be called first.
	 */
	public PivotHeaderTree getColumnHeaderTree() {
		updateContextSpace();
		return _colTree;
	}

	public PivotHeaderTree getRowHeaderTree() {
		updateContextSpace();
		return _rowTree;
	}

	
	/**
	 * Number of standard context types. Standard slots take the first positions of every data
	 * field's block, and custom slots follow them.
	 */
	protected static final int _STD_CAL_TYPE_SIZE = StandardContextType.values().length;

	/**
	 * Describes what the current scheme needs. It is compared with the stored source signature to
	 * decide whether raw data must be read again.
	 */
	protected CalculatorContextSignature getCalculatorContextSignature() {
		return new CalculatorContextSignature(this);
	}

	/**
	 * Extra reload condition for subclasses. The default adds nothing to the force, missing-source
	 * and coverage checks.
	 */
	protected boolean shallReloadSourceSpace(
            CalculatorContextSignature current,
            CalculatorContextSignature required) {
        return false;
    }

	/**
	 * Callback invoked once per raw row while the source is being loaded.
	 */
	protected interface RawDataRunner {
		public void run(List<?> row, SimplePivotHeaderTree rowTree,
                SimplePivotHeaderTree colTree);
	}
	
	/**
	 * <ul>
	 * <li>Raw data ==> Source data group</li>
	 * <li>Source data group ==> Grand-total group (R0, C0), Node group (R1..n, C1..m)</li>
	 * <li>Grand-total group + (R0,C0) ==> (R0,C*), (R*,C0)</li>
	 * </ul>
	 */
	protected static class CalculatorContextSpace implements RawDataRunner {
		protected final TabularPivotModel _model;
		/**
		 * _source holds groups per leaf node pair of the trees built at load time, plus the grand
		 * total, each with its key values. _base holds leaf and margin groups for the current
		 * scheme, and _derived holds groups for intermediate pairs. All three maps are keyed by
		 * getHash.
		 */
		protected final Map<String, CalculatorContextGroup> _source;
		protected final Map<String, CalculatorContextGroup> _base;
		protected final Map<String, CalculatorContextGroup> _derived;

		/**
		 * Snapshot of the current roles, taken by refreshPivotScheme at the start of every update.
		 */
		protected TabularPivotField[] _colPF; // C1..m
		protected TabularPivotField[] _rowPF; // R1..n
		protected TabularPivotField[] _dataPF;
		
		/**
		 * Field layout at load time: row then column fields in _srcRCPF, and data fields in
		 * _srcDataPF. Source keys and source context blocks follow these orders.
		 */
		protected TabularPivotField[] _srcRCPF;
		protected TabularPivotField[] _srcDataPF;
		
		/**
		 * _rfs, _cfs and _dfs count the row, column and data fields. _rcfs is rows plus columns,
		 * and _rfs0 and _cfs0 mark an axis with no fields.
		 */
		protected int _rfs;
		protected int _cfs;
		protected int _rcfs;
		protected int _dfs;
		protected boolean _rfs0;
		protected boolean _cfs0;
		
		/**
		 * Source groups size their arrays from _srcSig, and all other groups from _baseSig.
		 */
		protected CalculatorContextSignature _srcSig;
		protected CalculatorContextSignature _baseSig;
		/**
		 * True for an update that reloaded from raw data. Leaf groups, and margins when an axis is
		 * empty, are then read straight from _source.
		 */
		protected boolean _delegateSrc; 
		
		protected CalculatorContextSpace(TabularPivotModel model) {
			_model = model;
			_source = new HashMap<String, CalculatorContextGroup>();
			_base = new HashMap<String, CalculatorContextGroup>();
			_derived = new HashMap<String, CalculatorContextGroup>();
		}
		
		/**
		 * Base and derived groups are always discarded and rebuilt. If the stored source signature
		 * still covers the new one, stored leaf contexts are merged into base groups instead of
		 * the rows being read again.
		 */
		protected SimplePivotHeaderTree[] update(boolean force) {
            refreshPivotScheme();
            _derived.clear();
            _base.clear();
            
			SimplePivotHeaderTree rowTree = new SimplePivotHeaderTree(_rowPF);
			SimplePivotHeaderTree colTree = new SimplePivotHeaderTree(_colPF);
			CalculatorContextSignature msign = _model.getCalculatorContextSignature();
            
			// Reloads on a forced update, when there is no source yet, when the source signature
			// no longer covers the scheme, or when the subclass hook asks for it.
			boolean reloadSrc = force || _srcSig == null || !_srcSig.covers(msign) || _model.shallReloadSourceSpace(_srcSig, msign);
			_delegateSrc = reloadSrc;
			if(!reloadSrc){
				// fill base directly
				_baseSig = msign;
				
				// merge value from source
                iterateSource(rowTree, colTree);
			}else{
				// fill source
                refreshSourceFieldInfo();
				
				// The signatures must be set before iterating, because every new group sizes its
				// context array from them.
				_srcSig = msign;
				_baseSig = msign;
				_source.clear();
				
                // iterateRawData takes the column tree first, then the row tree.
                _model.iterateRawData(colTree, rowTree, this);
			}
            return new SimplePivotHeaderTree[] {rowTree, colTree};
		}
		
		public void run(List<?> row, SimplePivotHeaderTree rowTree, SimplePivotHeaderTree colTree) { // LEAF node
			// A reload puts the source in the current data order, so grand-total lookups need no
			// index mapping.
			_overallGrandtotalIdxMapping = null; // has changing data
			
			// keys holds row values and then column values, so the row tree reads from offset 0
			// and the column tree from offset _rfs. appendKey returns the leaf node for this row.
			Object[] keys = getKeys(row);
			SimplePivotHeaderNode rowNode = rowTree.appendKey(keys, 0);
			SimplePivotHeaderNode colNode = colTree.appendKey(keys, _rfs);
			// Leaf source group. Its keys are stored on first creation and are later projected by
			// iterateSource.
			Context<?>[] ctxes = getSourceGroup(rowNode, colNode, true, keys)._ctx;
			
			// refresh Grandtotal >> (sumup)
			Context<?>[] ctxes00 = getSourceGroup(null, null, true, null)._ctx;
			// Margin groups: the column total for this row and the row total for this column.
			Context<?>[] ctxes0c = getBaseGroup(null, colNode, true)._ctx;
			Context<?>[] ctxesr0 = getBaseGroup(rowNode, null, true)._ctx;
			
			// if enable subtotals col
			boolean rowFLC = !_model._openRowTreeOnInit && _rfs > 1;
			// First-level subtotals are accumulated per row here instead of being merged later.
			// This needs at least two fields on the axis, so that first-level nodes are not leaves
			// and getGroup finds these cached derived groups.
			boolean colFLC = !_model._openColumnTreeOnInit && _cfs > 1;
            
			Context<?>[] ctxesr1 = !rowFLC ? null : 
			                    getDerivedGroup(getFirstLevel(rowNode), null, true, false)._ctx;
			Context<?>[] ctxes1c = !colFLC ? null :
                                getDerivedGroup(null, getFirstLevel(colNode), true, false)._ctx;
			
			// index walks the flat slot layout: one block per data field and one slot per context
			// type. It advances even for standard types that are not required. Example: with 6
			// slots per block, data field 1's slot 2 is index 8, the same position getContext
			// computes.
			int index = 0;
			for (int i = 0; i < _dfs; i++) {
				Object obj = getData(row, _dataPF[i]);
				
				for (int j = 0; j < _srcSig.getTotalContextTypeCount(); j++) {
                    if (j >= _STD_CAL_TYPE_SIZE || _srcSig.getStandardContextTypeRequirement()[j]) {
                        ctxes[index].add(obj);
    
                        // The grand total is fed only when some axis has fields.
                        if (!_rfs0 || !_cfs0) {
                            // (r1..n,c0) + (r0, c0) sum
                            ctxes00[index].add(obj);
                        }
                        
                        // When an axis is empty, getBaseGroup returned source groups for the
                        // margins, so they are not fed separately here.
                        if(!_rfs0 && !_cfs0){
                            // (r1..n,c0) + (r0, c1..m)
                            ctxesr0[index].add(obj);
                            // (r0,c1..m) + (r0, c0)
                            ctxes0c[index].add(obj);
                        }
                        
                        if(rowFLC){
                            ctxesr1[index].add(obj);
                        }
                        
                        if(colFLC){
                            ctxes1c[index].add(obj);
                        }
                    }
					++index;
				}
			}
		}
		
		/**
		 * Rebuilds base, margin and first-level groups from stored source leaf groups without
		 * reading raw data. Several source groups can project onto the same node pair;
		 * getBaseGroup then returns the same group, so their contexts add up.
		 */
		protected void iterateSource(SimplePivotHeaderTree rowTree, SimplePivotHeaderTree colTree) { 
		    /*
		     * int[]: mapping base field index -> src field index
		     */
			int[] rowSrci = new int[_rfs];
			// rowSrci[i] is the position of current row field i among the source row and column
			// fields, and it picks that field's key from a source group's keys.
			for (int i = 0; i < _rfs; i++) {
				rowSrci[i] = searchSourceRCField(_rowPF[i]);
			}
			
			int[] colSrci = new int[_cfs];
			for (int i = 0; i < _cfs; i++) {
				colSrci[i] = searchSourceRCField(_colPF[i]);
			}
			
			int[] dataSrci = new int[_dfs];
			for (int i = 0; i < _dfs; i++) {
				dataSrci[i] = searchSourceDataField(_dataPF[i]);
			}
			// Current data field i lives in source block dataSrci[i]. getValue uses this copy for
			// grand-total reads, which stay on the source group.
			_overallGrandtotalIdxMapping = Arrays.copyOf(dataSrci, dataSrci.length);
			
			/*
             * int[]: mapping base ctx index --> src ctx index
             */
			int[] calTypeSrci = new int[_baseSig.getTotalContextTypeCount()];
			// Standard types keep their positions. Custom types are looked up through the source
			// signature, whose custom list may be in a different order or have a different length.
			for (int i = 0; i < _STD_CAL_TYPE_SIZE; i++) {
				calTypeSrci[i] = i;
			}
			
			for (int i = 0; i < _baseSig.getCustomContextTypeCount(); i++) {
                calTypeSrci[_STD_CAL_TYPE_SIZE + i] = _STD_CAL_TYPE_SIZE
                        + _srcSig.getIndexOf(_baseSig.getCustomContextType(i));
            }
			
			Object[] rowKeys = new Object[_rfs];
			Object[] colKeys = new Object[_cfs];
			
			boolean rowFLC = !_model._openRowTreeOnInit && _rfs > 1;
            boolean colFLC = !_model._openColumnTreeOnInit && _cfs > 1;
			
			// With no row or column fields, every cell is the grand total, which is still read
			// from the source group.
			if (_rfs0 && _cfs0) {
                // no need to do merge for grand-total
                return;
            }
			
			for (Map.Entry<String, CalculatorContextGroup> e: _source.entrySet()) {
				CalculatorContextGroup srcgroup = e.getValue();
				Object[] keys = srcgroup._keys;
				
				if (keys == null) {
		             // no need to do merge for grand-total, skip
					continue;
				}
				
				for (int i = 0; i < _rfs; i++) {
				    rowKeys[i] = keys[rowSrci[i]];
				}

				for (int i = 0; i < _cfs; i++) {
                    colKeys[i] = keys[colSrci[i]];
                }
				
				// Both trees start at offset 0 because the keys were already projected into
				// separate arrays.
				SimplePivotHeaderNode rowNode = rowTree.appendKey(rowKeys, 0);
				SimplePivotHeaderNode colNode = colTree.appendKey(colKeys, 0);
				
				Context[] sctxes = srcgroup._ctx;
				Context[] bctxes = getBaseGroup(rowNode, colNode, true)._ctx;
				
				Context[] bctxesr0 = getBaseGroup(rowNode, null, true)._ctx;
                Context[] bctxes0c = getBaseGroup(null, colNode, true)._ctx;
                
                Context[] bctxesr1 = !rowFLC ? null : 
                    getDerivedGroup(getFirstLevel(rowNode), null, true, false)._ctx;
                Context[] bctxes1c = !colFLC ? null :
                    getDerivedGroup(null, getFirstLevel(colNode), true, false)._ctx;
				
				boolean[] baseCalCtxs = _baseSig.getStandardContextTypeRequirement();
                int baseTotalCtxCount = _baseSig.getTotalContextTypeCount();
				
				int index = 0;
				
                for (int i = 0; i < _dfs; i++) {
                    int srci = dataSrci[i];
                    // Start of this data field's source block. Example: source block 1 with 6
                    // slots per block starts at 6, so base slot 2 reads source slot 8.
                    int off = srci * _srcSig.getTotalContextTypeCount();
                    for (int j = 0; j < baseTotalCtxCount; j++) {
                        if (j >= _STD_CAL_TYPE_SIZE || baseCalCtxs[j]) {
                            Context sctx = sctxes[off + calTypeSrci[j]];
                            bctxes[index].merge(sctx);
                            
                            if(!_rfs0 && !_cfs0){
                                // (r1..n,c0) + (r0, c1..m)
                                bctxesr0[index].merge(sctx);
                                // (r0,c1..m) + (r0, c0)
                                bctxes0c[index].merge(sctx);
                            }
                            
                            if(rowFLC){
                                bctxesr1[index].merge(sctx);
                            }
                            
                            if(colFLC){
                                bctxes1c[index].merge(sctx);
                            }
                        }
                        ++index;
                    }
                }
			}
		}
		
		
		/**
		 * Null means the current and source data orders match.
		 */
		private int[] _overallGrandtotalIdxMapping; // index: abs data index -> leaf data index
		public int getOverallGrandtotalIdxMapping(int idx){
			if(_overallGrandtotalIdxMapping == null){
				return idx; // no grand-total change
			}
			return _overallGrandtotalIdxMapping[idx];
		}
		
		/**
		 * Fields are matched by identity against the load-time layout.
		 */
		protected final int searchSourceRCField(PivotField f) {
			for (int j = 0; j < _srcRCPF.length; j++) {
				if (f == _srcRCPF[j]) {
					return j;
				}
			}
			throw new IllegalStateException("Field not found in source context: " +  f);// imposible
		}
		
		protected final int searchSourceDataField(PivotField f) {
			for (int j = 0; j < _srcDataPF.length; j++) {
				if (f == _srcDataPF[j]) {
					return j;
				}
			}
			throw new IllegalStateException("Field not found in source context: " +  f);// imposible
		}

		/**
		 * Climbs until depth 1 is reached; for example, a node at depth 3 climbs twice. A node
		 * already at depth 1 or less is returned unchanged.
		 */
		protected static final SimplePivotHeaderNode getFirstLevel(SimplePivotHeaderNode node){
			for(int i=node.getDepth(); i>1; i--){
				node = node.getParent();
			}
			return node;
		}
		
		protected final void refreshPivotScheme() {
			_rowPF = _model.getRowFields();
			_colPF = _model.getColumnFields();
			_dataPF = _model.getDataFields();
			
			_rfs = _rowPF.length;
			_cfs = _colPF.length;
			_rcfs = _rfs + _cfs;
			_dfs = _dataPF.length;
			
			_rfs0 = _rfs == 0;
			_cfs0 = _cfs == 0;
		}
		
		/**
		 * Row fields come first, then column fields, matching the offsets used in run.
		 */
		protected final void refreshSourceFieldInfo() {
			_srcRCPF = new TabularPivotField[_rcfs];
			for (int i = 0; i < _rfs; i++) { // R1..n
				_srcRCPF[i] = _rowPF[i];
			}
			for (int i = 0; i < _cfs; i++) { // C1..m
				_srcRCPF[_rfs + i] = _colPF[i];
			}
			
			_srcDataPF = new TabularPivotField[_dfs];
			for (int i = 0; i < _dfs; i++) {
				_srcDataPF[i] = _dataPF[i];
			}
		}
		

		/**
		 * Values come in _srcRCPF order, so the array also serves as the source group's keys.
		 */
		protected final Object[] getKeys(List<?> row) {
			Object[] keys = new Object[_rcfs];
			for (int i = 0; i < _rcfs; i++) {
				keys[i] =  getData(row, _srcRCPF[i]);
			}
			return keys;
		}
		
		protected static final Object getData(List<?> row, TabularPivotField field) {
			return row
					.get(field.getSourceDataIndex());
		}

		/**
		 * Keys are stored only when a group is created; later calls return the existing group and
		 * ignore the keys passed.
		 */
		protected CalculatorContextGroup getSourceGroup(SimplePivotHeaderNode rowNode, SimplePivotHeaderNode colNode, boolean autoCreate, Object[] keys) {
			String hash = getHash(rowNode, colNode);
			CalculatorContextGroup g = _source.get(hash);
			if (g == null && autoCreate) {
				_source.put(hash, g = new CalculatorContextGroup(this, keys));
			}
			return g;
		}
		
		/**
		 * The pair of roots always reads the source grand total. Right after a raw reload, leaf
		 * pairs, and margins of a layout with an empty axis, are also looked up in _source without
		 * being created, so the result may be null. Otherwise _base is used and groups are created
		 * on demand.
		 */
		protected CalculatorContextGroup getBaseGroup(SimplePivotHeaderNode rowNode, SimplePivotHeaderNode colNode, boolean autoCreate) {
			boolean rRoot = rowNode == null || rowNode.isRoot();
			boolean cRoot = colNode == null || colNode.isRoot();
			if (rRoot && cRoot || (_delegateSrc && (_cfs0 || _rfs0 || (!rRoot && !cRoot)))) {
				return getSourceGroup(rowNode, colNode, false, null);
			}
			
			String hash = getHash(rowNode, colNode);
			CalculatorContextGroup g = _base.get(hash);
			
			if (g == null && autoCreate) {
				_base.put(hash, g = new CalculatorContextGroup(this, null));
			}
			return g;
		}
		
		/**
		 * With cache false, a new throwaway group is built on each miss. With merge true, the
		 * group is filled from base leaf groups; with merge false, it starts empty for direct
		 * accumulation.
		 */
		protected CalculatorContextGroup getDerivedGroup(SimplePivotHeaderNode rowNode, SimplePivotHeaderNode colNode, boolean cache, boolean merge) {
            String hash = getHash(rowNode, colNode);
            CalculatorContextGroup g = _derived.get(hash);
            if(g == null){
                g = new CalculatorContextGroup(this, null);
                if(merge){
                    mergeGroup(g, rowNode, colNode);
                }
                if(cache){
                    _derived.put(hash, g);
                }
            }
            return g;
        }
		
		/**
		 * Example: a row hash h and no column node give "h$"; two nulls give "$".
		 */
		protected static final String getHash(SimplePivotHeaderNode rowNode, SimplePivotHeaderNode colNode) {
			return (rowNode == null ? "" : rowNode.getHash()) + '$' + (colNode == null ? "" : colNode.getHash());
		}
		
		/**
		 * Recurses until both nodes are leaves or roots, expanding intermediate column nodes
		 * first, then merges that base group. Example: an intermediate row with two leaf children
		 * against a leaf column merges two base groups; a missing base group adds nothing.
		 */
		protected void mergeGroup(CalculatorContextGroup m, SimplePivotHeaderNode rowNode, SimplePivotHeaderNode colNode){
			if(!rowNode.isLeaf() && !rowNode.isRoot()){
				if(!colNode.isLeaf() && !colNode.isRoot()){
					for(SimplePivotHeaderNode cn : colNode.getChildren()){
						mergeGroup(m, rowNode, cn);
					}
				}else{
					for(SimplePivotHeaderNode rn : rowNode.getChildren()){
						mergeGroup(m, rn, colNode);
					}
				}
			}else if (!colNode.isLeaf() && !colNode.isRoot()) {
				for(SimplePivotHeaderNode cn : colNode.getChildren()){
					mergeGroup(m, rowNode, cn);
				}
			}else {
				// real merge node
				m.merge(getBaseGroup(rowNode, colNode, false));
			}
		}
		
		/**
		 * Leaf and root pairs map to stored groups, and a missing combination returns an empty
		 * group that is not stored, so calculators see no values. Other pairs use derived groups
		 * merged from leaves and cached when cache is true.
		 */
		protected CalculatorContextGroup getGroup(SimplePivotHeaderNode rowNode, SimplePivotHeaderNode colNode, boolean cache) {
			if ((rowNode.isRoot() || rowNode.isLeaf()) && (colNode.isRoot() || colNode.isLeaf())) { // Base node or Grandtotal
				CalculatorContextGroup g = getBaseGroup(rowNode, colNode, false);
				return g != null ? g : new CalculatorContextGroup(this, null);
			}
			
			return getDerivedGroup(rowNode, colNode, cache, true);
		}
		
		private static class CalculatorContextGroup {
			private final Object[] _keys;
			private final Context<?>[] _ctx;
			private final CalculatorContextSignature _sig;
			
			/**
			 * Groups with keys use the source signature and the rest use the base signature. After
			 * a raw reload both are the same object, so source and base groups share one layout.
			 */
			private CalculatorContextGroup(CalculatorContextSpace space, Object[] keys){
				_keys = keys; // for source to mapping data
				_sig = keys == null ? space._baseSig : space._srcSig;
				boolean[] cals = _sig.getStandardContextTypeRequirement();
				
				_ctx = new Context<?>[_sig.getDataFieldCount()
						* _sig.getTotalContextTypeCount()];
				int index = 0;
				
				for(int i=0; i<_sig.getDataFieldCount(); i++){
					for(int j=0; j<_STD_CAL_TYPE_SIZE; j++){
						// Only required standard types get a context; the others stay null, and
						// every loop skips them using the same requirement flags.
						if(cals[j]){
							_ctx[index] = StandardContextType.create(j);
						}
						++index;
					}
					
					for(int c=0; c<_sig.getCustomContextTypeCount(); c++){
						_ctx[index] = _sig.getCustomContextType(c).create();
						++index;
					}
				}
			}
			
			/**
			 * Merges slot by slot, relying on both groups having the same layout. A null group
			 * adds nothing.
			 */
			public void merge(CalculatorContextGroup group){
				if(group == null){
					return;
				}
				boolean[] cals = _sig.getStandardContextTypeRequirement();
				int totalCtxCount = _sig.getTotalContextTypeCount();
				
				int index = 0;
				for(int i=0; i<_sig.getDataFieldCount(); i++){
					for(int j=0; j<totalCtxCount; j++){
						if(j >= _STD_CAL_TYPE_SIZE || cals[j]){
							merge(_ctx[index], group._ctx[index]);
						}
						++index;
					}
				}
			}
			
			/**
			 * Example: with 6 slots per block, data index 2 and ordinal 3 read slot 15.
			 */
			public Context<?> getContext(int dataIndex, ContextualCalculator<?> calc){
				ContextType<?> type = calc.getContextType();
				int ordinal = type instanceof StandardContextType ? ((StandardContextType)type).ordinal()
						: _STD_CAL_TYPE_SIZE + _sig.getIndexOf(type);
				return _ctx[dataIndex * (_sig.getTotalContextTypeCount()) + ordinal];
			}
		
			private static void merge(Context c1, Context c2) {
	            c1.merge(c2);
	        }
		}
	}
	
	/**
	 * Compares two nodes' keys using the first node's field comparator.
	 */
	protected static final Comparator<PivotHeaderNode> NODE_COMPARATOR =  new Comparator<PivotHeaderNode>() {
        public int compare(PivotHeaderNode n1, PivotHeaderNode n2) {
            TabularPivotField pf = (TabularPivotField) n1.getField();
            Object k1 = n1.getKey();
            Object k2 = n2.getKey();
            return pf.getComparator().compare(k1, k2);
        }
    };
    
    /**
     * The field must be a TabularPivotField held in this model's field list, which is checked with
     * equals.
     */
    protected TabularPivotField cast(PivotField field) {
        if (field instanceof TabularPivotField && _fields.contains(field)) {
            return (TabularPivotField) field;
        }
        throw new IllegalArgumentException("The field does not belong to this PivotModel: " + field.getFieldName());
    }
    
    protected SimplePivotHeaderNode cast(PivotHeaderNode node) {
        if (!(node instanceof SimplePivotHeaderNode)) {
            throw new IllegalArgumentException("The node does not belong to this PivotModel: " + node);
        }
        return (SimplePivotHeaderNode) node;
    }
    
    protected ContextualCalculator<?> cast(Calculator calc) {
        if (!(calc instanceof ContextualCalculator)) {
            throw new IllegalArgumentException("The calculator does not belong to this PivotModel: " + calc);
        }
        return (ContextualCalculator) calc;
    }
       
}
