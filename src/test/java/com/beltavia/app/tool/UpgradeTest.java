/*
 * Exercises the update flow against an in-process HTTP server, plus version comparison and
 * classpath loading. The handler picks its body from the query: none returns the jar bytes, one
 * containing update=1 returns m_update_answer, any other returns m_version_answer. Each test sets
 * those fields before calling into Upgrade, since the handler reads them on every request.
 */
package com.beltavia.app.tool;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeTest {
	/**
	 * Only the file name matters: the request reaches the local server, which answers a query-less
	 * path with the jar body.
	 */
	private static final String UPDATE_URL = "http://download.updates.example/files/SFViewer-1.7.40.zip";
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	private HttpServer m_server;
	private String m_update_answer;
	private String m_version_answer = "";

	// The test server is reached as the program reaches its update server: as the proxy in the preferences.
	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system choose a free port, read back below for PROXY_PORT.
		m_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		m_server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String answer = query == null ? "new jar" : query.contains("update=1") ? m_update_answer : m_version_answer;
			byte[] bytes = answer.getBytes("UTF-8");
			// A length of -1 tells HttpServer no body follows; 0 would instead mean chunked
			// encoding.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		m_server.start();
		preferences().put("PROXY_HOST", "localhost");
		preferences().put("PROXY_PORT", "" + m_server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	private static Preferences preferences() {
		return Preferences.userRoot().node(Upgrade.APP_SHORT_NAME);
	}

	@Test
	public void downloadsAnUpdateAndPutsItInPlaceAtTheNextStart() throws Exception {
		m_update_answer = "1.7.40\n" + UPDATE_URL;
		// The trailing slash is needed because the reader appends file names to jar_path directly.
		Upgrade.jar_path = m_folder.getRoot() + "/";
		File jar = new File(m_folder.getRoot(), "SFViewer.jar");
		Files.write(jar.toPath(), "old jar".getBytes("UTF-8"));
		Upgrade upgrade = new Upgrade();
		assertTrue(upgrade.findNewVersion(false));
		assertFalse(upgrade.isFullVersion());
		upgrade.getNewVersion();
		// The download runs on an UpgradeReader thread that getNewVersion doesn't return, so the
		// test finds it among live threads and waits up to ten seconds.
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			if(thread instanceof UpgradeReader) thread.join(10000);
		}
		assertFalse(preferences().get("NEW_JAR", "").isEmpty());
		Upgrade.swapFiles();
		assertEquals("new jar", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
		assertEquals("", preferences().get("NEW_JAR", ""));
	}

	@Test
	public void keepsThePendingUpdateWhenItCannotBePutInPlace() throws Exception {
		File new_jar = m_folder.newFile("SFViewer.new");
		preferences().put("NEW_JAR", new_jar.getAbsolutePath());
		// OLD_JAR points into a folder that doesn't exist, so the swap can't land and NEW_JAR must
		// stay set.
		preferences().put("OLD_JAR", m_folder.getRoot() + "/missing/SFViewer.jar");
		Upgrade.swapFiles();
		assertEquals(new_jar.getAbsolutePath(), preferences().get("NEW_JAR", ""));
	}

	@Test
	public void anUpdateOfAnotherMinorVersionFallsThroughToTheFullVersion() {
		m_update_answer = "1.8.1\n" + UPDATE_URL;
		m_version_answer = "1.8.0\nhttp://download.updates.example/files/SFViewer-1.8.0.sh";
		Upgrade upgrade = new Upgrade();
		// The 1.8.1 update is expected to be passed over, leaving the 1.8.0 full release from the
		// plain query.
		assertTrue(upgrade.findNewVersion(false));
		assertTrue(upgrade.isFullVersion());
	}

	@Test
	public void findsNothingWhenNoNewerVersionOrNoServer() {
		m_update_answer = Version.VERSION + "\n" + UPDATE_URL;
		assertFalse(new Upgrade().checkNewVersion(false));
		// With the server stopped the request fails, and checkNewVersion must still return false
		// rather than throw.
		m_server.stop(0);
		assertFalse(new Upgrade().checkNewVersion(false));
	}

	@Test
	public void comparesVersionsPartByPartAsNumbers() {
		assertTrue(BasicTools.compareApplicationVersion("1.7.39", "1.7.40") < 0);
		// Parts compare as integers, so 10 beats 9 and 1.10.0 counts as newer, unlike a text
		// comparison.
		assertTrue(BasicTools.compareApplicationVersion("1.10.0", "1.9.9") > 0);
		assertEquals(0, BasicTools.compareApplicationVersion("1.7.39", "1.7.39"));
		try {
			BasicTools.compareApplicationVersion("1.7.x", "1.7.39");
			fail();
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void addToClasspathReturnsOnThisJvm() {
		Upgrade.addToClasspath(new File("SFViewer.jar").getAbsolutePath());
	}
}
