package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.util.MediaFileScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProFileActivityTest {
    private MediaRig rig;
    private TvStandIn tv;
    private File pdf, notes;

    @Before
    public void setUp() throws Exception {
        // the scanner is a singleton: this test's storage is a new folder
        ReflectionHelpers.setStaticField(MediaFileScanner.class, "instance", null);
        rig = new MediaRig();
        tv = rig.tv;
        pdf = rig.file("Documents", "report.pdf", new byte[3000]);
        rig.file("Music", "song.mp3", new byte[2000]);
        rig.file("Movies", "clip.mp4", new byte[4000]);
        rig.file("DCIM/Camera", "a.jpg", new byte[700]);
        // b.jpg is dated a minute ahead, so it is the newest photo and the photo test expects
        // a.jpg second in the album.
        rig.file("DCIM/Camera", "b.jpg", new byte[800]).setLastModified(System.currentTimeMillis() + 60000);
        rig.file("Pictures/Trip", "c.jpg", new byte[900]);
        // An empty folder name puts the file directly in the storage root, next to the folders.
        notes = rig.file("", "notes.txt", new byte[500]);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void directoryTabBrowsesFoldersAndATapOpensTheFileOnTheTv() throws Exception {
        ProFileActivity screen = open();
        ListView list = screen.findViewById(R.id.lv_file_list);
        screen.findViewById(R.id.tv_file_directory).performClick();
        idle();
        // The first level of the directory tab lists the storage roots; position 0 is internal
        // storage, which internalStorage relies on.
        assertEquals(Arrays.asList("Internal storage", "external-files"), names(list)); // the storage roots
        tap(list, 0);
        // Inside a root the Back row comes first, then the entries in name order.
        assertEquals(Arrays.asList("Back", "DCIM", "Documents", "Movies", "Music", "Pictures", "notes.txt"), names(list));

        tap(list, names(list).indexOf("Documents"));
        assertEquals(Arrays.asList("Back", "report.pdf"), names(list));
        tap(list, 1);
        // Tapping report.pdf sends an open with its path, MIME type and size of 3000 bytes, and
        // the screen finishes.
        assertTrue(rig.until(() -> rig.count("open " + pdf.getPath() + " application/pdf 3000") > 0, 5000));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anImageTappedInAFolderOpensOnTheTvAmongThatFolderImages() throws Exception {
        ProFileActivity screen = open();
        ListView list = internalStorage(screen);
        tap(list, names(list).indexOf("DCIM"));
        tap(list, names(list).indexOf("Camera"));
        assertEquals(Arrays.asList("Back", "a.jpg", "b.jpg"), names(list));
        // Position 2 is b.jpg; without the Back row it is image 1 of the folder's two, which is
        // what the TV reports as selected 1 of 2.
        tap(list, 2);
        assertTrue(tv.waitFor("OpenImages done " + new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
                + " selected 1 of 2", 5000));
    }

    @Test
    public void mediaTabsListWhatTheScanFoundAndAPhotoOpensOnTheTvWithItsAlbum() throws Exception {
        ProFileActivity screen = open();
        ListView list = screen.findViewById(R.id.lv_file_list);
        GridView grid = screen.findViewById(R.id.gv_file_grid);
        screen.findViewById(R.id.tv_file_photo).performClick();
        // The photo grid shows albums: Camera and Trip. A count of two means the scan has
        // finished, so the other tabs can be checked after a plain idle.
        assertTrue(rig.until(() -> grid.getAdapter().getCount() == 2, 5000)); // the scan is done: two albums
        screen.findViewById(R.id.tv_file_music).performClick();
        idle();
        assertEquals(Arrays.asList("song.mp3"), names(list));
        screen.findViewById(R.id.tv_file_video).performClick();
        idle();
        assertEquals(Arrays.asList("clip.mp4"), names(list));
        screen.findViewById(R.id.tv_file_document).performClick();
        idle();
        assertEquals(Arrays.asList("report.pdf"), names(list));

        screen.findViewById(R.id.tv_file_photo).performClick();
        idle();
        // Album order is not fixed, so the Camera album is found by name.
        int camera = ((File) grid.getAdapter().getItem(0)).getName().equals("Camera") ? 0 : 1;
        tap(grid, camera);
        // Inside an album the grid shows that album's photos, here a.jpg and b.jpg.
        assertEquals(2, grid.getAdapter().getCount());
        File second = (File) grid.getAdapter().getItem(1);
        assertEquals("a.jpg", second.getName()); // newest first
        tap(grid, 1);
        assertTrue(tv.waitFor("OpenImages done " + second.getParent() + " selected 1 of 2", 5000));
        // After the album message the TV opens the tapped photo itself, with its MIME type and
        // size of 700 bytes.
        assertTrue(tv.waitFor("open " + second.getPath() + " image/jpeg 700", 5000));
    }

    @Test
    public void toolsTabShowsTheTvAppsAndATapStartsOne() throws Exception {
        ProFileActivity screen = open();
        GridView tools = screen.findViewById(R.id.gv_tools_grid);
        // the grid's list changes only on the UI thread, which is held here while the reply is read
        assertTrue(tv.waitFor("GETAPPINFOSEVNET", 5000));
        // For four seconds the count is checked without running the main looper and must stay 0
        // throughout.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; SystemClock.sleep(20)) {
            assertEquals(0, tools.getAdapter().getCount());
        }
        // rig.until runs the main looper, so the reply now reaches the grid: three apps.
        assertTrue(rig.until(() -> tools.getAdapter().getCount() == 3, 5000));
        TextView name = tools.getAdapter().getView(1, null, tools).findViewById(R.id.tv_tools_grid_item);
        assertEquals("com.example.tv.videos", name.getText().toString());
        tap(tools, 1);
        assertTrue(rig.until(() -> rig.count("STARTAPPEVNET Videos started") > 0, 3000));
    }

    @Test
    public void aRecycledRowShowsTheIconOfItsOwnFile() throws Exception {
        // A new folder whose only file is e.jpg, so its row is the one waiting for a thumbnail.
        rig.file("Pictures/New", "e.jpg", new byte[600]);
        ProFileActivity screen = open();
        ListView list = internalStorage(screen);
        tap(list, names(list).indexOf("Pictures"));
        tap(list, names(list).indexOf("New"));
        // a photo's row taken for the back row before the photo's thumbnail came
        View row = list.getAdapter().getView(1, null, list);
        // Position 0 is the Back row, built into the row that was just made for e.jpg.
        list.getAdapter().getView(0, row, list);
        ImageView icon = row.findViewById(R.id.icon);
        // A second later the thumbnail still loading for e.jpg must not have replaced the back
        // icon.
        rig.run(1000);
        assertEquals(R.drawable.icon_button_back_normal, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // a row showing the thumbnail, taken for a text file
        list.getAdapter().getView(1, row, list);
        // The thumbnail has arrived once the icon is no longer the unknownfile placeholder.
        assertTrue(rig.until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.unknownfile, 5000));
        list = internalStorage(screen);
        list.getAdapter().getView(names(list).indexOf("notes.txt"), row, list);
        // Reused for notes.txt, the row shows the txt icon at once, not the earlier thumbnail.
        assertEquals(R.drawable.txt, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressSavesTheFileOnTheTvAndShowsTheCopyProgressUntilDone() throws Exception {
        CopyFileActivity progress = save(notes, false);
        assertTrue(rig.until(progress::isFinishing, 8000));
        // Exactly one save reaches the TV, with the path, MIME type and size of 500 bytes.
        assertEquals(1, rig.count("save " + notes.getPath() + " text/plain 500"));
        assertEquals("100%", ((TextView) progress.findViewById(R.id.textpro)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("notes.txt" + progress.getString(R.string.save_file)));
    }

    @Test
    public void aSaveTheTvCannotReadEndsWithAnError() throws Exception {
        // The file is deleted after the copy screen is built, so the TV cannot read it and the
        // toast reads save_file, the name, then error.
        CopyFileActivity progress = save(notes, true);
        assertTrue(rig.until(progress::isFinishing, 8000));
        assertEquals(progress.getString(R.string.save_file) + "notes.txt" + progress.getString(R.string.error),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Long-press on the file in the directory tab and confirm: the copy screen the long-press started, with
     * the file gone (when asked) before the TV reads it.
     */
    private CopyFileActivity save(File file, boolean gone) throws Exception {
        ProFileActivity screen = open();
        GridView tools = screen.findViewById(R.id.gv_tools_grid);
        assertTrue(rig.until(() -> tools.getAdapter().getCount() == 3, 5000)); // the app list is read first
        ListView list = internalStorage(screen);
        int position = names(list).indexOf(file.getName());
        // The listener is called directly with no row view; the position also serves as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The next started activity must be the copy screen, carrying the file's path as saveFile.
        Intent copy = shadowOf(screen).getNextStartedActivity();
        assertEquals(file.getPath(), copy.getStringExtra("saveFile"));
        CopyFileActivity progress = Robolectric.buildActivity(CopyFileActivity.class, copy).setup().get();
        // When gone is true, the deletion itself must succeed or the test fails here.
        assertTrue(!gone || file.delete());
        return progress;
    }

    /** The directory tab, in the internal storage. */
    private static ListView internalStorage(ProFileActivity screen) {
        screen.findViewById(R.id.tv_file_directory).performClick();
        idle();
        ListView list = screen.findViewById(R.id.lv_file_list);
        tap(list, 0);
        return list;
    }

    /** As the TV screen's btn_file / btn_app_pro start it. */
    private ProFileActivity open() {
        // An intent with only the component and no extras.
        return Robolectric.buildActivity(ProFileActivity.class, new Intent(rig.app, ProFileActivity.class)).setup().get();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view builds each row from scratch, so no recycled row
            // leaks into the names.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static void tap(AdapterView<?> view, int position) {
        // The position doubles as the id; idling afterwards runs the work the click posted.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
