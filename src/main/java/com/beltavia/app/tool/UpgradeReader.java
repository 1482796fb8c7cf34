/*
 * Runs the download on its own thread through any proxy set in the preferences, then stores the
 * new and old jar paths under the application's preferences node.
 */
package com.beltavia.app.tool;

import com.beltavia.app.tool.network.HttpConnectionFactory;
import com.beltavia.app.tool.proxy.ProxyTools;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.prefs.Preferences;

// Downloads an update beside the jar; Upgrade.swapFiles puts it in place at the next start.
public class UpgradeReader extends Thread {
	private String m_url;

	public UpgradeReader(String url) {
		m_url = url;
	}

	public void run() {
		try {
			ProxyTools.turnOnProxy();
			// jar_path is joined to the file name by plain concatenation, so it must end with a
			// path separator.
			File new_jar = new File(Upgrade.jar_path + Upgrade.APP_SHORT_NAME + ".new");
			try (InputStream in = HttpConnectionFactory.getInputStream(m_url)) {
				Files.copy(in, new_jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Preferences prefs = Preferences.userRoot().node(Upgrade.APP_SHORT_NAME);
			prefs.put("NEW_JAR", new_jar.getAbsolutePath());
			prefs.put("OLD_JAR", new File(Upgrade.jar_path + Upgrade.APP_SHORT_NAME + ".jar").getAbsolutePath());
			// flush forces both paths to the backing store at once, before the program may exit.
			prefs.flush();
		} catch (Exception e) {
			MessageBox.showErrorMessage(Upgrade.getResourceText("BadNetwork"));
		} finally {
			// Runs even when turnOnProxy or the download failed, so the proxy properties never
			// outlive this thread's work.
			ProxyTools.turnOffProxy();
		}
	}
}
