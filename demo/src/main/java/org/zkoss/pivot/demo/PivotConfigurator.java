package org.zkoss.pivot.demo;

import org.zkoss.pivot.PivotRenderer;
import org.zkoss.pivot.Pivottable;
import org.zkoss.pivot.impl.TabularPivotModel;
import org.zkoss.pivot.util.poi.CellStyleConfigurator;

/**
 * Bundles the customizations for one pivot view: a display title, hooks on the model and on the
 * bound table, and the renderer and cell styles used for export.
 */
public interface PivotConfigurator {
	public String getTitle();
	/**
	 * Do something when {@link TabularPivotModel} rebuild/update
	 * @param model the target model
	 */
	public void configure(TabularPivotModel model);
	/**
	 * Do something after binding the pivot model to {@link Pivottable}
	 * @param pivotTable the target pivottable
	 */
	public void configure(Pivottable pivotTable);
	/**
	 * To adjust the layout of pivot table during the export
	 * @return The pivot table renderer
	 */
	public PivotRenderer getRenderer();
	
    /**
     * The cell style applied when exporting pivot table to Excel file
     * Use null if not wish to customize any style
     * @return the cell style configurator, or null
     */
    public CellStyleConfigurator getCellStyleConfigurator();
}
