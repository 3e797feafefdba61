package org.zkoss.pivot.ui;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.lang.Objects;
import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotModelExt;
import org.zkoss.util.resource.Labels;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.util.ConventionWires;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Row;
import org.zkoss.zul.RowRenderer;
import org.zkoss.zul.Window;

/**
 * A pivot field control.
 *
 */
public class PivotFieldControl extends Div implements IdSpace, AfterCompose {

	private static final long serialVersionUID = -231161691096467273L;

	protected boolean _deferred = false;
	protected String _layout = LAYOUT_SQUARE;
	protected PivotModelExt _model;
	protected final Map<String, Calculator> _calmap = new HashMap<String, Calculator>();
	private boolean _dirty = false;
	private boolean _afterCompose;

	/** The field whose context menu is open, and the summaries and subtotals cached for deferred update. */
	private PivotField _currPF;
	private final Map<PivotField, Calculator> _fieldCals = new HashMap<PivotField, Calculator>();
	private final Map<PivotField, Calculator[]> _fieldSubs = new HashMap<PivotField, Calculator[]>();

	protected Grid ulist;
	protected Grid clist;
	protected Grid rlist;
	protected Grid dlist;
	protected Menupopup menuRCF;
	protected Menupopup menuDF;
	protected Menupopup menuSummary;
	protected Menupopup menuFilterList;
	protected Menuitem menuSortA;
	protected Menuitem menuSortZ;

	/**
	 * Allows to enable/disable deferred update feature.
	 * If it's enabled, all user modification on the control, e.g. field type, summary,
	 * will be cached, and applies to model until {@link #update()} is called.
	 *
	 * @param deferred
	 */
	public void setDeferredUpdate(boolean deferred) {
		if (deferred != _deferred) {
			// Turning deferral off first flushes any cached changes, so none are left pending once
			// edits go straight to the model.
			if (!deferred && _dirty) {
				update();
			}
			_deferred = deferred;
		}
	}

	/**
	 * Returns whether the deferred update feature is enabled.
	 *
	 * @return
	 */
	public boolean isDeferredUpdate() {
		return _deferred;
	}

	/**
	 * Updates the pivot model using the deferred data.
	 */
	public void update() {
		if (_dirty) {
			// Field types are pushed from every grid before the cached summaries and subtotals.
			// The caches are then emptied so the same changes are not applied twice.
			updatePivotFields(rlist, PivotField.Type.ROW);
			updatePivotFields(clist, PivotField.Type.COLUMN);
			updatePivotFields(dlist, PivotField.Type.DATA);
			updatePivotFields(ulist, PivotField.Type.UNUSED);
			for (Map.Entry<PivotField, Calculator> e: _fieldCals.entrySet()) {
				_model.setFieldSummary(e.getKey(), e.getValue());
			}
			_fieldCals.clear();
			for (Map.Entry<PivotField, Calculator[]> e: _fieldSubs.entrySet()) {
				_model.setFieldSubtotals(e.getKey(), e.getValue());
			}
			_fieldSubs.clear();
			_dirty = false;
		}
	}

	/**
	 * Updates pivot field type in model.
	 *
	 * @param grid
	 * @param type
	 */
	protected void updatePivotFields(Grid grid, PivotField.Type type) {
		ListModel m = grid.getModel();
		for (int i = 0; i < m.getSize(); ++i) {
			// Every field in the grid receives that grid's type, in list order.
			_model.setFieldType((PivotField) m.getElementAt(i), type);
		}
	}

	/**
	 * Returns whether the pivot model and field control are updated.
	 * Returns {@code false} if there is data, e.g. field type, summary,
	 * not synchronized with pivot model and field control.
	 *
	 * @return
	 */
	public boolean isUpdated() {
		return !_dirty;
	}

	/**
	 * Returns the layout of the control.
	 *
	 * @return
	 */
	public String getLayout() {
		return _layout;
	}
	/**
	 * Sets the layout of the user interface.
	 *
	 * <p>Default: {@link #LAYOUT_SQUARE}.
	 *
	 * @param layout
	 * @see #LAYOUT_SQUARE
	 * @see #LAYOUT_VERTICAL
	 * @see #LAYOUT_HORIZONTAL
	 */
	public void setLayout(String layout) {
		if (layout == null)
			layout = LAYOUT_SQUARE;
		// Null means square. Any other name outside VIEW_URI throws before the state changes.
		if (!VIEW_URI.keySet().contains(layout)) {
			throw new WrongValueException("Unknown layout: " + layout);
		}
		if (!Objects.equals(_layout, layout)) {
			_layout = layout;
			// Before afterCompose the value is only stored; afterCompose loads it.
			if (_afterCompose) {
				loadLayout();
			}
		}
	}

	/**
	 * Returns the pivot model.
	 *
	 * @return
	 */
	public PivotModelExt getModel() {
		return _model;
	}
	/**
	 * Sets the pivot model to be viewed.
	 *
	 * @param model
	 */
	public void setModel(PivotModelExt model) {
		_model = model;
		// Before afterCompose the model is only stored; loadLayout syncs it.
		if (_afterCompose) {
			syncModel();
		}
	}
	/**
	 * Sync model to view, use it when changing the model or switching layout.
	 */
	public void syncModel() {
		// The grids and summary menu must already have been wired by loadLayout.
		syncModel(rlist, PivotField.Type.ROW);
		syncModel(clist, PivotField.Type.COLUMN);
		syncModel(dlist, PivotField.Type.DATA);
		syncModel(ulist, PivotField.Type.UNUSED);

		// The summary menu is rebuilt on each sync. Keys are renumbered by position in the
		// supported calculator list (for example "cal-0", "cal-1"), and _calmap maps a menu item's
		// value back to its calculator.
		clearChildren(menuSummary);
		_calmap.clear();
		if (_model != null) {
			int index = 0;
			for (Calculator cal: _model.getSupportedCalculators()) {
				String calKey = "cal-" + index++;
				_calmap.put(calKey, cal);
				// The resource label comes first; the calculator's own label is the fallback.
				String name = Labels.getLabel(cal.getLabelKey(), cal.getLabel());

				final Menuitem mi = new Menuitem(name);
				mi.setValue(calKey);
				mi.addEventListener(Events.ON_CLICK, SUMMARY_CLICK_LISTENER);
				menuSummary.appendChild(mi);
			}
		}
	}

	@Override
	public void afterCompose() {
		loadLayout();
		// Set after loading, so setLayout calls made during composition do not load the layout
		// twice.
		_afterCompose = true;
	}
	protected void syncModel(Grid grid, PivotField.Type type) {
		final PivotField[] fields = 
			_model == null ? new PivotField[0] : _model.getFields(type);
		grid.setModel(new ListModelList(fields));
	}
	protected void loadLayout() {
		setZclass("z-pivot-field-control");

		// References are cleared and all children detached so that wireFellows binds only the
		// components of the new layout, leaving none from the previous one.
		dlist = null;
		clist = null;
		rlist = null;
		ulist = null;
		menuSortZ = null;
		menuSortA = null;
		menuFilterList = null;
		menuDF = null;
		menuRCF = null;
		menuSummary = null;
		clearChildren(this);

		final Map<String, Object> args = getLabels();
		// The layout and both context menus are created as children of this IdSpace so that
		// wireFellows can find them by id, and addForwards can route onClick$menuSortA and the
		// other handlers.
		Executions.createComponents(VIEW_URI.get(_layout), this, args);
		Executions.createComponents(getRowColumnFieldContextMenuURI(), this, args);
		Executions.createComponents(getDataFieldContextMenuURI(), this, args);
		ConventionWires.wireFellows(this, this);
		ConventionWires.addForwards(this, this);

		initGrid(rlist);
		initGrid(clist);
		initGrid(dlist);
		initGrid(ulist);

		// The freshly wired grids and summary menu start empty, so the model is synced into them
		// again.
		syncModel();
	}
	protected void initGrid(Grid grid) {
		grid.setDroppable(getDragGroup());
		grid.setRowRenderer(FIELD_RENDERER);
		grid.addEventListener(Events.ON_DROP, ITEM_DROP_LISTENER);
	}

	/** Handles on sort ascending. */
	public void onClick$menuSortA(final Event event) {
		sortField(true);
	}
	/** Handles on sort descending. */
	public void onClick$menuSortZ(final Event event) {
		sortField(false);
	}
	protected void sortField(boolean ascending) {
		// Models without SortCtrl ignore sorting; isSortable also disables the menu items for
		// them.
		if (_model instanceof PivotModelExt.SortCtrl) {
			((PivotModelExt.SortCtrl) _model).setFieldKeyOrder(_currPF, ascending);
		}
	}

	/** Handles on subtotal. */
	public void onClick$menuSubtotal(final Event event) throws Exception {
		final Map<String, Object> args = getLabels();
		args.put("_model", _model);
		args.put("_field", _currPF);
		args.put("_pfc", this);

		final String uri = getSubtotalModalWindowURI();
		final Window win = (Window) Executions.createComponents(uri, this, args);
		win.doModal();
	}

	/** Return selected subtotals of the given field. */
	public Calculator[] getSubtotals(PivotField field) {
		// Same precedence: a pending deferred selection is returned before the field's own
		// subtotals.
		final Calculator[] cals = _fieldSubs.get(field);
		return cals != null ? cals : field.getSubtotals();
	}
	/** Set selected subtotals of the given field. */
	public void setSubtotals(PivotField field, Calculator[] selected) {
		if (!_deferred) {
			_model.setFieldSubtotals(field, selected);
		} else {
			_fieldSubs.put(field, selected);
			_dirty = true;
		}
		// Old and new type are null because only subtotals changed, not the field type.
		final Event evt = new PivotFieldControlChangeEvent(this, _currPF, null, null);
		Events.postEvent(evt);
	}

	protected final EventListener SUMMARY_CLICK_LISTENER = new EventListener() {
		@Override
		public void onEvent(final Event event) throws Exception {
			final Menuitem item = (Menuitem) event.getTarget();
			final Calculator cal = _calmap.get(item.getValue());
			if (!_deferred) {
				_model.setFieldSummary(_currPF, cal);
			} else {
				_fieldCals.put(_currPF, cal);
				_dirty = true;
			}
			final Event evt = new PivotFieldControlChangeEvent(PivotFieldControl.this, _currPF, null, null);
			Events.postEvent(evt);
		}
	};
	protected final EventListener ITEM_DROP_LISTENER = new EventListener() {
		@Override
		public void onEvent(final Event event) throws Exception {
			final DropEvent devt = (DropEvent) event;
			final Component target = event.getTarget();
			
			final Row row = (Row) devt.getDragged();
			final Grid drag = row.getGrid();
			final boolean insert = target instanceof Row;
			final Grid drop = insert ? ((Row) target).getGrid() : (Grid) target;
			
			final ListModelList dragModel = (ListModelList) drag.getModel();
			final ListModelList dropModel = (ListModelList) drop.getModel();
			final PivotField field = (PivotField) row.getValue();
			final PivotField.Type oldType = field.getType();
			final PivotField.Type type = getFieldType(drop);
			
			if (insert) {
				// Dropping on a row inserts the field at that row's position among its siblings;
				// dropping on the grid body appends it at the end.
				final int index = target.getParent().getChildren().indexOf(target);
				dragModel.remove(field);
				dropModel.add(index, field);
				// In deferred mode only the grid lists change here; update() later takes each
				// field's type from the grid that holds it.
				if (!_deferred) {
					_model.setFieldType(field, type, index);
				} else {
					_dirty = true;
				}
			} else {
				dragModel.remove(field);
				dropModel.add(field);
				if (!_deferred) {
					_model.setFieldType(field, type);
				} else {
					_dirty = true;
				}
			}
			final Event evt = new PivotFieldControlChangeEvent(PivotFieldControl.this, field, oldType, type);
			Events.postEvent(evt);
		}
	};
	protected final EventListener FIELD_BTN_LISTENER = new EventListener() {
		@Override
		public void onEvent(final Event event) throws Exception {
			// The button sits in a Div inside the row, so the row is the target's grandparent.
			final Component c = event.getTarget().getParent().getParent();
			if (!(c instanceof Row)) {
				throw new IllegalStateException();
			}
			final Row row = (Row) c;
			// Remembered for the sort, summary and subtotal handlers, which act on the field whose
			// menu was opened last.
			_currPF = (PivotField) row.getValue();
			final boolean sortable = isSortable(row);
			menuSortA.setDisabled(!sortable);
			menuSortZ.setDisabled(!sortable);

			if (isRowOrColumnField(row)) {
				menuRCF.open(row, "after_end");
			} else if (isDataField(row)) {
				// A summary still cached by deferred update takes precedence over the model's, so
				// the checkmark shows the pending choice.
				Calculator rcal = _fieldCals.get(_currPF);
				if (rcal == null) {
					rcal = _currPF.getSummary();
				}
				for (Object obj: menuSummary.getChildren()) {
					final Menuitem item = (Menuitem) obj;
					final Calculator cal = _calmap.get(item.getValue());
					item.setImage(Objects.equals(rcal, cal) ? CHECKMARK_URI : CHECKMARK_NULL_URI);
				}

				menuDF.open(row, "after_end");
			}
		}
	};

	protected final RowRenderer FIELD_RENDERER = new RowRenderer() {
		public void render(final Row row, final Object data) throws Exception {
			// Only row, column and data fields get a menu button; unused fields have none.
			final boolean hasMenu = isRowOrColumnField(row) || isDataField(row);
			final String group = getDragGroup();
			// Rows accept drops only from the same drag group, so controls given different
			// dragGroup attributes cannot exchange fields.
			row.setDraggable(group);
			row.setDroppable(group);
			final PivotField field = (PivotField) data;
			row.setValue(data);

			final Div div = new Div();
			row.appendChild(div);
			div.appendChild(new Label(field.getTitle()));
			if (hasMenu) {
				final Div btn = new Div();
				btn.setParent(div);
				btn.setSclass("pfc-field-btn");
				btn.addEventListener(Events.ON_CLICK, FIELD_BTN_LISTENER);
			}

			// A drop on a row inserts at its position, while the grid's own listener appends.
			row.addEventListener(Events.ON_DROP, ITEM_DROP_LISTENER);
		}
		@Override
		public void render(Row row, Object data, int index) throws Exception {
			render(row, data);
		}
	};

	/** Square layout. */
	public static final String LAYOUT_SQUARE = "square";
	/** Vertical layout. */
	public static final String LAYOUT_VERTICAL = "vertical";
	/** Horizontal layout. */
	public static final String LAYOUT_HORIZONTAL = "horizontal";
	protected static final Map<String, String> VIEW_URI = new HashMap<String, String>();
	static {
		VIEW_URI.put(LAYOUT_SQUARE, "~./zul/pivot/pfc-layout-s.zul");
		VIEW_URI.put(LAYOUT_VERTICAL, "~./zul/pivot/pfc-layout-v.zul");
		VIEW_URI.put(LAYOUT_HORIZONTAL, "~./zul/pivot/pfc-layout-h.zul");
	}
	protected static final String DATA_FIELD_MENU_URI = "~./zul/pivot/pfc-data-field-menu.zul";
	protected static final String RC_FIELD_MENU_URI = "~./zul/pivot/pfc-rc-field-menu.zul";
	protected static final String SUBTOTAL_MODAL_URI = "~./zul/pivot/pfc-subtotal-modal.zul";

	/** The prefix of the key of a PivotFieldControl label in the language resource. */
	public static final String LABEL_RES_PREFIX = "pivot.control.";
	protected static final Map<String, String> LABELS = new HashMap<String, String>();
	static {
		LABELS.put("rowListTitle", "Rows:");
		LABELS.put("columnListTitle", "Columns:");
		LABELS.put("dataListTitle", "Values:");
		LABELS.put("unusedListTitle", "Unused:");
		LABELS.put("sortAsc", "Sort Ascending");
		LABELS.put("sortDesc", "Sort Descending");
		LABELS.put("summary", "Summary");
		LABELS.put("subtotals", "Subtotals...");
		LABELS.put("buttonOK", "OK");
		LABELS.put("buttonCancel", "Cancel");
	}

	/** Returns the URI of the row/column field context menu. */
	protected String getRowColumnFieldContextMenuURI() {
		return RC_FIELD_MENU_URI;
	}
	/** Returns the URI of the data field context menu. */
	protected String getDataFieldContextMenuURI() {
		return DATA_FIELD_MENU_URI;
	}
	/** Returns the URI of the subtotal modal window. */
	protected String getSubtotalModalWindowURI() {
		return SUBTOTAL_MODAL_URI;
	}
	/** Returns the labels. To get your own labels, override
	 * {@link #getDefaultLabels()} or use {@link #setAttribute} to assign
	 * value of keys.
	 */
	protected final Map<String, Object> getLabels() {
		// A new map is built on each call, so callers may add entries, as onClick$menuSubtotal
		// does. Each key is resolved from the component attribute, then the resource label, then
		// the default. For the key "summary" that means the attribute "summary", then the label
		// "pivot.control.summary", then "Summary".
		final Map<String, Object> m = new HashMap<String, Object>();
		for (Map.Entry<String, String> e: getDefaultLabels().entrySet()) {
			final String key = e.getKey();
			Object value = getAttribute(key);
			if (value == null) {
				value = Labels.getLabel(LABEL_RES_PREFIX + key);
			}
			m.put(key, value != null ? value : e.getValue());
		}
		return m;
	}
	/** Returns the default labels, which defines the keys of labels and their default values.
	 */
	protected Map<String, String> getDefaultLabels() {
		return LABELS;
	}
	/** Clears children from a component. */
	protected static final void clearChildren(Component c) {
		// The first child is detached repeatedly until none remains, so no children list is
		// modified while it is being iterated.
		for (Component c0; (c0 = c.getFirstChild()) != null; c0.detach());
	}

	protected final PivotField.Type getFieldType(Grid grid) {
		// Grids are compared by identity; any grid other than the row, column or data grid maps to
		// UNUSED.
		return grid == rlist ? PivotField.Type.ROW :
			grid == clist ? PivotField.Type.COLUMN :
				grid == dlist ? PivotField.Type.DATA :
					PivotField.Type.UNUSED;
	}
	protected final boolean isDataField(Row row) {
		return row.getGrid() == dlist;
	}
	protected final boolean isRowOrColumnField(Row row) {
		final Grid grid = row.getGrid();
		return grid == rlist || grid == clist;
	}
	protected final boolean isSortable(Row row) {
		if (!(_model instanceof PivotModelExt.SortCtrl)) {
			return false;
		}
		final Grid grid = row.getGrid();
		return grid == rlist || grid == clist;
	}
	
	/**
	 * String attribute name of the drag/drop group. Default value is
	 * {@link #DRAG_GROUP}.
	 */
	public static final String DRAG_GROUP_KEY = "dragGroup";
	protected static final String DRAG_GROUP = "_PVT_FIELD_CONTROL_";
	protected final String getDragGroup() {
		final Object value = getAttribute(DRAG_GROUP_KEY);
		// A non-String attribute is ignored and the default group is used.
		return value != null && value instanceof String ? (String) value : DRAG_GROUP;
	}
	protected static final String CHECKMARK_URI = "~./pivot/img/menu-checkmark.png";
	protected static final String CHECKMARK_NULL_URI = "~./pivot/img/menu-checkmark-null.png";
}
