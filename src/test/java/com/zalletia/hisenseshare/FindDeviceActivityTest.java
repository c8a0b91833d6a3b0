/*
 * Starts FindDeviceActivity with the intents other apps send, against a TvStandIn that answers as
 * a TV named Living room. The tests then check what reaches the TV's log, the result intent, the
 * saved preferences and the activities started. setUp aims discovery at the TvStandIn host and
 * registers MediaStoreStandIn under the media authority, so the content URIs in share intents
 * resolve to whatever file() last wrote. Robolectric only records the services an activity starts,
 * so until() builds the web server and MsgPassService itself while it waits, keeping them in
 * fields that tearDown reads. saveTv() writes the preferences that mark a TV as saved.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.util.MsgPassService;
import com.h3c.android.MagicShare.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.TvStandIn;

/**
 * The TV picker another app's "share" / "open with" starts, against the TV stand-in: the saved TV at
 * once, the TV found by discovery, the CONTROLPANE answer, the upload address and Wi-Fi off.
 */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
    /**
     * The Robolectric application cast to ContextApp, for the server port and current file it
     * exposes.
     */
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    /**
     * Started fresh in setUp and stopped in tearDown; tests that need no answering TV stop it
     * early.
     */
    private TvStandIn tv;
    private FindDeviceActivity screen;
    /**
     * Created by until() the first time a WEBSERVER start is seen, and null if none was, hence the
     * check in tearDown.
     */
    private ServiceController<WebServer> webServer;
    /**
     * Set up once; every later start intent for it is delivered through onStartCommand.
     */
    private MsgPassService msgPass;

    /** The system's media store, as far as the share intents use it: content id to file path. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates sees the file the test wrote;
         * every query answers with this one path, whatever the URI.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One _data column holding one row, the shape a path lookup on the media store reads.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {file.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Discovery is aimed at the TvStandIn host; commit() makes the writes synchronous before
        // the screen starts.
        app.getSharedPreferences("settings", 0).edit().putString("discovery_address", TvStandIn.HOST)
                .putString("update_server", "http://127.0.0.1:9").commit();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Given the name the tests expect to see in the list and in the result.
        tv = new TvStandIn().name("Living room").start();
    }

    @After
    public void tearDown() {
        tv.stop();
        if (webServer != null) {
            webServer.destroy();
        }
    }

    @Test
    public void aSharedSongOpensOnTheSavedTvAtOnce() throws Exception {
        saveTv();
        File song = file("Music/song.mp3", 4321);
        start(share("audio/mpeg", "content://media/external/audio/media/7"));
        // The log line carries the path, the type and the size; 4321 is the byte count that file()
        // wrote.
        assertTrue(until(() -> tv.log().toString().contains("open " + song + " audio/mpeg 4321"), 8000));
        // The TV is told the phone's HTTP port, which must match the app's own server port.
        assertEquals(app.getServerPort(), tv.phoneHttpPort());
        assertTrue(tv.playing());
        // Waits for the RemotePlayer start and checks that the picker finished and asked for the
        // socket to be closed.
        assertOpened(RemotePlayer.class);
    }

    @Test
    public void withoutASavedTvTheListShowsTheDiscoveredTvAndTheSharedPhotoGoesToIt() throws Exception {
        File photo = file("DCIM/photo.jpg", 2000);
        start(share("image/jpeg", "content://media/external/images/media/3"));
        final ListView list = screen.getListView();
        // Without a saved TV, the list fills from discovery; exactly one entry is expected.
        assertTrue(until(() -> list.getAdapter().getCount() == 1, 8000));
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("Living room", name.getText().toString());
        // The screen finishes without any row being tapped, sending the photo to the only TV
        // found.
        assertTrue(until(screen::isFinishing, 8000));
        // The auth line pairs the external storage root with the server port.
        final String auth = "auth " + Environment.getExternalStorageDirectory() + " " + app.getServerPort();
        assertTrue(until(() -> tv.log().toString().contains(auth) && photo.equals(app.getFile()), 8000));
        assertOpened(ImageControl.class);
        // the TV is saved where the next share looks for it
        assertEquals(TvStandIn.HOST, PreferenceManager.getDefaultSharedPreferences(app).getString("device_ip", null));
        // 8121 is the control port TvStandIn answers on, now stored for the next share.
        assertEquals(8121, PreferenceManager.getDefaultSharedPreferences(app).getInt("device_port", 0));
    }

    @Test
    public void aSharedLinkOpensOnTheTv() throws Exception {
        saveTv();
        // The link sits inside other text, and the TV is expected to receive only the URL.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this https://example.com/page");
        start(intent);
        assertTrue(until(() -> tv.log().toString().contains("OpenLink https://example.com/page"), 8000));
    }

    @Test
    public void controlPaneReturnsThePickedTv() throws Exception {
        start(new Intent("com.zalletia.esharetvx.CONTROLPANE"));
        assertTrue(until(screen::isFinishing, 8000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(TvStandIn.HOST, result.getStringExtra("deviceIp"));
        assertEquals(8121, result.getIntExtra("devicePort", 0));
        assertEquals("Living room", result.getStringExtra("deviceName"));
        // No saveTv() here, so all four values come from discovery of the TvStandIn.
        assertEquals(25123, result.getIntExtra("speakerPort", 0));
    }

    @Test
    public void theUploadItemShowsThePhonesAddress() throws Exception {
        // The TV is stopped, since only the menu and the phone's address matter here.
        tv.stop();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Wi-Fi reports a loopback address, which the upload page shows together with the server
        // port.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        start(new Intent("com.zalletia.IP_VIEW"));
        shadowOf(screen).clickMenuItem(R.id.upload);
        Intent upload = shadowOf(screen).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        // The recorded intent is replayed into a new UploadActivity, because Robolectric does not
        // start it.
        UploadActivity page = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        String text = ((TextView) page.findViewById(R.id.textip)).getText().toString();
        // The text is passed as the failure message, so a failure shows what was displayed.
        assertTrue(text, text.endsWith("http://127.0.0.1:" + app.getServerPort()));
    }

    @Test
    public void withWifiOffItOffersTheWifiSettings() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        start(share("audio/mpeg", "content://media/external/audio/media/7"));
        // With Wi-Fi off, the dialog is expected to be up right after setup.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void aSavedTvThatDoesNotAnswerIsSentNoShareAndOpensNoPlayer() throws Exception {
        // The preferences name a TV, but the TV is stopped below, so nothing answers.
        saveTv();
        tv.stop();
        file("Music/song.mp3", 4321);
        start(share("audio/mpeg", "content://media/external/audio/media/7"));
        // 400 ms of looper time lets the screen start its connect thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ((Thread) ReflectionHelpers.getField(screen, "connectThread")).join(5000);
        // After the thread ends or the 5 s join runs out, the main looper runs whatever the thread
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        Intent started;
        // Drains every recorded start; none of them may be RemotePlayer.
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent() != null && RemotePlayer.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void scannedLinksThatNameNoTvShowTheLinkAndLeaveTheDiscoveryPortFree() throws Exception {
        tv.stop();
        start(new Intent("com.zalletia.IP_VIEW"));
        // A bare host, a host with a port and path, a host with port 8121 and query fields, and a
        // link whose query holds host and port; each must show a dialog.
        String[] links = {"http://127.0.0.3", "http://127.0.0.3:12345/tv",
                "http://127.0.0.3:8121?sn=1&ssid=a&devicename=b&pincode=c",
                "http://tv/?127.0.0.3:8121&sn=1&ssid=a&devicename=b&pincode=c"};
        for (String link : links) {
            screen.handleScannedUrl(link);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(link, dialog != null && dialog.isShowing());
            // Dismissed so that, if the next link shows no dialog, the latest dialog is one that
            // is not showing and the assertion fails.
            dialog.dismiss();
        }
        // Binding port 48689 throws, and fails the test, if anything still holds it.
        new DatagramSocket(48689).close();
    }

    private void saveTv() {
        // Writes what a share reads to reach a saved TV: the config flag, the name, the host,
        // control port 8121 and speaker port 25123.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_config", true)
                .putString("device_name", "Living room").putString("device_ip", TvStandIn.HOST)
                .putInt("device_port", 8121).putInt("device_speaker_port", 25123).commit();
    }

    private File file(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // Parent folders are created first, since FileOutputStream does not create them.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        // The written file also becomes the path that MediaStoreStandIn returns for every query.
        MediaStoreStandIn.file = f;
        return f;
    }

    /** The intent another app sends: the action, the type and the media store's content URI. */
    private static Intent share(String type, String uri) {
        // The stream extra carries the content URI, which the picker resolves through
        // MediaStoreStandIn.
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
    }

    private void start(Intent intent) {
        // setClass aims the intent at the picker and keeps its action, type and extras.
        intent.setClass(app, FindDeviceActivity.class);
        screen = Robolectric.buildActivity(FindDeviceActivity.class, intent).setup().get();
    }

    /** The share is handed on from the connect thread, after the screen has finished. */
    private void assertOpened(Class<?> control) {
        // A one-element array, so the lambda can store the match it finds.
        final Intent[] next = new Intent[1];
        assertTrue(until(() -> {
            Intent started;
            // Drains the recorded starts until the wanted class turns up, skipping any others; the
            // match survives across polls.
            while (next[0] == null && (started = shadowOf(screen).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && control.getName().equals(started.getComponent().getClassName())) {
                    next[0] = started;
                }
            }
            return next[0] != null;
        }, 8000));
        assertTrue(screen.isFinishing());
        // The control screen is told to close the socket the picker opened.
        assertTrue(next[0].getBooleanExtra("needCloseSocket", false));
    }

    /**
     * Runs the main looper in step with real time until done or timeout, and, as the system would,
     * the services the screen starts (Robolectric only records them): the web server and MsgPassService.
     */
    private boolean until(BooleanSupplier done, long timeoutMs) {
        // Leaves the timing to ConnectScreenTest.until and handles the recorded services on each
        // poll, before the condition is tested.
        return ConnectScreenTest.until(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only the first WEBSERVER start builds the service; later starts are dropped.
                if ("com.zalletia.belnenex.intent.WEBSERVER".equals(intent.getAction()) && webServer == null) {
                    webServer = Robolectric.buildService(WebServer.class, intent).create();
                } else if (intent.getComponent() != null
                        && MsgPassService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (msgPass == null) {
                        msgPass = Robolectric.setupService(MsgPassService.class);
                    }
                    // Each start, including the first, is passed on with start id 1.
                    msgPass.onStartCommand(intent, 0, 1);
                }
            }
            return done.getAsBoolean();
        }, timeoutMs);
    }
}
