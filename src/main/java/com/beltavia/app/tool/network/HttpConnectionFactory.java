/*
 * Opens a URL stream, which honours the http.proxyHost and http.proxyPort system properties.
 */
package com.beltavia.app.tool.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpConnectionFactory {
	public static InputStream getInputStream(String url) throws IOException {
		return new URL(url).openStream();
	}
}
