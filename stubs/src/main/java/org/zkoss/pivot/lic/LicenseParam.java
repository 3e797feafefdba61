/* Stand-in (stubs/) for the licence library: it verifies nothing and refuses every licence; see the README. */
package org.zkoss.pivot.lic;

/**
 * What a {@link LicenseManager} verifies licences for: the product's subject.
 */
public class LicenseParam {
	private final String _subject;

	public LicenseParam(String subject) {
		_subject = subject;
	}

	public String getSubject() {
		return _subject;
	}
}
