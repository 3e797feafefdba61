/* Stand-in (stubs/): a data field of a pivot table; see the README. */
package io.obrifen.model;

/**
 * A data field of a pivot table, summarized by its subtotal.
 */
public interface SPivotDataField {
	/** How a data field is summarized, with the name and caption a spreadsheet file uses. */
	public enum Subtotal {
		SUM("sum", "Sum"), COUNT("count", "Count"), AVERAGE("average", "Average"), MAX("max", "Max"),
		MIN("min", "Min"), COUNT_NUMS("countNums", "Count"), STDEV("stdDev", "StdDev"),
		STDEVP("stdDevp", "StdDevp"), VAR("var", "Var"), VARP("varp", "Varp");

		private final String _fileName, _caption;

		Subtotal(String fileName, String caption) {
			_fileName = fileName;
			_caption = caption;
		}

		/** Returns the name a spreadsheet file gives the function. */
		public String getFileName() {
			return _fileName;
		}

		/** Returns the caption of a data field summarized so, as in "Sum of Sales". */
		public String getCaption() {
			return _caption;
		}
	}

	public String getName();

	/** Returns the index of the field's column in the source region. */
	public int getSourceIndex();

	public Subtotal getSubtotal();
}
