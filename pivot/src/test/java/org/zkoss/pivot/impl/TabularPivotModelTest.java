package org.zkoss.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.PivotHeaderTree;
import org.zkoss.pivot.Samples;
import org.zkoss.pivot.util.Trees;

public class TabularPivotModelTest {
	private static PivotHeaderNode node(PivotHeaderTree tree, Object... keys) {
		return Trees.getNode(tree, keys);
	}

	private static List<Object> keys(PivotHeaderNode node) {
		return node.getChildren().stream().map(PivotHeaderNode::getKey).collect(Collectors.toList());
	}

	@Test
	public void computesCellsSubtotalsAndGrandTotals() {
		TabularPivotModel model = Samples.model();
		PivotHeaderTree rows = model.getRowHeaderTree(), cols = model.getColumnHeaderTree();
		PivotHeaderNode nyc = node(rows, "East", "NYC"), y2020 = node(cols, 2020);
		assertEquals(20, model.getValue(nyc, -1, y2020, -1, 0).intValue());
		assertEquals(2, model.getValue(nyc, -1, y2020, -1, 1).intValue());
		assertNull(model.getValue(node(rows, "West", "LA"), -1, y2020, -1, 0));
		// the Sum subtotal of East over both years, and East's own summary
		assertEquals(60, model.getValue(node(rows, "East"), 0, cols.getRoot(), -1, 0).intValue());
		assertEquals(30, model.getValue(node(rows, "East"), -1, y2020, -1, 0).intValue());
		// grand totals: a row's, a column's and the whole table's
		assertEquals(50, model.getValue(nyc, -1, cols.getRoot(), -1, 0).intValue());
		assertEquals(70, model.getValue(rows.getRoot(), -1, node(cols, 2021), -1, 0).intValue());
		assertEquals(10, model.getValue(rows.getRoot(), -1, cols.getRoot(), -1, 1).intValue());

		// Units with its own summary, built once; then the data fields in another order, which
		// reads no raw data again: the whole table's totals still follow each field
		model.setFieldSummary("Units", StandardCalculator.MAX);
		model.getColumnHeaderTree();
		model.setFieldType(model.getField("Units"), PivotField.Type.DATA, 0);
		rows = model.getRowHeaderTree();
		cols = model.getColumnHeaderTree();
		assertEquals(4, model.getValue(rows.getRoot(), -1, cols.getRoot(), -1, 0).intValue());
		assertEquals(100, model.getValue(rows.getRoot(), -1, cols.getRoot(), -1, 1).intValue());
	}

	@Test
	public void closedNodeFoldsItsChildren() {
		TabularPivotModel model = Samples.model();
		PivotHeaderTree rows = model.getRowHeaderTree();
		// closed at first: one row per region, no subtotal rows
		assertEquals(2, Trees.getSize(rows));
		node(rows, "East").setOpen(true);
		// Boston, NYC and the East subtotal, then West
		assertEquals(4, Trees.getSize(rows));
		// a traversal that starts past East gives West the key a whole traversal gives
		Map<Object, String> whole = new HashMap<>(), paged = new HashMap<>();
		Trees.traverse(rows, (n, ctx) -> whole.put(n.getKey(), ctx.key()));
		Trees.traverse(rows, false, 3, -1, (n, ctx) -> paged.put(n.getKey(), ctx.key()));
		assertEquals(whole.get("West"), paged.get("West"));
		node(rows, "East").setOpen(false);
		assertEquals(2, Trees.getSize(rows));
	}

	@Test
	public void movesFieldsAndSortsKeys() {
		TabularPivotModel model = Samples.model();
		model.setFieldType(model.getField("Year"), PivotField.Type.ROW, 0);
		PivotField[] rowFields = model.getFields(PivotField.Type.ROW);
		assertEquals("Year", rowFields[0].getFieldName());
		assertEquals(3, rowFields.length);
		assertEquals(0, model.getFields(PivotField.Type.COLUMN).length);
		assertEquals(List.of(2020, 2021), keys(model.getRowHeaderTree().getRoot()));
		assertEquals(List.of("East", "West"), keys(node(model.getRowHeaderTree(), 2021)));

		model.setFieldKeyOrder("Year", false);
		assertEquals(List.of(2021, 2020), keys(model.getRowHeaderTree().getRoot()));
		model.setFieldKeyOrder("Year", true);
		assertEquals(List.of(2020, 2021), keys(model.getRowHeaderTree().getRoot()));

		// keys of a type with no order of its own sort by text, with the empty key last
		List<List<?>> rows = List.of(Arrays.asList(new BigDecimal("2"), 1), Arrays.asList(null, 1), Arrays.asList(BigDecimal.ONE, 1));
		TabularPivotModel prices = new TabularPivotModel(rows, List.of("Price", "Units"));
		prices.setFieldType("Price", PivotField.Type.ROW);
		prices.setFieldType("Units", PivotField.Type.DATA);
		assertEquals(Arrays.asList(BigDecimal.ONE, new BigDecimal("2"), null), keys(prices.getRowHeaderTree().getRoot()));
	}
}
