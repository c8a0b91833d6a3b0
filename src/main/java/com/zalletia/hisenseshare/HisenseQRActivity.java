/*
 * Connects the phone to a screen device found by QR scan, by a tap on a UDP-discovered list, or
 * through an nfcData extra handed to QrPermissionHelper, then finishes with a result code. A
 * background thread repeats discoverDevices, which broadcasts a probe, ages foundDevices and posts
 * message 0 so the main thread copies them into displayDevices for DeviceAdapter. Connection
 * attempts run through connectDevice, whose SocketClient callbacks post codes to uiHandler: -3
 * joins the QR's Wi‑Fi, 5 decides on a password prompt, 2000 opens the control channel, 2 reports
 * success and -2 failure. Fields such as ssid, deviceIp and deviceName carry state between these
 * steps.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.zxing.CaptureActivity;
import com.zalletia.escreen.util.PreferenceHelper;
import com.zalletia.hisenseshare.wifi.ConnectHelper;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;
import com.belnenex.util.DeviceInfo;
import com.h3c.android.MagicShare.R;
import app.connection.SocketClient;
import app.core.net.NetworkUtil;
import app.core.event.ActivityLauncher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives button clicks through onClick and device-list taps through onItemClick, so both
 * listener roles are set to this instance in initViews and initData.
 */
public class HisenseQRActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Static, so its value outlives this instance; set true on the QR and Wi‑Fi-join paths and
     * false when a listed device is tapped.
     */
    public static boolean autoConnect = true;
    /**
     * Only the object's monitor is used: startDiscovery wraps each discoverDevices round in
     * synchronized (lock), so at most one round runs at a time; lock() is never called.
     */
    private final Lock lock = new ReentrantLock();
    private ContextApp contextApp;
    /**
     * Counts Wi‑Fi rejoin attempts made from connectDevice's onError; prepareWifi resets it to 0,
     * and a value of 2 stops further rejoins.
     */
    private int wifiRetries = 0;
    /**
     * Counts retries of the control connection in message 2000: two retries are allowed, the third
     * failure posts -2. Nothing in this class sets it back to 0.
     */
    private int controlRetries = 0;
    /**
     * Counts ConnectHelper.connect failures on the pre-API-29 branch of message -3; two retries
     * are made, so at most three join attempts, and prepareWifi resets it.
     */
    private int connectRetries = 0;
    private RotateAnimation rotateAnimation;
    private LinearLayout scanQrLayout;
    private LinearLayout connectSuccessLayout;
    private LinearLayout connectingLayout;
    private LinearLayout connectFailLayout;
    private LinearLayout nfcNotSupportLayout;
    private ImageView connectingIcon;

    private TextView successText;
    private TextView failText;
    private ImageView wifiIcon;
    private Button reconnectButton;
    private Button helpButton;
    private ImageView leftButton;

    private TextView nfcSettingText;
    private TextView nfcTipText;
    private ImageView nfcIcon;
    private TextView nfcNotSupportText;
    private LinearLayout nfcNotAuthLayout;
    private RemoteCommands remoteCommands;
    private WifiManager wifiManager;
    /**
     * Set in connectDevice's onConnected from hasFeatureFlag and unboxed in message 2000, so that
     * message must only follow a completed onConnected, as it does on every path here.
     */
    private Boolean hasFeature;
    private NetworkInfo wifiNetworkInfo;
    /**
     * Written by the discovery thread and iterated on the same thread while it removes entries;
     * the copy-on-write lists make removal inside a for-each loop legal because each iterator
     * walks a snapshot. foundIps holds one address per entry of foundDevices.
     */
    private List<String> foundIps = new CopyOnWriteArrayList();
    private List<DeviceInfo> foundDevices = new CopyOnWriteArrayList();
    /**
     * The very list object DeviceAdapter wraps; message 0 refills it in place on the main thread
     * so the adapter never sees the discovery thread's list directly.
     */
    private List<DeviceInfo> displayDevices = new CopyOnWriteArrayList();
    private DeviceAdapter deviceAdapter;
    private ListView deviceListView;
    /**
     * Read by the discovery thread each loop, so volatile makes onDestroy's write visible there
     * without locking.
     */
    private volatile boolean destroyed;

    private String deviceName;
    private String ssid;
    private ArrayList<String> ipAddresses;
    private String wifiPassword;
    private String deviceIp;
    private Boolean needPassword = false;
    private Boolean qrEnabled = true;
    /**
     * Null until a connect path sets it; connectFromQr sets true, onActivityResult and onItemClick
     * set false, and onConnected unboxes it to pick message 2000 or 5.
     */
    private Boolean nameFromQr;
    private ExecutorService executor;
    private TextView emptyTipText;
    private TextView connectFailTipText;
    private LinearLayout deviceListLayout;
    protected NfcAdapter nfcAdapter;
    private LinearLayout nfcLayout;
    /**
     * Taken from the "newIntent" extra in onCreate; 1 or 2 makes the success path finish with
     * result 201, any other value with 200.
     */
    private int newIntentType;
    /**
     * True only while a connect started from the device list is running; onConnected uses it for
     * the source check, and success, failure and that check clear it.
     */
    private Boolean fromDeviceList = false;
    private String selectedName;
    private SocketClient socketClient;
    /**
     * From the QR's "isAp" parameter; with a non-empty ssid it lets connectDevice's onError retry
     * by rejoining Wi‑Fi instead of failing at once.
     */
    private boolean isAp = false;

    private ConnectHelper connectHelper;

    /**
     * Runs on the main looper, so every message case may touch views; background threads and
     * SocketClient callbacks post codes here instead of changing UI themselves.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Tests the previous contents, before the copy below, so the list view is made
                    // visible on the round after the first device arrives; message 6 handles
                    // hiding it again.
                    if (displayDevices.size() > 0) {
                        emptyTipText.setVisibility(View.GONE);
                        deviceListView.setVisibility(View.VISIBLE);
                    }
                    displayDevices.clear();
                    displayDevices.addAll(foundDevices);
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    break;
                // Success: shows the device name, preferring selectedName when deviceName is empty
                // (a list tap), then finishes after 200 ms with result 201 or 200 depending on
                // newIntentType.
                case 2:
                    fromDeviceList = false;
                    scanQrLayout.setVisibility(View.INVISIBLE);
                    connectingLayout.setVisibility(View.INVISIBLE);
                    if (TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(selectedName)) {
                        successText.setText(selectedName);
                    } else {
                        successText.setText(deviceName);
                    }
                    connectSuccessLayout.setVisibility(View.VISIBLE);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent;
                            if (newIntentType == 1 || newIntentType == 2) {
                                intent = new Intent();
                                setResult(201, intent);
                            } else {
                                intent = new Intent();
                                setResult(200, intent);
                            }
                            finish();
                        }
                    }, 200);
                    // Cleared after the delayed finish is posted; the runnable does not read it,
                    // so the next attempt starts with no name.
                    deviceName = "";
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), getString(R.string.tv_password_empty), Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    break;
                // Failure: msg.obj is a String only when verifyPassword posts it; empty messages
                // carry null, which TextUtils.isEmpty handles, so only "password error" selects
                // the password tip.
                case -2:
                    fromDeviceList = false;
                    String msgInfo = (String) msg.obj;
                    // Clearing ssid makes later socket errors skip the Wi‑Fi rejoin branch in
                    // connectDevice's onError.
                    ssid = null;
                    scanQrLayout.setVisibility(View.INVISIBLE);
                    connectingLayout.setVisibility(View.INVISIBLE);
                    failText.setText(deviceName);
                    connectFailLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(msgInfo) && msgInfo.equals("password error")) {
                        connectFailTipText.setText(getString(R.string.tv_password_error));
                    } else {
                        connectFailTipText.setText(getString(R.string.connect_faild_tv));
                    }
                    deviceName = "";
                    break;
                // Joins ssid with wifiPassword and, once joined, reconnects to deviceIp. From API
                // 29 SocketClient.connectWifi is used with a null password turned into ""; below
                // it ConnectHelper.connect is retried up to twice before -2 is posted.
                case -3:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (TextUtils.isEmpty(wifiPassword)) {
                            wifiPassword = "";
                        }
                        socketClient.connectWifi(ssid, wifiPassword, new SocketClient.NetworkResultListener() {
                            @Override
                            public void onError() {
                                uiHandler.sendEmptyMessage(-2);
                            }

                            @Override
                            public void onSuccess() {
                                uiHandler.sendEmptyMessage(1);
                                autoConnect = true;
                                // Called straight from the join callback with the fields parsed
                                // earlier, so deviceIp and deviceName must still hold the QR
                                // values at this point.
                                connectDevice(deviceIp, deviceName);
                            }
                        });
                    } else {
                        connectHelper.connect(ssid, wifiPassword, new ConnectHelper.ConnectListener() {
                            @Override
                            public void onFailure(int requestId, String errMsg) {
                                if (connectRetries < 2) {
                                    connectRetries += 1;
                                    uiHandler.sendEmptyMessage(-3);
                                } else {
                                    uiHandler.sendEmptyMessage(-2);
                                }
                            }

                            @Override
                            public void onProgress(int requestId) {
                            }

                            @Override
                            public void onSuccess() {
                                wifiManager.getConnectionInfo();
                                uiHandler.sendEmptyMessage(1);
                                autoConnect = true;
                                connectDevice(deviceIp, deviceName);
                            }
                        });
                    }
                    break;
                // Decides on a password prompt. The server's setting is always queried, but only
                // counts when deviceName is empty: a QR that carried "devicename" skips the
                // prompt, while a list tap with no stored name asks if the device requires it.
                case 5:
                    boolean isTvNeedPwd = remoteCommands.hasPasswordConfig();
                    boolean isNeedPwd;
                    if (!TextUtils.isEmpty(deviceName))
                        isNeedPwd = false;
                    else
                        isNeedPwd = isTvNeedPwd;
                    if (isNeedPwd) {
                        // showPasswordDialog stores selectedName in deviceName so the result
                        // screens can show it.
                        showPasswordDialog(selectedName);
                    } else {
                        // sayHello runs before message 2000 is handled, because the handler only
                        // reaches 2000 after this case returns.
                        remoteCommands.sayHello();
                        uiHandler.sendEmptyMessage(2000);
                    }
                    break;
                // Shows the empty tip when no device is listed and re-posts itself every second;
                // onResume starts the chain 5 s after resuming, and onDestroy removes it.
                case 6:
                    if (displayDevices.size() == 0) {
                        deviceListView.setVisibility(View.GONE);
                        emptyTipText.setVisibility(View.VISIBLE);
                    }
                    uiHandler.sendEmptyMessageDelayed(6, 1000);
                    break;
                case 102:
                    QrPermissionHelper.requestCameraThenScan(HisenseQRActivity.this);
                    break;
                // With the feature bit from hasFeatureFlag, opens a control connection to the
                // stored device address; the connected socket goes to contextApp.clearSocket
                // before success is posted. Without the bit, success follows directly.
                case 2000:
                    if (hasFeature) {
                        socketClient.connectControl(contextApp.getDeviceIp(), new SocketClient.ControlListener() {
                            @Override
                            public void onFailure() {
                                if (controlRetries < 2) {
                                    controlRetries += 1;
                                    uiHandler.sendEmptyMessage(2000);
                                } else {
                                    uiHandler.sendEmptyMessage(-2);
                                }
                            }

                            @Override
                            public void onConnected(Socket socket) {
                                contextApp.clearSocket(socket);
                                uiHandler.sendEmptyMessage(2);
                            }
                        });
                    } else {
                        uiHandler.sendEmptyMessage(2);
                    }
                    break;
                // Picks one of three NFC panel states (no adapter, adapter off, adapter on) and
                // re-posts itself every 2 s, so turning NFC on in settings updates the panel
                // without a restart.
                case 9999:
                    NfcAdapter nfcAdapter = HisenseQRActivity.this.nfcAdapter;
                    if (nfcAdapter == null) {
                        nfcIcon.setVisibility(View.GONE);
                        nfcTipText.setVisibility(View.GONE);
                        nfcSettingText.setVisibility(View.GONE);
                        nfcNotAuthLayout.setVisibility(View.GONE);
                        nfcNotSupportText.setVisibility(View.VISIBLE);
                        nfcNotSupportText.setText(getString(R.string.tv_nfc_not_support));
                        nfcNotSupportLayout.setVisibility(View.VISIBLE);
                        nfcNotAuthLayout.setVisibility(View.GONE);
                    } else if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                        nfcIcon.setVisibility(View.GONE);
                        nfcTipText.setVisibility(View.GONE);
                        nfcNotSupportText.setVisibility(View.GONE);
                        nfcSettingText.setVisibility(View.VISIBLE);
                        nfcNotAuthLayout.setVisibility(View.VISIBLE);
                        nfcNotSupportLayout.setVisibility(View.GONE);
                    } else if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                        nfcNotSupportText.setVisibility(View.GONE);
                        nfcNotSupportLayout.setVisibility(View.GONE);
                        nfcSettingText.setVisibility(View.GONE);
                        nfcNotAuthLayout.setVisibility(View.GONE);
                        nfcIcon.setVisibility(View.VISIBLE);
                        nfcTipText.setVisibility(View.VISIBLE);
                        nfcTipText.setText(getString(R.string.tv_nfc_tips));
                    }
                    uiHandler.sendEmptyMessageDelayed(9999, 2000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resets both Wi‑Fi retry counters, then on the executor thread switches Wi‑Fi on if needed.
     * If enabling fails, the Wi‑Fi settings screen opens with request code 5000 and nothing else
     * happens; otherwise message 102 is posted only when ifStartScan is true.
     */
    private void prepareWifi(Boolean ifStartScan) {
        wifiRetries = 0;
        connectRetries = 0;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!wifiManager.isWifiEnabled()) {
                    if (!wifiManager.setWifiEnabled(true)) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(intent, 5000);
                        return;
                    }
                    if (!ifStartScan) {
                        return;
                    }
                } else {
                    if (!ifStartScan) {
                        return;
                    }
                }
                uiHandler.sendEmptyMessage(102);
            }
        });
    }

    /**
     * Opens the device socket through SocketClient; on success the server's features and info
     * decide the next message, on error either a Wi‑Fi rejoin (-3) or failure (-2). tvName may be
     * null, as connectFromQr passes.
     */
    private void connectDevice(final String opsIp, final String tvName) {
        socketClient.connect(opsIp, new SocketClient.SocketCallback() {
            private String serverOpsIp;
            int currentSource;
            // Starts as an empty object so the optString calls below still return "" when the
            // server info is not valid JSON.
            JSONObject json = new JSONObject();

            @Override
            public void onError(String error) {
                // The rejoin branch needs both a QR ssid and isAp; a list tap or a LAN-only QR
                // goes straight to failure.
                if (!TextUtils.isEmpty(ssid) && isAp) {
                    WifiInfo connectInfo = wifiManager.getConnectionInfo();
                    // From API 29 on, the first two errors go back to message -3, counted in
                    // wifiRetries like the join retries below; a third error fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && wifiRetries < 2) {
                        wifiRetries += 1;
                        uiHandler.sendEmptyMessage(-3);
                        return;
                    } else if (connectInfo.getSSID().equals(ssid) || wifiRetries >= 2) {
                        uiHandler.sendEmptyMessage(-2);
                    } else {
                        wifiRetries += 1;
                        uiHandler.sendEmptyMessage(-3);
                    }
                } else {
                    fromDeviceList = false;
                    uiHandler.sendEmptyMessage(-2);
                }
            }

            @Override
            public void onConnected(Socket socket) {
                // Port 8121 is passed along with the socket, address and TV name.
                contextApp.setConnectionWithName(socket, opsIp, tvName, 8121);
                // readFeatures talks over contextApp.getSocket(), so the connection is stored
                // first and hasFeatureFlag below depends on what readFeatures saved.
                readFeatures();
                String deviceJson = remoteCommands.getServerInfo();
                hasFeature = hasFeatureFlag();
                try {
                    // On a parse error serverOpsIp stays null, currentSource stays 0 and the
                    // stored name is left unchanged, so the device-list check below is skipped.
                    json = new JSONObject(deviceJson);
                    String name = json.optString("deviceName");
                    contextApp.setDeviceName(name);
                    serverOpsIp = json.optString("ops_ip");
                    currentSource = json.optInt("currentSource");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (fromDeviceList) {
                    if (contextApp.getDeviceIp().endsWith(".1") && currentSource == 1) {
                        connectDevice(serverOpsIp, tvName);
                        fromDeviceList = false;
                        return;
                    } else if (!contextApp.getDeviceIp().endsWith(".1") && currentSource == 1) {
                        fromDeviceList = false;
                        Toast.makeText(HisenseQRActivity.this, "大屏通道已切换，请重新连接", Toast.LENGTH_SHORT).show();
                        uiHandler.sendEmptyMessage(-2);
                        return;
                    }
                }
                // After a QR connect, the device name from server info is used and the code goes
                // straight to the control step. Otherwise message 5 decides whether a password
                // prompt is needed. If server info was not valid JSON, json stays empty and the
                // name is empty.
                if (nameFromQr) {
                    deviceName = json.optString("deviceName");
                    contextApp.setDeviceName(deviceName);
                    uiHandler.sendEmptyMessage(2000);
                } else {
                    uiHandler.sendEmptyMessage(5);
                }
            }
        });
    }

    /**
     * Builds one 50-byte probe: five big-endian ints at offsets 0 to 16, all zero except the
     * marker length at offset 12, then the marker bytes from offset 20 with zeros after. The same
     * buffer is sent to every address in order, on port 48689.
     */
    private void sendDiscovery(DatagramSocket ds, List<InetAddress> broadcastAddresses) throws IOException {
        byte[] magic = "Hisense516Pro".getBytes();
        byte[] buf = new byte[50];
        putInt(buf, 0, 0);
        putInt(buf, 4, 0);
        putInt(buf, 8, 0);
        putInt(buf, 12, magic.length);
        putInt(buf, 16, 0);
        System.arraycopy(magic, 0, buf, 20, magic.length);

        for (InetAddress address : broadcastAddresses) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 48689);
            ds.send(packet);
        }
    }

    /**
     * Writes val big-endian over four bytes; for example 13 becomes 00 00 00 0D and 0x01020304
     * becomes 01 02 03 04.
     */
    private static void putInt(byte[] buf, int offset, int val) {
        buf[offset] = (byte) (val >> 24 & 0xff);
        buf[offset + 1] = (byte) (val >> 16 & 0xff);
        buf[offset + 2] = (byte) (val >> 8 & 0xff);
        buf[offset + 3] = (byte) (val & 0xff);
    }

    /**
     * Sends the typed password over remoteCommands; a reply containing "check success" shows the
     * connecting view and posts 2000, any other reply posts -2 with the "password error" marker
     * that message -2 turns into the password tip.
     */
    private void verifyPassword(String password) {
        String reply = remoteCommands.checkPassword(password);
        if (reply.contains("check success")) {
            startRotation();
            scanQrLayout.setVisibility(View.INVISIBLE);
            connectingLayout.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessage(2000);
            remoteCommands.sayHello();
        } else {
            Message msg = Message.obtain();
            msg.what = -2;
            msg.obj = "password error";
            uiHandler.sendMessage(msg);
        }
    }


    /**
     * Above API 21 the connection's frequency is read directly; older versions strip the first and
     * last SSID characters (the quotes) and look up the matching scan result. The band test is
     * 4900 < freq < 5900 MHz: 5180 gives true, 2437 false, and 0 (no match) false.
     */
    public static boolean is5GHz(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int freq = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            freq = wifiInfo.getFrequency();
        } else {
            String currentSSID = wifiInfo.getSSID();

            if (currentSSID != null) {
                if (currentSSID.length() > 2) {
                    currentSSID = currentSSID.substring(1, currentSSID.length() - 1);

                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    for (ScanResult scanResult : scanResults) {
                        if (scanResult.SSID.equals(currentSSID)) {
                            freq = scanResult.frequency;
                            break;
                        }
                    }
                }
            }
        }

        return freq > 4900 && freq < 5900;
    }

    /**
     * Stores name in deviceName for the dialog's lifetime; both buttons clear it again, and since
     * verifyPassword's messages run after the click returns, message 2 then falls back to
     * selectedName.
     */
    private void showPasswordDialog(String name) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = String.format(getString(R.string.main_input_pwd), name);
        deviceName = name;
        builder.setTitle(title);
        View view = View.inflate(this, R.layout.dialog_input, null);
        builder.setView(view);
        builder.setCancelable(false);
        final EditText input = (EditText) view.findViewById(R.id.et_dialog_input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pwd = input.getText().toString().trim();
                // An empty or blank entry only shows a toast through message 4; the dialog closes
                // on the button press as usual, so no verification runs.
                if (TextUtils.isEmpty(pwd)) {
                    uiHandler.sendEmptyMessage(4);
                } else {
                    verifyPassword(pwd);
                }
                deviceName = "";
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deviceName = "";
                dialog.dismiss();
                uiHandler.sendEmptyMessage(-2);
            }
        });

        final AlertDialog dialog = builder.create();
        // Focus plus SOFT_INPUT_STATE_VISIBLE makes the keyboard open together with the dialog.
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // Set after show() because getButton returns the positive button only once the dialog is
        // shown; pressing Done then runs the same path as OK.
        input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
    }

    public static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        String[] params = query.split("&");
        for (String param : params) {
            int index = param.indexOf("=");
            if (index != -1) {
                String key = URLDecoder.decode(param.substring(0, index), "UTF-8");
                String value = URLDecoder.decode(param.substring(index + 1), "UTF-8");
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Makes up to two requests of "getFeatures", the phone model (or a fixed name) and a blank
     * line, each waiting 800 ms for a single read of at most 2048 bytes. Only a reply starting
     * with "server_features:" is stored, with that prefix removed; timeouts and other replies lead
     * to the second try. The 800 ms timeout stays on the socket afterwards.
     */
    private void readFeatures() {
        if (contextApp.getSocket() != null) {
            for (int i = 0; i < 2; i++) {
                try {
                    contextApp.getSocket().setSoTimeout(800);
                    String cmd = "getFeatures";
                    String model = Build.MODEL != null ? Build.MODEL : "BelneNexClient";
                    cmd += "\r\n" + model + "\r\n\r\n";
                    contextApp.getSocket().getOutputStream().write(cmd.getBytes());
                    contextApp.getSocket().getOutputStream().flush();
                    byte[] buf = new byte[2048];
                    int cnt = contextApp.getSocket().getInputStream().read(buf);
                    // At end of stream read returns -1, the String constructor throws, and the
                    // catch treats it like a timeout.
                    String featuresString = new String(buf, 0, cnt);
                    if (featuresString.startsWith("server_features:")) {
                        String features = featuresString.replace("server_features:", "");
                        contextApp.setFeatures(features);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化控件相关
     */
    private void initViews() {
        // Built here, before any -3 message can run, because the pre-API-29 join path in uiHandler
        // calls it.
        connectHelper = new ConnectHelper(this);

        findViewById(R.id.iv_scanqr).setOnClickListener(this);
        scanQrLayout = (LinearLayout) findViewById(R.id.ll_scan_qr);
        connectSuccessLayout = (LinearLayout) findViewById(R.id.ll_connect_success);
        connectingLayout = (LinearLayout) findViewById(R.id.ll_connecting);
        connectFailLayout = (LinearLayout) findViewById(R.id.ll_faild);

        connectingIcon = (ImageView) findViewById(R.id.iv_connecting);
        successText = (TextView) findViewById(R.id.tv_scan_success);
        failText = (TextView) findViewById(R.id.tv_scan_faild);
        wifiIcon = (ImageView) findViewById(R.id.iv_wifi);

        reconnectButton = (Button) findViewById(R.id.bt_reconnect);
        reconnectButton.setOnClickListener(this);
        helpButton = (Button) findViewById(R.id.hisense_tv_help);
        helpButton.setOnClickListener(this);
        leftButton = (ImageView) findViewById(R.id.iv_button_left);
        leftButton.setOnClickListener(this);

        deviceListView = (ListView) findViewById(R.id.device_rv_view);
        deviceListView.setOnItemClickListener(this);
        emptyTipText = (TextView) findViewById(R.id.tv_device_empty_tip);
        nfcNotSupportLayout = (LinearLayout) findViewById(R.id.ll_not_support);
        nfcTipText = (TextView) findViewById(R.id.tv_scan_tip2);
        nfcNotSupportText = (TextView) findViewById(R.id.tv_nfc_not_support);
        nfcIcon = (ImageView) findViewById(R.id.iv_scanqr1);
        TextView nfcNotAuthText = (TextView) findViewById(R.id.tv_nfc_not_authorization);
        nfcSettingText = (TextView) findViewById(R.id.tv_setting_nfc);

        nfcSettingText.setOnClickListener(this);
        nfcNotAuthLayout = (LinearLayout) findViewById(R.id.ll_not_authorization);
        connectFailTipText = (TextView) findViewById(R.id.tv_scan_tip_faild);
        nfcLayout = (LinearLayout) findViewById(R.id.ll_nfc);
        // The weight sum ends at 3 with the NFC panel visible; the top margin of the device list
        // is 30 pixels, since setMargins takes pixels.
        scanQrLayout.setWeightSum(2f);
        deviceListLayout = (LinearLayout) findViewById(R.id.ll_device_list);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) deviceListLayout.getLayoutParams();
        scanQrLayout.setWeightSum(3f);
        nfcLayout.setVisibility(View.VISIBLE);
        params.setMargins(0, 30, 0, 0);
        deviceListLayout.setLayoutParams(params);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The cast requires the application object to be a ContextApp; remoteCommands and
        // socketClient are built on it, and initViews must have run because deviceListView is used
        // here.
        contextApp = (ContextApp) getApplication();
        remoteCommands = new RemoteCommands(contextApp);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        Boolean ifWifi5GHz = wifiManager.is5GHzBandSupported();
        List<ScanResult> wifiList = wifiManager.getScanResults();
        String currentSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        Boolean onWifi5GHz = is5GHz(getApplicationContext());

        // The adapter keeps the displayDevices list itself, which message 0 refills in place
        // before notifyDataSetChanged.
        deviceAdapter = new DeviceAdapter(displayDevices);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);

        socketClient = new SocketClient(contextApp, this);
        ipAddresses = new ArrayList<>();
        // onCreate has already posted 9999, so this starts a second self-repeating NFC refresh
        // chain beside it.
        uiHandler.sendEmptyMessage(9999);
    }

    /**
     * Returns true only when the features hold "sn=0x<hex>" and bit 20 of that value is set.
     * For example, 0x100000 returns true and 0x0FFFFF returns false. The hex is read at any length
     * and its low 32 bits kept; non-hex word characters such as '_' throw NumberFormatException.
     */
    private boolean hasFeatureFlag() {
        String features = contextApp.getFeatures();
        if (TextUtils.isEmpty(features)) {
            return false;
        } else {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(features);
            if (matcher.find()) {
                String hex = matcher.group(1);
                Log.e("belnenex", "feature is " + hex);
                Integer flags = new BigInteger(hex, 16).intValue();
                if ((flags >> 20 & 1) == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取广播地址
     */
    public List<InetAddress> getBroadcastAddresses(Context context) throws UnknownHostException {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
        List<InetAddress> addressList = new ArrayList<>();
        String discoveryAddress = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("discovery_address", null);
        if (discoveryAddress != null) {
            addressList.add(InetAddress.getByName(discoveryAddress));
            return addressList;
        }
        WifiInfo wifiInfo = null;
        if (wm != null) {
            wifiInfo = wm.getConnectionInfo();
        }
        if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {

            int ipAddress = wifiInfo.getIpAddress();

            int broadcast = ipAddress | 0xFF000000;

            String broadcastName = ((broadcast) & 0xFF) + "." + (0xFF & (broadcast >> 8)) + "."
                    + (0xFF & (broadcast >> 16)) + "." + (0xFF & (broadcast >> 24));
            if (broadcastName.contains("172.20.10.")) {
                broadcastName = "172.20.10.15";
                Log.e("BelneNex", "broadcastName is IPhone AP ip");
                addressList.add(InetAddress.getByName("172.20.10.15"));
            }

            addressList.add(InetAddress.getByName(broadcastName));
        }

        if (NetworkUtil.isWifiApEnabled(getApplicationContext())) {
            String ipAddress = NetworkUtil.getApIpAddress();
            String broadcastAddressStr = NetworkUtil.getApIpAddress();

            if (broadcastAddressStr != null) {
                String ipPrefix = ipAddress.substring(0, ipAddress.lastIndexOf("."));
                ipPrefix += ".255";
                Log.d("BelneNex", "getBroadcastAddress===>" + ipPrefix);
                addressList.add(InetAddress.getByName(ipPrefix));
            }
            addressList.add(InetAddress.getByName("192.168.43.255"));
        }

        addressList.add(InetAddress.getByName("255.255.255.255"));
        return addressList;
    }

    /**
     * Loops until destroyed turns true, running one discovery round under lock and then sleeping
     * 500 ms; an interrupt only logs and the loop goes on.
     */
    void startDiscovery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!destroyed) {
                    synchronized (lock) {
                        discoverDevices();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void connectFromQr(String scanResult) {
        ActivityLauncher.requestLocationPermission(this, 5250);
        prepareWifi(false);
        if (connectFailLayout.getVisibility() == View.VISIBLE) {
            connectFailLayout.setVisibility(View.INVISIBLE);
        }

        scanQrLayout.setVisibility(View.INVISIBLE);
        connectingLayout.setVisibility(View.VISIBLE);
        startRotation();
        String[] splits = scanResult.split("&");
        if (splits.length > 5) {
            String[] ssids = splits[0].trim().split("=");
            if (ssids.length > 1) {
                ssid = ssids[1];
            }

            // The IP field holds ':'-separated addresses, so no port can be given here.
            // ipAddresses is only appended to, so deviceIp below is the first address parsed since
            // the activity started.
            String[] ips = splits[1].trim().split("=");
            if (ips.length > 1) {
                String[] iparr = ips[1].split(":");
                for (String ip : iparr) {
                    ipAddresses.add(ip);
                }
            }


            String[] passwords = splits[2].trim().split("=");
            if (passwords.length > 1) {
                wifiPassword = passwords[1];
            }

            String[] ports = splits[3].trim().split("=");
            if (ports.length > 1) {
                // The value is parsed and then dropped; a non-numeric port throws
                // NumberFormatException out of this method.
                Integer port = Integer.valueOf(ports[1]);
            }

            String[] needPwd = splits[4].trim().split("=");
            if (needPwd.length > 1) {
                needPassword = Boolean.parseBoolean(needPwd[1]);
            }

            String[] qrIsOpen = splits[5].trim().split("=");
            qrEnabled = qrIsOpen.length > 1 ? Boolean.parseBoolean(qrIsOpen[1]) : qrEnabled;
            // If the QR lacks the qr-enabled field, qrEnabled keeps its previous value, true at
            // first.
            if (!qrEnabled) {
                Toast.makeText(getApplicationContext(), getString(R.string.tv_qr_tips), Toast.LENGTH_SHORT).show();
                uiHandler.sendEmptyMessage(-2);
            } else if ((TextUtils.isEmpty(ssid) && TextUtils.isEmpty(wifiPassword))) {
                uiHandler.sendEmptyMessage(-2);
                Toast.makeText(getApplicationContext(), getString(R.string.hotspot_connect), Toast.LENGTH_LONG).show();
            } else {
                // With no IP parsed, no message is posted and the connecting view stays on screen.
                if (ipAddresses.size() > 0) {
                    deviceIp = ipAddresses.get(0);
                    nameFromQr = true;
                    // When a password-protected Wi‑Fi is given and the phone is not on it, a
                    // device address ending in ".1" means the Wi‑Fi must be joined first, so -3
                    // connects afterwards; any other case connects right away.
                    if (needPassword && (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(wifiPassword))) {
                        if (getCurrentSsid().equals(ssid)) {
                        } else if (deviceIp.endsWith(".1")) {
                            uiHandler.sendEmptyMessage(-3);
                            return;
                        }
                    } else {
                        autoConnect = true;
                    }
                    connectDevice(deviceIp, null);
                }
            }
        } else {
            uiHandler.sendEmptyMessage(-2);
        }
    }

    /**
     * Binds the first free UDP port from 48689 upwards, probes, then reads replies with a 500 ms
     * timeout; the timeout exception ends the round through the catch. Lives change only per
     * received packet or after a failed probe, not when a round times out silently.
     */
    public void discoverDevices() {
        int port = 48689;
        DatagramSocket ds = null;
        boolean needBind = true;

        do {
            try {
                ds = new DatagramSocket(port);
                ds.setReuseAddress(true);
                needBind = false;
            } catch (Exception e) {
                ++port;
            }
        } while (needBind);

        boolean scanSuccess = true;
        try {
            List<InetAddress> broadcastAddresses = getBroadcastAddresses(HisenseQRActivity.this);
            sendDiscovery(ds, broadcastAddresses);
            // setBroadcast and the timeout are set after the probe is sent; only the receive loop
            // depends on the timeout.
            ds.setBroadcast(true);
            ds.setSoTimeout(500);
        } catch (Exception ex) {
            ex.printStackTrace();
            scanSuccess = false;
        }

        if (scanSuccess) {
            // a receive timeout ends this round; startDiscovery runs the next one
            try {
                while (!destroyed) {
                    byte[] buf = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    ds.receive(packet);
                    String data = new String(packet.getData(), 0, packet.getLength());
                    // Replies start with the probe marker and carry ':'-separated fields; a reply
                    // with fewer than four fields throws out of the loop and ends the round. A
                    // sixth field is optional and defaults to "sn=0x0000".
                    if (data.startsWith("Hisense516Pro")) {
                        String packetFrom = packet.getAddress().getHostAddress();
                        String[] splits = data.split(":");
                        DeviceInfo device = new DeviceInfo(splits[1], packetFrom, splits[2], splits[3], splits.length > 5 ? splits[5] : "sn=0x0000");
                        // One entry per sender address: a new address adds both the device and its
                        // address, while a known one only refreshes the stored entry below.
                        if (!foundIps.contains(packetFrom)) {
                            foundDevices.add(device);
                            foundIps.add(packetFrom);
                        }

                        List<DeviceInfo> expiredDevices = new CopyOnWriteArrayList();

                        // The matching entry gets its life reset and takes the newer name and
                        // detail, then every entry, that one included, loses one life and entries
                        // reaching 0 are dropped together with their address.
                        for (DeviceInfo foundDevice : foundDevices) {
                            if (foundDevice.ip.equalsIgnoreCase(device.ip)) {
                                foundDevice.resetLife();
                                if (!foundDevice.name.equals(device.name)) {
                                    foundDevice.name = device.name;
                                }
                                if (!foundDevice.detail.equals(device.detail)) {
                                    foundDevice.detail = device.detail;
                                }
                            }
                        }

                        for (DeviceInfo foundDevice : foundDevices) {
                            foundDevice.decreaseLife();
                            if (foundDevice.getLife() == 0) {
                                expiredDevices.add(foundDevice);
                                foundIps.remove(foundDevice.ip);
                            }
                        }

                        for (DeviceInfo expired : expiredDevices) {
                            foundDevices.remove(expired);
                        }
                    } else {
                        // Any packet without the marker still ages every device, removing those
                        // whose life reaches 0.
                        for (DeviceInfo foundDevice : foundDevices) {
                            foundDevice.decreaseLife();
                            if (foundDevice.getLife() == 0) {
                                foundIps.remove(foundDevice.ip);
                                foundDevices.remove(foundDevice);
                            }
                        }
                    }
                }
            } catch (Exception ignore) {

            }
        } else {
            // A failed probe ages every device once, so devices disappear even when the network is
            // down.
            for (DeviceInfo foundDevice : foundDevices) {
                foundDevice.decreaseLife();
                if (foundDevice.getLife() == 0) {
                    foundIps.remove(foundDevice.ip);
                    foundDevices.remove(foundDevice);
                }
            }
        }

        try {
            ds.disconnect();
            ds.close();
        } catch (Exception ex) {
        }
        // Posted after every round, found or not, so the list follows removals as well as
        // additions.
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * Returns the SSID without quotes only when it is quoted and longer than 2 characters;
     * otherwise, or with no Wi‑Fi info, it returns "". Example: "\"Home\"" gives Home, "<unknown
     * ssid>" gives "".
     */
    public String getCurrentSsid() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiMgr != null) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();
                if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
                    return ssid.substring(1, ssid.length() - 1);
                }
            }
        }

        return "";
    }

    /**
     * Builds a 1 s linear spin around the icon's centre that repeats for Integer.MAX_VALUE cycles;
     * each call replaces the icon's previous animation.
     */
    public void startRotation() {
        rotateAnimation = new RotateAnimation(0f, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillAfter(true);
        connectingIcon.setAnimation(rotateAnimation);
    }

    /**
     * Launches the scanner with request code 20, which onActivityResult checks; the location
     * permission request goes out first with code 5250.
     */
    public void openScanner() {
        ActivityLauncher.requestLocationPermission(this, 5250);
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("autoEnlarged", true);
        startActivityForResult(intent, 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20 && resultCode == RESULT_OK) {
            nameFromQr = false;
            scanQrLayout.setVisibility(View.INVISIBLE);
            connectingLayout.setVisibility(View.VISIBLE);
            startRotation();
            Bundle extras = data.getExtras();
            String result = extras.getString("result");
            if (result != null) {
                try {
                    String query = "";
                    int index = result.indexOf("?");
                    if (index > 0) {
                        query = result.substring(index + 1);
                    } else {
                        query = result;
                    }

                    Map<String, String> params = parseQuery(query);
                    ssid = params.get("ssid");
                    wifiPassword = params.get("password");
                    deviceName = params.get("devicename");
                    String ip = params.get("ip");
                    String locIp = params.get("LocationIP");
                    Boolean lanCast = Boolean.parseBoolean(params.get("LANCast"));
                    int portIndex = ip.indexOf(":");
                    String registered = params.get("Registered");
                    isAp = false;
                    String isApString = params.get("isAp");
                    if (!TextUtils.isEmpty(isApString)) {
                        isAp = Boolean.parseBoolean(isApString);
                    }
                    Boolean isRegistered = Boolean.parseBoolean(registered);
                    deviceIp = portIndex > 0 ? ip.substring(0, portIndex) : ip;
                    Boolean ifWifi5GHz = wifiManager.is5GHzBandSupported();

                    // A "Registered" value other than "true" fails with a toast; when the
                    // parameter is absent the scan continues.
                    if (registered != null && !isRegistered) {
                        Toast.makeText(getApplicationContext(), getString(R.string.tv_qr_tips), Toast.LENGTH_SHORT).show();
                        uiHandler.sendEmptyMessage(-2);
                        return;
                    }

                    // On a phone with 5 GHz support and LANCast without AP, LocationIP is required
                    // and connected to directly. Otherwise ssid is required: already on it, or a
                    // device address not ending in ".1", connects on the executor; else -3 joins
                    // first. Without 5 GHz support only LocationIP works.
                    if (ifWifi5GHz) {
                        if (lanCast && !isAp) {
                            if (TextUtils.isEmpty(locIp)) {
                                if (isAp) {
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectDevice(deviceIp, deviceName);
                                        }
                                    });
                                } else {
                                    uiHandler.sendEmptyMessage(-2);
                                }
                            } else {
                                getCurrentSsid();
                                autoConnect = true;
                                connectDevice(locIp, deviceName);
                            }
                        } else {
                            if (TextUtils.isEmpty(ssid)) {
                                uiHandler.sendEmptyMessage(-2);
                                Toast.makeText(getApplicationContext(), getString(R.string.hotspot_connect), Toast.LENGTH_LONG).show();
                            } else {
                                if (getCurrentSsid().equals(ssid)) {
                                } else if (deviceIp.endsWith(".1")) {
                                    uiHandler.sendEmptyMessage(-3);
                                    return;
                                }
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectDevice(deviceIp, deviceName);
                                    }
                                });
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(locIp)) {
                            autoConnect = true;
                            connectDevice(locIp, deviceName);
                        } else {
                            uiHandler.sendEmptyMessage(-2);
                            Toast.makeText(getApplicationContext(), getString(R.string.support_five), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    uiHandler.sendEmptyMessage(-2);
                }
            }
        }

    }

    /**
     * After the normal back handling, ActivityCollector.finishAll is called as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityCollector.finishAll();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_scanqr:
                // The scan only starts after prepareWifi has checked Wi‑Fi and posted message 102.
                prepareWifi(true);
                break;
            case R.id.bt_reconnect:
                connectFailLayout.setVisibility(View.INVISIBLE);
                scanQrLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_button_left:
                startActivity(new Intent(this, ConnectMethodActivity.class));
                break;
            case R.id.hisense_tv_help:
                intent = new Intent(this, MoreHelpActivity.class);
                intent.putExtra("data", "more");
                startActivity(intent);
                break;
            case R.id.tv_setting_nfc:
                intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * initViews must precede initData, which uses the list view, and discovery starts last because
     * its message 0 needs the adapter. The 9999 posted before initViews is handled only after
     * onCreate returns, when the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hisense_qr_main);

        ActivityCollector.add(this);

        destroyed = false;
        executor = Executors.newSingleThreadExecutor();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        uiHandler.sendEmptyMessage(9999);
        HeartBeatServer.running = true;
        initViews();
        initData();
        startDiscovery();
        // An "nfcData" extra goes to QrPermissionHelper, and newIntentType decides the result code
        // of a later success.
        String nfcData = getIntent().getStringExtra("nfcData");
        newIntentType = getIntent().getIntExtra("newIntent", 0);
        if (nfcData != null) {
            QrPermissionHelper.requestLocationThenShow(this, nfcData);
        }
    }

    /**
     * destroyed ends discovery once the current receive times out (at most 500 ms); shutdown lets
     * queued executor tasks finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        executor.shutdown();
        // The NFC panel and empty-list polls re-post themselves; they end with the screen.
        uiHandler.removeCallbacksAndMessages(null);
        ActivityCollector.activities.remove(this);
    }

    /**
     * position indexes displayDevices, the list the adapter shows. The flags set here select the
     * list path in connectDevice: no QR name, the source check, and selectedName for the result
     * screens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final DeviceInfo deviceInfo = displayDevices.get(position);
        scanQrLayout.setVisibility(View.INVISIBLE);
        connectingLayout.setVisibility(View.VISIBLE);
        startRotation();
        nameFromQr = false;
        autoConnect = false;
        selectedName = deviceInfo.name;
        fromDeviceList = true;
        connectDevice(deviceInfo.ip, deviceInfo.name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        QrPermissionHelper.onQrPermissionResult(this, requestCode, grantResults);
    }

    /**
     * Repeats the 9999 NFC panel logic at once so the panel is right on return from settings. On
     * first launch the welcome guide opens; otherwise the Wi‑Fi icon reflects the connection and
     * the empty-list poll starts after 5 s.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter == null) {
            nfcIcon.setVisibility(View.GONE);
            nfcTipText.setVisibility(View.GONE);
            nfcSettingText.setVisibility(View.GONE);
            nfcNotAuthLayout.setVisibility(View.GONE);
            nfcNotSupportText.setVisibility(View.VISIBLE);
            nfcNotSupportText.setText(getString(R.string.tv_nfc_not_support));
            nfcNotSupportLayout.setVisibility(View.VISIBLE);
            nfcNotAuthLayout.setVisibility(View.GONE);
        } else if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            nfcIcon.setVisibility(View.GONE);
            nfcTipText.setVisibility(View.GONE);
            nfcNotSupportText.setVisibility(View.GONE);
            nfcSettingText.setVisibility(View.VISIBLE);
            nfcNotAuthLayout.setVisibility(View.VISIBLE);
            nfcNotSupportLayout.setVisibility(View.GONE);
        } else if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcNotSupportText.setVisibility(View.GONE);
            nfcNotSupportLayout.setVisibility(View.GONE);
            nfcSettingText.setVisibility(View.GONE);
            nfcNotAuthLayout.setVisibility(View.GONE);
            nfcIcon.setVisibility(View.VISIBLE);
            nfcTipText.setVisibility(View.VISIBLE);
            nfcTipText.setText(getString(R.string.tv_nfc_tips));
        }

        if (PreferenceHelper.getBoolean(this, "first_open", true)) {
            startActivity(new Intent(this, WelcomeGuideActivity.class));
        } else {
            ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo.isConnected()) {
                wifiIcon.setImageResource(R.drawable.icon_wifi_free4);
            } else {
                wifiIcon.setImageResource(R.drawable.icon_wifi_free4_black);
            }
            uiHandler.sendEmptyMessageDelayed(6, 5000);
        }
    }

    /**
     * Shows each device's name in a freshly inflated row for every getView call; the item id is
     * simply the position, and the wrapped list is shared with the activity.
     */
    public class DeviceAdapter extends BaseAdapter {
        private List<DeviceInfo> devices;

        DeviceAdapter(List<DeviceInfo> devices) {
            this.devices = devices;
            LayoutInflater inflater = LayoutInflater.from(HisenseQRActivity.this);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = View.inflate(getApplicationContext(), R.layout.box_item, null);
            TextView textView = (TextView) v.findViewById(R.id.text1);
            ImageView statusIcon = (ImageView) v.findViewById(R.id.text2);
            DeviceInfo deviceInfo = devices.get(position);
            textView.setText(deviceInfo.name);
            return v;
        }
    }
}
