/* Stand-in (stubs/): a row or column field of a pivot table; see the README. */
package io.obrifen.model;

/**
 * A field of a pivot table on its row or column axis.
 */
public interface SPivotField {
	/** The axis a field lies on. */
	public enum Axis { ROW, COLUMN }

	public String getName();

	/** Returns the index of the field's column in the source region. */
	public int getSourceIndex();
}
