/*
 * Stand-in for the outside feedback server the app uploads its log file to from the help screen's
 * feedback dialog: a small working one that takes the upload and keeps it.
 *
 * Request (as the app sends it): POST /services/uploadLogFile.json, Content-Type
 * "multipart/form-data; boundary=*****<millis>*****", a text part for each form field (the typed
 * feedback is user_description), then one part named "file" with a filename
 * (the app sends "sb.txt"), "Content-Type: application/octet-stream" and
 * "Content-Transfer-Encoding: binary". Reply: HTTP 200 with a non-empty body (the app only checks
 * that the body it reads is not empty). refuse(true) answers HTTP 500 instead.
 *
 * Alone: java stubs/FeedbackServer.java [port] [save-folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackServer {
    public static final int DEFAULT_PORT = 8091;
    public static final String PATH = "/services/uploadLogFile.json";
    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private final Map<String, byte[]> received = new LinkedHashMap<>();
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private volatile boolean refuse;
    private volatile Path saveDir;
    private volatile boolean echo;
    private int uploads;
    private HttpServer server;

    public FeedbackServer() { }

    public FeedbackServer refuse(boolean refuse) { this.refuse = refuse; return this; }

    /** Also writes each uploaded file to this folder as NNN-filename. */
    public FeedbackServer saveTo(Path dir) { this.saveDir = dir; return this; }

    public FeedbackServer start() throws IOException { return start(0); }

    public FeedbackServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() { if (server != null) server.stop(0); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + PATH; }

    public List<String> log() { return log; }

    /** Uploaded files by filename, in arrival order; a later upload with the same name replaces the earlier. */
    public synchronized Map<String, byte[]> received() { return new LinkedHashMap<>(received); }

    /** Plain (non-file) form fields seen in uploads: the typed feedback and the device fields. */
    public synchronized Map<String, String> fields() { return new LinkedHashMap<>(fields); }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        try (ex) {
            if (!path.equals(PATH)) { reply(ex, 404, "{\"code\":404,\"message\":\"not found\"}", method + " " + path); return; }
            if (!method.equals("POST")) { reply(ex, 405, "{\"code\":405,\"message\":\"POST only\"}", method + " " + path); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            String what = method + " " + path + " " + body.length + " bytes";
            if (refuse) { reply(ex, 500, "{\"code\":500,\"message\":\"refused\"}", what); return; }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            int b = type.toLowerCase().indexOf("boundary=");
            if (!type.toLowerCase().startsWith("multipart/form-data") || b < 0) {
                reply(ex, 400, "{\"code\":400,\"message\":\"multipart/form-data expected\"}", what); return;
            }
            String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
            StringBuilder files = new StringBuilder();
            synchronized (this) {
                for (String part : parts(body, boundary)) files.append(' ').append(part);
            }
            if (files.length() == 0) { reply(ex, 400, "{\"code\":400,\"message\":\"no file part\"}", what); return; }
            reply(ex, 200, "{\"code\":0,\"message\":\"ok\"}", what + " files:" + files);
        }
    }

    /** Splits the body on the boundary, keeps file parts in received() and text parts in fields(). */
    private List<String> parts(byte[] body, String boundary) throws IOException {
        List<String> saved = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            start += 2; // CRLF after the boundary line
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = next - 2; // CRLF before the next boundary
            if (headEnd >= 0 && headEnd + 4 <= end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
                Matcher f = FILENAME.matcher(head), n = NAME.matcher(head);
                String name = n.find() ? n.group(1) : "";
                if (f.find()) {
                    String file = f.group(1).replaceAll(".*[/\\\\]", "");
                    received.put(file, content);
                    uploads++;
                    if (saveDir != null) {
                        Files.createDirectories(saveDir);
                        Files.write(saveDir.resolve(String.format("%03d-%s", uploads, file.replaceAll("[^A-Za-z0-9._-]", "_"))), content);
                    }
                    saved.add(file + "(" + name + "," + content.length + "b)");
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return saved;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void reply(HttpExchange ex, int status, String json, String what) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        String line = what + " -> " + status;
        log.add(line);
        if (echo) System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        FeedbackServer s = new FeedbackServer();
        if (args.length > 1) s.saveTo(Path.of(args[1]));
        s.echo = true;
        s.start(port);
        System.out.println("feedback server on " + s.url() + (args.length > 1 ? ", saving to " + args[1] : ""));
    }
}
