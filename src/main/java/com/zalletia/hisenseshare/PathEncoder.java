package com.zalletia.hisenseshare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A phone path as the TV asks the phone's HTTP server for it: each segment URL-encoded (no space,
 * CR or LF left), the slashes kept. The HTTP server's RequestHandler decodes it back.
 */
public class PathEncoder {

	public static String encode(String path) {
		if (path == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			try {
				sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
