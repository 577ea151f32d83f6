package com.music.reggada.one;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP side of FileDownloader.
 */
public class HttpUtils {

	/**
	 * Opens and connects a connection to uri. Accept and User-Agent are sent when given. A
	 * response other than 2xx is an IOException naming the status code.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		conn.setConnectTimeout(connectTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		if ( acceptHeader != null) {
			conn.setRequestProperty("Accept", acceptHeader);
		}
		if ( userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		conn.connect();
		int code = conn.getResponseCode();
		if ( code < 200 || code >= 300) {
			conn.disconnect();
			throw new IOException("HTTP status " + code + " for " + uri);
		}
		return conn;
	}

	/**
	 * True when the response's media type (the Content-Type before any ';') is one of types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<?> types) {
		String type = conn.getContentType();
		if ( type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		if ( semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		return types.contains(type.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Writes the response body into file, telling the listener the bytes so far and the total
	 * (-1 when unknown) after each block. Stops when the listener is cancelled; a file that was not
	 * written whole is deleted.
	 */
	public static void download(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
		long total = conn.getContentLengthLong();
		long bytes = 0;
		boolean complete = false;
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int read;
			while ( !listener.cancelled && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				bytes += read;
				listener.onProgress(bytes, total);
			}
			complete = !listener.cancelled;
		} finally {
			conn.disconnect();
			if ( !complete) {
				file.delete();
			}
		}
	}
}
