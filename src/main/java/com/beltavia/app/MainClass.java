/*
 * Checks for a newer version at launch and fetches it when found.
 */
package com.beltavia.app;

import com.beltavia.app.tool.Upgrade;

public class MainClass {
	public static void main(String[] arguments) {
		Upgrade upgrade = new Upgrade(false);
		if(upgrade.checkNewVersion(false)) {
			upgrade.getNewVersion();
		}
	}
}
