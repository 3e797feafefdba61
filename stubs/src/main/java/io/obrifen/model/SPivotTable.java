/* Stand-in (stubs/): a pivot table of the spreadsheet model; see the README. */
package io.obrifen.model;

/**
 * A pivot table on a sheet, over a region of a source sheet.
 */
public interface SPivotTable {
	public String getName();

	public String getSourceSheetName();

	/** Returns the source region, its first row holding the field names. */
	public CellRegion getSourceRegion();

	/** Returns the region the table takes on its sheet. */
	public CellRegion getLocation();
}
