/*
 * Main screen activity that links the phone to a remote display device, keeps that link alive with
 * a one-second heartbeat, and offers three bottom tabs: screen casting, local media transfer and
 * help. Linking starts by opening a scan screen, from onCreate, onResume, the title or an NFC text
 * record. A success result in onActivityResult calls startHeartbeat, which opens a control socket
 * and runs a reply loop on a single-thread executor. The loop posts cast-state, source-change and
 * disconnect codes to the main-looper handler, and tears down back to scanning after ten empty
 * replies or a source switch. Tab and file views are swapped by selectBottomTab and the show*
 * methods, which record the current file view in currentTab so the left button can step back.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.ScreenManager;
import com.zalletia.escreen.util.LogUtil;
import com.zalletia.escreen.util.PreferenceHelper;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorManager;
import com.belnenex.update.CheckCallback;
import com.belnenex.update.ServerInfo;
import com.belnenex.update.UpdateActivity;
import com.belnenex.update.UpdateException;
import com.belnenex.update.UpdateManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.h3c.android.MagicShare.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.connection.SocketClient;
import app.core.event.ActivityLauncher;
import app.core.event.EventMessage;
import app.media.adapter.AlbumAdapter;
import app.media.adapter.AudioAdapter;
import app.media.adapter.DocumentAdapter;
import app.media.adapter.FolderAdapter;
import app.help.HelpAdapter;
import app.media.adapter.PhotoAdapter;
import app.media.adapter.VideoAdapter;
import app.listener.OnItemClickListener;
import app.storage.model.AlbumItem;
import app.storage.model.DocumentFolder;
import app.storage.model.FileItem;
import app.storage.model.LetterItem;
import app.storage.model.PhotoItem;
import app.storage.model.VideoItem;
import app.media.storage.query.StorageRepository;
import app.storage.thumbnail.ThumbnailLoader;

/**
 * One object serves as the click listener for views, RecyclerView adapters and AdapterViews, and
 * as the ScreenManager listener. onClick dispatches on the view id, and onAdapterItemClick
 * dispatches on the adapter's runtime class.
 */
public class HisenseClientActivity extends Activity implements View.OnClickListener, OnItemClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ScreenManager.ScreenListener {

    /**
     * Static reference assigned in onCreate, so other code in the process can reach the most
     * recently created instance.
     */
    public static HisenseClientActivity instance;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult:
     * PROJECTION_REQUEST for screen-capture consent, QR_REQUEST for the scan screen opened by
     * showQrScan, and REMOTE_CONNECT for the scan screen opened with NFC data.
     */
    private static final int PROJECTION_REQUEST = 100;
    private static final int QR_REQUEST = 10;
    private static final int REMOTE_CONNECT = 15;
    /**
     * Result codes the scan screen returns on a successful link. The heartbeat starts only for
     * QR_SUCCESS on QR_REQUEST or NFC_SUCCESS on REMOTE_CONNECT.
     */
    private static final int QR_SUCCESS = 200;
    private static final int NFC_SUCCESS = 201;
    /**
     * Request code for the overlay permission screen. onActivityResult checks it before any other
     * code, posts OVERLAY_GRANTED if overlays are now allowed, and returns.
     */
    private static final int OPEN_OVERLAYS = 2000;
    /**
     * Set from the update check result in onCreate; true also opens the update screen.
     */
    public static Boolean updateAvailable = false;

    /**
     * Shared list of every file in the list the user tapped from. onAdapterItemClick clears and
     * refills it from the adapter's items before starting the viewer, so the started screen can
     * step through the whole list.
     */
    public static List<File> selectedFiles = new ArrayList<File>();

    private RelativeLayout screenShowLayout;
    private RelativeLayout filesContainer;
    /**
     * Condition of the heartbeat loop. It is set true before startHeartbeat runs, and cleared by
     * showQrScan, the screening icon and onDestroy, which is how a running loop is told to end.
     */
    public Boolean heartbeatRunning = false;
    /**
     * Set when an NFC intent arrives through onNewIntent, and cleared when the scan screen is
     * cancelled. While it is set, a delayed SHOW_QR_OR_HELP does nothing.
     */
    private Boolean nfcPending = false;
    /**
     * Consecutive empty heartbeat replies. The count is sent with each heartbeat and reset by any
     * reply containing replyHeartbeat; the tenth miss triggers a disconnect.
     */
    private int missedHeartbeats = 0;
    private LinearLayout screensContainer;
    private LinearLayout helpContainer;
    private ImageView screensIcon;
    private ImageView filesIcon;
    private ImageView helpIcon;
    private TextView screensLabel;
    private TextView filesLabel;
    private TextView helpLabel;
    private LinearLayout screensTab;
    private LinearLayout filesTab;
    private LinearLayout helpTab;
    private LinearLayout bottomBar;
    private ImageView leftButton;
    private ImageView screeningIcon;
    private TextView titleText;
    private TextView titleNameText;
    private TextView finishScreenView;
    private RecyclerView helpList;
    private RecyclerView fileList;
    private RecyclerView gridList;
    private LinearLayout fileButtonsLayout;
    private ScreenManager screenManager;
    private MirrorManager mirrorManager;

    /**
     * currentSource value from the latest heartbeat reply that carried one. Source 1 freezes the
     * cast state icon in the handler, and openRemoteMirror passes the value on.
     */
    private int currentSource;
    /**
     * Time of the last back press that showed the exit warning; 0 makes the first press always
     * warn.
     */
    private long lastBackPress = 0;
    /**
     * Values of currentTab naming which file view is showing. The left button's case in onClick
     * uses them to decide where going back leads.
     */
    private static final int SELECT_PHOTO = 2;
    private static final int SELECT_FILES = 1;
    private static final int SELECT_ALBUM_PHOTO = 3;
    private static final int SELECT_AUDIO = 4;
    private static final int SELECT_VIDEO = 5;
    private static final int SELECT_SUB_DOCUMENT = 6;
    private static final int SELECT_DOCUMENT = 8;

    /**
     * Handler codes the heartbeat loop posts from the executor thread, so their view changes run
     * on the main looper.
     */
    private static final int MANAGE_SOURCE_CHANGE = 2008;
    private static final int MANAGE_SERVER_CHANGE = 2009;
    private static final int DISCONNECT_SERVER = 2010;
    /**
     * Posted 200 ms after the scan screen is cancelled. onNewIntent removes it so that a tag read
     * in that window is not followed by this message.
     */
    private static final int SHOW_QR_OR_HELP = 5000;
    /**
     * Posted from onActivityResult once the overlay permission screen returns with overlays
     * allowed.
     */
    private static final int OVERLAY_GRANTED = 766;

    /**
     * Starts at SELECT_PHOTO; the show* methods and the left button overwrite it as the file views
     * change.
     */
    private int currentTab = SELECT_PHOTO;
    /**
     * Default feedback upload address, used only when the "settings" preferences hold no
     * feedback_url entry.
     */
    private static String uploadLogUrl = "http://feedback.example/services/uploadLogFile.json";

    /**
     * Runs the heartbeat loop. With a single thread, a loop submitted by a later connect waits
     * until any earlier loop returns.
     */
    private ExecutorService executor;

    /**
     * Failed connect attempts since the last success. Retries happen only while fewer than two
     * failures have been counted, so a failing link gets three attempts in all: the first, then
     * two retries.
     */
    private int reconnectCount;
    private int heartbeatFailures;

    private static final int SWITCH_LANGUAGE_END = 4;
    private static final int FEEDBACK_SEND_SUCCESS = 5;
    private static final int FEEDBACK_CONTENT_NULL = 6;
    private static final int FEEDBACK_SEND_FAILD = 7;
    private static final int START_RECONNECT = 1005;
    /**
     * Posted to show the device name in the title once a link is made or the screen state changes.
     */
    private static final int REFRESH_TITLE = 9000;

    /**
     * castState field of the last parsed heartbeat reply. 0 hides the icon; 1 shows the normal
     * icon, and a tap on it sends a cast request; 2 shows the pressed icon, and a tap exits
     * fullscreen. optInt yields 0 when the field is absent.
     */
    private int castState;
    private static final int UPDATE_CAST_STATE = 101;
    private ImageView castStateIcon;
    /**
     * Posted by help row 3 so the feedback dialog is built on the main looper.
     */
    private static final int SHOW_DIALOG = 3;
    /**
     * Replaced by each showFeedbackDialog call. The dialog fields below are rebound to that
     * dialog's views, and the handler's feedback result cases use them, so those cases assume the
     * dialog has been shown at least once.
     */
    private Dialog feedbackDialog;
    private RelativeLayout sendLayout;
    private RelativeLayout sendSuccessLayout;
    private LinearLayout sendFailedLayout;
    private Button sendButton;
    private Button okButton;
    private Button okFailedButton;
    private Window dialogWindow;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dialogParams;
    private Display display;
    private ImageView closeIcon;
    private EditText feedbackEdit;
    private String feedbackText;
    private MediaProjectionManager projectionManager;
    private HelpAdapter helpAdapter;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Application object that supplies the device name, IP and features string, and holds the file
     * last chosen for sending.
     */
    private ContextApp app;
    private RemoteCommands remoteCommands;
    private SocketClient heartbeatClient;
    /**
     * Language of the locale at startup. The SWITCH_LANGUAGE_END case stores it under the "config"
     * key, which switchLanguage then reads back.
     */
    private String language;
    private Toast toast;

    /**
     * Result of checkFeature, refreshed on every startHeartbeat call; when false no control
     * connection is opened.
     */
    public static boolean featureEnabled;

    /**
     * Main-looper handler through which the heartbeat thread, the feedback upload thread and
     * delayed work reach the views. Each case handles one message code.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_DIALOG:
                    showFeedbackDialog();
                    break;
                case SWITCH_LANGUAGE_END:
                    PreferenceHelper.putString(getApplicationContext(), "config", language);
                    switchLanguage();
                    break;
                case FEEDBACK_SEND_SUCCESS:
                    sendLayout.setVisibility(View.GONE);
                    // Shrinks the dialog from 28% to 25% of the display height, keeping 80% of the
                    // width, and swaps the input layout for the success layout. On a 1080 by 1920
                    // portrait display that gives 864 by 480 pixels.
                    dialogParams.height = (int) (display.getHeight() * 0.25);
                    dialogParams.width = (int) (display.getWidth() * 0.8);
                    dialogWindow.setAttributes(dialogParams);
                    sendSuccessLayout.setVisibility(View.VISIBLE);
                    closeIcon.setVisibility(View.GONE);
                    break;
                case FEEDBACK_CONTENT_NULL:
                    Toast.makeText(getApplicationContext(), getString(R.string.feedback_tips_null), Toast.LENGTH_SHORT).show();
                    break;
                // Same resizing as the success case, but the failed layout is shown instead of the
                // success layout.
                case FEEDBACK_SEND_FAILD:
                    sendLayout.setVisibility(View.GONE);
                    dialogParams.height = (int) (display.getHeight() * 0.25);
                    dialogParams.width = (int) (display.getWidth() * 0.8);
                    dialogWindow.setAttributes(dialogParams);
                    sendSuccessLayout.setVisibility(View.GONE);
                    closeIcon.setVisibility(View.GONE);
                    sendFailedLayout.setVisibility(View.VISIBLE);
                    break;
                case UPDATE_CAST_STATE:
                    // While source 1 is active, the icon keeps whatever state it last had.
                    if (currentSource == 1) {
                        return;
                    }
                    switch (castState) {
                        case 0:
                            castStateIcon.setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            // Any running animation is cleared before the normal background is
                            // set. The pressed case does not clear it.
                            castStateIcon.clearAnimation();
                            castStateIcon.setBackgroundResource(R.drawable.bg_hisense_cast_normal);
                            castStateIcon.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            castStateIcon.setBackgroundResource(R.drawable.bg_hisense_cast_pressed);
                            castStateIcon.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                    break;
                // Any running mirror is stopped and the layout reset. PermissionHelper then
                // handles the audio permission and starts mirroring again.
                case OVERLAY_GRANTED:
                    if (screenManager.isScreening()) {
                        stopMirror();
                        screenShowLayout.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                    if (!ActivityLauncher.canDrawOverlays(HisenseClientActivity.this)) {
                        return;
                    }
                    PermissionHelper.requestAudioThenMirror(HisenseClientActivity.this);
                    break;
                // Posted by the connect failure callback. Running startHeartbeat again from the
                // main looper opens a new control connection.
                case START_RECONNECT:
                    startHeartbeat();
                    break;
                case SHOW_QR_OR_HELP:
                    // While nfcPending is set this case does nothing, so a tag read through
                    // onNewIntent is not overridden by a reopened scan screen.
                    if (!nfcPending) {
                        boolean nfcFlag = PreferenceHelper.getBoolean(getApplicationContext(), "belnenex", false);
                        // The "belnenex" preference is reset to false in every onResume, so this
                        // branch shows the help tab only when something sets the flag between that
                        // point and this message.
                        if (!nfcFlag) {
                            showQrScan();
                            return;
                        }
                        // Same help-tab view as the else branch in onCreate, except that the
                        // screens tab label and icon keep their current look here.
                        helpContainer.setVisibility(View.VISIBLE);
                        screensContainer.setVisibility(View.INVISIBLE);
                        titleText.setVisibility(View.GONE);
                        titleNameText.setVisibility(View.VISIBLE);
                        titleNameText.setText(getString(R.string.menu_help));
                        helpLabel.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                        helpIcon.setImageResource(R.drawable.help_pressed);
                    }
                    break;
                case REFRESH_TITLE:
                    titleText.setVisibility(View.VISIBLE);
                    titleNameText.setVisibility(View.GONE);
                    titleText.setText(app.getDeviceName());
                    break;
                // Posted by the heartbeat loop after ten missed replies or a source switch. It
                // stops any mirror, hides the cast icon and returns to the screens tab.
                case MANAGE_SOURCE_CHANGE:
                    if (screenManager.isScreening()) {
                        stopMirror();
                    }
                    castStateIcon.setVisibility(View.GONE);
                    selectBottomTab(R.id.layout_key_screens);
                    break;
                case MANAGE_SERVER_CHANGE:
                    // The toast text is a literal in the code, while DISCONNECT_SERVER reads a
                    // string resource.
                    Toast.makeText(HisenseClientActivity.this, "大屏通道已切换，请重新连接", Toast.LENGTH_SHORT).show();
                    break;
                case DISCONNECT_SERVER:
                    Toast.makeText(HisenseClientActivity.this, getString(R.string.disconnect_server), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resets all three tabs to their normal look and hides every container. It also restores the
     * file type buttons and hides the left button, which leaves any file sub-view. It then
     * highlights the tab for id. The screens tab shows the mirroring layout instead of its
     * container while ScreenManager reports screening. Files and help fall through to hide the
     * screening icon. Any other id leaves every container hidden.
     */
    private void selectBottomTab(int id) {
        screensLabel.setTextColor(getResources().getColor(R.color.hisense_text_color));
        filesLabel.setTextColor(getResources().getColor(R.color.hisense_text_color));
        helpLabel.setTextColor(getResources().getColor(R.color.hisense_text_color));
        screensIcon.setImageResource(R.drawable.screen_interaction_normal);
        filesIcon.setImageResource(R.drawable.file_transfer_normal);
        helpIcon.setImageResource(R.drawable.help_normal);
        screensContainer.setVisibility(View.GONE);
        filesContainer.setVisibility(View.GONE);
        helpContainer.setVisibility(View.GONE);
        screenShowLayout.setVisibility(View.GONE);
        fileButtonsLayout.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.GONE);
        switch (id) {
            case R.id.layout_key_screens:
                // While mirroring, the screen-show layout takes the place of the screens
                // container. Both branches keep the screening icon visible and return before the
                // last line.
                if (screenManager.isScreening()) {
                    screeningIcon.setVisibility(View.VISIBLE);
                    screenShowLayout.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    screensLabel.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                    screensIcon.setImageResource(R.drawable.screen_interaction_pressed);
                    return;
                } else {
                    screensLabel.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                    screensIcon.setImageResource(R.drawable.screen_interaction_pressed);
                    screensContainer.setVisibility(View.VISIBLE);
                    screeningIcon.setVisibility(View.VISIBLE);
                }
                return;
            case R.id.layout_key_files:
                filesLabel.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                filesIcon.setImageResource(R.drawable.file_transfer_pressed);
                filesContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.layout_key_help:
                helpLabel.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                helpIcon.setImageResource(R.drawable.help_pressed);
                helpContainer.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }
        // Reached only from the files and help cases.
        screeningIcon.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //请求悬浮框android.Settings.permission权限
        ActivityLauncher.requestOverlayPermission(this, OPEN_OVERLAYS);
        app = (ContextApp) getApplication();
        remoteCommands = new RemoteCommands(app);
        heartbeatClient = new SocketClient(app, this);
        // Created before any connect can happen, because startHeartbeat's connect callback submits
        // the loop to it.
        executor = Executors.newSingleThreadExecutor();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        instance = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The thread policy built with permitAll lifts every StrictMode thread check on the main
        // thread. The VM policy is replaced by one built with no checks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        setContentView(R.layout.activity_main);
        // Registered here and removed from ActivityCollector.activities in onDestroy.
        ActivityCollector.add(this);
        initViews();
        initData();

        screenManager = new ScreenManager();
        screenManager.init(this);
        screenManager.setListener(this);
        startWebServer();
        startCacheService();
        selectBottomTab(R.id.layout_key_screens);
        AppConstants.activities.add(this);
        // Only a successful check with an update available has an effect; errors are ignored.
        UpdateManager.getInstance().checkUpdate(this, new CheckCallback() {
            @Override
            public void onSuccess(ServerInfo info) {
                // An available update opens the update screen; the app key result is not used.
                updateAvailable = info.isNeedUpdate();
                if (updateAvailable) {
                    startActivity(new Intent(HisenseClientActivity.this, UpdateActivity.class).putExtra("server_info", info));
                }
                info.getAppKey();
            }

            @Override
            public void onError(UpdateException e) {
            }
        });
        // An NDEF launch intent goes straight to the NFC path with model 2, where onNewIntent
        // passes 1. Otherwise the stored boolean picks between the scan screen and the help tab.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            handleNfcIntent(getIntent(), 2);
        } else {
            // Read before this instance's first onResume, which writes false to the same key.
            boolean nfcFlag = PreferenceHelper.getBoolean(getApplicationContext(), "belnenex", false);
            if (!nfcFlag) {
                showQrScan();//二维码连接
            } else {
                helpContainer.setVisibility(View.VISIBLE);
                screensContainer.setVisibility(View.INVISIBLE);
                titleText.setVisibility(View.GONE);
                titleNameText.setVisibility(View.VISIBLE);
                titleNameText.setText(getString(R.string.menu_help));
                helpLabel.setTextColor(getResources().getColor(R.color.hisense_theme_color));
                helpIcon.setImageResource(R.drawable.help_pressed);
                screensLabel.setTextColor(getResources().getColor(R.color.hisense_text_color));
                screensIcon.setImageResource(R.drawable.screen_interaction_normal);
                screeningIcon.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            nfcPending = true;
            handler.removeMessages(SHOW_QR_OR_HELP);
            handleNfcIntent(intent, 1);
        }

    }


    /**
     * Decodes an NFC Forum Text record into its text, or returns null if the record is not a
     * well-known Text record. Example: payload 0x02 'e' 'n' 'h' 'i' gives UTF-8, a language code
     * length of 2, code "en" and text "hi". The language code is read but only the text is
     * returned.
     */
    public static String parseNdefText(NdefRecord record) {
        /**
         * 判断数据是否为NDEF格式
         */
        // 判断TNF
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            return null;
        }
        // 判断可变的长度的类型
        if (!Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }

        try {
            // 获得字节数组, 然后进行分析
            byte[] payload = record.getPayload();
            // 下面开始NDEF文本数据第一个字节, 状态字节
            // 判断文本是基于UTF-8还是UTF-16的, 取第一个字节"位与"上16进制的80, 16进制的80也就是最高位是1,
            // 其他位都是0, 所以进行"位与"运算后就会保留最高位
            String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8"
                    : "UTF-16";
            // 3f的高两位是0, 低六位是1, 所以进行"位与"运算后获得低六位, 即语言编码的长度
            int languageCodeLength = payload[0] & 0x3f;
            // 下面开始NDEF文本数据第二个字节, 语言编码
            // 获得语言编码
            String languageCode = new String(payload, 1, languageCodeLength,
                    StandardCharsets.US_ASCII);
            // 下面开始NDEF文本数据后面的字节, 解析出文本
            return new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
        } catch (Exception e) {
            // Covers an empty payload, a language length past the payload end and an unknown
            // encoding alike; handleNfcIntent catches it.
            throw new IllegalArgumentException();
        }

    }

    /**
     * Reads the stream line by line in the platform default charset and joins the lines with no
     * separator, so "a\nb" comes back as "ab". An IOException returns the text read so far. The
     * finally block closes the stream on both paths.
     */
    private String readStream(InputStream is) {
        InputStreamReader isr;
        String result = "";
        try {
            String line = "";
            isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                result += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Shows one album's photos in a three-column grid and hides the album list without clearing
     * it. The query returns its list directly, unlike the callback loaders in the show* methods.
     * currentTab SELECT_ALBUM_PHOTO makes the left button bring the album list back.
     */
    public void showAlbums(final AlbumItem album) {

        fileButtonsLayout.setVisibility(View.GONE);
        fileList.setVisibility(View.GONE);
        gridList.setLayoutManager(new GridLayoutManager(this, 3));
        gridList.setVisibility(View.VISIBLE);
        // The old adapter is dropped first so the previous grid content is gone before the new
        // adapter is set.
        gridList.setAdapter(null);
        gridList.invalidate();
        leftButton.setVisibility(View.VISIBLE);
        currentTab = SELECT_ALBUM_PHOTO;
        StorageRepository repository = StorageRepository.getInstance();
        List<PhotoItem> photoList = repository.queryPhotos(album);
        PhotoAdapter photoAdapter = new PhotoAdapter(this, photoList);
        gridList.setAdapter(photoAdapter);
        photoAdapter.setOnItemClickListener(this);
        titleNameText.setText(album.getName());
    }

    /**
     * Lists one folder's documents in the linear list. currentTab SELECT_SUB_DOCUMENT makes the
     * left button reload the folder list through PermissionHelper.
     */
    private void showSubCategory(DocumentFolder category) {
        fileButtonsLayout.setVisibility(View.GONE);
        fileList.setVisibility(View.VISIBLE);
        fileList.setAdapter(null);
        fileList.invalidate();
        gridList.setVisibility(View.GONE);
        leftButton.setVisibility(View.VISIBLE);
        currentTab = SELECT_SUB_DOCUMENT;
        DocumentAdapter adapter = new DocumentAdapter(this, category.getDocuments());
        fileList.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Runs on the heartbeat thread. It stores castState there and leaves the view change to the
     * handler, removing any queued UPDATE_CAST_STATE first so that only one is pending. Malformed
     * JSON is only logged and castState keeps its old value.
     */
    private void parseCastState(String response) {
        try {
            JSONObject object = new JSONObject(response);
            castState = object.optInt("castState");
            handler.removeMessages(UPDATE_CAST_STATE);
            handler.sendEmptyMessage(UPDATE_CAST_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a new HashMap on each call, so the caller can put the typed feedback into it without
     * touching other uploads.
     */
    private Map<String, String> buildDeviceInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cpu", "interl i4");
        params.put("memory", "interl i4");
        params.put("pc_info", "interl i4");
        params.put("mac", "interl i4");
        params.put("ip", "interl i4");
        params.put("user", "interl i4");
        params.put("os_info", "interl i4");
        params.put("firmware_version", "interl i4");
        params.put("hisenseshare_version", "interl i4");
        params.put("hisenseshare_mac", "interl i4");
        params.put("user_description", "interl i4");
        params.put("user_enterprise", "interl i4");
        params.put("user_telephone", "interl i4");
        return params;
    }

    /**
     * Opens the control socket to the device IP and, once connected, submits the heartbeat loop to
     * the executor. Nothing connects unless checkFeature finds bit 20 set, even though
     * heartbeatRunning has been set. A failed connect re-posts START_RECONNECT while fewer than
     * two failures are counted; a success resets the count.
     */
    private void startHeartbeat() {

        heartbeatRunning = true;
        featureEnabled = checkFeature();
        if (!featureEnabled)
            return;
        heartbeatClient.connectControl(app.getDeviceIp(), new SocketClient.ControlListener() {

            @Override
            public void onFailure() {
                // The count rises on every failure, and only the first two failures re-post. A
                // third failure in a row ends the attempts until something calls startHeartbeat
                // again.
                if (reconnectCount < 2) {
                    handler.removeMessages(START_RECONNECT);
                    handler.sendEmptyMessage(START_RECONNECT);
                }
                reconnectCount++;
            }

            @Override
            public void onConnected(Socket socket) {
                app.clearSocket(socket);
                reconnectCount = 0;
                executor.execute(new Runnable() {
                    // State kept across iterations of one loop: the last reply that parsed as
                    // JSON, and the previous reply's source. -1 means no source has been seen yet,
                    // so the first reply never counts as a switch.
                    private JsonObject replyJson;
                    private int oldSource = -1;

                    @Override
                    public void run() {
                        // The loop runs only if the client info exchange returns a reply. A null
                        // reply ends this task without sending any heartbeat.
                        String clientInfo = heartbeatClient.sendClientInfo();
                        if (clientInfo != null) {
                            heartbeatFailures = 0;
                            while (heartbeatRunning) {
                                try {
                                    // The sleep comes first, so each heartbeat follows the
                                    // previous one, and the first follows the client info, by at
                                    // least one second.
                                    Thread.sleep(1000);
                                    String heartBeatMsg = heartbeatClient.sendHeartbeat(missedHeartbeats);
                                    if (!TextUtils.isEmpty(heartBeatMsg)) {
                                        heartBeatMsg = heartBeatMsg.trim();
                                        replyJson = new JsonParser().parse(heartBeatMsg).getAsJsonObject();
                                    }
                                    // A reply containing replyHeartbeat resets the miss count and
                                    // updates the cast state. An empty or null reply counts as a
                                    // miss. Any other non-empty reply leaves the count unchanged.
                                    if (heartBeatMsg != null && heartBeatMsg.contains("replyHeartbeat")) {
                                        missedHeartbeats = 0;
                                        parseCastState(heartBeatMsg);
                                    } else if (TextUtils.isEmpty(heartBeatMsg)) {
                                        missedHeartbeats++;
                                        // Only the tenth consecutive miss, ten or more seconds in,
                                        // triggers this. In the background the loop clears
                                        // HeartBeatServer.running and ends, which makes the next
                                        // onResume open the scan screen. In the foreground it
                                        // posts event 1, which onEvent answers by dismissing the
                                        // feedback dialog. It then posts the source-change and
                                        // disconnect messages and calls showQrScan, whose cleared
                                        // heartbeatRunning ends the loop.
                                        if (missedHeartbeats == 10) {
                                            if (!isAppForeground()) {
                                                HeartBeatServer.running = false;
                                                return;
                                            }
                                            EventBus.getDefault().post(new EventMessage(1));
                                            handler.removeMessages(MANAGE_SOURCE_CHANGE);
                                            handler.sendEmptyMessage(MANAGE_SOURCE_CHANGE);
                                            handler.removeMessages(DISCONNECT_SERVER);
                                            handler.sendEmptyMessage(DISCONNECT_SERVER);
                                            showQrScan();
                                        }
                                    }

                                    if (heartBeatMsg.contains("currentSource") && heartBeatMsg.contains("opsIp")) {
                                        // replyJson keeps the last successfully parsed reply, so if
                                        // this reply failed to parse the values read here can come
                                        // from an earlier heartbeat.
                                        currentSource = replyJson.get("currentSource").getAsInt();
                                        String opsIp = replyJson.get("opsIp").getAsString();
                                        // A change counts only after a first source has been seen,
                                        // and a move between sources 2 and 3 in either direction
                                        // is ignored. Example: 2 then 3 keeps the link, while 2
                                        // then 1 tears it down as ten misses would, and also shows
                                        // the channel-switch toast.
                                        if ((currentSource != oldSource && oldSource != -1)
                                                && (!(currentSource == 2 && oldSource == 3)
                                                && !(currentSource == 3 && oldSource == 2))) {
                                            // 断开心跳服务,切换到其他信源
                                            if (!isAppForeground()) {
                                                HeartBeatServer.running = false;
                                                return;
                                            }
                                            EventBus.getDefault().post(new EventMessage(1));
                                            handler.removeMessages(MANAGE_SOURCE_CHANGE);
                                            handler.sendEmptyMessage(MANAGE_SOURCE_CHANGE);
                                            handler.sendEmptyMessage(MANAGE_SERVER_CHANGE);
                                            showQrScan();
                                        }
                                        // Updated after every reply that carries a source,
                                        // including after a teardown, while the loop keeps
                                        // running.
                                        oldSource = currentSource;
                                    } else if (!heartBeatMsg.contains("currentSource")) {
                                        heartBeatMsg.contains("opsIp");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Collects the NDEF messages of an ACTION_NDEF_DISCOVERED intent and decodes the first record
     * of the first message as text; only non-null text reaches handleNfcData. Any other action, a
     * missing extra, an empty array or an undecodable record ends the call quietly.
     */
    public void handleNfcIntent(Intent intent, int model) {
        String action = intent.getAction();
        NdefMessage[] messages = null;
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                messages = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    messages[i] = (NdefMessage) rawMsgs[i];
                    int length = messages[i].toByteArray().length;
                }
            }
        } else {
            return;
        }
        if (messages == null)
            return;
        try {
            NdefMessage firstMessage = messages[0];
            NdefRecord[] records = firstMessage.getRecords();
            String data = parseNdefText(records[0]);
            if (data != null) {
                handleNfcData(data, model);
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops mirroring by broadcast, only on API 21 and later. The capture service itself is
     * stopped separately by stopMirrorService in onDestroy.
     */
    private void stopMirror() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent stopMirror = new Intent("com.belnenex.mirror.stopmirror.h3c");
            sendBroadcast(stopMirror);
        }
    }

    /**
     * True only if a running process named after this package has foreground importance; a null
     * process list counts as background. The heartbeat loop uses it to choose between a quiet stop
     * and a visible disconnect.
     */
    public boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    /**
     * Opens the scan screen with the decoded tag text and newIntent 1, under request code
     * REMOTE_CONNECT. If NFC_SUCCESS comes back, onActivityResult starts the heartbeat and then
     * mirroring.
     */
    public void handleNfcData(String data, int model) {
        titleNameText.setText(app.getDeviceName());
        Intent scanIntent = new Intent(HisenseClientActivity.this, HisenseQRActivity.class);
        scanIntent.putExtra("newIntent", 1);
        scanIntent.putExtra("nfcData", data);
        startActivityForResult(scanIntent, REMOTE_CONNECT);
    }

    /**
     * Clears the loop flag and closes the client sockets before opening the scan screen, so the
     * old link is gone before a new device is chosen. The heartbeat thread calls this as well as
     * the main thread.
     */
    public void showQrScan() {
        heartbeatRunning = false;
        heartbeatClient.closeSockets();
        Intent scanIntent = new Intent(HisenseClientActivity.this, HisenseQRActivity.class);
        startActivityForResult(scanIntent, QR_REQUEST);
    }

    /**
     * Keeps one Toast, so a new message replaces the shown text instead of queuing behind it.
     */
    public void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the title ends any mirror and goes back to the scan screen to choose another
            // device.
            case R.id.tv_title:
                if (screenManager.isScreening()) {
                    stopMirror();
                    screenShowLayout.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                screeningIcon.setVisibility(View.GONE);
                showQrScan();
                break;
            case R.id.layout_key_screens:
                selectBottomTab(view.getId());
                titleText.setVisibility(View.VISIBLE);
                titleNameText.setVisibility(View.GONE);
                titleText.setText(app.getDeviceName());
                break;
            case R.id.layout_key_files:
                selectBottomTab(view.getId());
                titleText.setVisibility(View.GONE);
                titleNameText.setVisibility(View.VISIBLE);
                titleNameText.setText(getString(R.string.menu_file_transfer));
                break;
            // Leaves the current device: the loop flag is cleared here and again inside
            // showQrScan, the mirror stops and the scan screen opens.
            case R.id.iv_screening:
                heartbeatRunning = false;
                screeningIcon.setVisibility(View.GONE);
                stopMirror();
                showQrScan();
                castStateIcon.setVisibility(View.GONE);
                break;
            case R.id.layout_key_help:
                selectBottomTab(view.getId());
                titleText.setVisibility(View.GONE);
                titleNameText.setVisibility(View.VISIBLE);
                titleNameText.setText(getString(R.string.menu_help));
                break;
            case R.id.iv_document:
                PermissionHelper.requestStorageThenShowDocuments(this);
                break;
            case R.id.iv_images:
                PermissionHelper.requestStorageThenShowPhotos(this);
                break;
            case R.id.iv_music:
                PermissionHelper.requestStorageThenShowAudio(this);
                break;
            case R.id.iv_video:
                PermissionHelper.requestStorageThenShowVideos(this);
                break;

            // Nothing happens unless overlays are already allowed. Otherwise PermissionHelper
            // handles the audio permission before mirroring.
            case R.id.iv_mirror_screen:
                if (!ActivityLauncher.canDrawOverlays(this)) {
                    return;
                }
                PermissionHelper.requestAudioThenMirror(this);
                break;
            case R.id.iv_camera:
                PermissionHelper.requestCameraThenOpenLive(this);
                break;
            case R.id.iv_mirro_tv:
                openRemoteMirror();
                break;
            case R.id.iv_remote_tv:
                openNewRemote();
                break;
            // The same icon either asks the device to cast or leaves fullscreen, depending on the
            // last cast state. State 0 does nothing.
            case R.id.iv_cast_state:
                if (castState == 1) {
                    heartbeatClient.sendRequestCast(8);
                } else if (castState == 2) {
                    heartbeatClient.sendExitFullscreen();
                }
                break;
            // Stops a running mirror and shows the screens container again before selectBottomTab
            // sets the tab look.
            case R.id.tv_finish_screen:
                if (screenManager.isScreening()) {
                    castStateIcon.setVisibility(View.GONE);
                    stopMirror();
                    screensContainer.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    screenShowLayout.setVisibility(View.GONE);
                }
                selectBottomTab(R.id.layout_key_screens);
                break;
            case R.id.iv_close_feedback:
                feedbackDialog.dismiss();
                break;
            case R.id.btn_send:
                // Read on the main thread before the worker starts, because the worker reads only
                // the feedbackText field and never the view.
                feedbackText = feedbackEdit.getText().toString();
                // The upload blocks on network I/O, so it runs on its own thread, and both
                // outcomes reach the dialog through the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(feedbackText)) {
                            handler.sendEmptyMessage(FEEDBACK_CONTENT_NULL);
                        } else {
                            // The uploaded file is this fixed log file; feedbackText goes in the
                            // user_description field, and the other form fields are the
                            // placeholder values from buildDeviceInfo.
                            String logFile = Environment.getExternalStorageDirectory() + "/sb.txt";
                            final Map<String, String> param = buildDeviceInfo();
                            param.put("user_description", feedbackText);
                            String url = getSharedPreferences("settings", MODE_PRIVATE).getString("feedback_url", uploadLogUrl);
                            String sendInfo = uploadFile(url, param, logFile, "file", "application/octet-stream");
                            // uploadFile returns "" on any exception or error status, and a
                            // successful reply with an empty body also counts as a failure.
                            if (TextUtils.isEmpty(sendInfo)) {
                                handler.sendEmptyMessage(FEEDBACK_SEND_FAILD);
                            } else {
                                handler.sendEmptyMessage(FEEDBACK_SEND_SUCCESS);
                            }
                        }
                    }
                }).start();

                break;
            case R.id.btn_ok:
            case R.id.btn_ok_faild:
                feedbackDialog.dismiss();
                break;
            // Back navigation inside the file tab, keyed on currentTab. A top-level list returns
            // to the file type buttons. An album grid shows fileList again, which still holds the
            // album adapter. A document folder reloads the folder list. SELECT_FILES and other
            // values do nothing.
            case R.id.iv_button_left:
                switch (currentTab) {
                    case SELECT_PHOTO:
                    case SELECT_AUDIO:
                    case SELECT_VIDEO:
                    case SELECT_DOCUMENT:
                        selectBottomTab(R.id.layout_key_files);
                        currentTab = SELECT_FILES;
                        titleText.setVisibility(View.GONE);
                        titleNameText.setVisibility(View.VISIBLE);
                        titleNameText.setText(getString(R.string.menu_file_transfer));
                        bottomBar.setVisibility(View.VISIBLE);
                        break;
                    case SELECT_ALBUM_PHOTO:
                        fileButtonsLayout.setVisibility(View.GONE);
                        fileList.setVisibility(View.VISIBLE);
                        gridList.setVisibility(View.GONE);
                        leftButton.setVisibility(View.VISIBLE);
                        currentTab = SELECT_PHOTO;
                        titleNameText.setText(getString(R.string.select_photo));
                        break;
                    case SELECT_SUB_DOCUMENT:
                        PermissionHelper.requestStorageThenShowDocuments(this);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new dialog each time and rebinds every dialog field, so the handler's feedback
     * cases act on the latest one. The window is sized after show to 80% of the display width and
     * 28% of its height; on a 1080 by 1920 display that is 864 by 537 pixels.
     */
    public void showFeedbackDialog() {
        View view = View.inflate(this, R.layout.dialog_feedback, null);
        // 发送按钮
        sendButton = (Button) view.findViewById(R.id.btn_send);
        feedbackEdit = (EditText) view.findViewById(R.id.help_feedback);
        sendButton.setOnClickListener(this);

        // 关闭按钮
        closeIcon = (ImageView) view.findViewById(R.id.iv_close_feedback);
        closeIcon.setOnClickListener(this);

        // 输入反馈布局
        sendLayout = (RelativeLayout) view.findViewById(R.id.rl_send);

        // 反馈成功布局
        sendSuccessLayout = (RelativeLayout) view.findViewById(R.id.rl_send_suessed);
        okButton = (Button) view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);

        // 反馈失败布局
        sendFailedLayout = (LinearLayout) view.findViewById(R.id.rl_send_faild);

        // 反馈失败确认按钮
        okFailedButton = (Button) view.findViewById(R.id.btn_ok_faild);
        okFailedButton.setOnClickListener(this);

        feedbackDialog = new Dialog(HisenseClientActivity.this, R.style.dialogstyle);

        feedbackDialog.setContentView(view);
        feedbackDialog.show();

        dialogWindow = feedbackDialog.getWindow();
        windowManager = getWindowManager();
        display = windowManager.getDefaultDisplay();
        // 获取对话框当前的参值，改变对话框的布局
        dialogParams = dialogWindow.getAttributes();
        dialogParams.height = (int) (display.getHeight() * 0.28);
        dialogParams.width = (int) (display.getWidth() * 0.8);
        dialogWindow.setAttributes(dialogParams);
    }

    /**
     * POSTs multipart/form-data: one UTF-8 part per map entry, then the file as a binary part
     * named fileParamName with the last path segment as its filename, then the closing boundary.
     * The boundary is the current milliseconds between two runs of five asterisks. The response
     * body is read through readStream.
     */
    public String uploadFile(String url, Map<String, String> params, String filePath, String fileParamName, String contentType) {
        // An empty string is returned when any step throws, including a missing file or a failed
        // connection.
        String response = "";
        String timestamp = System.currentTimeMillis() + "";
        String BOUNDARY = "*****" + timestamp + "*****";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";
        String HYPHENS = "--";
        String PREFIX = "--";
        DataOutputStream outStream = null;
        FileInputStream fileInputStream = null;
        File file = null;
        byte[] buffer;
        // The last element after splitting on "/" becomes the filename; a path without a slash
        // uses the whole path.
        String[] pathParts = filePath.split("/");
        // File data is copied in chunks of at most 1 MiB.
        int maxBufferSize = 1024 * 1024;
        int lastIndex = pathParts.length - 1;
        try {
            file = new File(filePath);
            fileInputStream = new FileInputStream(file);
            URL urlObj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();

            /* 允许Input、Output，不使用Cache */
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            /* 设置传送的method=POST */
            con.setRequestMethod("POST");
            /* setRequestProperty */
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            con.setRequestProperty("Content-Type",
                    CONTENT_TYPE + "; boundary=" + BOUNDARY);
            /* 设置DataOutputStream */
            outStream = new DataOutputStream(con.getOutputStream());
            // Each form field is sent as its own part, in UTF-8, before the file part.
            for (Map.Entry<String, String> param : params.entrySet()) {
                outStream.writeBytes(PREFIX + BOUNDARY + LINE_END);
                outStream.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END);
                outStream.write(param.getValue().getBytes(StandardCharsets.UTF_8));
                outStream.writeBytes(LINE_END);
            }
            outStream.writeBytes(PREFIX + BOUNDARY + LINE_END);
            StringBuilder disposition = new StringBuilder();
            disposition.append("Content-Disposition: form-data; name=\"");
            disposition.append(fileParamName);
            disposition.append("\"");
            disposition.append("; filename=\"");
            disposition.append(pathParts[lastIndex]);
            disposition.append("\"");
            disposition.append(LINE_END);
            outStream.writeBytes(disposition.toString());
            Log.d("upload", "fileFNN=" + disposition.toString());
            StringBuilder sb = new StringBuilder();
            sb.append("Content-Type: ");
            sb.append(contentType);
            sb.append(LINE_END);
            outStream.writeBytes(sb.toString());
            outStream.writeBytes("Content-Transfer-Encoding: binary" + LINE_END);
            outStream.writeBytes(LINE_END);
            // Each chunk size is available() capped at 1 MiB. At end of file available() is 0, a
            // zero-length read returns 0 and the copy stops. Example: a 2.5 MiB file is read as 1
            // MiB, 1 MiB, then 0.5 MiB. An empty file sends an empty part.
            int bufferSize = fileInputStream.available();
            Log.d("upload", "fileInputStream.available=" + bufferSize);
            bufferSize = Math.min(bufferSize, maxBufferSize);
            buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            Log.d("upload", "bytesRead=" + bytesRead);
            /* 将资料写入DataOutputStream中 */
            while (bytesRead > 0) {
                outStream.write(buffer, 0, bytesRead);
                bufferSize = fileInputStream.available();
                bufferSize = Math.min(bufferSize, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outStream.writeBytes(LINE_END);
            // The closing delimiter is the boundary with "--" on both sides, which ends the
            // multipart body.
            outStream.writeBytes(HYPHENS + BOUNDARY + HYPHENS
                    + LINE_END);

            // 获得返回代码
            int res = con.getResponseCode();
            // A non-200 code is only logged; getInputStream then throws for error codes, and the
            // catch returns an empty string.
            if (HttpURLConnection.HTTP_OK != res) {
                Log.e("upload", "cant connect to server");
            }
            InputStream input = con.getInputStream();
            response = readStream(input);
            /* close streams */
            fileInputStream.close();
            input.close();
            outStream.flush();
            outStream.close();
            outStream = null;
        } catch (Exception ex) {
            Log.d("upload", "error=" + ex.getMessage());
            ex.printStackTrace();
        }
        return response;
    }


    @Override
    protected void onResume() {
        PreferenceHelper.putBoolean(getApplicationContext(), "belnenex", false);
        titleText.setText(app.getDeviceName());
        super.onResume();
        startWebServer();
        String config = PreferenceHelper.getString(getApplicationContext(), "config", "");
        // A stored "zh" applies English, and any other non-empty value applies Simplified Chinese;
        // this is the same swap switchLanguage makes in AppConstants.language.
        if (!TextUtils.isEmpty(config)) {
            if (config.equals("zh")) {
                setLocale("en");
            } else {
                setLocale("zh");
            }
        }
        if (!HeartBeatServer.running)
            showQrScan();
    }

    /**
     * Maps "zh" to Simplified Chinese, "zh_CN" to Traditional Chinese and "en" to English, then
     * pushes the configuration to the resources. Any other value re-applies the current
     * configuration unchanged. Views that are already inflated keep their text.
     */
    public void setLocale(String language) {
        Configuration configuration = getResources().getConfiguration();
        if ("zh".equals(language)) {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("zh_CN".equals(language)) {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        } else if ("en".equals(language)) {
            configuration.locale = Locale.ENGLISH;
        } else {
            Configuration configuration2 = getResources().getConfiguration();// 获取设置对象
            getResources().updateConfiguration(configuration2, getResources().getDisplayMetrics());
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Finds every view in the content layout and routes clicks to this activity, so it must run
     * after setContentView.
     */
    private void initViews() {
        finishScreenView = (TextView) findViewById(R.id.tv_finish_screen);
        finishScreenView.setOnClickListener(this);
        leftButton = (ImageView) findViewById(R.id.iv_button_left);
        leftButton.setVisibility(View.GONE);
        leftButton.setOnClickListener(this);
        screeningIcon = (ImageView) findViewById(R.id.iv_screening);
        screeningIcon.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setOnClickListener(this);
        titleNameText = (TextView) findViewById(R.id.tv_title_name);
        screensLabel = (TextView) findViewById(R.id.toolbar_screens_text);
        filesLabel = (TextView) findViewById(R.id.toolbar_file_transfer_text);
        helpLabel = (TextView) findViewById(R.id.toolbar_help_text);
        screensIcon = (ImageView) findViewById(R.id.iv_screens);
        filesIcon = (ImageView) findViewById(R.id.iv_files);
        helpIcon = (ImageView) findViewById(R.id.iv_help);
        screensTab = (LinearLayout) findViewById(R.id.layout_key_screens);
        filesTab = (LinearLayout) findViewById(R.id.layout_key_files);
        helpTab = (LinearLayout) findViewById(R.id.layout_key_help);
        bottomBar = (LinearLayout) findViewById(R.id.layout_bottom_bar);
        screensContainer = (LinearLayout) findViewById(R.id.layout_screens);
        screenShowLayout = (RelativeLayout) findViewById(R.id.layout_screen_show);
        filesContainer = (RelativeLayout) findViewById(R.id.layout_files);
        helpContainer = (LinearLayout) findViewById(R.id.layout_help);
        fileButtonsLayout = (LinearLayout) findViewById(R.id.files_interactive_buttons);
        helpList = (RecyclerView) findViewById(R.id.rv_help_list);
        helpList.setLayoutManager(new LinearLayoutManager(this));
        castStateIcon = (ImageView) findViewById(R.id.iv_cast_state);
        castStateIcon.setOnClickListener(this);
        helpAdapter = new HelpAdapter(this);
        helpAdapter.setOnItemClickListener(this);
        // Help rows by position: 0 operation help, 1 common problems, 2 the clean page, 3 posts
        // SHOW_DIALOG for the feedback dialog, and 4 and 5 both open the about page. Other
        // positions do nothing.
        helpAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onAdapterItemClick(RecyclerView.Adapter adapter, int position) {
                Intent intent;
                switch (position) {
                    case 0:
                        intent = new Intent(HisenseClientActivity.this, OprationHelpActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(HisenseClientActivity.this, CommonProblemActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(HisenseClientActivity.this, MoreHelpActivity.class);
                        intent.putExtra("data", "clean");
                        startActivity(intent);
                        break;
                    case 3:
                        handler.sendEmptyMessage(SHOW_DIALOG);
                        break;
                    case 4:
                        intent = new Intent(HisenseClientActivity.this, MoreHelpActivity.class);
                        intent.putExtra("data", "about");
                        startActivity(intent);
                        break;
                    case 5:
                        intent = new Intent(HisenseClientActivity.this, MoreHelpActivity.class);
                        intent.putExtra("data", "about");
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        helpList.setAdapter(helpAdapter);
        screensTab.setOnClickListener(this);
        filesTab.setOnClickListener(this);
        helpTab.setOnClickListener(this);
        fileList = (RecyclerView) findViewById(R.id.file_list);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        gridList = (RecyclerView) findViewById(R.id.gridview);
        // Three columns as the default; showVideos switches the same grid to two and showAlbums
        // sets three again.
        gridList.setLayoutManager(new GridLayoutManager(this, 3));
        findViewById(R.id.iv_images).setOnClickListener(this);
        findViewById(R.id.iv_music).setOnClickListener(this);
        findViewById(R.id.iv_video).setOnClickListener(this);
        findViewById(R.id.iv_document).setOnClickListener(this);
        findViewById(R.id.iv_mirror_screen).setOnClickListener(this);
        findViewById(R.id.iv_mirro_tv).setOnClickListener(this);
        findViewById(R.id.iv_camera).setOnClickListener(this);
        findViewById(R.id.iv_remote_tv).setOnClickListener(this);
    }

    /**
     * Registers on the default EventBus, matched by the unregister in onDestroy, and records the
     * startup language for the SWITCH_LANGUAGE_END case.
     */
    private void initData() {
        thumbnailLoader = new ThumbnailLoader();
        titleText.setText(app.getDeviceName());
        language = getResources().getConfiguration().locale.getLanguage();
        EventBus.getDefault().register(this);
    }

    /**
     * Flips AppConstants.language from the stored config, "zh" to "en" and any other non-empty
     * value to "zh", and applies it. It then finishes and restarts this activity with no
     * transition, so every view is inflated again. With no stored config the locale stays, but the
     * activity still restarts.
     */
    private void switchLanguage() {
        String config = PreferenceHelper.getString(getApplicationContext(), "config", "");
        if (!TextUtils.isEmpty(config)) {
            if (config.equals("zh")) {
                AppConstants.language = "en";
            } else {
                AppConstants.language = "zh";
            }
            setLocale(AppConstants.language);
        }
        finish();
        Intent intent = new Intent(HisenseClientActivity.this, HisenseClientActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Lists albums in the linear list. The repository is a shared instance, so setting the
     * callback replaces the one from the previous call, and doing it before loadAlbums means
     * results delivered during that call still reach this adapter. Tapping an album reaches
     * showAlbums through onAdapterItemClick.
     */
    public void showPhotos() {
        fileButtonsLayout.setVisibility(View.GONE);
        fileList.setVisibility(View.VISIBLE);
        fileList.setAdapter(null);
        fileList.invalidate();
        gridList.setVisibility(View.GONE);
        leftButton.setVisibility(View.VISIBLE);
        currentTab = SELECT_PHOTO;
        StorageRepository repository = StorageRepository.getInstance();
        repository.setAlbumCallback(new StorageRepository.AlbumCallback() {
            @Override
            public void onLoaded(List<AlbumItem> results) {
                AlbumAdapter adapter = new AlbumAdapter(getApplicationContext(), results);
                fileList.setAdapter(adapter);
                adapter.setOnItemClickListener(HisenseClientActivity.this);
            }
        });
        repository.loadAlbums(this);

        titleNameText.setText(getString(R.string.select_photo));
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Lists document folders, and the callback is set before loading as in showPhotos. Tapping a
     * folder reaches showSubCategory through onAdapterItemClick.
     */
    public void showDocuments() {
        fileButtonsLayout.setVisibility(View.GONE);
        fileList.setVisibility(View.VISIBLE);
        fileList.setAdapter(null);
        fileList.invalidate();
        gridList.setVisibility(View.GONE);
        leftButton.setVisibility(View.VISIBLE);
        currentTab = SELECT_DOCUMENT;
        StorageRepository repository = StorageRepository.getInstance();
        repository.setFolderCallback(new StorageRepository.FolderCallback() {
            @Override
            public void onLoaded(List<DocumentFolder> results) {
                FolderAdapter adapter = new FolderAdapter(getApplicationContext(), results);
                fileList.setAdapter(adapter);
                adapter.setOnItemClickListener(HisenseClientActivity.this);
            }
        });
        repository.loadDocuments(this);

        titleNameText.setText(getString(R.string.transfer_document));
    }

    /**
     * Shows videos in a two-column grid. The adapter shares the activity's thumbnail loader, so
     * every video list uses the same loader.
     */
    public void showVideos() {
        fileButtonsLayout.setVisibility(View.GONE);
        fileList.setVisibility(View.GONE);
        gridList.setLayoutManager(new GridLayoutManager(this, 2));
        gridList.setAdapter(null);
        gridList.invalidate();
        gridList.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
        currentTab = SELECT_VIDEO;
        StorageRepository repository = StorageRepository.getInstance();
        repository.setVideoCallback(new StorageRepository.VideoCallback() {
            @Override
            public void onLoaded(List<VideoItem> results) {
                VideoAdapter adapter = new VideoAdapter(getApplicationContext(), results);
                adapter.setThumbnailLoader(thumbnailLoader);
                gridList.setAdapter(adapter);
                adapter.setOnItemClickListener(HisenseClientActivity.this);
            }
        });
        repository.loadVideos(this);

        titleNameText.setText(getString(R.string.select_video));
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * The audio callback delivers the items together with a list of letters, and both go to the
     * adapter.
     */
    public void showAudioList() {
        fileButtonsLayout.setVisibility(View.GONE);
        fileList.setVisibility(View.VISIBLE);
        fileList.setAdapter(null);
        fileList.invalidate();
        gridList.setVisibility(View.GONE);
        leftButton.setVisibility(View.VISIBLE);
        currentTab = SELECT_AUDIO;
        StorageRepository repository = StorageRepository.getInstance();
        repository.setAudioCallback(new StorageRepository.AudioCallback() {
            @Override
            public void onLoaded(List<LetterItem> results, List<String> letters) {
                AudioAdapter adapter = new AudioAdapter(getApplicationContext(), results, letters);
                fileList.setAdapter(adapter);
                adapter.setOnItemClickListener(HisenseClientActivity.this);
            }
        });
        repository.loadAudio(this);

        titleNameText.setText(getString(R.string.select_audio));
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Decides from the app's features string whether the heartbeat link is used. Example:
     * "sn=0x00100000" gives flags 0x00100000, where bit 20 is 1, so the result is true;
     * "sn=0x000FFFFF" gives false. An empty features string or one without the pattern gives
     * false.
     */
    private final boolean checkFeature() {
        String features = app.getFeatures();
        if (TextUtils.isEmpty(features))
            return false;
        // Only the first "sn=0x" match in the features is used; features without it turn the
        // feature off.
        Pattern pattern = Pattern.compile("sn=0x(\\w+)");
        Matcher matcher = pattern.matcher(features);
        if (matcher.find()) {
            String hex = matcher.group(1);
            Log.e("belnenex", "feature is " + hex);
            // The hex digits after "sn=0x" are read as a number of any length and its low 32 bits
            // kept, so a value above 0x7FFFFFFF or more than eight digits still gives the flags.
            int flags = new BigInteger(hex, 16).intValue();
            // bit 20 of the feature flags
            int bit = (flags >> 20) & 0x01;
            return bit == 1;
        }
        return false;
    }

    /**
     * Called from both onCreate and onResume; startService on a running service only delivers
     * another start request.
     */
    private void startWebServer() {
        Intent webServerIntent = new Intent(HisenseClientActivity.this, WebServer.class);
        startService(webServerIntent);
    }

    private void stopWebServer() {
        Intent webServerIntent = new Intent(HisenseClientActivity.this, WebServer.class);
        stopService(webServerIntent);
    }

    /**
     * Paired with stopMirror: the broadcast ends the mirror session, and this call stops the
     * capture service itself.
     */
    private void stopMirrorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent stopMirrorService = new Intent(HisenseClientActivity.this, AndroidMirrorScreenCaptureService.class);
            stopService(stopMirrorService);
        }
    }

    /**
     * Shows the mirroring layout, then either broadcasts a start to a running mirror or asks for
     * screen-capture consent under PROJECTION_REQUEST, after which onActivityResult starts the
     * capture service. Any exception shows the unsupported-phone toast. Below API 21 nothing
     * happens.
     */
    public void startMirror() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        screensContainer.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        screenShowLayout.setVisibility(View.VISIBLE);
        titleText.setText(app.getDeviceName());
        try {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mirrorManager = MirrorManager.getInstance();
            if (mirrorManager.isRunning()) {
                Intent startMirror = new Intent("com.belnenex.mirror.startmirror.h3c");
                sendBroadcast(startMirror);
            } else {
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, PROJECTION_REQUEST);
            }
        } catch (Exception e) {
            showToast(getString(R.string.str_phone_unsupport_mirror));
        }
    }

    /**
     * Picks a camera folder: the removable card path if it exists as a directory with length above
     * zero, then the external_sd path under external storage on the same test, and otherwise
     * DCIM/Camera under external storage. The chosen path is lowercased and sent as the "dir"
     * extra.
     */
    private void startCacheService() {
        String path = "/storage/sdcard1/DCIM/Camera";
        File file = new File(path);
        if (!file.exists() || !file.isDirectory() || file.length() <= 0) {
            file = new File(Environment.getExternalStorageDirectory()
                    .toString() + "/external_sd/DCIM/Camera");
            if (file.exists() && file.isDirectory() && file.length() > 0) {
                path = Environment.getExternalStorageDirectory().toString()
                        + "/external_sd/DCIM/Camera";
            } else {
                path = Environment.getExternalStorageDirectory().toString()
                        + "/DCIM/Camera";
            }
        }

        Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_1920X1080");
        // setPackage keeps the action from resolving to services outside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("dir", path.toLowerCase());
        startService(intent);
        Log.e("cache", "startService: MainActivity2 = " + path);
    }

    /**
     * Opens the remote screen with mirroring requested and the last known source.
     */
    private void openRemoteMirror() {
        Intent intent = new Intent(HisenseClientActivity.this, RemoteMainActivity.class);
        intent.putExtra("startMirror", true);
        intent.putExtra("currentSource", currentSource);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    private void openNewRemote() {
        Intent intent = new Intent(HisenseClientActivity.this, RemoteMainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Request code 103 pairs with result code 10 in onActivityResult, which opens the saved image.
     */
    public void openEMyLive() {
        Intent intent = new Intent(HisenseClientActivity.this, EMyLiveProActivity.class);
        startActivityForResult(intent, 103);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_OVERLAYS) {
            if (Settings.canDrawOverlays(this)) {
                handler.sendEmptyMessage(OVERLAY_GRANTED);
            }
            return;
        }
        if (requestCode == PROJECTION_REQUEST && resultCode == RESULT_CANCELED) {
            selectBottomTab(R.id.layout_key_screens);
        } else if (requestCode == PROJECTION_REQUEST && resultCode == RESULT_OK) {
            screensContainer.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            screenShowLayout.setVisibility(View.VISIBLE);
        }
        if (resultCode == 1 && requestCode == 11) {
            showQrScan();
        } else if (resultCode == RESULT_OK && (requestCode == QR_REQUEST || requestCode == 11)) {
        } else if (resultCode == RESULT_CANCELED && requestCode == QR_REQUEST) {
            nfcPending = false;
            handler.sendEmptyMessageDelayed(SHOW_QR_OR_HELP, 200);
        } else if (requestCode == PROJECTION_REQUEST) {

            // A cancelled consent already returned the screens tab in the first block above, so
            // this branch only handles the granted case.
            if (resultCode != RESULT_OK)
                return;
            Intent intent = new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class);
            // From Android 10 the consent result goes to the capture service as extras and the
            // service starts in the foreground. Earlier versions build the MediaProjection here
            // and give it to MirrorManager, which startMirror must have set, before a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                startForegroundService(intent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mirrorManager.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
                }
                startService(intent);
            }

        } else if (resultCode == QR_SUCCESS && requestCode == QR_REQUEST) {
            titleText.setText(app.getDeviceName());
            screensContainer.setVisibility(View.GONE);
            filesContainer.setVisibility(View.GONE);
            helpContainer.setVisibility(View.GONE);
            screenShowLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            screensContainer.setVisibility(View.VISIBLE);
            screeningIcon.setVisibility(View.VISIBLE);
            heartbeatRunning = true;
            handler.sendEmptyMessage(REFRESH_TITLE);
            startHeartbeat();
        } else if (resultCode == 10 && requestCode == 103) {
            String savedFilePath = data.getStringExtra("saved_file_name");
            Intent intent = new Intent(this, ImageControl.class);
            intent.putExtra("save_path", savedFilePath);
            startActivity(intent);
        } else if (resultCode == NFC_SUCCESS && requestCode == REMOTE_CONNECT) {
            titleText.setText(app.getDeviceName());
            screensContainer.setVisibility(View.GONE);
            filesContainer.setVisibility(View.GONE);
            helpContainer.setVisibility(View.GONE);
            screenShowLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            screensContainer.setVisibility(View.VISIBLE);
            screeningIcon.setVisibility(View.VISIBLE);
            heartbeatRunning = true;
            titleText.setText(app.getDeviceName());
            startHeartbeat();
            selectBottomTab(R.id.layout_key_screens);
            try {
                Thread.sleep(1000);
                if (!ActivityLauncher.canDrawOverlays(this)) {
                    return;
                }
                PermissionHelper.requestAudioThenMirror(this);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        screenManager.removeListener(this);
        stopWebServer();
        heartbeatRunning = false;
        stopMirrorService();
        EventBus.getDefault().unregister(this);
        executor.shutdown();
        ActivityCollector.activities.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper receives the results of the requests it made on this activity's behalf.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage message) {
        if ((int) message.getData() == 1 && feedbackDialog != null)
            feedbackDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.info(parent.getId() + " -------->view item click " + position);
    }

    @Override
    public void onAdapterItemClick(RecyclerView.Adapter adapter, int position) {
        if (adapter instanceof AlbumAdapter) {
            AlbumItem item = ((AlbumAdapter) adapter).getItem(position);
            showAlbums(item);
        } else if (adapter instanceof PhotoAdapter) {
            if (screenManager.isScreening()) {
                stopMirror();
            }
            PhotoAdapter photoAdapter = (PhotoAdapter) adapter;
            FileItem item = photoAdapter.getItem(position);
            app.setFile(item.getFile());
            List<PhotoItem> list = photoAdapter.getItems();
            selectedFiles.clear();
            for (PhotoItem photoItem : list) {
                selectedFiles.add(photoItem.getFile());
            }

            Intent intent = new Intent(HisenseClientActivity.this, ImageControl.class);
            intent.putExtra("hasmedia", true);
            startActivity(intent);
            Log.d("belnenex", "item is " + item.getFile().getAbsolutePath()
                    + "   " + selectedFiles.size());
        } else if (adapter instanceof FolderAdapter) {
            if (screenManager.isScreening()) {
                stopMirror();
            }
            FolderAdapter docAdapter = (FolderAdapter) adapter;
            DocumentFolder item = docAdapter.getItem(position);
            showSubCategory(item);
        } else if (adapter instanceof VideoAdapter) {
            if (screenManager.isScreening()) {
                stopMirror();
            }
            VideoAdapter videoAdapter = (VideoAdapter) adapter;
            File file = videoAdapter.getItem(position).getFile();
            app.setFile(file);
            remoteCommands.openFile(file);
            List<VideoItem> list = videoAdapter.getItems();
            selectedFiles.clear();
            for (VideoItem videoItem : list) {
                selectedFiles.add(videoItem.getFile());
            }
            Intent intent = new Intent(HisenseClientActivity.this, VideoPlayerActivity.class);
            intent.putExtra("hasmedia", true);
            intent.putExtra("filepath", file.getAbsolutePath());
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
        } else if (adapter instanceof DocumentAdapter) {
            if (screenManager.isScreening()) {
                stopMirror();
            }
            DocumentAdapter docAdapter = (DocumentAdapter) adapter;
            File file = docAdapter.getItem(position).getFile();
            app.setFile(file);
            remoteCommands.openFile(file);
            Intent intent = new Intent(HisenseClientActivity.this, RemoteMainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
        } else if (adapter instanceof AudioAdapter) {
            if (screenManager.isScreening()) {
                stopMirror();
            }
            AudioAdapter audioAdapter = (AudioAdapter) adapter;
            File file = audioAdapter.getItem(position).getFile();
            app.setFile(file);
            remoteCommands.openFile(file);
            List<LetterItem> list = audioAdapter.getItems();
            selectedFiles.clear();
            for (LetterItem letterItem : list) {
                selectedFiles.add(letterItem.getFile());
            }
            Intent intent = new Intent(HisenseClientActivity.this, RemotePlayerBackward.class);
            intent.putExtra("hasmedia", true);
            intent.putExtra("musicPosition", position);
            // Request code 101 and musicPosition tell the player which of the selectedFiles
            // entries was tapped.
            startActivityForResult(intent, 101);
            overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPress > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.outapp), Toast.LENGTH_LONG).show();
                lastBackPress = System.currentTimeMillis();
            } else {
                LogUtil.debug("keyDownTime " + lastBackPress);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScreenStateChanged(boolean opened) {
        // Both branches end on the screens tab, and the title is refreshed to show the TV's
        // name.
        if (opened) {
            if (screensContainer.getVisibility() == View.VISIBLE) {
                screensContainer.setVisibility(View.GONE);
            }
            if (filesContainer.getVisibility() == View.VISIBLE) {
                filesContainer.setVisibility(View.GONE);
            }
            if (helpContainer.getVisibility() == View.VISIBLE) {
                helpContainer.setVisibility(View.GONE);
            }
            bottomBar.setVisibility(View.VISIBLE);
            screenShowLayout.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(REFRESH_TITLE);
            selectBottomTab(R.id.layout_key_screens);
        } else {
            screensContainer.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            screenShowLayout.setVisibility(View.GONE);
            selectBottomTab(R.id.layout_key_screens);
            handler.sendEmptyMessage(REFRESH_TITLE);
        }

    }

}
