/*
 * Holds one parsed HTTP request: method, URI, two header maps, an attribute map and the raw body
 * bytes. Headers are stored with their keys as given. getHeader and getExtraHeader scan the
 * entries ignoring case, while getContentType and getContentLength look up the exact standard
 * names.
 */
package com.zalletia.hisenseshare.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
	private String uri;
	private String method;

	private final Map<String, String> headers = new HashMap<String, String>();
	private final Map<String, String> extraHeaders = new HashMap<String, String>();
	private final Map<String, String> attributes = new HashMap<String, String>();
	private byte[] body;

	public String getHeader(String key) {
		// The linear scan lets 'content-type' match a stored 'Content-Type'. If two keys differ
		// only by case, whichever the HashMap yields first wins.
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			if (key.equalsIgnoreCase(entry.getKey()))
				return entry.getValue();
		}
		return null;
	}

	public void putHeader(String key, String value) {
		headers.put(key, value);
	}

	public void setBody(byte[] data) {
		this.body = data;
	}

	public byte[] getBody() {
		return body;
	}

	public String getContentLength() {
		// This is an exact-case lookup, so a header stored as 'content-length' gives null here,
		// though getHeader would find it.
		return headers.get("Content-Length");
	}

	public String getExtraHeader(String key) {
		for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
			if (key.equalsIgnoreCase(entry.getKey()))
				return entry.getValue();
		}
		return null;
	}

	public void putExtraHeader(String key, String value) {
		extraHeaders.put(key, value);
	}

	public String getContentType() {
		return headers.get("Content-Type");
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Returns the live map, so callers add attributes to it directly.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}
}
