/* Stand-in (stubs/) for the licence library's hidden strings: it decodes nothing; see the README. */
package org.zkoss.pivot.lic.util;

/**
 * A string kept hidden in the code. This stand-in decodes nothing: {@link #toString()} gives a
 * marker that is neither the hidden text nor the name of any resource.
 */
public class ObfuscatedString {
	private static final String MARKER = "[hidden text, not decoded by the stand-in]";

	public ObfuscatedString(long[] obfuscated) {
	}

	@Override
	public String toString() {
		return MARKER;
	}
}
