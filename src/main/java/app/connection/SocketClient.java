/*
 * Keeps two TCP links: an auth socket opened by connect and a control socket opened by
 * connectControl, plus a Wi-Fi network request on Android Q and later. Connecting, Wi-Fi setup and
 * closing all run as tasks on one single-thread executor, so they run in the order they were
 * submitted. Connect results come back as runnables posted to the main looper. Control messages
 * are Gson-built JSON maps, some ending in CRLF; sendAndReceive and sendMessage share one
 * ReentrantLock, so a write and its reply read are never interleaved with another send.
 */
package app.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.zalletia.hisenseshare.ContextApp;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SocketClient {
    private final Context context;
    /**
     * The connect task reads the previous socket and the server port from it, and sets the mic
     * port on it.
     */
    ContextApp app;
    /**
     * Set by ControlConnectTask on the executor thread; while it is null, sendAndReceive returns
     * null and sendMessage returns false.
     */
    Socket controlSocket;

    /**
     * Replaced with a fresh Socket on each ConnectTask attempt; closeSockets shuts it down.
     */
    Socket authSocket;
    // 线程池
    private ExecutorService executor;

    /**
     * Kept in a field so onUnavailable can unregister the callback it belongs to.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Taken by both control-socket send methods, so one caller's reply is not read by another.
     */
    private Lock lock;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Control port that ControlConnectTask connects to.
     */
    int port = 57395;

    public SocketClient(ContextApp app, Context context) {
        this.context = context;
        this.app = app;
        executor = Executors.newSingleThreadExecutor();
        this.lock = new ReentrantLock();
    }

    /**
     * 发送auth命令
     */
    void sendAuth(Socket socket,int serverPort,String receiverId){
        // A null socket makes this return silently, and IO errors are only logged, so the caller
        // cannot tell whether auth was written.
        if(socket == null){
            return;
        }
        try {
           // The command is the word auth, then a line holding the external storage path, server
           // port and receiver id separated by spaces, ended by a blank line.
           String authCmdToStart = "auth\r\n"+Environment.getExternalStorageDirectory()
                   .getAbsolutePath() + " " + serverPort+" "+receiverId+"\r\n\r\n";
            socket.getOutputStream().write(authCmdToStart.getBytes());
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    void sendHello(Socket socket){
        if(socket == null){
            return;
        }
        try {

            // Falls back to a fixed name when Build.MODEL is null; like auth, the message ends
            // with a blank line.
            String hello = "sayHello\r\n"+(Build.MODEL!=null?Build.MODEL:"BelneNexClient")+"\r\n\r\n";
            socket.getOutputStream().write(hello.getBytes());
            socket.getOutputStream().flush();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The JSON key order follows the HashMap, not the order of the put calls; returns the raw
     * reply, or null after 500 ms with no reply.
     */
    public String sendClientInfo(){
        Map<String,Object> map = new HashMap<>();
        map.put("reportClientInfo", "N");
        map.put("clientName", Build.MODEL);
        map.put("clientType", 1);
        map.put("isTouchable", 0);
        map.put("versionName", "v1.4.0531");
        map.put("versionCode", 300);
        return sendAndReceive(new Gson().toJson(map)+"\r\n", 500);
    }

    /**
     * For example, value 3 sends {"heartbeat":3} plus CRLF and returns the reply text or null.
     */
    public String sendHeartbeat(int value){
        Map<String,Object> map = new HashMap<>();
        map.put("heartbeat", value);
        return sendAndReceive(new Gson().toJson(map)+"\r\n", 500);
    }

    /**
     * Writes data, then makes one read of at most 1024 bytes, so a longer reply is cut and its
     * rest stays in the stream for the next read. Returns null when there is no control socket,
     * when the read times out or fails, or at end of stream, where read gives -1.
     */
    public String sendAndReceive(String data, int timeout){
        lock.lock();
        try {
            if(controlSocket == null){
                return null;
            }
            String message = null;
            try {
                controlSocket.getOutputStream().write(data.getBytes());
                controlSocket.getOutputStream().flush();
                byte[] buf = new byte[1024];
                // A timeout of zero or less keeps the socket's current timeout.
                if(timeout > 0) {
                    controlSocket.setSoTimeout(timeout);
                }
                // A timeout raises SocketTimeoutException, which is an IOException, so it is
                // logged and message stays null.
                int len = controlSocket.getInputStream().read(buf);
                if(len > 0){
                    message = new String(buf, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Always puts the timeout back to 500 ms, so a custom timeout never carries over
                    // to later reads.
                    controlSocket.setSoTimeout(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return message;
        } finally {
            lock.unlock();
        }
    }

    /**
     * connect auth socket on port 8121
     */
    public void connect(String ip, SocketCallback callback){
        // A null or empty ip never reaches the executor, but the error is still posted to the main
        // thread, so the callback runs on the same thread either way.
        if(TextUtils.isEmpty(ip)){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("ip is empty");
                }
            });
            return;
        }
        executor.execute(new ConnectTask(this, ip, callback));
    }


    public void connectWifi(String ssid, final String password, NetworkResultListener listener){
        // Below Android Q this returns without calling the listener at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            return;
        }
        executor.execute(new Runnable() {
            private NetworkSpecifier networkSpecifier;
            @Override
            public void run() {
                // An empty password builds an open-network specifier; otherwise WPA2 with the
                // passphrase is used.
                if (!TextUtils.isEmpty(password)) {
                    // PATTERN_PREFIX matches any SSID that starts with ssid, so "Room" also
                    // matches "Room2".
                    networkSpecifier = new WifiNetworkSpecifier.Builder()
                            .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                            .setWpa2Passphrase(password)
                            .build();
                } else {
                    networkSpecifier = new WifiNetworkSpecifier.Builder()
                            .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                            .build();
                }

                // Removing NET_CAPABILITY_INTERNET lets the request match a Wi-Fi network that
                // offers no internet access.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(networkSpecifier)
                        .build();

                final ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Overwrites any earlier callback in the field, so onUnavailable unregisters
                // whichever callback was stored last.
                networkCallback = new ConnectivityManager.NetworkCallback(){

                    @Override
                    public void onAvailable(Network network) {
                        NetworkCapabilities info = connectivityManager.getNetworkCapabilities(network);
                        boolean isWifi = (info != null && info.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                        if(isWifi){
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Binds the whole process, so sockets the app opens afterwards go
                                // over this Wi-Fi network.
                                connectivityManager.bindProcessToNetwork(network);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                        }
                        // Success is reported even when the capabilities check fails and nothing
                        // was bound; this runs on the connectivity callback thread, not the main
                        // handler.
                        if (listener != null) {
                            listener.onSuccess();
                        }

                    }

                    @Override
                    public void onUnavailable() {
                        // Clears any process binding and unregisters the callback before reporting
                        // the error.
                        connectivityManager.bindProcessToNetwork(null);
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                };
                connectivityManager.requestNetwork(request, networkCallback);
            }

        });
    }

    /***
     * 连接控制端口
     * @param host
     * @param callback
     */
    public void connectControl(String host, ControlListener callback){
        // Shares the executor with connect, so a control connect requested after connect starts
        // only when the auth attempts are done.
        executor.execute(new ControlConnectTask(this, host, callback));
    }

    /***
     * 加锁发送，不等待返回结果
     */
    public boolean sendMessage(final String msg) {
        // Returns true only when the bytes were written and flushed, and false when there is no
        // control socket or the write fails.
        lock.lock();
        try {
            if(controlSocket != null){
                    try {
                        controlSocket.getOutputStream().write(msg.getBytes());
                        controlSocket.getOutputStream().flush();
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }


    public void closeSockets() {
        // Running on the executor puts the close after any connect task still queued or running.
        this.executor.execute(new Runnable() {
            public void run() {
                // The disconnect message goes out first, while the control socket is still open.
                if (controlSocket != null) {
                    sendDisconnect();
                }
                if (authSocket != null) {
                    // Output, input and socket are closed in separate tries, so one failure does
                    // not stop the rest.
                    try {
                        authSocket.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        authSocket.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        authSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // The fields keep the closed sockets, so later sends get IOExceptions and return
                // null or false.
                if (controlSocket != null) {
                    try {
                        controlSocket.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        controlSocket.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        controlSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    // 发送请求投屏
    public void sendRequestCast(int value){
        // Sent without CRLF and without waiting for a reply; for example, 1 sends
        // {"requestCast":1}.
        Map<String,Integer> map = new HashMap<>();
        map.put("requestCast", value);
        sendMessage(new Gson().toJson(map));
    }

    // 发送退出投屏
    public void sendExitFullscreen(){
        Map<String,Integer> map = new HashMap<>();
        map.put("exitFullscreen", 0);
        // Sends once more when no reply comes back, so the calling thread waits at most about
        // one second.
        String ret = sendAndReceive(new Gson().toJson(map), 500);
        if(TextUtils.isEmpty(ret)){
            sendAndReceive(new Gson().toJson(map), 500);
        }
    }
    /***
     * 使用控制连接 发送disconnect
     */
    public boolean sendDisconnect() {
        // Produces {"disconnect":"disconnect"} with no line ending and returns sendMessage's
        // result.
        Map<String,String> map = new HashMap<>();
        map.put("disconnect", "disconnect");
        return sendMessage(new Gson().toJson(map));
    }

    /**
     * Receives connectControl's result on the main thread; onConnected gets the same socket that
     * controlSocket holds.
     */
    public interface ControlListener {
        void onConnected(Socket socket);

        void onFailure();
    }

    /**
     * Receives connectWifi outcomes from the network callback thread.
     */
    public interface NetworkResultListener {
        void onError();

        void onSuccess();
    }

    /**
     * Receives connect's result on the main thread: the auth socket, or the message "ip is empty"
     * or "max count".
     */
    public interface SocketCallback {
        void onConnected(Socket socket);

        void onError(String message);
    }
}
