/*
 * Drives PivotFieldControl without a page: the test fills the grid and menu fields that
 * composition would load, then runs the control's listeners inside a proxy execution that records
 * each posted event. Field rows are made by the control's own renderer, so clicks and drops use
 * the components the control builds. One test checks that, with deferred update, a drop and a
 * summary choice change only the control's lists until update is called. The other checks that a
 * calculator added to the model gets its own summary menu item, is applied on click, and is the
 * only item shown checked.
 */
package org.zkoss.pivot.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.Samples;
import org.zkoss.pivot.impl.StandardCalculator;
import org.zkoss.pivot.impl.StandardContextType;
import org.zkoss.pivot.impl.TabularPivotModel;
import org.zkoss.pivot.impl.calc.AverageSummarizer;
import org.zkoss.pivot.impl.calc.ContextType;
import org.zkoss.pivot.impl.calc.ContextualCalculator;
import org.zkoss.pivot.impl.calc.SumCountContext;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zk.ui.sys.WebAppsCtrl;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;

/**
 * The control with the components its views hold, run in an execution that keeps the posted
 * events.
 */
public class PivotFieldControlTest {
	private final List<Event> _posted = new ArrayList<>();
	/**
	 * JUnit builds a new instance per test, so each test gets its own sample model and event list.
	 */
	private final TabularPivotModel _model = Samples.model();
	private PivotFieldControl _control;

	@BeforeEach
	public void compose() throws Exception {
		_control = new PivotFieldControl();
		// a model given while the page is composed waits for the views that afterCompose loads
		_control.setModel(_model);
		// grid() calls _control.initGrid, so the control must exist before the grids are built.
		_control.rlist = grid();
		_control.clist = grid();
		_control.dlist = grid();
		_control.ulist = grid();
		_control.menuRCF = new Menupopup();
		_control.menuDF = new Menupopup();
		_control.menuSummary = new Menupopup();
		_control.menuSortA = new Menuitem();
		_control.menuSortZ = new Menuitem();
		// syncModel runs last, once every view and menu is in place.
		inExecution(_control::syncModel);
	}

	/** Runs the control's code in an execution that keeps the events it posts. */
	private void inExecution(Action action) throws Exception {
		Configuration config = new Configuration();
		WebAppsCtrl.setCurrent((WebApp) Proxy.newProxyInstance(WebApp.class.getClassLoader(), new Class<?>[] {WebApp.class},
				(proxy, method, args) -> method.getName().equals("getConfiguration") ? config : null));
		Desktop desktop = (Desktop) Proxy.newProxyInstance(Desktop.class.getClassLoader(), new Class<?>[] {Desktop.class},
				(proxy, method, args) -> method.getName().equals("getDeviceType") ? "ajax" : null);
		// Records the last argument of postEvent, which is the event. It answers false to boolean
		// methods because a proxy that returns null for a primitive return type throws
		// NullPointerException.
		ExecutionsCtrl.setCurrent((Execution) Proxy.newProxyInstance(Execution.class.getClassLoader(),
				new Class<?>[] {Execution.class, ExecutionCtrl.class}, (proxy, method, args) -> {
					if (method.getName().equals("postEvent"))
						_posted.add((Event) args[args.length - 1]);
					return method.getName().equals("getDesktop") ? desktop : method.getReturnType() == boolean.class ? false : null;
				}));
		try {
			action.run();
		} finally {
			// Both currents are cleared even on failure, so no fake execution stays set for the
			// next action.
			ExecutionsCtrl.setCurrent(null);
			WebAppsCtrl.setCurrent(null);
		}
	}

	private interface Action {
		void run() throws Exception;
	}

	private Grid grid() {
		Grid grid = new Grid();
		// row() appends to grid.getRows(), which needs this Rows child.
		grid.appendChild(new Rows());
		_control.initGrid(grid);
		return grid;
	}

	/** Returns the field's row as the control renders it into the grid. */
	private Row row(Grid grid, PivotField field) throws Exception {
		Row row = new Row();
		grid.getRows().appendChild(row);
		_control.FIELD_RENDERER.render(row, field, 0);
		return row;
	}

	/** Opens the menu of a data field, as a click on its button does. */
	private void openMenu(PivotField field) throws Exception {
		// The renderer puts the menu button last inside the row's first child.
		Component button = row(_control.dlist, field).getFirstChild().getLastChild();
		_control.FIELD_BTN_LISTENER.onEvent(new Event(Events.ON_CLICK, button));
	}

	private Menuitem item(String label) {
		// orElseThrow fails the test when no item has the label.
		return (Menuitem) _control.menuSummary.getChildren().stream()
				.filter(c -> ((Menuitem) c).getLabel().equals(label)).findFirst().orElseThrow();
	}

	@Test
	public void deferredUpdateWaitsForUpdate() throws Exception {
		_control.setDeferredUpdate(true);
		PivotField year = _model.getField("Year"), amount = _model.getField("Sales");
		Row dragged = row(_control.clist, year);
		// Drags the Year row out of the column list and drops it on the row list.
		inExecution(() -> _control.ITEM_DROP_LISTENER.onEvent(new DropEvent("onDrop", _control.rlist, dragged, 0, 0, 0, 0, 0)));
		openMenu(amount);
		// Opens the Sales menu and picks Average.
		inExecution(() -> _control.SUMMARY_CLICK_LISTENER.onEvent(new Event(Events.ON_CLICK, item("Average"))));
		// the lists changed, the model not yet
		assertTrue(((List<?>) _control.rlist.getModel()).contains(year));
		assertEquals(PivotField.Type.COLUMN, year.getType());
		assertEquals(StandardCalculator.SUM_OR_COUNT, amount.getSummary());
		assertFalse(_control.isUpdated());
		// One change event for the drop and one for the summary choice.
		assertEquals(2, _posted.stream().filter(e -> e instanceof PivotFieldControlChangeEvent).count());

		// update pushes both pending changes into the model.
		inExecution(_control::update);
		assertEquals(PivotField.Type.ROW, year.getType());
		assertEquals(StandardCalculator.AVERAGE, amount.getSummary());
		assertTrue(_control.isUpdated());
	}

	@Test
	public void summaryMenuMapsItemsToCalculators() throws Exception {
		// A calculator outside StandardCalculator that gives half the average, computed from the
		// same sum-and-count context.
		ContextualCalculator<SumCountContext> half = new ContextualCalculator<SumCountContext>() {
			public String getLabel() {
				return "Half Average";
			}
			public String getLabelKey() {
				return "halfAverage";
			}
			public Number getResult(SumCountContext ctx) {
				return new AverageSummarizer().getResult(ctx).doubleValue() / 2;
			}
			@SuppressWarnings("unchecked")
			public ContextType<SumCountContext> getContextType() {
				return StandardContextType.SUM_COUNT;
			}
		};
		_model.addSupportedCalculator(half);
		inExecution(_control::syncModel);
		// One menu item per standard calculator, plus the added one.
		assertEquals(StandardCalculator.values().length + 1, _control.menuSummary.getChildren().size());

		PivotField units = _model.getField("Units");
		openMenu(units);
		inExecution(() -> _control.SUMMARY_CLICK_LISTENER.onEvent(new Event(Events.ON_CLICK, item("Half Average"))));
		assertSame(half, units.getSummary());
		// the menu checks the current summary only
		openMenu(units);
		for (Component c : _control.menuSummary.getChildren()) {
			Menuitem mi = (Menuitem) c;
			// _calmap maps an item's value back to its calculator.
			Calculator cal = _control._calmap.get(mi.getValue());
			assertEquals(cal == half ? PivotFieldControl.CHECKMARK_URI : PivotFieldControl.CHECKMARK_NULL_URI, mi.getImage(), mi.getLabel());
		}
	}
}
