/* Stand-in (stubs/): a line of a pivot table's row or column items; see the README. */
package io.obrifen.model;

import java.util.List;

/**
 * One line of a pivot table's row or column items: its type (null for an ordinary line, or a
 * subtotal or "grand"), the data field index, how many leading items repeat the line above,
 * and the item indexes (null for 0) of the fields from that point on.
 */
public class SPivotLayoutItem {
	private final String _type;
	private final Integer _dataFieldIndex;
	private final Integer _repeat;
	private final List<Integer> _indexes;

	public SPivotLayoutItem(String type, Integer dataFieldIndex, Integer repeat, List<Integer> indexes) {
		_type = type;
		_dataFieldIndex = dataFieldIndex;
		_repeat = repeat;
		_indexes = indexes;
	}

	public String getType() {
		return _type;
	}

	public Integer getDataFieldIndex() {
		return _dataFieldIndex;
	}

	public Integer getRepeat() {
		return _repeat;
	}

	public List<Integer> getIndexes() {
		return _indexes;
	}
}
