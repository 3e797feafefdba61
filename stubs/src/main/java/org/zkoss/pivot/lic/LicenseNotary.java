/* Stand-in (stubs/) for the licence library: it verifies nothing and refuses every licence; see the README. */
package org.zkoss.pivot.lic;

/**
 * Verifies the signature of a licence. This stand-in has no key, so it refuses every licence.
 */
public class LicenseNotary {
	/**
	 * Returns the content of a licence whose signature holds; here it always refuses.
	 */
	public LicenseContent verify(byte[] licence) throws Exception {
		throw new SecurityException("The licence cannot be verified: this build holds no verification key");
	}
}
