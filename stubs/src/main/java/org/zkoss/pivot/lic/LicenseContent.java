/* Stand-in (stubs/) for the licence library: it verifies nothing and refuses every licence; see the README. */
package org.zkoss.pivot.lic;

/**
 * What a verified licence holds: its extra information.
 */
public class LicenseContent {
	private final Object _extra;

	public LicenseContent(Object extra) {
		_extra = extra;
	}

	public Object getExtra() {
		return _extra;
	}
}
