/*
 * Sets and clears the JVM-wide HTTP proxy from the host and port stored in the application's
 * preferences.
 */
package com.beltavia.app.tool.proxy;

import com.beltavia.app.tool.Upgrade;

import java.util.prefs.Preferences;

public class ProxyTools {
	public static void turnOnProxy() {
		Preferences prefs = Preferences.userRoot().node(Upgrade.APP_SHORT_NAME);
		String host = prefs.get("PROXY_HOST", "");
		// An empty host leaves the current proxy settings untouched; the port defaults to 80.
		if(!host.isEmpty()) {
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", prefs.get("PROXY_PORT", "80"));
		}
	}

	public static void turnOffProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
