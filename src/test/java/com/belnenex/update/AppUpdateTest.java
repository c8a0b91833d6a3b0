/*
 * Tests the update flow against an UpdateServer built with APK, a version code, a version name
 * derived from it and an app key. serve starts the server and commits its base URL under
 * update_server in the settings preferences. A newer version must lead from the main activity to
 * UpdateActivity and, on OK, to an installer intent whose file holds APK. The same version must
 * show nothing, and a key error must reach CheckCallback.onError. Under the fa locale the cached
 * APK of the installed version must be removed, and a removed silent install entry must be gone
 * from the preferences file on disk.
 */
package com.belnenex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.QueuedWork;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalletia.hisenseshare.HisenseClientActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /** The manifest's belnenex_app_key; the manifest's versionCode is 1. */
    private static final String APP_KEY = "0123456789abcdef0123456789abcdef";
    private static final byte[] APK = "PK\3\4 the newer app".getBytes();

    private final Context app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    private void serve(int versionCode, String appKey) throws Exception {
        // The version name is 2.0 followed by the code, e.g. 2.0.2 for code 2, which the update
        // screen must show.
        server = new UpdateServer(APK, versionCode, "2.0." + versionCode, appKey).notes("Faster mirroring").start();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("update_server", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static <T> T await(Callable<T> found) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s, idling the main looper before each check so posted
        // results land.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The first started activity of that class (or, without a component, that action) still queued. */
    private static Intent find(String name) {
        Intent intent;
        // Consumes the started-activity queue, so an intent skipped or returned here is gone for
        // later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Explicit intents match on class name, and implicit ones such as ACTION_VIEW match on
            // their action.
            if (name.equals(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void newerVersionShowsTheUpdateScreenWhoseOkDownloadsAndOpensTheInstaller() throws Exception {
        serve(2, APP_KEY);
        Robolectric.buildActivity(HisenseClientActivity.class).setup();
        Intent screenIntent = await(() -> find(UpdateActivity.class.getName()));
        assertNotNull("update screen not shown", screenIntent);

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, screenIntent).setup().get();
        String version = ((TextView) screen.findViewById(ViewIds.tv_update_version_info)).getText().toString();
        assertTrue(version, version.contains("2.0.2") && version.contains(String.valueOf(APK.length)));
        screen.findViewById(ViewIds.btn_update_ok).performClick();

        Intent install = await(() -> find(Intent.ACTION_VIEW));
        assertNotNull("installer not opened", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent's data path names the downloaded file, whose bytes must equal APK
        // exactly.
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        serve(1, APP_KEY);
        // A static field survives between tests in the same JVM; it is cleared so await waits for
        // this run's answer.
        HisenseClientActivity.updateAvailable = null;
        Robolectric.buildActivity(HisenseClientActivity.class).setup();
        // FALSE rather than null means the check finished and found nothing newer.
        assertEquals(Boolean.FALSE, await(() -> HisenseClientActivity.updateAvailable));
        assertNull(find(UpdateActivity.class.getName()));
    }

    @Test
    public void serverErrorCodeReachesTheCallbackAsUpdateException() throws Exception {
        serve(2, "ffffffffffffffffffffffffffffffff");
        // Either callback fills the holder, and await returns once it is non-null.
        final Object[] result = new Object[1];
        UpdateManager.getInstance().checkUpdate(app, new CheckCallback() {
            @Override
            public void onSuccess(ServerInfo serverInfo) {
                result[0] = serverInfo;
            }

            @Override
            public void onError(UpdateException e) {
                result[0] = e;
            }
        });
        Object got = await(() -> result[0]);
        assertTrue(String.valueOf(got), got instanceof UpdateException);
        assertTrue(((UpdateException) got).getErrorMessage(), ((UpdateException) got).getErrorMessage().contains("app_key not found"));
    }

    /** Persian digits are not ASCII digits: the cached APK of the installed version still goes at the next check. */
    @Test
    @Config(qualifiers = "fa")
    public void checkRemovesTheCachedApkOfTheInstalledVersionInAnyLanguage() throws Exception {
        serve(1, APP_KEY);
        // The path for APP_KEY and version code 1, the installed one; the file is created empty
        // since only its removal is checked.
        File cached = UpdateUtils.getApkFile(app, APP_KEY, 1);
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // No await here, so the file must already be gone when checkUpdate returns.
        UpdateManager.getInstance().checkUpdate(app, null);
        assertFalse(cached.getName(), cached.exists());
    }

    @Test
    public void removedSilentInstallPathStaysRemovedInThePreferencesFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("silent_install_paths", Collections.singleton("com.other:/sdcard/other.apk")).commit();
        UpdateUtils.removeSilentInstallPath(app, "com.other");
        // Blocks until pending apply writes reach disk, so the XML read next shows the removal.
        QueuedWork.waitToFinish();
        // The default preferences file is shared_prefs/<package>_preferences.xml in the data
        // directory.
        String xml = new String(Files.readAllBytes(new File(app.getDataDir(),
                "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()));
        assertFalse(xml, xml.contains("other.apk"));
    }
}
