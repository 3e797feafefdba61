/* Stand-in (stubs/) for the licence library: it verifies nothing and refuses every licence; see the README. */
package org.zkoss.pivot.lic;

import java.io.File;
import java.nio.file.Files;

/**
 * Installs licences after its {@link LicenseNotary} verified them. This stand-in's notary
 * refuses every licence, so none is ever installed.
 */
public class LicenseManager {
	private final LicenseNotary _notary = new LicenseNotary();

	public LicenseManager(LicenseParam param) {
	}

	/** Installs the licence in the file; throws if it is refused. */
	public LicenseContent install(File file) throws Exception {
		return install(Files.readAllBytes(file.toPath()), getLicenseNotary());
	}

	/** Installs the licence that the notary verifies; throws if it is refused. */
	public LicenseContent install(byte[] licence, LicenseNotary notary) throws Exception {
		return notary.verify(licence);
	}

	public LicenseNotary getLicenseNotary() {
		return _notary;
	}
}
