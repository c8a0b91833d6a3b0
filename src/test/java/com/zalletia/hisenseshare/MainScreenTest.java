package com.zalletia.hisenseshare;

import static com.zalletia.hisenseshare.ConnectScreenTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.util.PreferenceHelper;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.FeedbackServer;
import stubs.TvStandIn;

/**
 * The main screen: connected through the connect screen it opens, the control-channel heartbeat,
 * feedback, and the screens its tabs start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Robolectric's application, cast to ContextApp; setUp writes its preferences before any
     * activity is built, so every screen built afterwards sees them.
     */
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private TvStandIn tv;
    private FeedbackServer feedback;

    @Before
    public void setUp() throws Exception {
        // Pauses Robolectric's choreographer so frame callbacks are not run automatically as soon
        // as they are posted.
        ShadowChoreographer.setPaused(true);
        feedback = new FeedbackServer().start();
        app.getSharedPreferences("settings", 0).edit().putString("discovery_address", TvStandIn.HOST)
                .putString("update_server", "http://127.0.0.1:9").putString("feedback_url", feedback.url()).commit();
        // With first_open false the connect screen does not start the welcome guide; the last test
        // sets it to true to see that guide started.
        PreferenceHelper.putBoolean(app, "first_open", false);
        // Grants coarse location up front so any check of that permission finds it granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        if (tv != null) {
            tv.stop();
        }
        // Unlike tv, feedback is started in every setUp, so it is stopped unconditionally.
        feedback.stop();
    }

    /**
     * Pops the started-activity queue until an intent names screen, discarding the others on the
     * way, and fails once the queue is empty. Example: with A, B, A queued, started(B) drops the
     * first A, returns B and leaves the second A for a later call.
     */
    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    @Test
    public void connectedTheHeartbeatRunsAndLostBeatsBringTheDisconnectFlow() throws Exception {
        tv = new TvStandIn().start();
        HisenseClientActivity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        ShadowActivity.IntentForResult scan;
        // The main screen may start other activities for a result first, so results are skipped
        // until one targets HisenseQRActivity; if the queue runs out, scan is null and the loop
        // condition throws.
        do {
            scan = shadowOf(main).getNextStartedActivityForResult();
        } while (!HisenseQRActivity.class.getName().equals(scan.intent.getComponent().getClassName()));
        // Built from the recorded intent, the connect screen gets whatever extras the main screen
        // put on its request.
        HisenseQRActivity connect = Robolectric.buildActivity(HisenseQRActivity.class, scan.intent).setup().get();
        final ListView list = (ListView) connect.findViewById(R.id.device_rv_view);
        assertTrue(until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1, 8000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The connect screen finishes once the chosen device is connected; only then are its
        // result code and data final.
        assertTrue(until(connect::isFinishing, 8000));
        // Robolectric does not pass results between separately built activities, so the result is
        // delivered to the main screen by hand, matched to the request by its intent.
        shadowOf(main).receiveResult(scan.intent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
        assertTrue(until(() -> tv.log().toString().contains("heartbeat 0"), 5000));
        assertEquals("StandInTV", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());

        tv.answerHeartbeats(false);
        assertTrue(until(() -> app.getString(R.string.disconnect_server).equals(ShadowToast.getTextOfLatestToast()), 30000));
        // After the disconnect toast the main screen must have started the connect screen again.
        started(main, HisenseQRActivity.class);
    }

    @Test
    public void feedbackLandsOnTheServerAndARefusedUploadShowsTheFailurePanel() throws Exception {
        // The upload is expected to carry sb.txt; the byte comparison below checks it arrived
        // unchanged under that name.
        File log = new File(Environment.getExternalStorageDirectory(), "sb.txt");
        FileOutputStream out = new FileOutputStream(log);
        out.write("the TV did not answer".getBytes());
        out.close();
        HisenseClientActivity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        main.findViewById(R.id.layout_key_help).performClick();

        Dialog dialog = openFeedback(main, "no picture");
        // The send succeeded once the success panel shows.
        assertTrue(until(() -> dialog.findViewById(R.id.rl_send_suessed).getVisibility() == View.VISIBLE, 8000));
        assertArrayEquals("the TV did not answer".getBytes(), feedback.received().get("sb.txt"));
        assertEquals("no picture", feedback.fields().get("user_description"));
        dialog.findViewById(R.id.btn_ok).performClick();

        // From here the stub server refuses uploads, so the second send must show the failure
        // panel and keep the success panel hidden.
        feedback.refuse(true);
        Dialog refused = openFeedback(main, "no sound");
        assertTrue(until(() -> refused.findViewById(R.id.rl_send_faild).getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, refused.findViewById(R.id.rl_send_suessed).getVisibility());
    }

    /**
     * A RecyclerView has view holders only after layout, so the help list is measured and laid out
     * at 1080 by 1920 before position 3, the entry that opens the feedback dialog, is clicked.
     */
    private static Dialog openFeedback(HisenseClientActivity main, String text) {
        RecyclerView help = (RecyclerView) main.findViewById(R.id.rv_help_list);
        help.measure(1080, 1920);
        help.layout(0, 0, 1080, 1920);
        help.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.help_feedback)).setText(text);
        // Returns right after the send click, so each caller waits for the panel it expects.
        dialog.findViewById(R.id.btn_send).performClick();
        return dialog;
    }

    @Test
    public void theTabsStartTheirScreensAndBackTwiceExits() throws Exception {
        HisenseClientActivity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        // The mirror tab and the remote tab start the same screen; only the mirror tab adds
        // startMirror as true.
        main.findViewById(R.id.iv_mirro_tv).performClick();
        assertTrue(started(main, RemoteMainActivity.class).getBooleanExtra("startMirror", false));
        main.findViewById(R.id.iv_remote_tv).performClick();
        assertFalse(started(main, RemoteMainActivity.class).hasExtra("startMirror"));

        main.findViewById(R.id.layout_key_help).performClick();
        RecyclerView help = (RecyclerView) main.findViewById(R.id.rv_help_list);
        help.measure(1080, 1920);
        help.layout(0, 0, 1080, 1920);
        // Help entries 0, 1, 2 and 4 start their own screens; 2 and 4 both start MoreHelpActivity
        // and differ only by the data extra. Entry 3 opens the feedback dialog and is skipped
        // here.
        help.findViewHolderForAdapterPosition(0).itemView.performClick();
        started(main, OprationHelpActivity.class);
        help.findViewHolderForAdapterPosition(1).itemView.performClick();
        started(main, CommonProblemActivity.class);
        help.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("clean", started(main, MoreHelpActivity.class).getStringExtra("data"));
        help.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("about", started(main, MoreHelpActivity.class).getStringExtra("data"));

        // A text NDEF record carrying ssid and ip, delivered as a new intent, must reach the
        // connect screen unchanged as nfcData.
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        nfc.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{
                new NdefMessage(NdefRecord.createTextRecord("en", "ssid=TvNet&ip=" + TvStandIn.HOST))});
        main.onNewIntent(nfc);
        assertEquals("ssid=TvNet&ip=" + TvStandIn.HOST, started(main, HisenseQRActivity.class).getStringExtra("nfcData"));

        // The first back press only shows the outapp toast; the second, sent with no time between
        // them, finishes the main screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        // With first_open true, a connect screen built directly must start the welcome guide.
        PreferenceHelper.putBoolean(app, "first_open", true);
        HisenseQRActivity connect = Robolectric.buildActivity(HisenseQRActivity.class).setup().get();
        started(connect, WelcomeGuideActivity.class);
    }
}
