/*
 * Installs licenses from a bundled classpath resource and from every file in a folder, keeps those
 * that pass the subject, number, version and expiry checks, and can rescan the folder on a timer.
 * install(String) records the folder and calls install0, which rebuilds _contents under _lock and
 * stores a fingerprint of the folder's file times and sizes in _latest. startScheduler creates the
 * Timer and runs check, which reinstalls through checkLatest when the fingerprint changes or the
 * latest-expiring license has expired, then schedules itself again after getDelay. install(String)
 * must run before startScheduler, because checkLatest reads _dirName and _contents.
 */
package org.zkoss.pivot.rt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zkoss.pivot.lic.LicenseContent;
import org.zkoss.pivot.lic.LicenseManager;
import org.zkoss.pivot.lic.LicenseParam;
import org.zkoss.pivot.lic.util.ObfuscatedString;
import org.zkoss.util.Cleanups;
import org.zkoss.util.Dates;
import org.zkoss.util.logging.Log;
import org.zkoss.zk.ui.WebApp;

/**
 * Runtime license manager, can install licenses from temp folder repeatedly and schedule to check the folder. 
 *
 */
public class RuntimeLicenseManager extends LicenseManager {
	/**
	 * Guards _contents and the creation and cancelling of _timer; getMaximum and getDelay read
	 * _contents under it while install0 replaces the list.
	 */
	private final Object _lock = new Object();
	private volatile Timer _timer; //not null if scheduler is started
	private volatile WebApp _wapp;
	private List<LicenseContent> _contents;
	private volatile String _dirName;
	/**
	 * Fingerprint of the folder: the sum of lastModified plus length over all files, times the
	 * file count. Two files with (1000, 10) and (2000, 20) give (1010 + 2020) * 2 = 6060.
	 */
	private volatile long _latest;
	private final Refresh _refresh;
	/**
	 * Parses a full month name, a two-digit day and a four-digit year in US English.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
	
	/**
	 * Gets a {@link RuntimeLicenseManager} instance with {@link LicenseParam} which is used to 
	 * retrieve the verification key.
	 * @param param a param that has a verification key inside
	 * @param re refresh used to control the behavior when scanning files
	 * @return a runtime license manager
	 */
	public static RuntimeLicenseManager getInstance(LicenseParam param, Refresh re) {
		return new RuntimeLicenseManager(param, re);
	}
	
	/**
	 * check uses this web app to publish the evaluation notice; while it is null no notice is set.
	 */
	public void setWapp(WebApp wapp) {
		_wapp = wapp;
	}
	
	private RuntimeLicenseManager(LicenseParam param, Refresh re) {
		super(param);
		_refresh = re;
	}
	
	/**
	 * Installs the licenses found in the given folder and the in-jar license.
	 * @param path the name of the temp folder.
	 * @return whether it install the license or not
	 */
	public boolean install(String path) {
		// Returns false only when the path is not a directory and no bundled license exists; a
		// non-directory path with a bundled license installs that license alone.
		File f = new File(path);
		boolean isDir = f.isDirectory();
		if (!isDir && !hasInJarLic())
			return false;
		File[] lics = isDir ? f.listFiles() : new File[0];
		_dirName = path;
		install0(lics);
		return true;
	}
	
	public LicenseContent install(byte[] content) throws Exception {
		// Verifies the bytes with the notary supplied by the base class.
		return install(content, getLicenseNotary());
	}
	
	private void install0(File[] lics) {
		synchronized(_lock){
			// One extra slot leaves room for the bundled license.
			_contents = new ArrayList<LicenseContent>(lics.length + 1);
			// Verification numbers seen during this pass, so a later file reusing a number is
			// rejected.
			final Map<String, Object> records = new HashMap<String, Object>();
			_latest = 0;
			try {
				// Unlike the folder files, a failure with the bundled license is ignored without a
				// log entry.
				LicenseContent lc = install(getInJarLic());
				install1(lc, records, "[In-jar General License File]");
			} catch (Exception e) {
			}
			for (int i = 0; i < lics.length; i++) {
				File lic = lics[i];
				_latest += lic.lastModified() + lic.length();
				try {
					LicenseContent lc = install(lic);
					if (lc != null)
						install1(lc, records, lic.getPath());
				} catch (Exception e) {
					log(WARNING_UNKNOWN_MSG + lics[i].getPath());
				}
			}
			// Must match the computation in checkLatest exactly, or every scheduled check would
			// reinstall.
			_latest *= lics.length;
			if (_refresh != null)
				_refresh.refresh(_contents);
			
			// The fixed message is logged only when nothing was accepted and the fingerprint is
			// zero, as with an empty folder.
			if (_contents.isEmpty()) {
				if (_latest == 0L) {
					log(new ObfuscatedString(new long[] {-6899918244677316866L, 2946753050424552565L, -1166500401249160465L,
						-6361152391287683152L, -1012658505712928448L, 2102941868302252760L, 3901913952577343105L,
						1861727708660677834L, -3196033244540681827L, -1179475304557705732L, -8292713655681148352L,
						1846152504906808191L, -5915587415450046371L, 7423933818392029259L, -8624164244204572166L,
						-1535967842794712539L, 8072868225759836711L, -3862751912709119543L}).toString());
				}
			}
		}
	}
	
	/**
	 * Adds lc and returns true only if its extra is a map, the subject matches, the number is
	 * present and unseen, the version passes and today is not after the expiry. The number is
	 * recorded before the version and expiry checks, so a duplicate is rejected even if the first
	 * file failed later.
	 */
	private boolean install1(LicenseContent lc, Map<String, Object> records, String path) {
		//Test if the lic is valid, such as ProductName
		if (!(lc.getExtra() instanceof Map)) {
			log(WARNING_UNKNOWN_MSG + path);
			return false;
		}
		Map<String, Object> extra = (Map<String, Object>)lc.getExtra();
		if (!_refresh.isTargetSubject(extra))
			return false;
		//verify the license file
		String num = (String) extra.get(Runtime.VERIFICATION_NUMBER);
		if (num == null || records.containsKey(num)) {
			log(extra.get(Runtime.WARNING_NUMBER) + path);
		} else {
			records.put(num, Boolean.TRUE);
			if (!_refresh.checkVersion(extra))
				log(extra.get(Runtime.WARNING_VERSION) + path);
			else if (Dates.today().after(getExpiryDate(lc)))
				log(extra.get(Runtime.WARNING_EXPIRY) + path);
			else {
				_contents.add(lc);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Classpath location of the bundled license, shared by getInJarLic and hasInJarLic.
	 */
	private static final String IN_JAR_LIC_PATH = new ObfuscatedString(
		new long[] {334623128646881506L, 4210166967390230177L, 2867482134077832772L, 1664671143354443148L,
			7636913026727141768L, -8073997860721665973L, 5055377157582512975L, 3608693130409156462L}
	).toString();
	
	private byte[] getInJarLic() throws Exception {
		// Reads through the context class loader one byte at a time, until read returns -1, then
		// copies the bytes into an array.
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(IN_JAR_LIC_PATH);
		List<Integer> bytes = new ArrayList<Integer>();
		try {
			int b;
			while ((b = is.read()) > -1) {
				bytes.add(b);
			}
			byte[] data = new byte[bytes.size()];
			for (int i = 0; i < data.length; i++)
				data[i] = bytes.get(i).byteValue();
			return data;
		}
		finally {
			is.close();
		}
	}
	
	/**
	 * Schedule a task to run scan the file.
	 */	
	public void startScheduler() {
		// The volatile check returns early without a lock; the second check inside the lock lets
		// only one caller create the timer. When a timer already exists, check is not run again.
		if (_timer != null)
			return;
		synchronized(_lock) {
			if (_timer == null) {
				_timer = new Timer();
				Cleanups.add(new Cleanups.Cleanup() {
					public void cleanup() {
						stopScheduler();
					}
				});
			}
		}
		check();
	}
	/**
	 * Stop the scheduler. If it runs, the task will not run.
	 */
	public void stopScheduler() {
		synchronized(_lock){
			if (_timer != null) {
				// Setting the field to null stops check from rescheduling and lets startScheduler
				// create a new timer.
				_timer.cancel();
				_timer = null;
			}
		}
	}
	
	/**
	 * Schedules a one-shot task each time, so the delay is recomputed after every reinstall; later
	 * runs happen on the timer thread.
	 */
	private void check() {
		try {
			checkLatest();
			if (_timer != null) {
				_timer.schedule( new TimerTask() {
					public void run() {
						check();
					}
				}, getDelay());
			}
		} catch (FileNotFoundException ex) {
			log(Runtime.EVAL_ONLY + ". " + Runtime.WARNING_EVALUATION);
			if (_wapp != null) 
				_wapp.setAttribute(Runtime.ZK_NOTICE, Runtime.getEvalNotice(_wapp));
			stopScheduler();
		}
	}
	
	private boolean hasInJarLic() {
		return Thread.currentThread().getContextClassLoader().getResource(IN_JAR_LIC_PATH) != null;
	}
	
	private void checkLatest() throws FileNotFoundException {
		File f = new File(_dirName);
		boolean isDir = f.isDirectory();
		File[] lics = isDir ? f.listFiles() : new File[0];
		if (!isDir && !hasInJarLic()) {
			// Tells check that neither the folder nor a bundled license is available, which
			// switches to the evaluation notice.
			throw new FileNotFoundException();
		}
		long lastModifiedAndLength = 0;
		for (int i = 0; i < lics.length; i++) {
			File f2 = lics[i];
			lastModifiedAndLength += f2.lastModified() + f2.length();
		}
		lastModifiedAndLength *= lics.length;
		LicenseContent maximum = getMaximum();
		// Reinstalls when the files changed or the license with the latest expiry, and so every
		// installed license, has expired.
		if (_latest != lastModifiedAndLength || (maximum != null && Dates.today().after(getExpiryDate(maximum))))
			install0(lics);
	}
	
	private LicenseContent getMaximum() {
		LicenseContent rt = null;
		synchronized(_lock) {
			for (int i = 0; i < _contents.size(); i++) {
				LicenseContent lc = (LicenseContent) _contents.get(i);
				// On equal dates the earlier entry is kept.
				if (rt == null || getExpiryDate(rt).before(getExpiryDate(lc)))
					rt = lc;
			}
		}
		return rt;
	}
	
	/**
	 * Returns the shortest CHECK_PERIOD in hours among installed licenses, in milliseconds, or one
	 * hour if none are installed. Periods 24 and 6 give 6 * 3600000 = 21600000.
	 */
	public long getDelay() {
		synchronized(_lock) {
			if (_contents.isEmpty()) 
				return HOUR;
			int longest = 0;
			for (int i = 0; i < _contents.size(); i++) {
				LicenseContent lc = (LicenseContent) _contents.get(i);
				Map<String, Object> extra = (Map<String, Object>)lc.getExtra();
				int checkPeriod = (Integer) extra.get(Runtime.CHECK_PERIOD); 
				if (longest == 0)
					longest = checkPeriod;
				else if (longest > checkPeriod)
					longest = checkPeriod;
			}
			// The cast to long before multiplying avoids int overflow; 720 hours is 2592000000 ms,
			// above the int maximum.
			return longest * (long) HOUR;
		}
	}
	
	private Date getExpiryDate(LicenseContent lc) {
		try {
			Map<String, Object> extra = (Map<String, Object>)lc.getExtra();
			String expDate = (String) extra.get(Runtime.EXPIRY_DATE);
			return DATE_FORMAT.parse(expDate);
		} catch (ParseException expy) {
			// An unparseable date yields null.
			return null;
		}
	}
	
	private static final int HOUR = 3600000;
	
	/**
	 * Surrounds the message with newlines, then logs it as an error on the root logger, or prints
	 * to standard error when error logging is off.
	 */
	public static void log(String message){
		message = "\n" + message + "\n";
		Log log = Log.lookup("root");
		if(log.errorable()){
			log.error(message);
		}else{
			System.err.println(message);
		}
	}
	
	/**
	 * Warning prefix logged before the path of a file that could not be read or verified.
	 */
	private static final String WARNING_UNKNOWN_MSG = new ObfuscatedString(
		new long[] {4307748939090133289L, 3763454470649753422L, -6872730590590579063L, -4639536792232415440L,
			-5784189857893158816L, 7307901420180268778L, -627643376646394353L, -7420280774293424959L,
			2656306477204072694L, -2499488659900337288L, -8059070027533673028L, 7471492367409620715L,
			822853263747496262L, -2451111032939294087L, 5181597043837345221L, -5675751368559367806L,
			5049843703446154799L, 9141315134085574909L, -6165825001738499911L, -8027923838117731411L,
			-6842157638029734249L}
	).toString();
}
