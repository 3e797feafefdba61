package org.zkoss.pivot.rt;

import java.util.List;
import java.util.Map;

import org.zkoss.pivot.Version;
import org.zkoss.pivot.lic.LicenseContent;
import org.zkoss.pivot.lic.LicenseParam;
import org.zkoss.zk.ui.WebApp;

/**
 * The licence runtime: at the web app's start it installs the licences of the web app's licence
 * folder and the in-jar licence, and puts the evaluation notice on the web app when none holds.
 */
public class Runtime {
	/** The key of a licence's verification number in its extra information. */
	public static final String VERIFICATION_NUMBER = "verificationNumber";
	/** The key of the message logged for a licence whose number is missing or seen twice. */
	public static final String WARNING_NUMBER = "warningNumber";
	/** The key of the message logged for a licence of another version. */
	public static final String WARNING_VERSION = "warningVersion";
	/** The key of the message logged for an expired licence. */
	public static final String WARNING_EXPIRY = "warningExpiry";
	/** The key of a licence's expiry date, such as "December 31, 2027". */
	public static final String EXPIRY_DATE = "expiryDate";
	/** The key of the hours between two checks of the licence folder. */
	public static final String CHECK_PERIOD = "checkPeriod";
	/** Said when the product runs without a licence. */
	public static final String EVAL_ONLY = "Pivottable runs for evaluation only";
	/** Logged when no valid licence was installed at start. */
	public static final String WARNING_EVALUATION = "No valid Pivottable licence was found: this copy is for evaluation only.";
	/** The web-app attribute whose text the framework prints into its pages. */
	public static final String ZK_NOTICE = "org.zkoss.zk.ui.notice";

	/** The key of the product a licence is for, and this product's name. */
	private static final String SUBJECT = "subject", PRODUCT = "Pivottable";
	/** The key of the version a licence is for, such as "4" or "4.0". */
	private static final String VERSION = "version";
	/** The folder of the web app that holds the licence files. */
	private static final String LICENSE_FOLDER = "/WEB-INF/licenses";
	private static final String EVAL_NOTICE = "\n" + EVAL_ONLY + "\n";

	/**
	 * Installs the licences of the web app's licence folder and the in-jar licence, and starts
	 * the scheduler that checks the folder again when asked and the folder exists. When no
	 * licence was installed, the web app gets the evaluation notice.
	 * @return whether a licence was installed
	 */
	public static boolean init(WebApp wapp, boolean startScheduler) {
		final Licences licences = new Licences();
		final RuntimeLicenseManager manager = RuntimeLicenseManager.getInstance(new LicenseParam(PRODUCT), licences);
		manager.setWapp(wapp);
		final String folder = wapp.getRealPath(LICENSE_FOLDER);
		if (folder != null && manager.install(folder) && startScheduler)
			manager.startScheduler();
		if (!licences._installed)
			wapp.setAttribute(ZK_NOTICE, getEvalNotice(wapp));
		return licences._installed;
	}

	/**
	 * Returns the web app's notice with the evaluation notice added, once.
	 */
	public static String getEvalNotice(WebApp wapp) {
		final Object notice = wapp.getAttribute(ZK_NOTICE);
		if (notice == null)
			return EVAL_NOTICE;
		return notice.toString().contains(EVAL_NOTICE) ? notice.toString() : notice + EVAL_NOTICE;
	}

	/** Keeps whether licences for this product and version were installed. */
	private static class Licences implements Refresh {
		private volatile boolean _installed;

		@Override
		public Object refresh(List<LicenseContent> lics) {
			_installed = !lics.isEmpty();
			return _installed;
		}

		@Override
		public boolean checkVersion(Map<String, Object> extra) {
			final Object version = extra.get(VERSION);
			return version != null && (Version.UID + ".").startsWith(version + ".");
		}

		@Override
		public boolean isTargetSubject(Map<String, Object> extra) {
			return PRODUCT.equals(extra.get(SUBJECT));
		}
	}
}
