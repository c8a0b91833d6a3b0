/*
 * Stand-in for the TV: the TV is a device on the LAN and is not rebuilt here. This class answers the TV
 * side of shared/TV_PROTOCOL.md from its own state (what plays, its position and volume, the image it
 * shows, the files the phone opened and fetched, its app list, its cast state) and prints one line per
 * message it receives. It listens on 127.0.0.2 only; its UDP and TCP sockets set SO_REUSEADDR before
 * binding so the app's own listeners on the same port numbers can run beside it. The discovery magic
 * string is taken from the probe the phone sends.
 *
 * Ports: discovery and screen/camera frames UDP 48689, commands TCP 8121, control TCP 57395,
 * sensors UDP 12305, microphone UDP on the speaker port it announces (25123, the port the app sends to),
 * screen mirror video TCP 8123 (width, height, then frames: int32 length, int32 flags, bytes) and
 * mirror audio UDP 8124 (12-byte RTP-style header, payload type 96, AAC).
 *
 * Alone: java stubs/TvStandIn.java [--name N] [--password P] [--features HEX] [--source N] [--no-heartbeat]
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Keeps the TV's state in fields and answers from them; it plays, shows, copies and starts
 * nothing. Media positions come from the wall clock, the screen capture is a drawn picture, and
 * copy progress advances per query.
 */
public class TvStandIn {
    public static final String HOST = "127.0.0.2";
    public static final int DISCOVERY_PORT = 48689, COMMAND_PORT = 8121, CONTROL_PORT = 57395, SENSOR_PORT = 12305;
    public static final int MIRROR_VIDEO_PORT = 8123, MIRROR_AUDIO_PORT = 8124;
    public static final int MAX_VOLUME = 15, KEYBOARD_SHOW = 1536, KEYBOARD_HIDE = 1537;
    private static final int HEADER = 44, PIECE = 1450 - HEADER;
    private static final Charset ISO = StandardCharsets.ISO_8859_1, UTF8 = StandardCharsets.UTF_8;

    // Options.
    private String name = "StandInTV";
    private String password;
    private long features = 0x100100; // bit 8 pro, bit 20 control channel
    private int speakerPort = 25123;
    private final int screenWidth = 1920, screenHeight = 1080;
    private volatile int currentSource = 0, castState = 1;
    private volatile boolean answerHeartbeats = true;

    // Sockets and log.
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Thread> listeners = new CopyOnWriteArrayList<>();
    private DatagramSocket discovery, sensors, mic, mirrorAudio;
    private volatile long mirrorFrames, mirrorBytes, mirrorAudioPackets;
    private volatile String mirrorSize;
    private volatile boolean running;
    private final List<String> log = new ArrayList<>();

    // The phone, as told by auth and seen on the sockets.
    private volatile Conn mainConn;
    private volatile String phoneIp, storage;
    private volatile int httpPort = -1;
    private volatile InetSocketAddress sensorPeer;

    // Playback (guarded by this).
    private String media;
    private long duration, basePos, startedAt;
    private boolean isPlaying, ended, failed;
    private int volume = 8;
    // Image shown (guarded by this).
    private String image, prevImage, nextImage;
    private boolean imageShown;
    private int rotation, themes;
    private float scale = 1f, tx, ty;
    // Copy (Savefile) progress (guarded by this).
    private String copyName = "", copyStatus = "N";
    private int copyPercent;
    private boolean copyFetched;
    // Other state.
    private final List<String[]> apps = new ArrayList<>();
    private final TreeMap<Integer, String> slices = new TreeMap<>();
    private final TreeMap<Integer, byte[]> camPieces = new TreeMap<>();
    private int camId = Integer.MIN_VALUE, camSize, camBytes, framesIn, screenCaps;
    private volatile long micPackets, micBytes;
    private volatile boolean drawing, mouseEnabled, cameraLive, accelerometer, gyroscope;

    public TvStandIn() {
        // The app list is fixed to these three entries. The third value of each is the hex colour
        // of the round icon that icon() draws for it in appInfo().
        apps.add(new String[] {"com.example.tv.browser", "Browser", "3366cc"});
        apps.add(new String[] {"com.example.tv.videos", "Videos", "cc3333"});
        apps.add(new String[] {"com.example.tv.settings", "Settings", "33aa55"});
    }

    // ---- options and test API ----

    public TvStandIn name(String n) { name = n; return this; }
    public TvStandIn password(String p) { password = p; return this; }
    public TvStandIn features(long f) { features = f; return this; }
    public TvStandIn currentSource(int s) { currentSource = s; return this; }
    public TvStandIn castState(int s) { castState = s; return this; }
    public TvStandIn speakerPort(int p) { speakerPort = p; return this; }
    public void answerHeartbeats(boolean on) { answerHeartbeats = on; }
    public int castState() { return castState; }
    public String phoneStorage() { return storage; }
    public int phoneHttpPort() { return httpPort; }
    public int currentSource() { return currentSource; }
    public long micPackets() { return micPackets; }
    public long micBytes() { return micBytes; }
    public String mirrorSize() { return mirrorSize; }
    public long mirrorFrames() { return mirrorFrames; }
    public long mirrorAudioPackets() { return mirrorAudioPackets; }
    public synchronized int volume() { return volume; }
    public synchronized boolean playing() { position(); return isPlaying; }
    public synchronized String media() { return media; }
    public synchronized long duration() { return duration; }
    /** Current image path once shown, else null. */
    public synchronized String image() { return imageShown ? image : null; }
    /** The previous and next image paths the last image Openfile named. */
    public synchronized String[] neighbours() { return new String[] {prevImage, nextImage}; }
    public synchronized int rotation() { return rotation; }
    public synchronized float scale() { return scale; }
    public int framesIn() { synchronized (camPieces) { return framesIn; } }
    public boolean cameraLive() { return cameraLive; }
    public boolean drawing() { return drawing; }

    /** Playback position in ms; -1 when nothing plays, -2 at the end of the media, -3 when opening failed. */
    public synchronized long position() {
        if (media == null) return failed ? -3 : -1;
        if (ended) return -2;
        long p = basePos + (isPlaying ? System.currentTimeMillis() - startedAt : 0);
        if (p >= duration) { ended = true; isPlaying = false; return -2; }
        return p;
    }

    public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }

    public boolean waitFor(String fragment, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                for (String l : log) if (l.contains(fragment)) return true;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try { log.wait(left); } catch (InterruptedException e) { return false; }
            }
        }
    }

    private void say(String line) {
        synchronized (log) {
            System.out.println(line);
            log.add(line);
            log.notifyAll();
        }
    }

    // ---- start / stop ----

    public TvStandIn start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        running = true;
        try {
            discovery = udp(DISCOVERY_PORT);
            sensors = udp(SENSOR_PORT);
            mic = udp(speakerPort);
            mirrorAudio = udp(MIRROR_AUDIO_PORT);
            ServerSocket commands = tcp(COMMAND_PORT), control = tcp(CONTROL_PORT), mirror = tcp(MIRROR_VIDEO_PORT);
            loop("tv-discovery", discovery, 2048, this::onDiscovery);
            loop("tv-sensors", sensors, 2048, this::onSensor);
            loop("tv-mic", mic, 4096, this::onMic);
            loop("tv-mirror-audio", mirrorAudio, 4096, this::onMirrorAudio);
            accept("tv-commands", commands, this::readCommands);
            accept("tv-control", control, this::readControl);
            accept("tv-mirror-video", mirror, this::readMirrorVideo);
        } catch (IOException e) {
            stop();
            throw e;
        }
        say("ready " + HOST + " name " + name + " features 0x" + Long.toHexString(features) + " speaker " + speakerPort);
        return this;
    }

    /** Closes every socket and waits for the listening threads, so the ports are free when it returns. */
    public void stop() {
        running = false;
        for (Closeable c : open) try { c.close(); } catch (IOException ignored) { }
        open.clear();
        for (Thread t : listeners) try { t.join(2000); } catch (InterruptedException e) { break; }
        listeners.clear();
    }

    private DatagramSocket udp(int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(HOST, port));
        open.add(s);
        return s;
    }

    private ServerSocket tcp(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(HOST, port), 50);
        open.add(s);
        return s;
    }

    private static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void loop(String tname, DatagramSocket s, int size, Consumer<DatagramPacket> handler) {
        listeners.add(thread(tname, () -> {
            byte[] buf = new byte[size];
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { s.receive(p); } catch (IOException e) { return; }
                try { handler.accept(p); } catch (RuntimeException e) { say("error " + tname + " " + e); }
            }
        }));
    }

    private void accept(String tname, ServerSocket server, Consumer<Socket> handler) {
        listeners.add(thread(tname, () -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    open.add(s);
                    thread(tname + "-" + s.getPort(), () -> {
                        try { handler.accept(s); } finally { open.remove(s); try { s.close(); } catch (IOException ignored) { } }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        }));
    }

    // ---- UDP 48689: discovery, screen capture out, camera frames in ----

    private void onDiscovery(DatagramPacket p) {
        byte[] d = p.getData();
        int len = p.getLength();
        if (len < 20) { say("udp " + DISCOVERY_PORT + " short packet " + len); return; }
        int type = be(d, 0);
        if (type == 1 && len >= HEADER) { onCameraPiece(d, len); return; }
        int mlen = be(d, 12);
        String text = mlen > 0 && mlen <= len - 20 ? new String(d, 20, mlen, ISO) : "";
        if (type == 26 && text.equals("getScreenCap")) {
            sendScreen((InetSocketAddress) p.getSocketAddress());
        } else if (type == 0 && !text.isEmpty() && text.chars().allMatch(c -> c > 32 && c < 127)) {
            say("probe " + text + " from " + p.getSocketAddress());
            String reply = text + ":" + name + ":" + COMMAND_PORT + ":" + speakerPort + ":0:sn=0x" + Long.toHexString(features);
            send(discovery, reply.getBytes(ISO), p.getSocketAddress());
        } else {
            say("udp " + DISCOVERY_PORT + " unknown type " + type + " len " + len);
        }
    }

    private void send(DatagramSocket s, byte[] data, java.net.SocketAddress to) {
        try { s.send(new DatagramPacket(data, data.length, to)); } catch (IOException e) { say("send failed " + to + " " + e); }
    }

    /** Renders the picture the TV shows now and sends it as a JPEG cut in at least three datagrams. */
    private void sendScreen(InetSocketAddress to) {
        int id;
        synchronized (this) { id = ++screenCaps; }
        byte[] jpeg = screenJpeg(id);
        int piece = Math.min(PIECE, (jpeg.length + 2) / 3);
        int last = (jpeg.length + piece - 1) / piece - 1;
        say("getScreenCap " + id + " from " + to + " -> " + jpeg.length + " bytes in " + (last + 1) + " packets");
        for (int i = 0; i <= last; i++) {
            int off = i * piece, n = Math.min(piece, jpeg.length - off);
            ByteBuffer b = ByteBuffer.allocate(HEADER + n);
            b.putInt(0, 1).putInt(16, jpeg.length).putInt(20, i).putInt(24, last).putInt(36, n).putInt(40, id);
            b.position(HEADER);
            b.put(jpeg, off, n);
            send(discovery, b.array(), to);
        }
    }

    private byte[] screenJpeg(int frame) {
        // The screen capture is a drawn 320x180 picture, not a captured screen. The dot moves 7 px
        // per request, wrapping after 240 px. The bottom bar's width shows the volume: at volume 8
        // it is 320*8/15 = 170 px.
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(20, 40, 90));
        g.fillRect(0, 0, 320, 180);
        g.setColor(new Color(240, 180, 40));
        g.fillOval(20 + (frame * 7) % 240, 50, 60, 60);
        g.setColor(Color.WHITE);
        g.fillRect(0, 170, 320 * volume() / MAX_VOLUME, 10);
        g.dispose();
        return encode(img, "jpg");
    }

    private static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, format, out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    /** A piece of a camera frame from the phone: same 44-byte header as the frames the TV sends. */
    private void onCameraPiece(byte[] d, int len) {
        int size = be(d, 16), index = be(d, 20), last = be(d, 24), n = be(d, 36), id = be(d, 40);
        if (n <= 0 || n > len - HEADER || index < 0) { say("frame piece bad header len " + len); return; }
        byte[] whole = null;
        synchronized (camPieces) {
            if (id != camId || size != camSize || (index == 0 && camPieces.containsKey(0))) {
                camPieces.clear();
                camBytes = 0;
                camId = id;
                camSize = size;
            }
            if (camPieces.put(index, Arrays.copyOfRange(d, HEADER, HEADER + n)) == null) camBytes += n;
            boolean all = camPieces.size() == last + 1 && camPieces.firstKey() == 0 && camPieces.lastKey() == last;
            if ((size > 0 && camBytes >= size) || all) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (byte[] b : camPieces.values()) out.write(b, 0, b.length);
                whole = out.toByteArray();
                if (size > 0 && whole.length > size) whole = Arrays.copyOf(whole, size);
                camPieces.clear();
                camBytes = 0;
                camId = Integer.MIN_VALUE;
                framesIn++;
            }
        }
        if (whole == null) return;
        String dims = "undecodable";
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(whole));
            if (img != null) dims = img.getWidth() + "x" + img.getHeight();
        } catch (IOException ignored) { }
        say("frame " + whole.length + " " + dims);
    }

    // ---- UDP 12305: sensors and keyboard ----

    private void onSensor(DatagramPacket p) {
        byte[] d = p.getData();
        int len = p.getLength();
        sensorPeer = (InetSocketAddress) p.getSocketAddress();
        if (len < 20) { say("sensor short packet " + len); return; }
        int type = be(d, 0);
        switch (type) {
            case 257:
                if (len < 40) { say("sensor 257 short " + len); return; }
                ByteBuffer b = ByteBuffer.wrap(d, 20, 20);
                say("sensor 257 x=" + b.getFloat() + " y=" + b.getFloat() + " z=" + b.getFloat()
                        + " accuracy=" + b.getInt() + " type=" + b.getInt());
                return;
            case 258: case 259: accelerometer = type == 258; say("sensor " + type + " accelerometer " + (accelerometer ? "on" : "off")); return;
            case 260: case 261: gyroscope = type == 260; say("sensor " + type + " gyroscope " + (gyroscope ? "on" : "off")); return;
            default: say("sensor " + type + " len " + len);
        }
    }

    /** Asks the phone to show (type 1536) or hide (1537) its keyboard, on its port 12305. */
    public void sendKeyboardRequest(boolean show, InetSocketAddress phone) {
        ByteBuffer b = ByteBuffer.allocate(20).putInt(0, show ? KEYBOARD_SHOW : KEYBOARD_HIDE);
        send(sensors, b.array(), phone);
        say("sent keyboard " + (show ? "show" : "hide") + " to " + phone);
    }

    /** Same, to the phone that sent the last sensor packet, else to the connected phone's port 12305. */
    public void sendKeyboardRequest(boolean show) {
        InetSocketAddress to = sensorPeer;
        if (to == null && phoneIp != null) to = new InetSocketAddress(phoneIp, SENSOR_PORT);
        if (to == null) { say("keyboard: no phone known"); return; }
        sendKeyboardRequest(show, to);
    }

    // ---- UDP speaker port: microphone ----

    private void onMic(DatagramPacket p) {
        long n = ++micPackets;
        micBytes += p.getLength();
        if (n == 1 || n % 100 == 0) say("mic " + n + " packets " + micBytes + " bytes from " + p.getSocketAddress());
    }

    // ---- screen mirror: video TCP 8123, audio UDP 8124 ----

    private void readMirrorVideo(Socket s) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
            mirrorSize = in.readInt() + "x" + in.readInt();
            say("mirror video " + mirrorSize + " from " + s.getRemoteSocketAddress());
            while (running) {
                int len = in.readInt(), flags = in.readInt();
                // Mirror frames are read and discarded; only the frame count and byte total are
                // kept.
                in.readFully(new byte[len]);
                long n = ++mirrorFrames;
                mirrorBytes += len;
                if (n == 1 || n % 100 == 0) say("mirror video " + n + " frames " + mirrorBytes + " bytes, last " + len + " flags " + flags);
            }
        } catch (IOException e) {
            say("mirror video closed after " + mirrorFrames + " frames " + mirrorBytes + " bytes");
        }
    }

    private void onMirrorAudio(DatagramPacket p) {
        byte[] d = p.getData();
        if (p.getLength() < 12 || (d[1] & 0x7F) != 96) { say("mirror audio bad packet, " + p.getLength() + " bytes"); return; }
        long n = ++mirrorAudioPackets;
        if (n == 1 || n % 100 == 0) say("mirror audio " + n + " packets, seq " + (((d[2] & 0xFF) << 8) | (d[3] & 0xFF)) + " payload " + (p.getLength() - 12));
    }

    // ---- TCP 8121: command channel ----

    private final class Conn {
        final Socket socket;
        final OutputStream out;
        final StringBuilder pending = new StringBuilder(); // bytes as ISO-8859-1 chars

        Conn(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
        }

        String ip() { return socket.getInetAddress().getHostAddress(); }

        /** One write per reply: the phone reads each reply with a single read(). */
        synchronized void write(byte[] b) {
            try { out.write(b); out.flush(); } catch (IOException e) { say("write failed " + e); }
        }

        void reply(String s) { write(s.getBytes(UTF8)); }
    }

    private void readCommands(Socket s) {
        say("command connection from " + s.getRemoteSocketAddress());
        byte[] buf = new byte[8192];
        Conn c = null;
        try {
            c = new Conn(s);
            if (mainConn == null) mainConn = c;
            InputStream in = s.getInputStream();
            c.socket.setSoTimeout(300);
            while (running) {
                int n;
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException idle) {
                    frames(c, true); // a frame left without its blank line is taken as it stands
                    continue;
                }
                if (n < 0) break;
                c.pending.append(new String(buf, 0, n, ISO));
                frames(c, false);
            }
            frames(c, true);
        } catch (IOException ignored) {
        }
        if (mainConn == c) mainConn = null;
        say("command connection closed " + s.getRemoteSocketAddress());
    }

    private void frames(Conn c, boolean idle) {
        StringBuilder p = c.pending;
        while (true) {
            int s = 0;
            while (s < p.length() && (p.charAt(s) == '\r' || p.charAt(s) == '\n')) s++;
            p.delete(0, s);
            if (p.length() == 0) return;
            int end = frameEnd(p.toString());
            if (end < 0) {
                if (!idle) return;
                end = p.length();
            }
            String raw = p.substring(0, end);
            p.delete(0, end);
            try {
                command(c, new String(raw.getBytes(ISO), UTF8));
            } catch (RuntimeException e) {
                say("error handling " + raw.split("\r\n", 2)[0] + ": " + e);
            }
        }
    }

    /** End of the first frame in p (after its terminator), or -1 while it is incomplete. */
    private static int frameEnd(String p) {
        if (p.startsWith("OpenImages\r\n")) {
            // OpenImages\r\n<i>\r\n<n>\r\n<slice>: a slice before the last is 1024 chars plus a blank line.
            int a = p.indexOf("\r\n", 12), b = a < 0 ? -1 : p.indexOf("\r\n", a + 2);
            if (b < 0) return -1;
            try {
                int i = Integer.parseInt(p.substring(12, a).trim()), n = Integer.parseInt(p.substring(a + 2, b).trim());
                if (i < n - 1) {
                    int k = b + 2, chars = 0;
                    for (; k < p.length(); k++) {
                        int ch = p.charAt(k);
                        if ((ch & 0xC0) == 0x80) continue; // UTF-8 continuation byte
                        if (chars >= 1024) break;
                        chars += (ch & 0xF8) == 0xF0 ? 2 : 1;
                    }
                    return chars < 1024 || k + 4 > p.length() ? -1 : k + 4;
                }
            } catch (NumberFormatException ignored) { }
        }
        int e = p.indexOf("\r\n\r\n");
        return e < 0 ? -1 : e + 4;
    }

    private void command(Conn c, String frame) {
        int nl = frame.indexOf("\r\n");
        String name = (nl < 0 ? frame : frame.substring(0, nl)).trim();
        String body = nl < 0 ? "" : frame.substring(nl + 2);
        if (body.endsWith("\r\n\r\n")) body = body.substring(0, body.length() - 4);
        while (body.endsWith("\r\n")) body = body.substring(0, body.length() - 2);
        String[] f = body.split("\r\n");
        String arg = f[0].trim();
        switch (name) {
            case "auth": auth(c, arg); break;
            case "sayHello": say("sayHello " + arg); break;
            case "getFeatures":
                say("getFeatures " + arg);
                c.reply("server_features:" + this.name + ":sn=0x" + Long.toHexString(features));
                break;
            case "getserverinfo":
                say("getserverinfo " + arg);
                c.reply("{\"deviceName\":\"" + json(this.name) + "\",\"ops_ip\":\"" + HOST + "\",\"currentSource\":" + currentSource + "}");
                break;
            case "GETPASSWORDCONFIG":
                say("GETPASSWORDCONFIG " + arg);
                c.reply(password != null ? "password required" : "no lock");
                break;
            case "CHECKPASSWORD": {
                boolean ok = password == null || password.equals(arg);
                say("CHECKPASSWORD " + (ok ? "right" : "wrong"));
                c.reply(ok ? "check success" : "check failed");
                break;
            }
            case "HeartBeat": say("HeartBeat " + arg); break;
            case "Openfile": openFile(c, arg, false); break;
            case "Savefile": openFile(c, arg, true); break;
            case "OpenLink": say("OpenLink " + arg); break;
            case "MediaControl": media(c, arg); break;
            case "KEYEVENT": key(arg); break;
            case "ImageControl": imageControl(c, arg); break;
            case "CopyControl": copyControl(c, arg); break;
            case "GETAPPINFOSEVNET": say("GETAPPINFOSEVNET " + arg); c.write(appInfo()); break;
            // Nothing is launched: it only logs whether the name or label matches one of the fixed
            // apps.
            case "STARTAPPEVNET": say("STARTAPPEVNET " + arg + (findApp(arg) != null ? " started" : " unknown")); break;
            case "uninstallApp": {
                String[] app = findApp(arg);
                synchronized (apps) { apps.remove(app); }
                say("uninstallApp " + arg + (app != null ? " removed" : " unknown"));
                break;
            }
            case "OpenImages": openImages(c, body); break;
            case "GETFBINFO":
                say("GETFBINFO " + arg);
                c.reply(screenWidth + "\r\n" + screenHeight + "\r\n");
                break;
            case "ScreenCap":
                cameraLive = arg.equals("start");
                say("ScreenCap " + arg);
                break;
            case "DRAW": drawing = arg.equals("1"); say("DRAW " + arg); break;
            case "MOUSEENABLEEVENT": mouseEnabled = arg.equals("1"); say("MOUSEENABLEEVENT " + arg); break;
            case "SWICHEVENT": case "TOUCHEVENT": case "MIRRORTOUCHEVENT": case "TOUCHLOGNPRESS": case "SLIDEEVENT":
            case "AIRMOUSEEVNET": case "GYROSCOPEEVENT": case "PEN_STYLE": case "PAINT_MSG": case "CLEAR":
            case "ERASER": case "CONTENT":
                say(name + " " + String.join(" ", f).trim());
                break;
            default: say("unknown " + name + " " + String.join(" ", f).trim());
        }
    }

    private void auth(Conn c, String arg) {
        String[] t = arg.split(" ");
        if (t.length >= 3) {
            storage = String.join(" ", Arrays.copyOf(t, t.length - 2));
            try { httpPort = Integer.parseInt(t[t.length - 2]); } catch (NumberFormatException ignored) { }
        }
        phoneIp = c.ip();
        mainConn = c;
        say("auth " + arg);
    }

    // Openfile / Savefile: "Open|Save <encoded path> <mime> [<encoded prev> <encoded next>]".
    private void openFile(Conn c, String arg, boolean save) {
        String[] t = arg.split(" ");
        if (t.length < 2) { say((save ? "Savefile " : "Openfile ") + "bad " + arg); return; }
        String enc = t[1], mime = t.length > 2 ? t[2] : "", path = decode(enc);
        String ip = phoneIp != null ? phoneIp : c.ip();
        int port = httpPort;
        if (save) {
            synchronized (this) { copyName = path.substring(path.lastIndexOf('/') + 1); copyPercent = 0; copyStatus = "C"; copyFetched = false; }
        } else if (mime.startsWith("audio/") || mime.startsWith("video/")) {
            synchronized (this) {
                // Every audio or video file starts as 180000 ms of playback, advanced only by the
                // clock in position(). fetched() replaces the length only when audioMillis can
                // read a WAV, AU or AIFF header, so other formats keep this fixed length.
                media = path; duration = 180000; basePos = 0; startedAt = System.currentTimeMillis();
                isPlaying = true; ended = false; failed = false;
            }
        } else if (mime.startsWith("image/")) {
            synchronized (this) {
                image = path; imageShown = false; rotation = 0; scale = 1f; tx = ty = 0;
                prevImage = t.length > 3 ? decode(t[3]) : null;
                nextImage = t.length > 4 ? decode(t[4]) : null;
            }
        }
        thread("tv-fetch", () -> {
            byte[] data = null;
            String error = null;
            try { data = fetch(ip, port, enc); } catch (IOException e) { error = e.toString(); }
            fetched(save, path, mime, data);
            say((save ? "save " : "open ") + path + " " + mime + " " + (data != null ? data.length : "failed " + error));
        });
    }

    private synchronized void fetched(boolean save, String path, String mime, byte[] data) {
        if (save) {
            copyFetched = data != null;
            if (data == null) copyStatus = "E";
        } else if (path.equals(media)) {
            if (data == null) { media = null; isPlaying = false; failed = true; return; }
            long ms = audioMillis(data);
            if (ms > 0) duration = ms;
        } else if (path.equals(image)) {
            imageShown = data != null;
        }
    }

    /** GET http://<phone>:<port><encoded path>, the way the phone's HTTP server (root "/") serves it. */
    private static byte[] fetch(String ip, int port, String enc) throws IOException {
        if (port <= 0) throw new IOException("no phone HTTP port (no auth yet)");
        StringBuilder u = new StringBuilder(enc.startsWith("/") ? "" : "/");
        for (byte b : enc.getBytes(UTF8)) {
            int ch = b & 0xFF;
            if (ch <= 32 || ch >= 127 || "\"<>\\^`{|}#?".indexOf(ch) >= 0) u.append(String.format("%%%02X", ch));
            else u.append((char) ch);
        }
        HttpURLConnection h = (HttpURLConnection) new URL("http://" + ip + ":" + port + u).openConnection();
        h.setConnectTimeout(5000);
        h.setReadTimeout(10000);
        try {
            if (h.getResponseCode() != 200) throw new IOException("HTTP " + h.getResponseCode());
            try (InputStream in = h.getInputStream()) { return in.readAllBytes(); }
        } finally {
            h.disconnect();
        }
    }

    /** Length of the audio in ms when the JDK can read its header (WAV, AU, AIFF), else 0. */
    private static long audioMillis(byte[] data) {
        try (AudioInputStream a = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data))) {
            float rate = a.getFormat().getFrameRate();
            return a.getFrameLength() > 0 && rate > 0 ? (long) (a.getFrameLength() * 1000 / rate) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Undoes %XX escapes (leaves '+' alone); the text as it is when it is not valid UTF-8 escapes. */
    private static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length()) {
                try { out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; continue; } catch (NumberFormatException ignored) { }
            }
            byte[] b = String.valueOf(ch).getBytes(UTF8);
            out.write(b, 0, b.length);
        }
        return new String(out.toByteArray(), UTF8);
    }

    private void media(Conn c, String arg) {
        String[] t = arg.split(" ");
        String op = t[0];
        int n = 0;
        if (t.length > 1) try { n = (int) Float.parseFloat(t[1]); } catch (NumberFormatException ignored) { }
        synchronized (this) {
            long now = System.currentTimeMillis();
            switch (op) {
                case "getPlayingInfo": {
                    long p = position();
                    String r = (media == null ? 0 : duration) + " " + p + " " + volume + " " + MAX_VOLUME + " " + (isPlaying ? 1 : 0);
                    say("MediaControl getPlayingInfo -> " + r);
                    c.reply(r);
                    return;
                }
                case "getCurrentPos": {
                    long p = position();
                    String r = String.valueOf(p == -2 ? duration : Math.max(0, p));
                    say("MediaControl getCurrentPos -> " + r);
                    c.reply(r);
                    return;
                }
                case "play":
                    if (media != null) {
                        if (ended) { basePos = 0; ended = false; }
                        else if (!isPlaying) basePos = position();
                        startedAt = now;
                        isPlaying = true;
                    }
                    break;
                case "pause":
                    if (media != null && isPlaying) { long p = position(); if (p >= 0) basePos = p; isPlaying = false; }
                    break;
                case "finish": media = null; isPlaying = false; ended = false; failed = false; break;
                case "seekTo":
                    if (media != null) { basePos = Math.max(0, Math.min(n, duration)); startedAt = now; ended = false; }
                    break;
                case "setVolume": volume = Math.max(0, Math.min(MAX_VOLUME, n)); break;
                default: break;
            }
            say("MediaControl " + arg + " -> " + (media == null ? "idle" : (isPlaying ? "playing " : "paused ") + position()) + " volume " + volume);
        }
    }

    private void key(String arg) {
        int code;
        try { code = Integer.parseInt(arg); } catch (NumberFormatException e) { say("KEYEVENT " + arg); return; }
        synchronized (this) {
            if (code == 24) volume = Math.min(MAX_VOLUME, volume + 1);
            if (code == 25) volume = Math.max(0, volume - 1);
        }
        say("KEYEVENT " + code + (code == 24 || code == 25 ? " volume " + volume() : ""));
    }

    private void imageControl(Conn c, String arg) {
        String[] t = arg.split(" ");
        float[] v = new float[3];
        for (int i = 1; i < t.length && i < 4; i++) try { v[i - 1] = Float.parseFloat(t[i]); } catch (NumberFormatException ignored) { }
        synchronized (this) {
            switch (t[0]) {
                case "imagecurrentpos": {
                    String r = imageShown ? rotation + "@" + image : "none";
                    say("ImageControl imagecurrentpos -> " + r);
                    c.reply(r);
                    return;
                }
                case "rotate": rotation = ((rotation + (int) v[0]) % 360 + 360) % 360; break;
                case "scale": scale = v[0]; tx = v[1]; ty = v[2]; break;
                case "translate": scale = v[0]; tx = v[1]; ty = v[2]; break;
                case "play":
                    if (nextImage != null) { prevImage = image; image = nextImage; nextImage = null; }
                    break;
                case "theme": themes++; break;
                default: break;
            }
            say("ImageControl " + arg + " -> image " + image + " rotation " + rotation + " scale " + scale
                    + " at " + tx + "," + ty + (t[0].equals("theme") ? " wallpaper" : ""));
        }
    }

    private void copyControl(Conn c, String arg) {
        String reply;
        synchronized (this) {
            if (!arg.equals("copypos")) { say("CopyControl " + arg); return; }
            if (copyFetched && !copyStatus.equals("T")) {
                // Progress is not tied to any transfer. Once the fetch has succeeded, each copypos
                // query adds 40, so the replies read 40, 80, then 100 with status "T".
                copyPercent = Math.min(100, copyPercent + 40);
                if (copyPercent == 100) copyStatus = "T";
            }
            reply = "getCopyProgress\r\n" + copyName + "\r\n" + copyPercent + "\r\n" + copyStatus + "\r\n";
            say("CopyControl copypos -> " + copyName + " " + copyPercent + " " + copyStatus);
        }
        c.reply(reply);
    }

    private String[] findApp(String key) {
        synchronized (apps) {
            for (String[] a : apps) if (a[0].equals(key) || a[1].equals(key)) return a;
        }
        return null;
    }

    /** Little-endian: int32 total length, then per app five int32-length fields: name, label, unused, flags, PNG icon. */
    private byte[] appInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String[]> list;
        synchronized (apps) { list = new ArrayList<>(apps); }
        for (String[] a : list) {
            field(out, a[0].getBytes(UTF8));
            field(out, a[1].getBytes(UTF8));
            field(out, new byte[0]);
            field(out, le(1));
            field(out, icon(Integer.parseInt(a[2], 16)));
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(le(out.size() + 4), 0, 4);
        all.write(out.toByteArray(), 0, out.size());
        return all.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, byte[] b) {
        out.write(le(b.length), 0, 4);
        out.write(b, 0, b.length);
    }

    private static byte[] icon(int rgb) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillOval(2, 2, 28, 28);
        g.dispose();
        return encode(img, "png");
    }

    private void openImages(Conn c, String body) {
        String[] h = body.split("\r\n", 3);
        int i, n;
        try { i = Integer.parseInt(h[0].trim()); n = Integer.parseInt(h[1].trim()); } catch (RuntimeException e) { say("OpenImages bad " + body); return; }
        String payload = null;
        synchronized (slices) {
            if (i == 0) slices.clear();
            slices.put(i, h.length > 2 ? h[2] : "");
            if (slices.size() == n) {
                payload = String.join("", slices.values());
                slices.clear();
            }
        }
        say("OpenImages " + (i + 1) + "/" + n);
        if (payload == null) return;
        // path \r\n storage root \r\n selected index \r\n [image, image, ...]
        String[] p = payload.split("\r\n");
        String list = p.length > 3 ? decode(p[3]) : "";
        int count = list.replaceAll("^\\[|\\]$", "").trim().isEmpty() ? 0 : list.split(", ").length;
        say("OpenImages done " + decode(p[0]) + " selected " + (p.length > 2 ? p[2] : "?") + " of " + count);
        String[] names = list.replaceAll("^\\[|\\]$", "").split(", ");
        int sel = p.length > 2 && p[2].trim().matches("\\d+") ? Integer.parseInt(p[2].trim()) : -1;
        if (sel >= 0 && sel < count) openFile(c, "Open " + p[0] + "/" + names[sel].replace("%", "%25").replace(" ", "%20") + " image/jpeg", false);
    }

    /** The text of the QR code the TV shows to phones on its network (what the phone's scanner reads). */
    public String qrText() {
        return "http://" + HOST + "/?devicename=" + URLEncoder.encode(name, UTF8) + "&ip=" + HOST + ":" + COMMAND_PORT
                + "&LocationIP=" + HOST + "&LANCast=true&Registered=true&isAp=false";
    }

    /** A word to the phone on the command socket, unasked: "next", "start" or "stop". */
    public void sendToPhone(String word) {
        Conn c = mainConn;
        if (c == null) { say("sendToPhone " + word + ": no phone connected"); return; }
        c.write(word.getBytes(UTF8));
        say("sent " + word);
    }

    // ---- TCP 57395: control channel (JSON objects, some without a line end) ----

    private static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-\\w.]+)");

    private void readControl(Socket s) {
        say("control connection from " + s.getRemoteSocketAddress());
        StringBuilder pend = new StringBuilder();
        byte[] buf = new byte[4096];
        try {
            Conn c = new Conn(s);
            InputStream in = s.getInputStream();
            int n;
            while (running && (n = in.read(buf)) > 0) {
                pend.append(new String(buf, 0, n, UTF8));
                int depth = 0, start = -1;
                boolean inString = false;
                for (int i = 0; i < pend.length(); i++) {
                    char ch = pend.charAt(i);
                    if (inString) { if (ch == '\\') i++; else if (ch == '"') inString = false; continue; }
                    if (ch == '"') inString = true;
                    else if (ch == '{' && depth++ == 0) start = i;
                    else if (ch == '}' && depth > 0 && --depth == 0) {
                        if (!control(c, pend.substring(start, i + 1))) return;
                        pend.delete(0, i + 1);
                        i = -1;
                        start = -1;
                    }
                }
                if (depth == 0) pend.setLength(0);
            }
        } catch (IOException ignored) {
        } finally {
            say("control connection closed " + s.getRemoteSocketAddress());
        }
    }

    /** Handles one JSON object; false when the phone said disconnect. */
    private boolean control(Conn c, String obj) {
        Map<String, String> m = new HashMap<>();
        Matcher mt = PAIR.matcher(obj);
        while (mt.find()) {
            String v = mt.group(2);
            m.put(mt.group(1), v.startsWith("\"") ? v.substring(1, v.length() - 1) : v);
        }
        if (m.containsKey("heartbeat")) {
            say("heartbeat " + m.get("heartbeat") + (answerHeartbeats ? "" : " (not answered)"));
            if (answerHeartbeats) c.reply("{\"replyHeartbeat\":1,\"castState\":" + castState + ",\"currentSource\":"
                    + currentSource + ",\"opsIp\":\"" + HOST + "\"}\r\n");
        } else if (m.containsKey("reportClientInfo")) {
            say("reportClientInfo " + m.get("clientName") + " type " + m.get("clientType") + " version " + m.get("versionName"));
            c.reply("{\"replyClientInfo\":1,\"deviceName\":\"" + json(name) + "\"}\r\n");
        } else if (m.containsKey("requestCast")) {
            // The cast state switches to 2 at once, with no reply on the channel.
            castState = 2;
            say("requestCast " + m.get("requestCast") + " -> castState 2");
        } else if (m.containsKey("exitFullscreen")) {
            castState = 1;
            say("exitFullscreen " + m.get("exitFullscreen") + " -> castState 1");
            c.reply("{\"replyExitFullscreen\":1,\"castState\":1}\r\n");
        } else if (m.containsKey("disconnect")) {
            say("disconnect " + m.get("disconnect"));
            return false;
        } else {
            say("control unknown " + obj);
        }
        return true;
    }

    // ---- helpers ----

    private static int be(byte[] d, int off) {
        return ((d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16) | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws Exception {
        TvStandIn tv = new TvStandIn();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name": tv.name(args[++i]); break;
                case "--password": tv.password(args[++i]); break;
                case "--features": tv.features(Long.parseLong(args[++i].replaceFirst("^0x", ""), 16)); break;
                case "--source": tv.currentSource(Integer.parseInt(args[++i])); break;
                case "--no-heartbeat": tv.answerHeartbeats(false); break;
                default:
                    System.err.println("usage: java stubs/TvStandIn.java [--name N] [--password P] [--features HEX] [--source N] [--no-heartbeat]");
                    System.exit(2);
            }
        }
        tv.start();
        Runtime.getRuntime().addShutdownHook(new Thread(tv::stop));
        Thread.currentThread().join();
    }
}
