/*
 * Brings up the TV, update and feedback servers and writes their addresses into the app's
 * settings. It then follows the launcher screen through the connect screen it starts for a result,
 * up to a first heartbeat on the TV. The main looper is advanced by hand through run while frames
 * are paused, and print walks each window's view tree writing the visible text. When discovery
 * finds nothing, only the screens and the TV's log are printed.
 */
package com.zalletia.hisenseshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import stubs.FeedbackServer;
import stubs.TvStandIn;
import stubs.UpdateServer;

/**
 * The README's start: the stand-ins up, the settings pointed at them, the app's launcher screen built
 * in Robolectric (the Android host here) and run against them; prints what the screens show and
 * what the TV stand-in received. Not a test of the suite (its name matches no test pattern):
 * mvn -q -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Paused frames advance only as looper time does, which run moves in 20 ms steps.
        ShadowChoreographer.setPaused(true);
        TvStandIn tv = new TvStandIn().start();
        UpdateServer updates = new UpdateServer(new byte[1024], 1, "1.0", "0123456789abcdef0123456789abcdef").start();
        FeedbackServer feedback = new FeedbackServer().start();
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // Written before the launcher screen is built so it reads these addresses; commit writes
        // synchronously, unlike apply.
        app.getSharedPreferences("settings", 0).edit().putString("discovery_address", TvStandIn.HOST)
                .putString("update_server", updates.baseUrl()).putString("feedback_url", feedback.url()).commit();
        PreferenceHelper.putBoolean(app, "first_open", false);
        // Granted before the launcher screen starts so its permission check passes.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        HisenseClientActivity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        ShadowActivity.IntentForResult started;
        // Takes the started activities in order until the one for the connect screen.
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (!HisenseQRActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        // Built from the very intent the launcher used, so its extras arrive unchanged.
        ActivityController<HisenseQRActivity> connectScreen = Robolectric.buildActivity(HisenseQRActivity.class, started.intent).setup();
        HisenseQRActivity connect = connectScreen.get();
        ListView list = (ListView) connect.findViewById(R.id.device_rv_view);
        // run gives up silently after 8 s, so the count is checked again below.
        run(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0, 8000);
        print("main screen", main);
        print("connect screen over it", connect);

        if (list.getAdapter().getCount() > 0) {
            // getView builds a fresh row to pass as the clicked view; position 0 is the first
            // device listed.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            run(connect::isFinishing, 8000);
            connectScreen.pause().stop().destroy();
            // The two activities were built separately, so the connect screen's result code and
            // intent are delivered to the launcher by hand.
            shadowOf(main).receiveResult(started.intent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
            // A heartbeat in the TV's log shows the launcher connected with that result.
            run(() -> tv.log().toString().contains("heartbeat"), 4000);
            print("main screen, connected", main);
        }
        System.out.println("== TV stand-in received:");
        for (String line : tv.log()) {
            System.out.println("   " + line);
        }
        tv.stop();
        updates.stop();
        feedback.stop();
    }

    /**
     * Advances the main looper by 20 ms and sleeps 20 ms of real time each round, so both posted
     * UI work and background threads move; returns without failing on timeout.
     */
    private static void run(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + "):");
        print(activity.getWindow().getDecorView(), "   ");
    }

    private static void print(View view, String indent) {
        // A hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows are built from the adapter, so each item prints whether or not the list has
            // laid it out; a list without an adapter prints nothing.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "[row] ");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Other containers are walked in child order; TextViews with empty text and plain
            // views print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
