/*
 * Collects an HTTP response before it is written: status (200 by default), protocol version "1.1",
 * headers, a body stream with its length, and the current Date header value. A byte-array body is
 * wrapped in a stream and its length recorded. For a stream body the caller supplies the length.
 */
package com.zalletia.hisenseshare.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpResponse {
	/**
	 * One formatter is shared by all instances. It prints the English day and month names, then
	 * the time, followed by a literal GMT.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	static {
		// Without this the formatter would use the device's zone while still printing the literal
		// 'GMT'.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	private int status = 200;
	private String protocolVersion = "1.1";
	private final Map<String, String> headers = new HashMap<String, String>();
	private InputStream body;

	/**
	 * This stays 0 until a body is set.
	 */
	private long contentLength = 0;

	public HttpResponse() {
		super();
	}

	public HttpResponse(int status) {
		super();
		this.status = status;
	}

	public InputStream getBody() {
		return body;
	}

	public void setStatus(int status) {
		this.status = status;

	}

	/**
	 * The length is taken as given and is not measured from the stream.
	 */
	public void setBody(InputStream body, long contentLength) {
		this.body = body;
		this.contentLength = contentLength;
	}

	public void setContentType(String ct) {
		headers.put("Content-Type", ct);
	}

	public void setHeader(String header, String value) {
		headers.put(header, value);
	}

	/**
	 * A null array leaves the previous body and length unchanged.
	 */
	public void setBody(byte[] data) {
		if (data != null) {
			body = new ByteArrayInputStream(data);
			contentLength = data.length;
		}
	}

	public long getContentLength() {
		return contentLength;
	}

	public String getDate() {
		// The formatter is shared by every request thread and is not thread-safe.
		synchronized (dateFormat) {
			return dateFormat.format(new Date(System.currentTimeMillis()));
		}
	}

	/**
	 * Returns the live map, so callers can add or remove headers on it.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public int getStatus() {
		return status;
	}

}
