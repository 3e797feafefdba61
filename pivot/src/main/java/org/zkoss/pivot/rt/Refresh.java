package org.zkoss.pivot.rt;

import java.util.List;
import java.util.Map;

import org.zkoss.pivot.lic.LicenseContent;

/**
 * Used to refresh the informations related to Pivot and retrieved from the license content. 
 *
 */
public interface Refresh {
	/**
	 * 
	 * @param lics a list of license content
	 * @return informations retrieved from the license content
	 */
	public Object refresh(List<LicenseContent> lics);
	/**
	 * Check the extra to verify whether it is for current version.
	 * @param extra the extra information in the License content
	 * @return Whether current version is ok or not.
	 */
	public boolean checkVersion(Map<String, Object> extra);
	/**
	 * Check the extra to verify if it is targeted to this {@link RuntimeLicenseManager}.
	 * @param extra the extra information in the License content
	 * @return the content is targeted or not
	 */
	public boolean isTargetSubject(Map<String, Object> extra);
}
