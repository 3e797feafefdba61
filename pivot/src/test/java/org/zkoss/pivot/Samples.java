package org.zkoss.pivot;

import java.util.Arrays;
import java.util.List;

import org.zkoss.pivot.impl.StandardCalculator;
import org.zkoss.pivot.impl.TabularPivotModel;

/**
 * The small table the tests share: two row fields (Region with a Sum subtotal, City), one column
 * field (Year) and two data fields (Sales, Units).
 */
public class Samples {
	public static TabularPivotModel model() {
		List<List<?>> rows = Arrays.asList(
				Arrays.asList("East", "Boston", 2020, 10, 1),
				Arrays.asList("East", "NYC", 2020, 20, 2),
				Arrays.asList("East", "NYC", 2021, 30, 3),
				Arrays.asList("West", "LA", 2021, 40, 4));
		TabularPivotModel model = new TabularPivotModel(rows, Arrays.asList("Region", "City", "Year", "Sales", "Units"));
		model.setFieldType("Region", PivotField.Type.ROW);
		model.setFieldType("City", PivotField.Type.ROW);
		model.setFieldType("Year", PivotField.Type.COLUMN);
		model.setFieldType("Sales", PivotField.Type.DATA);
		model.setFieldType("Units", PivotField.Type.DATA);
		model.setFieldSubtotals("Region", new Calculator[] {StandardCalculator.SUM});
		return model;
	}
}
