package org.zkoss.pivot;

/**
 * Represents the version information of this product.
 *
 */
public class Version {
	/** The UID.
	 */
	public static final String UID = "4.0.0";
}
