/*
 * Checks a download server for a newer release, asks the user about it, and either opens the
 * download page in a browser or starts a download of a patch update. checkNewVersion and
 * findNewVersion try the patch update first unless only full versions are wanted, then the full
 * version. Each lookup stores its download URL and sets m_is_version, which getNewVersion and
 * isFullVersion read later, so those must follow a successful check. The static main finishes a
 * pending jar swap, puts the application jar on the system classpath, and then starts MainClass.
 */
package com.beltavia.app.tool;

import com.jgoodies.common.base.SystemUtils;
import com.beltavia.app.MainClass;
import com.beltavia.app.tool.language.LanguageResource;
import com.beltavia.app.tool.network.HttpConnectionFactory;
import com.beltavia.app.tool.proxy.ProxyTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class Upgrade {
	public static final String APP_FULL_NAME = "Snapform Viewer";
	public static final String APP_SHORT_NAME = "SFViewer";
	public static final String APP_FULL_VERSION = "1.7.39 (2014-11-24)";
	/**
	 * Relative path, so it is resolved against the working directory at launch.
	 */
	static String jar_path = "./Viewer/bin/";
	
	private static final String m_start_url = "http://download.updates.example/redirect/sf_upgrade_1_6.asp";
	/**
	 * Lookup results; BAD_NETWORK ends a check at once with false.
	 */
	private static final int FOUND = 1;
	private static final int NOT_FOUND = 2;
	private static final int BAD_NETWORK = 3;
	/**
	 * When true, no info or error message boxes are shown; the no-argument constructor sets it.
	 */
	private boolean m_silent;
	/**
	 * Set by the lookup that last found something and picks which stored URL getNewVersion uses.
	 */
	private boolean m_is_version;
	private String m_download_url_version;
	private String m_download_url_update;
	
	public static void main(String[] arguments) {
		// The swap runs before the jar is added to the classpath, so a replaced jar is the one
		// that gets loaded.
		swapFiles();
		File jar = new File(jar_path + APP_SHORT_NAME + ".jar");
		addToClasspath(jar.getAbsolutePath());
		MainClass.main(arguments);
	}
	
	public Upgrade() {
		m_silent = true;
	}

	public Upgrade(boolean silent) {
		m_silent = silent;
	}
	
	/**
	 * For example, with check_update true this gives
	 * ...?product=SFViewer&os=zip&version=1.7.39&update=1; with false on Windows and an English
	 * default locale it gives ...?product=SFViewer&os=exe&sprache=en&version=1.7.39&update=0.
	 */
	private String buildStartURL(boolean check_update) {
		StringBuffer sb = new StringBuffer();
		sb.append(m_start_url);
		sb.append("?product=");
		sb.append(APP_SHORT_NAME);
		sb.append("&os=");
		if(check_update) {
			sb.append("zip");
		} else {
			if (SystemUtils.IS_OS_MAC){
				sb.append("dmg");
			} else if (SystemUtils.IS_OS_WINDOWS){
				sb.append("exe");
			} else {
				sb.append("sh");
			}
			sb.append("&sprache=");
			sb.append(Locale.getDefault().getLanguage().toLowerCase());
		}
		sb.append("&version=");
		sb.append(Version.VERSION);
		sb.append("&update=");
		sb.append(check_update ? "1" : "0");
		return sb.toString();
	}

	/**
	 * Returns true only when something was found and the user answered yes.
	 */
	public boolean checkNewVersion(boolean onlyFullVersion) {
		int result = NOT_FOUND;  
		if(!onlyFullVersion) {
			result = lookForNewUpdate();
			if(result == BAD_NETWORK) return false;
			else if(result == FOUND) return loadNewUpdate();
		}
		result = lookForNewVersion();
		if(result == BAD_NETWORK) return false;
		else if(result == FOUND) return loadNewVersion();
		else if(!m_silent) MessageBox.showInfoMessage(getResourceText("NotReady"));
		return false;
	}

	/**
	 * Same order of lookups as checkNewVersion, but reports a find without asking the user.
	 */
	public boolean findNewVersion(boolean onlyFullVersion) {
		int result = NOT_FOUND;
		if(!onlyFullVersion) {
			result = lookForNewUpdate();
			if(result == BAD_NETWORK) return false;
			else if(result == FOUND) return true;
		}
		result = lookForNewVersion();
		if(result == BAD_NETWORK) return false;
		else if(result == FOUND) return true;
		else if(!m_silent) MessageBox.showInfoMessage(getResourceText("NotReady"));
		return false;
	}
	
	/**
	 * The reply must be two lines, a version and then a download URL; a missing or empty line
	 * gives NOT_FOUND, and any exception gives BAD_NETWORK.
	 */
	private int lookForNewVersion() {
		try {
			ProxyTools.turnOnProxy();
			String urlString = this.buildStartURL(false);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					HttpConnectionFactory.getInputStream(urlString)));
			String str = in.readLine();
			if(str == null || str.length() == 0 || !isVersionBigger(str)) {
				in.close();
				return NOT_FOUND;
			}
			str = in.readLine();
			if(str == null || str.length() == 0) {
				in.close();
				return NOT_FOUND;
			}
			in.close();
			m_download_url_version = str;
			m_is_version = true;
			return FOUND;
		} catch (Exception e) {
			if(!m_silent) MessageBox.showErrorMessage(getResourceText("BadNetwork"));
			return BAD_NETWORK;
		} finally {
			// Runs on every return path, so the proxy is never left on.
			ProxyTools.turnOffProxy();
		}
	}
	
	private int lookForNewUpdate() {
		try {
			ProxyTools.turnOnProxy();
			String urlString = this.buildStartURL(true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					HttpConnectionFactory.getInputStream(urlString)));
			String str = in.readLine();
			if(str == null || str.length() == 0 || !isUpdateVersionBigger(str)) {
				in.close();
				return NOT_FOUND;
			}
			str = in.readLine();
			if(str == null || str.length() == 0) {
				in.close();
				return NOT_FOUND;
			}
			in.close();
			m_download_url_update = str;
			m_is_version = false;
			return FOUND;
		} catch (Exception e) {
			if(!m_silent) MessageBox.showErrorMessage(getResourceText("BadNetwork"));
			return BAD_NETWORK;
		} finally {
			ProxyTools.turnOffProxy();
		}
	}

	private boolean isVersionBigger(String version) {
		try {
			// A result of zero or more keeps the current version; if the comparison throws, the
			// case-insensitive string comparison below decides.
			if(BasicTools.compareApplicationVersion(Version.VERSION, version) >= 0) {
				return false;
			}
			return true;
		} catch (Throwable t) {
			return version.compareToIgnoreCase(Version.VERSION) > 0;
		}
	}
	
	// An update only applies within the same major and minor version.
	private boolean isUpdateVersionBigger(String version) {
		try {
			// Splitting on any non-digit turns "1.7.39" into 1, 7 and 39. With current 1.7.39, an
			// offer of 1.7.40 returns true and 1.8.0 returns false. A version with fewer than
			// three parts throws, and the string comparison decides.
			String[] old_parts = Version.VERSION.split("[^\\d]");
			String[] new_parts = version.split("[^\\d]");
			int p1_old = Integer.valueOf(old_parts[0]);
			int p2_old = Integer.valueOf(old_parts[1]);
			int p3_old = Integer.valueOf(old_parts[2]);
			int p1_new = Integer.valueOf(new_parts[0]);
			int p2_new = Integer.valueOf(new_parts[1]);
			int p3_new = Integer.valueOf(new_parts[2]);
			if((p1_old != p1_new) || (p2_old != p2_new)) {
				return false;
			}
			return p3_old < p3_new;
		} catch (Throwable t) {
			return version.compareToIgnoreCase(Version.VERSION) > 0;
		}
	}

	private boolean loadNewVersion() {
		String question = getResourceText("NewVesionFound");
		// replaceAll puts the application name in place of every "%" in the text.
		question = question.replaceAll("%", APP_FULL_NAME);
		return JOptionPane.YES_OPTION == MessageBox.showConfirmDialog(question, JOptionPane.YES_NO_OPTION);
	}
	
	private boolean loadNewUpdate() {
		String question = getResourceText("NewUpdateFound");
		question = question.replaceAll("%", APP_FULL_NAME);
		return JOptionPane.YES_OPTION == MessageBox.showConfirmDialog(question, JOptionPane.YES_NO_OPTION);
	}
	
	/**
	 * Full versions open in the browser; patch updates are passed to UpgradeReader.
	 */
	public void getNewVersion() {
		if(m_is_version) {
			BrowserControl.displayURL(m_download_url_version);
		} else {
			downloadUpdate(m_download_url_update);
		}
	}
	
	public boolean isFullVersion() {
		return m_is_version;
	}
	
	private void downloadUpdate(String url_update) {
		UpgradeReader ur = new UpgradeReader(url_update);
		ur.start();
	}

	/**
	 * Looks up keys such as "Upgrade.NotReady.text" in the "Framework" resources.
	 */
	protected static String getResourceText(String code) {
		return LanguageResource.getString("Framework", "Upgrade."
				+ code + ".text");
	}
	
	private static Preferences getPreferences(){
		// Per-user node that stores the pending NEW_JAR and OLD_JAR paths.
		return Preferences.userRoot().node(APP_SHORT_NAME);
	}
		
	// Replaces the old jar with a downloaded one, as recorded in the preferences.
	public static void swapFiles(){
		Preferences userPrefs = getPreferences();
		String src = "";
		String dst = "";
		try{
			src = userPrefs.get("NEW_JAR", "");
			dst = userPrefs.get("OLD_JAR", "");
			// An empty value for either key means there is no swap pending.
			if (!src.isEmpty() && !dst.isEmpty()) {
				File d = new File(dst); 
			    File s = new File(src);
			    // The old jar is deleted only when the new one exists. If the new jar is gone,
			    // both keys are still cleared. If the rename fails, the method returns and keeps
			    // the keys, so the next start tries again. Any exception is ignored so startup
			    // goes on.
			    if(s.exists()){
			      d.delete();
			    }
			    if(s.exists() && !s.renameTo(d)) return;
				userPrefs.put("NEW_JAR", "");
				userPrefs.put("OLD_JAR", "");
			}
		}
		catch (Exception e) {}
	}

	// Adds the file at the given path to the system classpath.
	public static void addToClasspath(String name) {
		// Uses reflection to call the protected addURL of the system loader. Any failure,
		// including the system loader not being a URLClassLoader, only prints a message.
		Class[] parameters = new Class[] { URL.class };
		Class sysclass = URLClassLoader.class;
		try {
			URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			Method method = sysclass.getDeclaredMethod("addURL", parameters);
			method.setAccessible(true);
			method.invoke(sysloader, new File(name).toURL());
		} catch (Throwable t) {
			System.err.println("Error, could not add URL to system classloader.");
		}
	}
	/**
	 * Looks up addExtURL on the parent loader's own runtime class, because getDeclaredMethod does
	 * not search superclasses. Any failure only prints a message.
	 */
	public static void addToExtension(String name) {
		Class[] parameters = new Class[] { URL.class };
		ClassLoader extloader = ClassLoader.getSystemClassLoader().getParent();
		Class extclass = extloader.getClass();
		try {
			URL url = new File(name).toURL();
			Method method = extclass.getDeclaredMethod("addExtURL", parameters);
			method.setAccessible(true);
			method.invoke(extloader, url);
		} catch ( Throwable t) {
			System.err.println("Error, could not add URL to extension classloader.");
		}
	}
}
