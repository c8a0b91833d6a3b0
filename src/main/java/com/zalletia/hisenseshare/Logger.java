package com.zalletia.hisenseshare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the text of a raw resource (res/raw/update holds the update address) as it is.
 */
public class Logger {
	private InputStream in;

	private Logger(InputStream in) {
		this.in = in;
	}

	public static Logger open(InputStream in) {
		return new Logger(in);
	}

	public String read() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8").trim();
	}

	public void close() throws IOException {
		in.close();
	}
}
