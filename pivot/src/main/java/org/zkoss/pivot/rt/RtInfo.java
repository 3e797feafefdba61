package org.zkoss.pivot.rt;

import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Session;

/**
 * Used to verify the information that has been used before.
 *
 */
interface RtInfo {
	/**
	 * Each overload checks the earlier information against either an execution or a session.
	 */
	public void verify(Execution exec);
	public void verify(Session sess);
}
