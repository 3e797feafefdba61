/*
 * Supplies the demo's pivot model and one configurator. build() turns the fixed rows into a
 * TabularPivotModel under the column names. The configurator then gives each field its role, its
 * summaries and the Region subtotal, and sets the table's orientation. Each call to build() makes
 * a new model, but every call returns the same configurator, so its renderer and styles are shared
 * by every page that uses this factory.
 */
package org.zkoss.pivot.demo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zkoss.pivot.Calculator;
import org.zkoss.pivot.PivotField;
import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.demo.PivotConfigurator;
import org.zkoss.pivot.demo.PivotModelFactory;
import org.zkoss.pivot.impl.SimplePivotRenderer;
import org.zkoss.pivot.impl.StandardCalculator;
import org.zkoss.pivot.impl.TabularPivotModel;
import org.zkoss.pivot.util.poi.CellStyleConfigurator;

/**
 * The demo's model: a small table of fruit sales by region, city, product and year.
 */
public class SalesPivotModelFactory implements PivotModelFactory {
	/**
	 * Names the positions of each SALES row in order, so a row's fifth value is its Amount; adding
	 * a column means adding a value to every row at the same position.
	 */
	private static final List<String> COLUMNS = Arrays.asList("Region", "City", "Product", "Year", "Amount", "Units");
	/**
	 * Worked totals: East in 2023 sums Amount 1250.5 + 2310.75 + 640.0 = 4201.25 and Units 50 + 92
	 * + 25 = 167, and Units over all thirteen rows sum to 741.
	 */
	private static final Object[][] SALES = {
		{"East", "Boston", "Apples", 2023, 1250.5, 50},
		{"East", "Boston", "Pears", 2024, 830.0, 31},
		{"East", "New York", "Apples", 2023, 2310.75, 92},
		{"East", "New York", "Pears", 2023, 640.0, 25},
		{"East", "New York", "Apples", 2024, 2975.25, 118},
		{"North", "Chicago", "Pears", 2023, 410.0, 17},
		{"North", "Chicago", "Apples", 2024, 1620.0, 64},
		{"North", "Detroit", "Apples", 2023, 980.5, 39},
		{"North", "Detroit", "Pears", 2024, 515.25, 20},
		{"West", "Los Angeles", "Apples", 2023, 3105.0, 124},
		{"West", "Los Angeles", "Pears", 2024, 1440.5, 57},
		{"West", "Seattle", "Apples", 2024, 1875.0, 75},
		{"West", "Seattle", "Pears", 2023, 720.25, 29},
	};

	/**
	 * One instance is kept, so the default configurator and the one in getConfigurators are the
	 * same object.
	 */
	private final PivotConfigurator _configurator = new SalesConfigurator();

	@Override
	public String getDescriptionURI() {
		return null;
	}

	@Override
	public TabularPivotModel build() {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		// Arrays.asList wraps each row array without copying it.
		for (Object[] row : SALES)
			rows.add(Arrays.asList(row));
		return new TabularPivotModel(rows, COLUMNS);
	}

	@Override
	public PivotConfigurator getDefaultConfigurator() {
		return _configurator;
	}

	@Override
	public PivotConfigurator[] getConfigurators() {
		// A new array on each call, holding the one shared configurator.
		return new PivotConfigurator[] {_configurator};
	}

	/**
	 * Regions and cities along rows with a Sum subtotal per region, years along columns, and the
	 * sum of amounts and units.
	 */
	private static class SalesConfigurator implements PivotConfigurator {
		private final PivotRenderer _renderer = new SimplePivotRenderer();
		private final CellStyleConfigurator _styles = new SalesCellStyleConfigurator();

		@Override
		public String getTitle() {
			return "Fruit sales by region and year";
		}

		@Override
		public void configure(TabularPivotModel model) {
			// Region and City go to the rows, where the demo shows cities under their region;
			// Product gets no type in this method.
			model.setFieldType("Region", PivotField.Type.ROW);
			model.setFieldType("City", PivotField.Type.ROW);
			model.setFieldType("Year", PivotField.Type.COLUMN);
			model.setFieldType("Amount", PivotField.Type.DATA);
			model.setFieldType("Units", PivotField.Type.DATA);
			model.setFieldSummary("Amount", StandardCalculator.SUM);
			model.setFieldSummary("Units", StandardCalculator.SUM);
			// Only Region has a subtotal, so an opened region gains one extra row labelled with
			// the region and its Sum.
			model.setFieldSubtotals("Region", new Calculator[] {StandardCalculator.SUM});
		}

		@Override
		public void configure(Pivottable pivotTable) {
			// With data fields along columns, each year spans an Amount and a Units column: two
			// years give four columns, and the grand total adds two more.
			pivotTable.setDataFieldOrient("column");
		}

		@Override
		public PivotRenderer getRenderer() {
			return _renderer;
		}

		@Override
		public CellStyleConfigurator getCellStyleConfigurator() {
			return _styles;
		}
	}
}
