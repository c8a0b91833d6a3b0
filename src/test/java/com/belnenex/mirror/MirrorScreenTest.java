/*
 * Drives screen mirroring from the main activity. A click on the mirror view must open the capture
 * prompt, which is answered with captureGrant's intent. The app then asks for
 * AndroidMirrorScreenCaptureService, and the test creates that service by hand because Robolectric
 * does not run started services. TvStandIn must log a video line at the display size, and
 * MirrorManager must report running. Clicking the finish view must make the service stop itself;
 * once it is destroyed, MirrorManager stops, the ScreenManager listener has seen true then false,
 * and the TV logs the stream closed.
 */
package com.belnenex.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.ScreenManager;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.HisenseClientActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stubs.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class MirrorScreenTest {
    private TvStandIn tv;

    @Before
    public void startTv() throws Exception {
        tv = new TvStandIn().start();
    }

    @After
    public void stopTv() {
        tv.stop();
    }

    /** What the system capture prompt hands back on accept: a projection token (the host has no projection service). */
    private static Intent captureGrant() {
        // Every IMediaProjection call on this proxy answers true for boolean returns, 0 for int
        // returns and null otherwise.
        final IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        Bundle extras = new Bundle();
        // Returning the proxy from queryLocalInterface lets an AIDL asInterface call on this
        // binder hand the proxy back directly instead of building a remote one.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        });
        return new Intent().putExtras(extras);
    }

    @Test
    public void tapMirrorsToTheTvUntilFinishStopsTheService() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setConnection(null, TvStandIn.HOST, TvStandIn.COMMAND_PORT);
        // Overlay and RECORD_AUDIO are granted up front so those checks pass without a prompt.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final List<Boolean> states = new ArrayList<>();
        ScreenManager screenManager = new ScreenManager();
        screenManager.init(app);
        screenManager.setListener(states::add);

        HisenseClientActivity main = Robolectric.buildActivity(HisenseClientActivity.class).setup().get();
        main.findViewById(R.id.iv_mirror_screen).performClick();
        ShadowActivity.IntentForResult prompt;
        // Skips activities started for other request codes; prompt ends up null if none used 100.
        do {
            prompt = shadowOf(main).getNextStartedActivityForResult();
        } while (prompt != null && prompt.requestCode != 100);
        assertNotNull("capture prompt not opened", prompt);
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, captureGrant());

        Intent start;
        // Same drain for services; an intent without a component is skipped before its class name
        // is read.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && (start.getComponent() == null
                || !AndroidMirrorScreenCaptureService.class.getName().equals(start.getComponent().getClassName())));
        assertNotNull("mirror service not started", start);
        ServiceController<AndroidMirrorScreenCaptureService> service =
                Robolectric.buildService(AndroidMirrorScreenCaptureService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        assertTrue(tv.log().toString(), tv.waitFor("mirror video " + width + "x" + height, 5000));
        assertTrue(MirrorManager.getInstance().isRunning());

        main.findViewById(R.id.tv_finish_screen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // isStoppedBySelf only shows that stopSelf was called, so destroy is then run by hand.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MirrorManager.getInstance().isRunning());
        // Exactly one true and one false, so a missing or repeated notification fails here.
        assertEquals("[true, false]", states.toString());
        assertTrue(tv.log().toString(), tv.waitFor("mirror video closed", 5000));
    }
}
