package com.beltavia.app.tool;

public class BasicTools {
	// Compares dotted version numbers part by part; negative when v1 is older.
	public static int compareApplicationVersion(String v1, String v2) {
		String[] parts1 = v1.split("\\.");
		String[] parts2 = v2.split("\\.");
		for(int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int result = Integer.compare(part(parts1, i), part(parts2, i));
			if(result != 0) return result;
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		return i < parts.length ? Integer.parseInt(parts[i]) : 0;
	}
}
