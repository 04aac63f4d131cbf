/*
 * Stream helpers: one closes without raising an IOException, and one drains a stream into a UTF-8
 * string.
 */
package com.elvivo.neomobile.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Reads the whole stream as UTF-8, then closes it.
	 */
	public static String toString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int n;
			// read returns -1 only at end of stream. Only the n bytes just read are copied,
			// because a short read leaves older bytes in the buffer.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// Runs on success and on failure, so the caller never has to close in.
			closeQuietly(in);
		}
	}
}
