/*
 * Opens a URL in the default browser through an opener command picked for the current operating
 * system.
 */
package com.beltavia.app.tool;

import com.jgoodies.common.base.SystemUtils;

public class BrowserControl {
	public static void displayURL(String url) {
		try {
			Runtime.getRuntime().exec(command(url));
		} catch (Throwable t) {
			// Every failure, a missing command included, is only printed here, so displayURL never
			// throws to its caller.
			System.err.println("Error, could not open the browser for " + url);
		}
	}

	private static String[] command(String url) {
		if(SystemUtils.IS_OS_WINDOWS) return new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		if(SystemUtils.IS_OS_MAC) return new String[] { "open", url };
		return new String[] { "xdg-open", url };
	}
}
