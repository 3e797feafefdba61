/*
 * Initialises the pivot runtime at web application start and reports Runtime.WARNING_EVALUATION
 * when that call returns false.
 */
package org.zkoss.pivot.init;

import org.zkoss.util.logging.Log;
import org.zkoss.zk.ui.WebApp;

/**
 * Pivottable's webapp initiator.
 * 
 */
public class WebAppInit implements org.zkoss.zk.ui.util.WebAppInit {
	public void init(WebApp wapp) throws Exception {
		if(!org.zkoss.pivot.rt.Runtime.init(wapp, true)) {
			final String msg = org.zkoss.pivot.rt.Runtime.WARNING_EVALUATION;
			Log log = Log.lookup("global");
			// Falls back to standard error when the global log cannot record errors.
			if (log.errorable())
				log.error(msg);
			else
				System.err.println(msg);
		}
	}
}
