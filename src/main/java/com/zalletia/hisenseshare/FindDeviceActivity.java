/*
 * Finds a receiving device on the local network and either hands its address back to the calling
 * activity or, when opened to view or share a file, connects to it and forwards the file.
 * Discovery sends a fixed UDP packet, by broadcast or to one IP taken from a scanned QR code, and
 * turns the first tagged reply into a DeviceInfo. The scan runs on a worker thread that fills
 * foundDevices and posts message 0, so the UI thread copies the results into displayedDevices,
 * which backs the list adapter. onResume reads the launch intent and, if Wi-Fi is enabled, posts
 * message 5, which starts the web server service, may reconnect to the device saved in default
 * preferences, and starts the scan. Selecting a device, by tap or automatically, either sets a
 * result intent or opens a TCP socket, registers it with the application object, sends an auth
 * command through MsgPassService and passes the shared file on.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.util.LogUtil;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.zalletia.hisenseshare.tvremote.widget.LoadingView;
import com.zalletia.hisenseshare.wifi.ConnectHelper;
import com.zalletia.hisenseshare.wifi.WifiConfigInfo;
import com.belnenex.update.UpdateChecker;
import com.belnenex.util.MsgPassService;
import com.h3c.android.MagicShare.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("HandlerLeak")
public class FindDeviceActivity extends ListActivity implements View.OnClickListener {
    /**
     * Host IPs that scanForDevices checks so it can skip a reply from a host already seen; cleared
     * at the start of every scan and in onPause.
     */
    private List<String> scannedHosts = new CopyOnWriteArrayList<String>();
    /**
     * Written by the scan worker thread and read on the UI thread in handler case 0; the
     * copy-on-write list lets both threads touch it without extra locking.
     */
    private List<DeviceInfo> foundDevices = new CopyOnWriteArrayList<DeviceInfo>();
    private DeviceAdapter deviceAdapter;
    /**
     * The adapter holds this same list instance, so it is changed only in handler case 0 (clear
     * plus addAll), which then calls notifyDataSetChanged.
     */
    private List<DeviceInfo> displayedDevices = new CopyOnWriteArrayList<DeviceInfo>();
    private WifiManager wifiManager;
    /**
     * Used only as a monitor: scans started from handler message 5 and from the Wi-Fi connect
     * callbacks run inside synchronized blocks on this object, so two scans cannot bind and read
     * the UDP port at once.
     */
    private final Lock scanLock = new ReentrantLock();
    /**
     * Set by readIntentAction on every onResume: true when the activity was launched with
     * ACTION_VIEW.
     */
    private boolean isActionView;
    /**
     * Set by readIntentAction: true when launched with ACTION_SEND, where the shared item comes
     * from EXTRA_TEXT or EXTRA_STREAM.
     */
    private boolean isFromShare;
    /**
     * Read once in onCreate from the "isReconnect" extra; when true, selecting a device opens its
     * socket directly on the calling thread and also blocks auto selection in handler case 0.
     */
    private boolean isReconnect;
    private DatagramSocket udpSocket;
    /**
     * Written by finish() on the UI thread and polled by the scan loop on its worker thread;
     * volatile makes the write visible to that loop.
     */
    private volatile boolean stopScan;
    private Intent shareIntent;
    private ContextApp app;
    private Handler handler;
    private LinearLayout backLayout;
    private ImageView scanQrButton;
    /**
     * Static, so another class can set it; onCreate resets it to false, and while it stays false a
     * scan that yields exactly one device selects it automatically.
     */
    public static boolean skipAutoSelect;
    private LoadingView loadingView;
    private ConnectHelper wifiHelper;
    /**
     * SSID and password fields pulled from a QR result in onActivityResult.
     */
    private String ssidParam;
    private String passwordParam;
    /**
     * Raw QR result kept in a field so the Wi-Fi success callback can pass it to handleScannedUrl
     * after the connection is made.
     */
    private String scanResultText;

    /**
     * Read from a raw resource in onCreate; onResume runs the update check only when this text is
     * non-empty.
     */
    private String updateUrl;
    /**
     * Set by connectToDeviceAsync; while non-null, handler message 5 does not start a UDP scan.
     */
    private Thread connectThread;

    @SuppressLint("InlinedApi")
    private String getFilePathFromUri(Uri uri, String filetype)
    {

        int columnIndex;
        Cursor cursor = null;
        String filepath = "";
        try
        {
            if(filetype.startsWith("image"))
            {
                String[] projection = {MediaStore.MediaColumns.DATA};
                cursor = getContentResolver().query(uri, projection, null, null, null);
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                cursor.moveToFirst();
                filepath = cursor.getString(columnIndex);
            }
            else if(filetype.startsWith("audio"))
            {
                String[] projection = {MediaStore.Audio.AudioColumns.DATA};
                cursor = getContentResolver().query(uri, projection, null, null, null);
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
                cursor.moveToFirst();
                filepath = cursor.getString(columnIndex);

            }
            else if(filetype.startsWith("text") || filetype.startsWith("application"))
            {
                filepath = uri.getPath();

            }
            else if(filetype.startsWith("video"))
            {
                String[] projection = {MediaStore.Video.VideoColumns.DATA};
                cursor = getContentResolver().query(uri, projection, null, null, null);
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                cursor.moveToFirst();
                filepath = cursor.getString(columnIndex);


            }
            // Only the media branches open a cursor, so it is still null for text, application or
            // unknown types.
            if(cursor != null)
                cursor.close();
            return filepath;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Builds the auth command: a line "auth", then the external storage root, the port and the
     * value separated by spaces, ended by a blank line. For port 8080 and "onelong" with root
     * /storage/emulated/0 this gives "auth\r\n/storage/emulated/0 8080 onelong\r\n\r\n". The
     * command goes to MsgPassService, not over the socket opened here.
     */
    private void sendAuthCommand(int port, String value) {
        String command = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port
                + " " + value + "\r\n\r\n";
        sendMessageToService(command);
    }

    /**
     * Acts on a device that came from a QR code; it follows the same steps as onListItemClick but
     * takes the DeviceInfo directly instead of a list position. The feature string is handed to
     * the application object before any branch.
     */
    private void connectToDevice(DeviceInfo deviceInfo) {
        app.setFeatures(deviceInfo.sn);
        if (deviceInfo.isWifi) {
            final ArrayList<String> connList = new ArrayList<String>();
            connList.add(deviceInfo.scanResult.BSSID);

            String ssid = deviceInfo.scanResult.SSID;
            boolean wepConnection = false;
            boolean openConnection = false;

            // Security is read from the capabilities text: WEP is checked first, then WPA, and
            // anything else counts as an open network.
            if (deviceInfo.scanResult.capabilities.contains("WEP")) {
                wepConnection = true;
            } else if (deviceInfo.scanResult.capabilities.contains("WPA")) {
                wepConnection = false;
            } else {
                openConnection = true;
            }

            // WifiConfiguration stores SSIDs wrapped in double quotes, so the plain scan SSID is
            // quoted before the case-insensitive comparison; every matching saved entry is
            // removed.
            List<WifiConfiguration> configuredNetworks = wifiManager
                    .getConfiguredNetworks();
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                    int networkId = wifiManager.updateNetwork(existingConfig);

                    wifiManager.removeNetwork(networkId);
                }
            }
            if (openConnection) {
                // The connector list holds the BSSID, then the marker "open-network", then the
                // SSID.
                connList.add("open-network");
                connList.add(deviceInfo.scanResult.SSID);
                WifiConnector connector = new WifiConnector(this,
                        createProgressDialog(getString(R.string.pleasewaitwifi)));
                connector.setCallback(new WifiConnector.ConnectCallback() {
                    // Once the phone joins the device's network, a new UDP scan runs under
                    // scanLock to find the device there.
                    public boolean onConnected() {
                        synchronized (scanLock) {
                            scanForDevices();
                        }
                        return false;
                    }
                });
                connector.connect(connList, openConnection, wepConnection);
            }
        } else {
            // In reconnect mode the socket is opened on the calling thread. On success the
            // connection is registered, auth is sent only when the server port is non-zero, the
            // device is saved and the activity ends; any exception falls through to the normal
            // path below.
            if (isReconnect) {
                try {
                    Socket socket = new Socket(InetAddress.getByName(deviceInfo.ip), deviceInfo.port);
                    app.setConnection(socket, deviceInfo.ip, deviceInfo.port);
                    if (app.getServerPort() != 0) {
                        sendAuthCommand(app.getServerPort(), "onelong");
                    }
                    saveDeviceConfig(deviceInfo);
                    finish();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // View and share launches connect on a worker thread, which then forwards the file;
            // finish() below runs at once while that thread goes on.
            if (isActionView || isFromShare) {
                connectToDeviceAsync(deviceInfo);
            } else {
                Intent intent;
                final String action = getIntent().getAction();
                // The control-pane action returns an intent aimed at the remote activity; all
                // other launches aim at the client activity. The intent is only set as the result,
                // not started.
                if (action != null && action.equals("com.zalletia.esharetvx.CONTROLPANE"))
                    intent = new Intent(this, RemoteMainActivity.class);
                else
                    intent = new Intent(this, HisenseClientActivity.class);
                // Feature bits are saved from the serial string before the result is set, so the
                // caller can read them from preferences.
                saveDeviceFeatures(deviceInfo.sn);
                intent.putExtra("deviceIp", deviceInfo.ip);
                intent.putExtra("devicePort", deviceInfo.port);
                intent.putExtra("deviceName", deviceInfo.name);
                intent.putExtra("speakerPort", deviceInfo.speakerPort);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Sends an "Openfile" command whose second line is "Open", the path as encoded by PathEncoder
     * and the MIME type from MimeUtil, joined by spaces and ended by a blank line.
     */
    private void sendOpenFileCommand(File uploadFile) {
        String filepath = uploadFile.getAbsolutePath();
        String command = "Openfile\r\nOpen "
                + PathEncoder.encode(filepath) + " "
                + MimeUtil.getMimeType(filepath) + "\r\n\r\n";
        sendMessageToService(command);
    }

    /**
     * Builds a 50-byte discovery datagram: five big-endian ints at offsets 0, 4, 8, 12 and 16 hold
     * 0, 0, 0, the tag length and 0; the tag bytes follow at offset 20, and the rest stays zero.
     * With the 13-byte tag, bytes 20 to 32 hold it and 33 to 49 are zero.
     */
    private void sendDiscoveryPacket(DatagramSocket ds, InetAddress address)
            throws IOException {
        String magic = "Hisense516Pro";
        byte[] data = new byte[50];
        int idx = 0;

        writeBigEndianInt(data, idx, 0);

        // The assignment inside the argument moves idx forward by 4 before each write, so the
        // fields land at 4, 8, 12 and 16.
        writeBigEndianInt(data, idx = idx + 4, 0);

        writeBigEndianInt(data, idx = idx + 4, 0);

        writeBigEndianInt(data, idx = idx + 4, magic.getBytes().length);

        writeBigEndianInt(data, idx = idx + 4, 0);
        // idx is 20 here, after the five 4-byte fields.
        System.arraycopy(magic.getBytes(), 0, data, idx = idx + 4, magic.getBytes().length);

        // Both scan sockets bind this same port, so replies sent back to the sender's port arrive
        // on the socket that sent the request.
        int PORT = 48689;
        DatagramPacket packet = new DatagramPacket(data, data.length, address, PORT);

        ds.send(packet);
    }

    /**
     * Writes value most significant byte first into data[idx..idx+3], so 13 becomes 00 00 00 0D.
     * The caller must leave four bytes of room after idx.
     */
    private static void writeBigEndianInt(byte[] data, int idx, int value) {
        int next = idx;

        data[next] = (byte) ((value >> 24) & 0xff);
        data[++next] = (byte) ((value >> 16) & 0xff);
        data[++next] = (byte) ((value >> 8) & 0xff);
        data[++next] = (byte) ((value) & 0xff);
    }

    private void startWebServerService() {
        // The web server service is started and bound only for view and share launches; the
        // binding is released in onDestroy under the same condition. A reconnect to the saved
        // device follows, so a file can be forwarded without a scan.
        if (isActionView || isFromShare) {
            final Intent intent = new Intent("com.zalletia.belnenex.intent.WEBSERVER");
            intent.setAction("com.zalletia.belnenex.intent.WEBSERVER");
            // Setting the package limits the action intent to this app's own service.
            intent.setPackage(getPackageName());
            startService(intent);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            reconnectSavedDevice();
        }

    }

    @SuppressLint("NewApi")
    private void saveDeviceConfig(DeviceInfo deviceInfo) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("device_config", true).apply();
        editor.putString("device_name", deviceInfo.name).apply();
        editor.putString("device_ip", deviceInfo.ip).apply();
        editor.putInt("device_port", deviceInfo.port).apply();
        editor.putInt("device_speaker_port", deviceInfo.speakerPort).apply();
        editor.putString("device_sn", deviceInfo.sn).apply();
        saveDeviceFeatures(deviceInfo.sn);
    }

    private DeviceInfo parseQrDeviceInfo(String qrText) {
        DeviceInfo deviceInfo = null;
        if (qrText.indexOf("?") < 0) {
            return deviceInfo;
        }
        String p[] = new String[2];
        p[0] = qrText.substring(0,qrText.indexOf("?"));
        // p[1] keeps the leading "?", which is why the serial below drops its first character.
        p[1] = qrText.substring(qrText.indexOf("?"), qrText.length());

        LogUtil.debug("\np[0]=" + p[0] + "\np[1]=" + p[1]);

        String parts[] = p[0].split(":");
        LogUtil.debug("\nip=" + parts[0] + "\nport=" + parts[1]);
        String[] infos = p[1].split("&");
        if (infos.length > 4) {
            String sn = infos[0].substring(1);
            // Each value is the text after its key, so the fields must keep this order.
            String ssid = infos[1].substring(infos[1].indexOf("ssid=") + 5);
            String devicename = infos[2].substring(infos[2].indexOf("devicename=") + 11);
            String pincode = infos[3].substring(infos[3].indexOf("pincode=") + 8);
            String port = infos[4].substring(infos[4].indexOf("port=") + 5);

            // A non-empty pincode marks the connection as made from a QR code in default
            // preferences.
            if(TextUtils.isEmpty(pincode) == false)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean("come_from_qr",true).apply();
            }
            LogUtil.debug("\nsn=" + sn + "\nssid=" + ssid + "\ndevicename=" + devicename + "\npincode=" + pincode+ "\nport=" + port);
            deviceInfo = new DeviceInfo(devicename, parts[0], port,
                    "25123", sn);
        }
        return deviceInfo;
    }

    /**
     * Reconnects to the device stored in the default preferences.
     * */
    private void reconnectSavedDevice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("device_config", false)) {
            // Ports are stored as ints and turned back into strings for the DeviceInfo
            // constructor; a missing port reads back as "0", which is not empty.
            String port = String.valueOf(prefs.getInt("device_port", 0));
            String deviceIP = prefs.getString("device_ip", "");
            String speakPort = String.valueOf(prefs.getInt("device_speaker_port", 0));
            String deviceName = prefs.getString("device_name", "");
            // A missing serial defaults to "1"; this only affects the feature-bit parsing later.
            String sn = prefs.getString("device_sn", "1");
            LogUtil.debug("deviceName===" + deviceName + "  ,speakPort--" + speakPort
                    + " port--" + port+" ,ip==" + deviceIP);
            // The saved device is used only when IP, name and both port strings are non-empty.
            if (!(TextUtils.isEmpty(deviceIP) || TextUtils.isEmpty(deviceName)
                    || TextUtils.isEmpty(port) || TextUtils.isEmpty(speakPort))) {

                DeviceInfo deviceInfo = new DeviceInfo(deviceName, deviceIP, port,
                        speakPort, sn);
                LogUtil.debug("info.ip="+deviceInfo.ip+"  ,port--"+deviceInfo.port);
                connectToDeviceAsync(deviceInfo);
            }

        }
    }

    /**
     * Opens the TCP socket on a new thread so the network call stays off the caller's thread. If
     * the host cannot be resolved or the connection fails, the thread logs and returns without
     * saving the device or forwarding any file. Otherwise it sends auth with the application's
     * server port, even when that port is zero, saves the device, and calls handleSharedContent,
     * which ends the activity.
     */
    private void connectToDeviceAsync(final DeviceInfo info) {
        try {
            Runnable connectRunnable = new Runnable() {
                public void run() {
                    Socket socket = null;
                    try {
                        socket = new Socket(InetAddress.getByName(info.ip), info.port);
                        app.setConnection(socket, info.ip, info.port);
                    }catch (UnknownHostException e){
                        e.printStackTrace();
                        return;
                    }
                    catch (IOException e){
                        e.printStackTrace();
                        return;
                    }
                    try {

                        sendAuthCommand(app.getServerPort(), "onelong");
                    } catch (Exception e) {
                        LogUtil.error("updateDevicePortAndShareFile catch err>>>");
                        e.printStackTrace();
                    }
                    saveDeviceConfig(info);
                    handleSharedContent();
                }
            };

            // Storing the thread also tells handler message 5 to skip the UDP scan.
            connectThread = new Thread(connectRunnable);
            connectThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DeviceInfo parseShareDeviceInfo(String info) {
        String[] infos = info.split("&");

        if (infos.length > 5) {
            String parts[] = infos[0].split(":");
            if (parts.length>1&&isValidIpAddress(parts[0])) {
                String ip = parts[0];
                String sn = infos[1];
                String ssid = infos[2].substring(infos[2].indexOf("ssid=") + 5);
                String devicename = infos[3].substring(infos[3].indexOf("devicename=") + 11);
                String pincode = infos[4].substring(infos[4].indexOf("pincode=") + 8);
                String port = infos[5].substring(infos[5].indexOf("port=") + 5);

                if(TextUtils.isEmpty(pincode) == false)
                {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putBoolean("come_from_qr",true).apply();
                }
                LogUtil.debug("\nip=" + ip + "\nsn=" + sn + "\nssid=" + ssid + "\ndevicename=" + devicename + "\npincode=" + pincode);
                return new DeviceInfo(devicename, ip, port,
                        "25123", sn);
            }
        }
        return null;
    }


    /**
     * Both flags are reset first, so a later onResume with an action-less intent leaves them
     * false; shareIntent is updated only when the intent has an action.
     */
    private void readIntentAction() {
        isActionView = false;
        isFromShare = false;
        if (getIntent().getAction() != null) {
            shareIntent = getIntent();
            isActionView = shareIntent.getAction().equals(
                    android.content.Intent.ACTION_VIEW);
            isFromShare = shareIntent.getAction().equals(
                    android.content.Intent.ACTION_SEND);
            LogUtil.debug("isFromShare=="+isFromShare+" ,isActionView=="+isActionView);
        }
    }

    /**
     * Reads Wi-Fi credentials from a QR text with the same "?" layout as parseQrDeviceInfo: the
     * SSID from the second field and the password from the sixth, after "wifi_password=". With
     * fewer than six fields the returned object has neither value set. For
     * "...?0x1&ssid=Home&devicename=TV&pincode=1&port=2&wifi_password=abc" it gives SSID Home and
     * password abc.
     */
    private WifiConfigInfo parseWifiQrInfo(String info) {
        String p[] = new String[2];
        p[0] = info.substring(0,info.indexOf("?"));
        p[1] = info.substring(info.indexOf("?"), info.length());

        LogUtil.debug("\np[0]=" + p[0] + "\np[1]=" + p[1]);
        WifiConfigInfo wifiConfigInfo = new WifiConfigInfo();
        String[] infos = p[1].split("&");
        if (infos.length >= 6) {
            String ssid = infos[1].substring(infos[1].indexOf("ssid=") + 5);
            String pwd = infos[5].substring(infos[5].indexOf("wifi_password=") + 14);
            wifiConfigInfo.setPassword(pwd);
            wifiConfigInfo.setSsid(ssid);

            Log.e("TAG", "ssid:" + ssid);
        }
        return wifiConfigInfo;
    }


    /**
     * Runs on the connect worker thread after the socket is set up. A shared plain-text URL is
     * sent as an OpenLink command. Otherwise the file path comes from EXTRA_STREAM for ACTION_SEND
     * or from the intent data for ACTION_VIEW; paths under /storage (or /mnt for shares) are used
     * directly, and others are resolved through the media store. Every path out of this method
     * ends with finish().
     */
    private void handleSharedContent(){

        final String filetype = shareIntent.getType();
        File dataFile = null;

        if(isFromShare)
        {

            LogUtil.debug("before get parcelable extra-------------------"+shareIntent.toString()+" , text--"+shareIntent.getStringExtra(Intent.EXTRA_TEXT));
            // Only the text/plain type with a parsable URL goes to the device as a link; other
            // shared text falls through to the stream lookup.
            if(filetype.equals("text/plain") && isValidUrl(shareIntent.getStringExtra(Intent.EXTRA_TEXT))) {
                openLinkOnDevice(shareIntent.getStringExtra(Intent.EXTRA_TEXT));
                finish();
                return;
            }
            Uri fileUri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if(null == fileUri){
                finish();
                return ;
            }
            LogUtil.debug("mFileUri---" + fileUri.toString() + " , file type==" + filetype);
            String filepath = "";
            if(fileUri.getPath().startsWith("/storage") || fileUri.getPath().startsWith("/mnt"))
            {
                filepath = fileUri.getPath();
            }
            else
            {
                filepath = getFilePathFromUri(fileUri, filetype);
            }

            if (!TextUtils.isEmpty(filepath)) {
                dataFile = new File(filepath);
                LogUtil.debug("mFileUri---" + fileUri.toString() + " ,filepath==" + filepath);
            }
        }
        else
        {
            String filepath = "";
            if(shareIntent.getData().getPath().startsWith("/storage"))
                filepath = shareIntent.getData().getPath();
            else
                filepath = getFilePathFromUri(shareIntent.getData(),filetype);
            LogUtil.debug(" ,file path=="+filepath);
            if (!TextUtils.isEmpty(filepath)) {
                dataFile = new File(filepath);
            }
        }

        // The file must exist and have a parent directory. The error toast is posted through the
        // handler as message 4 because this method runs off the UI thread.
        if (dataFile == null || !dataFile.exists() || dataFile.getParent() == null) {
            handler.sendEmptyMessage(4);
            finish();
            return;
        }

        {
            // Asks the cache service to process the file's parent directory.
            Intent cacheIntent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
            cacheIntent.setPackage(getPackageName());
            cacheIntent.putExtra("dir", dataFile.getParent());
            startService(cacheIntent);
        }

        // Image files skip the Openfile command and are passed on only through app.setFile and
        // ImageControl.
        if (!filetype.contains("image")) {
            sendOpenFileCommand(dataFile);
        }

        app.setFile(dataFile);
        // Video and audio open RemotePlayer, images open ImageControl, and both are told to close
        // the socket; other types only get the Openfile command sent above.
        if (filetype.contains("video") || filetype.contains("audio")) {
            Intent intent = new Intent(this, RemotePlayer.class);
            intent.putExtra("needCloseSocket", true);
            startActivity(intent);
        } else if (filetype.contains("image")) {
            LogUtil.debug("going to open ImageControl.class");
            Intent intent = new Intent(this, ImageControl.class);
            intent.putExtra("needCloseSocket", true);
            startActivity(intent);
        }
        finish();
    }



    /**
     * Looks up one host by unicast: it sends the discovery datagram from a socket bound to the
     * discovery port and waits in 500 ms receive windows. A reply that starts with the tag checked
     * below and has at least four colon fields becomes the result. For "TAG:Living
     * room:8088:25123:x:sn=0x0300" that gives name "Living room", port 8088, speaker port 25123
     * and serial "sn=0x0300". A timeout or any other exception ends the wait and returns what was
     * found so far, usually null. The calling thread is blocked while it waits.
     */
    private DeviceInfo discoverDeviceByIp(String ip)
    {
        DeviceInfo deviceInfo = null;

        DatagramSocket ds = null;
        try
        {
            ds = new DatagramSocket(48689);
            InetAddress address = InetAddress.getByName(ip);
            sendDiscoveryPacket(ds, address);
            ds.setSoTimeout(500);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        boolean stop = false;
        while(!stop)
        {
            try
            {
                byte recbuf[] = new byte[1024];
                DatagramPacket recdp = new DatagramPacket(recbuf, recbuf.length);
                ds.receive(recdp);

                String reply = new String(recdp.getData(), 0, recdp.getLength());
                if (reply.startsWith("ECloudBox")){
                    String parts[] = reply.split(":");
                    // Short replies with the right tag are ignored and the loop waits again.
                    if (parts.length < 4) {
                        continue;
                    }
                    // Replies with no sixth field get a serial of zero, which saveDeviceFeatures
                    // reads as no feature bits.
                    String sn="sn=0x0000";
                    if(parts.length>5) {
                        sn = parts[5];
                    }
                    deviceInfo = new DeviceInfo(parts[1], ip, parts[2],
                            parts[3], sn);
                    stop = true;
                }
            }
            catch (Exception e)
            {
                // a timeout or socket failure ends the lookup
                break;
            }
        }
        if (ds != null) {
            ds.close();
        }
        return deviceInfo;
    }



    @SuppressLint("WrongViewCast")
    private void initViews() {
        ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        wifiHelper = new ConnectHelper(getApplicationContext());
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FindDeviceActivity.this.finish();
            }
        });

        scanQrButton = (ImageView) findViewById(R.id.btn_scan_qr);
        scanQrButton.setOnClickListener(this);

        deviceAdapter = new DeviceAdapter(displayedDevices);
        setListAdapter(deviceAdapter);
    }

    /**
     * Turns a serial such as "sn=0x0300" into feature flags: the "sn=0x" prefix is removed and
     * "0300" is read as hex, giving 768 (0x300). Bit 8 sets device_feature_pro and bit 9 sets
     * device_feature_windows, so 768 stores true for both. A value that is not hex after the
     * replace, such as "0x0300" without the prefix, throws NumberFormatException and leaves the
     * stored flags as they were; an empty serial is skipped.
     */
    private void saveDeviceFeatures(String sn)
    {
        if(!TextUtils.isEmpty(sn))
        {
            int features;
            try {
                // intValue keeps only the low 32 bits, which is enough because only bits 8 and 9
                // are read.
                features = new BigInteger(sn.replace("sn=0x", ""), 16).intValue();
            } catch (NumberFormatException e) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            boolean isPro = ((features >> 8) & 0x01) == 1;
            if(isPro)
                editor.putBoolean("device_feature_pro", true);
            else
                editor.putBoolean("device_feature_pro", false);
            // commit writes synchronously, so both flags are on disk before the caller moves on.
            editor.commit();

            boolean isWin = ((features >> 9) & 0x01) == 1;
            if(isWin)
                editor.putBoolean("device_feature_windows", true);
            else
                editor.putBoolean("device_feature_windows", false);
            editor.commit();
        }
        
    }

    /**
     * Only checks that the Wi-Fi radio is on, not that a network is joined.
     */
    private boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Runs one broadcast discovery round on a worker thread and ends at the first accepted reply,
     * so each round yields at most one device. Results reach the UI only through foundDevices and
     * handler message 0.
     */
    private void scanForDevices() {

        boolean isBound = false;
        DatagramSocket ds = null;

        scannedHosts.clear();
        foundDevices.clear();

        // Binding retries every 500 ms. The counter is checked after each sleep, so the seventh
        // failed bind (counter value 6) gives up, after about 3.5 seconds, without sending
        // anything.
        int bindRetries = 0;
        do {
            try {


                // The socket is created unbound so SO_REUSEADDR can be set before bind, letting
                // the port be taken again while an earlier socket on it is closing.
                ds = new DatagramSocket(null);

                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(48689));
                isBound = true;
            } catch (SocketException e) {

                try {
                    Thread.sleep(500);
                    if (bindRetries++ > 5)
                        return;
                } catch (Exception e1) {

                }
            }
        } while (!isBound);
        InetAddress broadcast;
        try {
            broadcast = InetAddress
                    .getByName(getSharedPreferences("settings", MODE_PRIVATE).getString("discovery_address", "255.255.255.255"));
            sendDiscoveryPacket(ds, broadcast);
            ds.setBroadcast(true);
            // Each receive waits at most 200 ms, so the stopScan flag is checked at least that
            // often.
            ds.setSoTimeout(200);
        } catch (Exception e) {

            Log.i("finddevices", "startConnectWifi send failed!");
            return;
        }
        boolean stop = false;
        int timesOfTimeout = 0;
        while (!stop) {
            if (stopScan) {
                break;
            }
            byte recbuf[] = new byte[1024];
            DatagramPacket recdp = new DatagramPacket(recbuf, recbuf.length);
            try {
                ds.receive(recdp);
                String reply = new String(recdp.getData(), 0, recdp.getLength());
                if (reply.startsWith("Hisense516Pro")) {
                    InetAddress ia = recdp.getAddress();
                    String ip = ia.getHostAddress();

                    String parts[] = reply.split(":");
                    // A host already in scannedHosts is skipped, and at least four colon fields
                    // are needed for name, port and speaker port.
                    if (!scannedHosts.contains(ip) && parts.length > 3) {
                        Message msg = new Message();
                        msg.what = 0;
                        String sn="sn=0x0000";
                        if(parts.length>5) {
                            sn = parts[5];
                        }
                        msg.obj = new DeviceInfo(parts[1], ip, parts[2],
                                parts[3], sn);
                        // The device is added before the message is sent, so case 0 on the UI
                        // thread finds it in foundDevices when it copies the list.
                        foundDevices.add((DeviceInfo) msg.obj);
                        handler.sendMessage(msg);
                        ds.disconnect();
                        ds.close();
                        stop = true;
                    }
                }
            } catch (SocketTimeoutException e) {
                // Each timeout resends the packet while the counter is at most 5, giving six
                // resends and seven packets in all; the seventh timeout closes the socket and ends
                // the scan, after about 1.4 seconds with no reply.
                if (timesOfTimeout <= 5) {
                    try {
                        sendDiscoveryPacket(ds, broadcast);
                    } catch (Exception e1) {

                    }
                    timesOfTimeout++;
                } else {

                    stop = true;
                    ds.disconnect();
                    ds.close();
                }

            } catch (IOException e) {
                // keep listening
            }
        }

    }



    public static boolean isValidUrl(String urlStr)
    {
        if(TextUtils.isEmpty(urlStr))
            return false;

        if(urlStr.contains("http://") || urlStr.contains("https://"))
        {
            urlStr = urlStr.substring(urlStr.indexOf("http"));
        }

        try
        {
            new URL(urlStr);
            return true;
        }
        catch(MalformedURLException e)
        {
            LogUtil.debug("is not valid url--------");
            return false;
        }
    }

    /**
     * Shown from onResume when Wi-Fi is off. It cannot be dismissed by back or outside touch:
     * "yes" opens the system Wi-Fi settings, and "cancel" returns RESULT_CANCELED and finishes.
     * The loading indicator is hidden so it does not spin behind the dialog.
     */
    private void showNoNetworkDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
                .setIcon(R.drawable.dialog_warning)
                .setTitle(R.string.tips)
                .setMessage(R.string.network_unavailable)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startActivity(new Intent(
                                        Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
        alertBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });


        AlertDialog alert = alertBuilder.create();
        alert.show();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Handler code for returning a device straight to the caller, skipping the list.
     */
    private final static int MSG_ADD_ITEM = 3;

    /**
     * Every command goes to MsgPassService as the "command" extra of a new startService intent;
     * this activity does not write to the device socket itself.
     */
    private void sendMessageToService(String msg)
    {
        Intent intent = new Intent(FindDeviceActivity.this, MsgPassService.class);

        intent.putExtra("command", msg);
        startService(intent);
    }

    /**
     * Sends an OpenLink command with the text from the first "http" onward; the caller must pass
     * text that contains "http".
     */
    private void openLinkOnDevice(String urlStr)
    {
        String link = urlStr.substring(urlStr.indexOf("http"));
        final String command =  "OpenLink\r\n"+link+"\r\n\r\n";
        sendMessageToService(command);
    }

    private void showQrResultDialog(final String resultString)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        String showDlgText = "";
        if(resultString.startsWith("http://")
                || resultString.startsWith("https://")
                )
        {
            String urlIpStr = resultString.replace("http://", "");
            urlIpStr = urlIpStr.replace("https://","");
            String hostPort[] = urlIpStr.split(":");
            if(hostPort.length>1 && isValidIpAddress(hostPort[0])){
                showDlgText = getString(R.string.str_qr_not_same_net);
                alertBuilder.setNegativeButton(R.string.yes,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }else{
                showDlgText = String.format("%s%s", getString(
                        R.string.str_qr_open_website
                ), resultString);
                alertBuilder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(resultString));
                                intent.setAction(Intent.ACTION_VIEW);
                                // NEW_TASK lets the browser start as its own task rather than on
                                // top of this activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
        else{
            showDlgText = String.format("%s%s", getString(
                    R.string.str_show_scan_ret
            ), resultString);

            alertBuilder.setPositiveButton(R.string.close_button,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
        }

        alertBuilder
                .setIcon(R.drawable.dialog_warning)
                .setTitle(R.string.str_qr_dialog_titile)
                .setMessage(showDlgText)
                .setCancelable(true);

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }


    public static boolean isValidIpAddress(final String input)
    {
        boolean result = false;
        try{
            if(TextUtils.isEmpty(input))
                return result;
            String parts[] = input.split("\\.");
            if(parts.length !=4 ){
                LogUtil.debug("length not 4");
                return result;
            }
            for(String part:parts){
                int value = Integer.parseInt(part);
                if(value<0 || value> 255){
                    return result;
                }
            }
            result = !input.endsWith(".");
        }catch(NumberFormatException nfe){
            return result;
        }

        return result;
    }


    /**
     * Builds a cancelable progress dialog showing the "connecting" string. The system-alert window
     * type lets it appear above other windows, which the platform allows only with overlay
     * permission.
     */
    public ProgressDialog createProgressDialog(String msg) {
        ProgressDialog waitDialog = new ProgressDialog(this);
        waitDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        waitDialog.setMessage(getString(R.string.connecting));
        waitDialog.setIndeterminate(false);
        waitDialog.setCancelable(true);
        return waitDialog;
    }

    /**
     * Called from onDestroy only when udpSocket is non-null.
     */
    public void closeScanSocket() {
        udpSocket.disconnect();
        udpSocket.close();
    }

    /**
     * One list entry or connection target. Ports arrive as strings and stay 0 when they cannot be
     * parsed; isWifi starts false, and scanResult is read only when isWifi is true.
     */
    private class DeviceInfo {
        String name, ip, sn;
        ScanResult scanResult;
        boolean isWifi;
        int port, speakerPort;

        DeviceInfo(String name, String ip, String port, String speakerPort, String sn) {
            this.name = name;
            this.ip = ip;
            this.isWifi = false;
            this.sn = sn;

            try {
                this.port = Integer.valueOf(port);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                this.speakerPort = Integer.valueOf(speakerPort);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows each device in the two-line platform layout: name and IP for network devices, SSID and
     * BSSID for Wi-Fi entries.
     */
    private class DeviceAdapter extends BaseAdapter {
        private List<DeviceInfo> devices;
        private LayoutInflater inflater;

        DeviceAdapter(List<DeviceInfo> list) {
            devices = list;
            inflater = LayoutInflater.from(FindDeviceActivity.this);
        }

        public int getCount() {
            return devices.size();
        }

        public Object getItem(int position) {
            return devices.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("WrongViewCast")
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;

            // Rows are inflated once and their text views cached in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_2,
                        null);

                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(android.R.id.text1);
                holder.addressView = (TextView) view.findViewById(android.R.id.text2);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            DeviceInfo info = devices.get(position);
            if (!info.isWifi) {
                holder.nameView.setText(info.name);
                holder.addressView.setText(info.ip);
            } else {
                holder.nameView.setText(info.scanResult.SSID);
                holder.addressView.setText(info.scanResult.BSSID);
            }
            return view;
        }

        class ViewHolder {
            TextView nameView;
            TextView addressView;
        }
    }

    /**
     * Adds a hidden, centered text view to the list's parent and sets it as the list's empty view,
     * so the ListView shows it while the adapter is empty. The list must already be in a layout,
     * which is why onCreate calls this after setContentView.
     */
    void addEmptyView(ListView list) {
        TextView tv = new TextView(this);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setVisibility(View.GONE);
        ((ViewGroup) list.getParent()).addView(tv);
        list.setEmptyView(tv);
    }

    /**
     * The callbacks do nothing; the binding only keeps the web server service running until
     * onDestroy unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * Handles a tap, or the automatic selection from handler case 0, which passes null views and
     * position 0. The device is read from displayedDevices at that position, and the steps match
     * connectToDevice.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DeviceInfo info = displayedDevices.get(position);
        app.setFeatures(info.sn);
        if (info.isWifi) {
            final ArrayList<String> connList = new ArrayList<String>();
            connList.add(info.scanResult.BSSID);

            String ssid = info.scanResult.SSID;
            boolean wepConnection = false;
            boolean openConnection = false;

            if (info.scanResult.capabilities.contains("WEP")) {
                wepConnection = true;
            } else if (info.scanResult.capabilities.contains("WPA")) {
                wepConnection = false;
            } else {
                openConnection = true;
            }

            List<WifiConfiguration> configuredNetworks = wifiManager
                    .getConfiguredNetworks();
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                    int networkId = wifiManager.updateNetwork(existingConfig);

                    wifiManager.removeNetwork(networkId);
                }
            }
            if (openConnection) {
                connList.add("open-network");
                connList.add(info.scanResult.SSID);
                WifiConnector connector = new WifiConnector(this,
                        createProgressDialog(getString(R.string.pleasewaitwifi)));
                connector.setCallback(new WifiConnector.ConnectCallback() {
                    public boolean onConnected() {
                        synchronized (scanLock) {
                            scanForDevices();
                        }
                        return false;
                    }
                });
                connector.connect(connList, openConnection, wepConnection);
            }

        } else {
            // Reconnect mode connects on the calling thread, which is the UI thread for taps and
            // auto selection; a failure falls through to the normal branch.
            if (isReconnect) {
                try {
                    DeviceInfo device = displayedDevices.get(position);
                    Socket socket = new Socket(InetAddress.getByName(device.ip), device.port);
                    app.setConnection(socket, device.ip, device.port);
                    if (app.getServerPort() != 0) {
                        sendAuthCommand(app.getServerPort(), "onelong");
                    }
                    saveDeviceConfig(device);
                    finish();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isActionView || isFromShare) {
                connectToDeviceAsync(displayedDevices.get(position));
            } else {
                Intent intent;
                final String action = getIntent().getAction();
                if (action != null && action.equals("com.zalletia.esharetvx.CONTROLPANE"))
                    intent = new Intent(this, RemoteMainActivity.class);
                else
                    intent = new Intent(this, HisenseClientActivity.class);
                DeviceInfo device = displayedDevices.get(position);
                saveDeviceFeatures(device.sn);
                intent.putExtra("deviceIp", device.ip);
                intent.putExtra("devicePort", device.port);
                intent.putExtra("deviceName", device.name);
                intent.putExtra("speakerPort", device.speakerPort);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Sets up the layout, the update URL, the application object and the handler before onResume
     * runs, because onResume and onPause post messages to the handler. wifiManager is fetched here
     * and again in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        skipAutoSelect = false;

        setContentView(R.layout.boxlist);
        setTitle(R.string.find_device);


        // The update URL is the first value read from the raw update resource; if reading fails it
        // stays null and no update check runs.
        try{
            InputStream in = getResources().openRawResource(R.raw.update);
            Logger logger = Logger.open(in);
            updateUrl = logger.read();
            logger.close();
            in.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        addEmptyView(getListView());
        app = (ContextApp) getApplication();
        isReconnect = getIntent().getBooleanExtra("isReconnect", false);
        getIntent().getBooleanExtra("isResancontrol", false);

        // The handler runs on the UI thread and is the only place that changes displayedDevices
        // or, through message 3, returns a device without the list.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 5:
                        // startWebServerService runs first, so in view or share mode with a saved
                        // device, reconnectSavedDevice has already set connectThread and no scan
                        // starts.
                        startWebServerService();
                        if (connectThread == null) {
                            new Thread(new Runnable() {
                                public void run() {
                                    synchronized (scanLock) {
                                        scanForDevices();
                                    }
                                }
                            }).start();
                        }
                        break;
                    // Posted by handleSharedContent from the connect thread when the shared file
                    // cannot be found.
                    case 4:
                        Toast.makeText(FindDeviceActivity.this, getResources().getString(R.string.file_path_not_available),
                                Toast.LENGTH_LONG).show();
                        break;
                    case MSG_ADD_ITEM:
                        DeviceInfo info = (DeviceInfo) msg.obj;
                        saveDeviceFeatures(info.sn);
                        Intent intent = new Intent(FindDeviceActivity.this, HisenseClientActivity.class);
                        intent.putExtra("deviceIp", info.ip);
                        intent.putExtra("devicePort", info.port);
                        intent.putExtra("deviceName", info.name);
                        intent.putExtra("speakerPort", info.speakerPort);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    // Copies the scan results into the adapter list; onPause also posts this after
                    // clearing foundDevices, which empties the list.
                    case 0:
                        displayedDevices.clear();
                        displayedDevices.addAll(foundDevices);
                        deviceAdapter.notifyDataSetChanged();

                        final String action = getIntent().getAction();
                        // The IP_VIEW action only lists devices and never selects one
                        // automatically.
                        if (action != null && action.equals("com.zalletia.IP_VIEW")) {
                            break;
                        }
                        // A single result is selected as if tapped, unless auto selection is
                        // turned off or the activity is in reconnect mode.
                        if (displayedDevices.size() == 1 && !skipAutoSelect) {
                            if (!isReconnect) {
                                onListItemClick(null, null, 0, 0l);
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                WIFI_SERVICE);

        initViews();
    }

    public void handleScannedUrl(String scanUrl) {
        String info = null;
        // only http links can describe a device
        if (scanUrl.startsWith("http://")) {

            // then check if it's an IP
            String ipString = scanUrl.replace("http://", "");

            // discoverDeviceByIp blocks this thread for up to one 500 ms timeout when the host
            // does not answer.
            if (isValidIpAddress(ipString)) {
                DeviceInfo devInfo = discoverDeviceByIp(ipString);
                if(null != devInfo)
                {
                    connectToDevice(devInfo);
                    return;
                }
                showQrResultDialog(String.format("http://%s", ipString));
                return;
            }

            String ipParts[] = ipString.split(":");
            if (ipParts.length > 1 && ipParts[1].length() == 4
                    && isValidIpAddress(ipParts[0])) {
                //	such as http://192.168.1.120:8088
                DeviceInfo devInfo = discoverDeviceByIp(ipParts[0]);
                if(null != devInfo)
                {
                    connectToDevice(devInfo);
                    return;
                }
                showQrResultDialog(String.format("http://%s", ipString));
                return;
            }
            // QR codes that carry a Wi-Fi password first join that network; success or failure
            // then falls back to parsing the device details, and a failed parse shows the link
            // dialog.
            if (ipParts.length > 1 && ipParts[1].length() > 4
                    && isValidIpAddress(ipParts[0]) && ipParts[1].contains("wifi_password")) {
                final ConnectHelper connectHelper = new ConnectHelper(this);
                final WifiConfigInfo wifiInfo = parseWifiQrInfo(ipString);
                connectHelper.connect(wifiInfo.getSsid(), wifiInfo.getPassword(), new ConnectHelper.ConnectListener() {
                    @Override
                    public void onIgnored(int code) {
                        Log.e("TAG", "connect wifi onIgnored:"+code);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.e("TAG", "connect wifi onFailure message:"+msg);
                        DeviceInfo devInfo = parseQrDeviceInfo(ipString);
                        if (devInfo != null) {
                            connectToDevice(devInfo);
                            return;
                        }
                        String url = String.format("http://%s", ipString);
                        showQrResultDialog(url);
                    }

                    @Override
                    public void onSuccess() {
                        Log.e("TAG", "connect wifi success");
                        DeviceInfo devInfo = parseQrDeviceInfo(ipString);
                        if (devInfo != null) {
                            connectToDevice(devInfo);
                        } else {
                            Log.e("TAG","getDInfoByIP failer!");
                            String url = String.format("http://%s", ipString);
                            showQrResultDialog(url);
                        }
                    }
                });
                return;
            }
            if (ipParts.length > 1 && ipParts[1].length() > 4
                    && isValidIpAddress(ipParts[0])) {
                DeviceInfo devInfo = parseQrDeviceInfo(ipString);
                if (devInfo != null) {
                    connectToDevice(devInfo);
                    return;
                }
                showQrResultDialog(String.format("http://%s", ipString));
                return;
            }
            info = ipString.substring(ipString.indexOf("?") + 1);
            if (!TextUtils.isEmpty(info)) {
                LogUtil.debug("\nourinfo=" + info);
                DeviceInfo shareInfo = parseShareDeviceInfo(info);
                if (shareInfo != null) {
                    connectToDevice(shareInfo);
                    return;
                }
            }
            //such as http://192.168.1.120
            scanUrl = String.format("http://%s", ipString);
        }
        showQrResultDialog(scanUrl);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_scan_qr:
                break;

        }
    }

    /**
     * Every route that ends the activity through finish() also stops a running scan, which sees
     * the flag within one 200 ms receive timeout.
     */
    @Override
    public void finish() {
        stopScan = true;
        LogUtil.debug("FindDeviceActivity is finishing>>>>>>>");
        super.finish();
    }

    /**
     * Request 20 carries a QR result in the "result" extra, split on "&". The SSID is taken from
     * the second field and the password from the sixth, each after its "=". For
     * "...?0x1&ssid=Home&devicename=TV&pincode=1&port=2&wifi_password=abc" that gives Home and
     * abc. Once the phone has joined that network, the whole text goes to handleScannedUrl;
     * ignored and failed attempts only show a short toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 20) {
            if (resultCode == RESULT_OK) {
                if (resultCode == RESULT_OK) {
                    scanResultText = data.getExtras().getString("result");
                    String fields[] = scanResultText.split("&");
                    for (int i = 0; i < fields.length; i++) {
                        ssidParam = fields[1];
                        passwordParam = fields[5];
                    }
                    String[] ssidPair = ssidParam.split("=");
                    String[] passwordPair = passwordParam.split("=");
                    String ssid = ssidPair[1];
                    String password = passwordPair[1];
                    if(!TextUtils.isEmpty(scanResultText))
                    {
                        wifiHelper.connect(ssid,password,new ConnectHelper.ConnectListener(){

                            @Override
                            public void onIgnored(int code) {
                                Toast.makeText(FindDeviceActivity.this, "正在连接", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                Toast.makeText(FindDeviceActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess() {
                                handleScannedUrl(scanResultText);
                            }
                        });
                    }
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.find_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The service is unbound only in view or share mode, because only those modes bind it. The try
     * block catches the exception unbindService throws when the activity ends before message 5
     * ever bound it.
     */
    @Override
    protected void onDestroy() {
        LogUtil.debug("ondestory>>>>>>>>>>");

        if (isActionView || isFromShare) {
            try {
                if (serviceConnection != null) {
                    LogUtil.debug("FindDeviceActivity going to unbind service>>>>>>");
                    unbindService(serviceConnection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (udpSocket != null) {
            LogUtil.debug("FindDeviceActivity close datagramsocket>>>>");
            closeScanSocket();
        }
        super.onDestroy();
    }


    /**
     * Back always returns RESULT_CANCELED, replacing any result set earlier.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The upload screen receives the application's server port as a string extra.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.upload) {
            Intent uploadIntent = new Intent(FindDeviceActivity.this,
                    UploadActivity.class);
            uploadIntent.putExtra("port", String.valueOf(app.getServerPort()));
            startActivity(uploadIntent);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Clearing foundDevices and posting message 0 empties the visible list. With zero items case 0
     * never auto-selects, so a stale device is not picked when the activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();

        scannedHosts.clear();
        foundDevices.clear();
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Each resume asks ActivityManager to kill the background processes of a fixed package,
     * reloads the launch mode and shows the connected Wi-Fi name in the status text for normal
     * launches. With Wi-Fi on, message 5 is posted after 300 ms to start discovery, and an update
     * check runs when an update URL was read.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses("com.zalletia.EcloudBrowser");
        }
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                WIFI_SERVICE);

        readIntentAction();
        if (!isActionView && !isFromShare) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getBSSID() != null) {
                StatusTextUpdater.show(this, getResources().getString(R.string.wificonnected) + wifiInfo.getSSID());

            } else {
                StatusTextUpdater.show(this, getResources().getString(R.string.status));

            }


        }

        if (!isWifiEnabled()) {
            showNoNetworkDialog();
        } else {
            handler.sendEmptyMessageDelayed(5, 300);
            if (!TextUtils.isEmpty(updateUrl)) {
                new UpdateChecker().checkUpdate(this);
            }
        }

    }
}
