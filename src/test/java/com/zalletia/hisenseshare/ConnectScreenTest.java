/*
 * Exercises the connect screen activity against a TvStandIn on TvStandIn.HOST that answers
 * discovery, password checks and connections, and checks the outcome through result codes, views
 * and the lines the TV logs. setUp points the discovery address at that host, sets the update
 * server to loopback port 9, clears the first-open flag, pauses the Choreographer and grants
 * coarse location. Most waits go through until(), which idles the main looper in 20 ms steps while
 * background threads run in real time. tapTheTv and typePassword carry the list tap and the
 * password dialog that several tests share.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.util.PreferenceHelper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import stubs.TvStandIn;

/**
 * The connect screen against the TV stand-in: the TV found by a real discovery round, a tap on it
 * (with and without the TV's password), and the NFC text the main screen hands over.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    /**
     * The application as ContextApp, which holds the socket and the device name checked after a
     * connection.
     */
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private TvStandIn tv;
    private ActivityController<HisenseQRActivity> controller;

    @Before
    public void setUp() {
        // commit() writes at once, so the settings are in place before any screen reads them.
        app.getSharedPreferences("settings", 0).edit().putString("discovery_address", TvStandIn.HOST)
                .putString("update_server", "http://127.0.0.1:9").commit();
        PreferenceHelper.putBoolean(app, "first_open", false);
        // The connecting icon turns without end: frames wait for the clock instead of chasing it.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // This can be null either when a test never built a screen or when a test destroyed its
        // own and cleared the field, which avoids a second destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void aTapOnTheDiscoveredTvConnectsAndTheMainScreenShowsItsName() throws Exception {
        // a feature word with its top bit set
        tv = new TvStandIn().name("Living room").features(0x80100100L).start();
        ActivityController<HisenseClientActivity> mainController = Robolectric.buildActivity(HisenseClientActivity.class).setup();
        HisenseClientActivity main = mainController.get();
        ShadowActivity.IntentForResult started;
        // The main screen may start other activities, so started intents are taken one by one
        // until the one for the connect screen turns up.
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (!HisenseQRActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        HisenseQRActivity screen = tapTheTv(started.intent, "Living room");
        // Allows up to eight seconds after the tap for the screen to finish.
        assertTrue(until(screen::isFinishing, 8000));
        // 200 is the result expected for a connection made from the list, and the NFC tests expect
        // 201.
        assertEquals(200, shadowOf(screen).getResultCode());
        assertTrue(tv.waitFor("sayHello", 2000));
        assertTrue(tv.waitFor("control connection from", 2000));

        // The connect screen's result is handed back as if it had returned, and the looper is
        // idled so the title update runs.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Living room", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(TvStandIn.HOST, app.getSocket().getInetAddress().getHostAddress());
        // Connected, the main screen keeps the line to the TV alive.
        assertTrue(until(() -> tv.log().toString().contains("heartbeat 0"), 5000));
        mainController.pause().stop().destroy();
        // Destroying the main screen must also remove it from ActivityCollector.activities.
        assertFalse(ActivityCollector.activities.contains(main));
    }

    @Test
    public void aTvWithAPasswordConnectsOnceTheRightOneIsTyped() throws Exception {
        // With a password set, the TV asks for 2468, so the tap leads to the password dialog.
        tv = new TvStandIn().name("Kitchen").password("2468").start();
        HisenseQRActivity screen = tapTheTv(new Intent(app, HisenseQRActivity.class), "Kitchen");
        typePassword("2468");
        assertTrue(until(screen::isFinishing, 8000));
        assertEquals(200, shadowOf(screen).getResultCode());
        assertTrue(tv.waitFor("CHECKPASSWORD right", 1000));
    }

    @Test
    public void aWrongPasswordShowsThePasswordErrorAndStays() throws Exception {
        tv = new TvStandIn().name("Kitchen").password("2468").start();
        final HisenseQRActivity screen = tapTheTv(new Intent(app, HisenseQRActivity.class), "Kitchen");
        typePassword("1357");
        // With 1357 typed, the failure panel is expected to appear and show the password error
        // text.
        assertTrue(until(() -> screen.findViewById(R.id.ll_faild).getVisibility() == View.VISIBLE, 5000));
        assertEquals(app.getString(R.string.tv_password_error),
                ((TextView) screen.findViewById(R.id.tv_scan_tip_faild)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theNfcTextConnectsAndAnswersAsAnNfcConnect() throws Exception {
        tv = new TvStandIn().name("Bedroom").start();
        Intent intent = new Intent(app, HisenseQRActivity.class);
        // newIntent 1 together with nfcData starts the screen on the NFC hand-over; the text is a
        // query string of ssid, ip, password, port, needPassword and qr.
        intent.putExtra("newIntent", 1);
        intent.putExtra("nfcData", "ssid=TvNet&ip=" + TvStandIn.HOST + "&password=secret99&port=8121&needPassword=false&qr=true");
        controller = Robolectric.buildActivity(HisenseQRActivity.class, intent).setup();
        HisenseQRActivity screen = controller.get();
        assertTrue(until(screen::isFinishing, 8000));
        assertEquals(201, shadowOf(screen).getResultCode());
        // The device name comes from the TV's info, which here is Bedroom.
        assertEquals("Bedroom", app.getDeviceName());
    }

    @Test
    public void anNfcTextWithoutTheQrValueConnectsToATvWhoseInfoDoesNotFitOneRead() throws Exception {
        // a name too long for the 2048-byte reads, so the server info read is no JSON
        tv = new TvStandIn().name(new String(new char[3000]).replace('\0', 'x')).start();
        Intent intent = new Intent(app, HisenseQRActivity.class);
        intent.putExtra("newIntent", 1);
        // Here qr= has an empty value, unlike qr=true in the test above.
        intent.putExtra("nfcData", "ssid=TvNet&ip=" + TvStandIn.HOST + "&password=secret99&port=8121&needPassword=false&qr=");
        controller = Robolectric.buildActivity(HisenseQRActivity.class, intent).setup();
        assertTrue(until(controller.get()::isFinishing, 8000));
        assertEquals(201, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void aQrThatCannotConnectEndsOnTheFailurePanel() throws Exception {
        controller = Robolectric.buildActivity(HisenseQRActivity.class).setup();
        HisenseQRActivity screen = controller.get();
        View failed = screen.findViewById(R.id.ll_faild);
        // Request code 20 with a result extra feeds the screen a scanned QR URL, and with only
        // ssid and devicename it is expected to fail.
        screen.onActivityResult(20, Activity.RESULT_OK, new Intent().putExtra("result", "http://tv/?ssid=TvNet&devicename=Den"));
        assertTrue(until(() -> failed.getVisibility() == View.VISIBLE, 2000));

        // the TV's own network, where nothing answers: the phone joins it again twice, then gives up
        screen.findViewById(R.id.bt_reconnect).performClick();
        screen.onActivityResult(20, Activity.RESULT_OK, new Intent().putExtra("result",
                "http://tv/?ssid=TvAp&devicename=Den&ip=127.0.0.3&LocationIP=127.0.0.3&isAp=true"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Set<ConnectivityManager.NetworkCallback> joined = new HashSet<>();
        // Each new network callback the screen registers is answered once with onAvailable, and
        // the Set keeps any callback from being answered twice. The loop runs until the failure
        // panel shows again.
        assertTrue(until(() -> {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                if (joined.add(callback)) {
                    callback.onAvailable(ShadowNetwork.newInstance(1));
                }
            }
            return failed.getVisibility() == View.VISIBLE;
        }, 20000));
        // Two distinct callbacks mean the screen asked to join the network exactly twice before
        // giving up.
        assertEquals(2, joined.size());
    }

    @Test
    public void aClosedConnectScreenEndsItsPollsAndIsNoLongerCollected() {
        controller = Robolectric.buildActivity(HisenseQRActivity.class).setup();
        HisenseQRActivity screen = controller.get();
        // The private handler is read before destroy so its queue can be checked afterwards.
        Handler handler = ReflectionHelpers.getField(screen, "uiHandler");
        controller.pause().stop().destroy();
        controller = null;
        // No message with what 9999 or 6 may stay queued once the screen is destroyed.
        assertFalse(handler.hasMessages(9999) || handler.hasMessages(6));
        assertFalse(ActivityCollector.activities.contains(screen));
    }

    /** Opens the connect screen, waits until discovery lists the stand-in and taps it. */
    private HisenseQRActivity tapTheTv(Intent intent, String name) {
        controller = Robolectric.buildActivity(HisenseQRActivity.class, intent).setup();
        HisenseQRActivity screen = controller.get();
        final ListView list = (ListView) screen.findViewById(R.id.device_rv_view);
        // Waits for the list to be visible with exactly one entry, the TV.
        assertTrue(until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1, 8000));
        // getView with no recycled row builds the row as the list would, so its name can be read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // This fires the list's item click listener as a tap on row 0 would.
        list.performItemClick(row, 0, 0);
        return screen;
    }

    private void typePassword(String password) {
        // Waits for the dialog, then types into its input field and presses the positive button.
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the main looper in step with real time until done or timeout. */
    public static boolean until(BooleanSupplier done, long timeoutMs) {
        // The deadline uses wall-clock time because the TV and the worker threads run in real
        // time.
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each step, so one that already holds returns true at
        // once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Advances the paused main looper by 20 ms and runs what came due, then sleeps 20 ms
            // so that other threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is reported as a timeout.
                return false;
            }
        }
        return true;
    }
}
