// Stand-in for JGoodies' Utilities, which no package registry serves: only the OS flags that Upgrade reads.
package com.jgoodies.util;

public class Utilities {
	private static final String OS_NAME = System.getProperty("os.name", "");
	public static final boolean IS_OS_MAC = OS_NAME.startsWith("Mac");
	public static final boolean IS_OS_WINDOWS = OS_NAME.startsWith("Windows");
}
