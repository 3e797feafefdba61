/*
 * Checks how Runtime.init treats the licence folder of a web app in three cases: no folder, an
 * empty folder, and a folder holding an unreadable licence. Each test hands init a proxy WebApp
 * whose real paths resolve under a temporary folder and whose attributes live in a map. It then
 * reads the notice stored under ZK_NOTICE. Whether init started a scheduler is seen from the count
 * of Timer threads before and after the call, and the schedulers are cleaned up after each test so
 * that count starts fresh.
 */
package org.zkoss.pivot.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.util.Cleanups;
import org.zkoss.zk.ui.WebApp;

public class RuntimeTest {
	@TempDir
	Path _root;
	private final Map<String, Object> _attributes = new HashMap<>();

	/** A web app whose real path is under the temporary folder. */
	private WebApp webApp() {
		// getRealPath drops the leading slash, so "/WEB-INF/licenses" resolves to
		// _root/WEB-INF/licenses; every other method returns null.
		return (WebApp) Proxy.newProxyInstance(WebApp.class.getClassLoader(), new Class<?>[] {WebApp.class},
				(proxy, method, args) -> switch (method.getName()) {
				case "getRealPath" -> _root.resolve(((String) args[0]).substring(1)).toString();
				case "getAttribute" -> _attributes.get(args[0]);
				case "setAttribute" -> _attributes.put((String) args[0], args[1]);
				default -> null;
				});
	}

	/**
	 * java.util.Timer names its threads Timer-n by default, so this counts the running timers.
	 */
	private static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@AfterEach
	public void stopSchedulers() {
		Cleanups.cleanup();
	}

	@Test
	public void missingFolderGivesTheEvaluationNotice() {
		long before = timers();
		assertFalse(Runtime.init(webApp(), true));
		assertEquals(Runtime.getEvalNotice(webApp()), _attributes.get(Runtime.ZK_NOTICE));
		assertTrue(_attributes.get(Runtime.ZK_NOTICE).toString().contains(Runtime.EVAL_ONLY));
		// no scheduler checks a folder that does not exist
		assertEquals(before, timers());
	}

	@Test
	public void emptyFolderKeepsTheNoticeAndIsChecked() throws Exception {
		Files.createDirectories(_root.resolve("WEB-INF/licenses"));
		_attributes.put(Runtime.ZK_NOTICE, "other");
		long before = timers();
		assertFalse(Runtime.init(webApp(), true));
		// Exactly one new timer: the existing folder gets a scheduler that checks it.
		assertEquals(before + 1, timers());
		// the notice is added to the one the web app had, once
		String notice = (String) _attributes.get(Runtime.ZK_NOTICE);
		assertTrue(notice.startsWith("other") && notice.contains(Runtime.EVAL_ONLY), notice);
		assertEquals(notice, Runtime.getEvalNotice(webApp()));
	}

	@Test
	public void licenceFileIsRefusedAndLogged() throws Exception {
		File folder = Files.createDirectories(_root.resolve("WEB-INF/licenses")).toFile();
		Files.writeString(new File(folder, "pivot.lic").toPath(), "not a signed licence");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The stream is captured here because the test reads init's log from System.err; it
		// autoflushes, and the original stream is restored in finally whether or not the call
		// fails.
		System.setErr(new PrintStream(log, true));
		try {
			assertFalse(Runtime.init(webApp(), false));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("pivot.lic"), log.toString());
		assertTrue(_attributes.get(Runtime.ZK_NOTICE).toString().contains(Runtime.EVAL_ONLY));
	}
}
