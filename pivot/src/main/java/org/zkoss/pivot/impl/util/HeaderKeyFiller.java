/*
 * Records a string key for each header cell by node position and display depth, taken from the
 * traversal context. Subtotal cells append "%" and the rank key of their calculator index.
 */
package org.zkoss.pivot.impl.util;

import org.zkoss.pivot.PivotHeaderNode;
import org.zkoss.pivot.util.Trees;

public class HeaderKeyFiller extends AbstractFiller {
	private String[][] _keys;
	@Override
	public void init(HeaderTraverser context, PagingInfo pgInfo) {
		super.init(context, pgInfo);
		// The grid is sized here, and cells the traversal skips stay null until afterFill runs.
		_keys = new String[context.getRealSize()][context.getDepth()];
	}
	public String[][] getKeys() {
		return _keys;
	}
	@Override
	public void forNode(PivotHeaderNode node, Trees.TreeTravCtx ctx, int nodeIndex, int dispDepth) {
		_keys[nodeIndex][dispDepth] = ctx.key();
	}
	@Override
	public void forSubtotals(PivotHeaderNode node, Trees.TreeTravCtx ctx, int nodeIndex, int dispDepth, int calIndex) {
		_keys[nodeIndex][dispDepth] = ctx.key() + "%" + Texts.getRankKey(calIndex);
	}
	@Override
	public void afterFill() {
		// cells left unfilled by the traversal get an empty key
		for (int i = 0; i < _keys.length; i++) {
			String[] ks = _keys[i];
			for (int j = 0; j < ks.length; j++) {
				if (ks[j] == null) {
					ks[j] = "";
				}
			}
		}
	}
}
