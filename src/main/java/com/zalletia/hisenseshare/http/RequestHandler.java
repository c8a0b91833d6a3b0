/*
 * Handles one HTTP request per socket. run reads the request line, query, headers and any
 * Content-Length body into an HttpRequest; handle picks the reply from what rootDir holds at the
 * request path; writeResponse sends it with Connection: close, and then the socket is closed.
 * After a successful upload or delete, the browser gets the refreshed folder listing back.
 */
package com.zalletia.hisenseshare.http;

import android.content.Context;
import android.util.Log;

import com.zalletia.hisenseshare.MimeUtil;
import com.zalletia.hisenseshare.PathEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Serves one connection of the phone's HTTP server: a file under rootDir by its PathEncoder path
 * (what the TV fetches after Openfile), a folder as a page with links, an upload form and delete
 * links (what a PC browser sees), a file uploaded from that page, and ?delete=name.
 */
public class RequestHandler implements Runnable {
	private final Socket socket;
	private final File rootDir;

	public RequestHandler(Context context, Socket socket, File rootDir) {
		this.socket = socket;
		this.rootDir = rootDir;
	}

	@Override
	public void run() {
		try {
			InputStream in = socket.getInputStream();
			// A blank or missing request line gives null, so nothing is written and the socket is
			// just closed.
			HttpRequest request = readRequest(in);
			if (request != null) {
				writeResponse(socket.getOutputStream(), handle(request));
			}
		} catch (IOException e) {
			Log.d("belnenex", "request failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Example: "GET /DCIM/a%20b.jpg?x=1&y HTTP/1.1" gives method GET, uri "/DCIM/a b.jpg" and
	 * attribute x=1, and "y" is dropped because it has no "=". Only values and the path are
	 * decoded, and the path only after the query is cut off.
	 */
	private HttpRequest readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		String[] parts = line.split(" ");
		HttpRequest request = new HttpRequest();
		request.setMethod(parts[0]);
		String uri = parts.length > 1 ? parts[1] : "/";
		int q = uri.indexOf('?');
		if (q >= 0) {
			for (String pair : uri.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					request.getAttributes().put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			uri = uri.substring(0, q);
		}
		request.setUri(URLDecoder.decode(uri, "UTF-8"));
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				request.putHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		String length = request.getHeader("Content-Length");
		if (length != null) {
			// The body is read only when Content-Length is present, in as many reads as it takes.
			byte[] body = new byte[Integer.parseInt(length)];
			int read = 0;
			while (read < body.length) {
				int n = in.read(body, read, body.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			request.setBody(body);
		}
		return request;
	}

	/**
	 * Collects bytes up to LF, drops every CR, and decodes them as UTF-8 only at the end so
	 * multi-byte characters stay whole; null means the stream ended with nothing read.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c < 0 && line.size() == 0 ? null : line.toString("UTF-8");
	}

	/**
	 * Checks run in this order: a POST to a folder uploads, ?delete on a folder removes the named
	 * entry and relists, a folder lists, a file streams, and anything else is 404.
	 */
	private HttpResponse handle(HttpRequest request) throws IOException {
		File target = new File(rootDir, request.getUri());
		Map<String, String> attributes = request.getAttributes();
		if ("POST".equals(request.getMethod()) && target.isDirectory()) {
			return saveUpload(request, target);
		}
		if (attributes.containsKey("delete") && target.isDirectory()) {
			File victim = new File(target, attributes.get("delete"));
			boolean deleted = victim.isDirectory() ? FileDeleter.deleteRecursively(victim)
					: FileDeleter.deleteFile(victim.getAbsolutePath());
			return deleted ? folderPage(request.getUri(), target) : text(404, "not found");
		}
		if (target.isDirectory()) {
			return folderPage(request.getUri(), target);
		}
		if (!target.isFile()) {
			return text(404, "not found");
		}
		HttpResponse response = new HttpResponse(200);
		response.setContentType(MimeUtil.getMimeType(target.getName()));
		// writeResponse closes the file stream after copying it.
		response.setBody(new FileInputStream(target), target.length());
		return response;
	}

	private HttpResponse folderPage(String uri, File dir) throws IOException {
		// The trailing slash lets names be appended directly, and getParent of "/DCIM/" gives "/"
		// for the ".." link.
		String base = uri.endsWith("/") ? uri : uri + "/";
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
				.append(base).append("</title></head><body><h3>").append(base).append("</h3>")
				.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"")
				.append(PathEncoder.encode(base)).append("\"><input type=\"file\" name=\"file\">")
				.append("<input type=\"submit\" value=\"upload\"></form><ul>");
		if (!"/".equals(base)) {
			page.append("<li><a href=\"").append(PathEncoder.encode(new File(base).getParent())).append("\">..</a></li>");
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Folders get a slash only in the visible text; the link itself has none.
				String name = f.getName() + (f.isDirectory() ? "/" : "");
				page.append("<li><a href=\"").append(PathEncoder.encode(base + f.getName())).append("\">")
						.append(name).append("</a> <a href=\"").append(PathEncoder.encode(base))
						.append("?delete=").append(PathEncoder.encode(f.getName())).append("\">delete</a></li>");
			}
		}
		page.append("</ul></body></html>");
		HttpResponse response = new HttpResponse(200);
		response.setContentType("text/html; charset=utf-8");
		response.setBody(page.toString().getBytes("UTF-8"));
		return response;
	}

	/** Stores the file part of a multipart/form-data POST in dir. */
	private HttpResponse saveUpload(HttpRequest request, File dir) throws IOException {
		String type = request.getHeader("Content-Type");
		byte[] body = request.getBody();
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0 || body == null) {
			return text(400, "no upload");
		}
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets into body
		// and the file bytes can be copied straight from it.
		String content = new String(body, "ISO-8859-1");
		String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
		int nameAt = content.indexOf("filename=\"");
		// Only the first part with a filename is used; its data starts after the blank line that
		// follows and ends before CRLF plus the boundary.
		int dataAt = content.indexOf("\r\n\r\n", nameAt);
		int end = content.indexOf("\r\n" + boundary, dataAt);
		if (nameAt < 0 || dataAt < 0 || end < 0) {
			return text(400, "no upload");
		}
		// The filename bytes are decoded again as UTF-8 and only the last path segment is kept, so
		// "x/a.jpg" is saved as "a.jpg" in dir, replacing any file of that name.
		String name = new String(content.substring(nameAt + 10, content.indexOf('"', nameAt + 10))
				.getBytes("ISO-8859-1"), "UTF-8");
		File file = new File(dir, new File(name).getName());
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(body, dataAt + 4, end - dataAt - 4);
		} finally {
			out.close();
		}
		return folderPage(request.getUri(), dir);
	}

	private static HttpResponse text(int status, String message) throws IOException {
		HttpResponse response = new HttpResponse(status);
		response.setContentType("text/plain");
		response.setBody(message.getBytes("UTF-8"));
		return response;
	}

	private static void writeResponse(OutputStream out, HttpResponse response) throws IOException {
		// The reason phrase is "OK" for 200 and "Error" for every other status.
		StringBuilder head = new StringBuilder("HTTP/").append(response.getProtocolVersion()).append(' ')
				.append(response.getStatus()).append(response.getStatus() == 200 ? " OK" : " Error").append("\r\n")
				.append("Date: ").append(response.getDate()).append("\r\n")
				.append("Content-Length: ").append(response.getContentLength()).append("\r\n")
				.append("Connection: close\r\n");
		for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		out.write(head.append("\r\n").toString().getBytes("UTF-8"));
		InputStream body = response.getBody();
		if (body != null) {
			// Copies in 8 KiB chunks until read returns 0 or -1, then closes the body.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = body.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			body.close();
		}
		out.flush();
	}
}
