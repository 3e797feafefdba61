/* Stand-in (stubs/): a subtotal function of a pivot field; see the README. */
package io.obrifen.model;

/**
 * A function that subtotals the items of a row or column field, with the item type a
 * spreadsheet file gives its subtotal.
 */
public enum SubtotalFunction {
	SUM("sum"), COUNTA("countA"), AVERAGE("avg"), MAX("max"), MIN("min"), COUNT("count"),
	STDEV("stdDev"), STDEVP("stdDevP"), VAR("var"), VARP("varP");

	private final String _itemType;

	SubtotalFunction(String itemType) {
		_itemType = itemType;
	}

	/** Returns the item type of the subtotal in a spreadsheet file. */
	public String getItemType() {
		return _itemType;
	}
}
