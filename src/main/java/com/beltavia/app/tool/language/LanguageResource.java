/*
 * Looks up a localized string from a named bundle in this package.
 */
package com.beltavia.app.tool.language;

import java.util.ResourceBundle;

public class LanguageResource {
	public static String getString(String bundle, String key) {
		return ResourceBundle.getBundle("com.beltavia.app.tool.language." + bundle).getString(key);
	}
}
