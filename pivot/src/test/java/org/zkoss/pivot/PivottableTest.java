package org.zkoss.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zkoss.json.parser.JSONParser;
import org.zkoss.pivot.event.PivotUIEvent;
import org.zkoss.pivot.impl.SimplePivotRenderer;
import org.zkoss.pivot.impl.TabularPivotModel;
import org.zkoss.pivot.util.Trees;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.sys.JsContentRenderer;

public class PivottableTest {
	/** Returns the layout the table sends to its widget. */
	static Map<?, ?> layout(Pivottable table) throws Exception {
		JsContentRenderer renderer = new JsContentRenderer();
		table.renderProperties(renderer);
		String out = renderer.getBuffer().toString();
		int start = out.indexOf("layout:") + "layout:".length();
		return (Map<?, ?>) new JSONParser().parse(out.substring(start, out.lastIndexOf('}') + 1));
	}

	/** Returns a request that the table's widget sent. */
	static AuRequest request(Pivottable table, String command, Map<String, Object> data) {
		Desktop desktop = (Desktop) Proxy.newProxyInstance(Desktop.class.getClassLoader(),
				new Class<?>[] {Desktop.class}, (proxy, method, args) -> null);
		return new AuRequest(desktop, table.getUuid(), command, data) {
			@Override
			public Component getComponent() {
				return table;
			}
		};
	}

	private static Pivottable table(TabularPivotModel model) {
		Pivottable table = new Pivottable();
		table.setModel(model);
		return table;
	}

	@Test
	public void sendsHeadersCellsAndGrandTotals() throws Exception {
		TabularPivotModel model = Samples.model();
		Pivottable table = table(model);
		Trees.getNode(model.getRowHeaderTree(), new Object[] {"East"}).setOpen(true);
		Map<?, ?> layout = layout(table);
		Map<?, ?> rows = (Map<?, ?>) layout.get("row"), cols = (Map<?, ?>) layout.get("col");
		assertEquals(List.of("Sales", "Units"), layout.get("df"));
		assertEquals(List.of("Boston", "NYC", "East", "East Sum", "West"), rows.get("labels"));
		// East spans its two cities, its subtotal row is marked -2, the closed West -1
		assertEquals(List.of(List.of(2, 1), List.of(0, 1), List.of(-2, 0), List.of(-1, 0)), rows.get("spans"));
		assertEquals(List.of("2020", "2021"), cols.get("labels"));
		// a column per year and data field, then the grand total of each data field
		assertEquals(List.of(
				List.of("10", "1", "", "", "10", "1"),
				List.of("20", "2", "30", "3", "50", "5"),
				List.of("30", "3", "30", "3", "60", "6"),
				List.of("", "", "40", "4", "40", "4")), layout.get("cells"));
		assertEquals(List.of(List.of("30", "3", "70", "7", "100", "10")), layout.get("gtCells"));
		assertEquals(List.of("Grand Total of Sales", "Grand Total of Units"), layout.get("gtcLabels"));
		// heights of three header rows, four data rows and the grand-total row; then widths
		assertEquals(8, ((List<?>) rows.get("sizes")).size());
		assertEquals(List.of(100, 100, 100, 100, 100, 100, 150, 150), cols.get("sizes"));

		// the model's change renders the table again
		model.setFieldType("Units", PivotField.Type.UNUSED);
		assertEquals(List.of("Sales"), layout(table).get("df"));
		// with no data fields, the two row fields, each year and the grand total still get a width
		model.setFieldType("Sales", PivotField.Type.UNUSED);
		assertEquals(5, ((List<?>) ((Map<?, ?>) layout(table).get("col")).get("sizes")).size());
	}

	@Test
	public void sendsDataFieldsAlongRowsAndLeavesGrandTotalsOut() throws Exception {
		Pivottable table = table(Samples.model());
		table.setDataFieldOrient("row");
		Map<?, ?> layout = layout(table);
		// a row per region and data field, a column per year and the grand-total column
		assertEquals(List.of(List.of("30", "30", "60"), List.of("3", "3", "6"), List.of("", "40", "40"), List.of("", "4", "4")),
				layout.get("cells"));
		assertEquals(List.of("Grand Total of Sales", "Grand Total of Units"), layout.get("gtrLabels"));
		assertEquals(3, layout.get("colOffset"));

		// a PivotRendererExt's classes and styles go with the cells the table keeps
		table.setPivotRenderer(new SimplePivotRenderer() {
			@Override
			public String renderCellSClass(Number value, Pivottable t, PivotHeaderContext row, PivotHeaderContext col, PivotField field) {
				return value != null && value.intValue() >= 40 ? "high" : null;
			}

			@Override
			public String renderCellStyle(Number value, Pivottable t, PivotHeaderContext row, PivotHeaderContext col, PivotField field) {
				return col.isGrandTotal() ? "font-weight:bold" : null;
			}
		});
		table.setGrandTotalForColumns(false);
		table.setGrandTotalForRows(false);
		layout = layout(table);
		assertEquals(List.of(List.of("30", "30"), List.of("3", "3"), List.of("", "40"), List.of("", "4")), layout.get("cells"));
		assertFalse(layout.containsKey("gtCells"));
		assertEquals(List.of(List.of("", ""), List.of("", ""), List.of("", "high"), List.of("", "")), layout.get("cls"));
		assertEquals(List.of("font-weight:bold"), layout.get("styles"));
	}

	@Test
	public void readsEventsBackFromTheKeysItSent() throws Exception {
		TabularPivotModel model = Samples.model();
		Pivottable table = table(model);
		Trees.getNode(model.getRowHeaderTree(), new Object[] {"East"}).setOpen(true);
		Map<?, ?> layout = layout(table);
		List<?> rowKeys = (List<?>) ((Map<?, ?>) layout.get("row")).get("keys");
		List<?> colKeys = (List<?>) ((Map<?, ?>) layout.get("col")).get("keys");

		// a click on the cell of NYC in 2021, Units
		Map<String, Object> data = new HashMap<>();
		data.put("t", 0);
		data.put("di", 1);
		data.put("rk", ((List<?>) rowKeys.get(1)).get(1));
		data.put("ri", 1);
		data.put("ck", ((List<?>) colKeys.get(1)).get(0));
		data.put("ci", 3);
		data.put("x", 7);
		PivotUIEvent evt = PivotUIEvent.getPivotUIEvent(request(table, PivotUIEvent.ON_PIVOT_POPUP, data));
		assertSame(Trees.getNode(model.getRowHeaderTree(), new Object[] {"East", "NYC"}), evt.getRowContext().getNode());
		assertSame(Trees.getNode(model.getColumnHeaderTree(), new Object[] {2021}), evt.getColumnContext().getNode());
		assertSame(model.getField("Units"), evt.getDataField());
		assertEquals(7, evt.getX());

		// the East subtotal header carries its calculator
		data.put("t", 1);
		data.put("di", -1);
		data.put("rk", ((List<?>) rowKeys.get(2)).get(0));
		data.remove("ck");
		evt = PivotUIEvent.getPivotUIEvent(request(table, PivotUIEvent.ON_PIVOT_CONTEXT, data));
		assertEquals(PivotField.Type.ROW, evt.getFieldType());
		assertEquals("East", evt.getRowContext().getNode().getKey());
		assertEquals("Sum", evt.getRowContext().getCalculator().getLabel());
		assertNull(evt.getColumnContext());
	}
}
