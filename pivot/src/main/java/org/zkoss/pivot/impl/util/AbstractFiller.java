/*
 * Base header filler that stores the paging info passed to init and makes afterFill do nothing.
 */
package org.zkoss.pivot.impl.util;

public abstract class AbstractFiller implements HeaderTraverser.Filler {
	protected PagingInfo _pgInfo;
	@Override
	public void init(HeaderTraverser context, PagingInfo pgInfo) {
		_pgInfo = pgInfo;
	}
	@Override
	public void afterFill() {
	}
}
