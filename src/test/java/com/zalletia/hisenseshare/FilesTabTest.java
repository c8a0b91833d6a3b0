/*
 * Drives the main screen's Files tab under Robolectric with native graphics, against files that
 * MediaRig writes into storage, and checks each list's adapter, its rows and what a tap starts.
 * setUp resets the MediaFileScanner singleton and builds a fresh MediaRig for each test. open()
 * then builds HisenseClientActivity, clicks the Files key and a category button, and polls until
 * the list's adapter has items. The row helpers measure and lay out the RecyclerView before asking
 * it for view holders, tap() clicks a row and lets the rig run, and started() and opened() check
 * the next started intent and the rig's log. tearDown walks the activity down before closing the
 * rig.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.util.MediaFileScanner;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import app.media.adapter.AlbumAdapter;
import app.media.adapter.AudioAdapter;
import app.media.adapter.DocumentAdapter;
import app.media.adapter.FolderAdapter;
import app.media.adapter.PhotoAdapter;
import app.media.adapter.VideoAdapter;
import app.storage.model.DocumentFolder;
import app.storage.model.FileItem;

/**
 * The Files tab of the main screen: each button lists the files put in storage, a tap opens the
 * item on the TV stand-in and starts its control screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTabTest {
    /**
     * Built anew for each test; writing files, polling, timed running and counting log lines all
     * go through it, and it is closed in tearDown.
     */
    private MediaRig rig;
    /**
     * Set only by open(); the scan test never calls it and leaves it null, which is why tearDown
     * checks it before destroying.
     */
    private ActivityController<HisenseClientActivity> controller;
    /**
     * The activity held by controller; list, row and started lookups all read it, so they only
     * work after open().
     */
    private HisenseClientActivity screen;

    @Before
    public void setUp() throws Exception {
        // The scanner singleton keeps the storage root of the test that built it; each test has its own.
        Field scanner = MediaFileScanner.class.getDeclaredField("instance");
        // getDeclaredField can return a non-public field, and setAccessible lets set() write it.
        scanner.setAccessible(true);
        // The receiver is null because the field is static; once it is nulled, the next
        // getInstance builds a new scanner.
        scanner.set(null, null);
        rig = new MediaRig();
        // commit() writes synchronously, so the value is in place before any activity in the test
        // reads the settings file.
        rig.app.getSharedPreferences("settings", 0).edit().putString("update_server", "http://127.0.0.1:9").commit();
        // The grant is recorded on the application's shadow, so permission checks against the app
        // context find both storage permissions granted.
        shadowOf(rig.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The lifecycle runs down in order, so the activity's pause, stop and destroy handlers
            // run before the rig is closed under it.
            controller.pause().stop().destroy();
        }
        // Closed last and in every test, including the one that never opens the screen.
        rig.close();
    }

    @Test
    public void photosListTheAlbumsThenAnAlbumsPhotosNewestFirst() throws Exception {
        // a and b share the Camera album and c sits alone in Trip, so two albums are expected.
        File a = rig.file("DCIM/Camera", "a.jpg", jpeg());
        File b = rig.file("DCIM/Camera", "b.jpg", jpeg());
        File c = rig.file("Pictures/Trip", "c.png", jpeg());
        // b is made one minute newer than a, so newest-first puts b before a.
        b.setLastModified(a.lastModified() + 60000);
        AlbumAdapter albums = (AlbumAdapter) open(R.id.iv_images, R.id.file_list);
        assertEquals(2, albums.getItemCount());
        // The album order is not fixed by the test, so Camera's index is found first; if Camera is
        // at 0, Trip must be at 1, and the other way round.
        int camera = albums.getItem(0).getName().equals("Camera") ? 0 : 1;
        assertEquals("Trip", albums.getItem(1 - camera).getName());
        // Camera holds a and b, hence the two-file subtitle on its row.
        assertEquals("2 files", text(R.id.file_list, camera, R.id.media_subtitle));

        tap(R.id.file_list, camera);
        // Tapping an album switches to the grid; list() lays the grid out again, so its adapter
        // and rows are current.
        PhotoAdapter photos = (PhotoAdapter) list(R.id.gridview).getAdapter();
        assertEquals(Arrays.asList(b, a), files(photos.getItems()));
        // Position 1 is a, because b is newer and comes first.
        tap(R.id.gridview, 1);
        assertEquals(a, rig.app.getFile());
        // selectedFiles holds the whole album in display order, not only the tapped photo.
        assertEquals(Arrays.asList(b, a), HisenseClientActivity.selectedFiles);
        assertTrue(started(ImageControl.class).getBooleanExtra("hasmedia", false));
    }

    @Test
    public void musicIsGroupedByIndexLetterOfLatinAndChineseNames() throws Exception {
        for (String name : new String[] {"Zebra.mp3", "中国.mp3", "爱.mp3", "apple.mp3", "1up.mp3"}) {
            rig.file("Music", name, new byte[100]);
        }
        AudioAdapter songs = (AudioAdapter) open(R.id.iv_music, R.id.file_list);
        List<String> names = new ArrayList<String>();
        List<String> letters = new ArrayList<String>();
        for (int i = 0; i < songs.getItemCount(); i++) {
            names.add(songs.getItem(i).getName());
            letters.add(songs.getItem(i).getIndexLetter());
        }
        // Expected grouping: the A group (apple, 爱), then the Z group (Zebra, 中国), then '#' for
        // the name that starts with a digit; within a letter the Latin name comes before the
        // Chinese one.
        assertEquals(Arrays.asList("apple", "爱", "Zebra", "中国", "1up"), names);
        assertEquals(Arrays.asList("A", "A", "Z", "Z", "#"), letters);
        songs.getItem(0).setSize(7);
        assertEquals(7, songs.getItem(0).getSize());
        // Row 2 (Zebra) opens the Z group, so its letter header shows; row 3 (中国) continues the
        // group, so its header is gone.
        assertEquals(View.VISIBLE, row(R.id.file_list, 2).findViewById(R.id.media_letter).getVisibility());
        assertEquals(View.GONE, row(R.id.file_list, 3).findViewById(R.id.media_letter).getVisibility());

        // Row 3 is 中国, and its position is expected back as the musicPosition extra.
        tap(R.id.file_list, 3);
        Intent player = started(RemotePlayerBackward.class);
        assertTrue(player.getBooleanExtra("hasmedia", false));
        assertEquals(3, player.getIntExtra("musicPosition", -1));
        assertEquals(songs.getItem(3).getFile(), rig.app.getFile());
        // Waits on the rig's log for an open command that carries the file's path and its MIME
        // type.
        assertTrue(opened(songs.getItem(3).getFile().getAbsolutePath() + " audio/mpeg"));
    }

    @Test
    public void videosShowTheirDurationAndATapPlaysOnTheTv() throws Exception {
        // a goes in Movies and b in DCIM/Camera; only b is given a duration in its metadata.
        File a = rig.file("Movies", "a.mp4", new byte[100]);
        File b = rig.file("DCIM/Camera", "b.mp4", new byte[200]);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, shown on b's row as 1:02:05.
        ShadowMediaMetadataRetriever.addMetadata(b.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        VideoAdapter videos = (VideoAdapter) open(R.id.iv_video, R.id.gridview);
        assertEquals(Arrays.asList(a, b), files(videos.getItems()));
        assertEquals("1:02:05", text(R.id.gridview, 1, R.id.media_subtitle));

        tap(R.id.gridview, 1);
        Intent player = started(VideoPlayerActivity.class);
        assertTrue(player.getBooleanExtra("hasmedia", false));
        // The video player gets the file's absolute path in the filepath extra.
        assertEquals(b.getAbsolutePath(), player.getStringExtra("filepath"));
        assertTrue(opened(b.getAbsolutePath() + " video/mp4"));
    }

    @Test
    public void documentsAreGroupedByTypeIntoFolders() throws Exception {
        // q and r are both PDFs, r with an upper-case extension in another folder, so the pdf
        // folder counts 2; s.doc and t.docx land in separate folders.
        File q = rig.file("Documents", "q.pdf", new byte[10]);
        File r = rig.file("Download", "r.PDF", new byte[20]);
        rig.file("Documents", "s.doc", new byte[30]);
        rig.file("Documents", "t.docx", new byte[40]);
        FolderAdapter folders = (FolderAdapter) open(R.id.iv_document, R.id.file_list);
        List<String> types = new ArrayList<String>();
        for (DocumentFolder folder : folders.getItems()) {
            types.add(folder.getExtension() + folder.getCount());
        }
        // Folders come in extension order doc, docx, pdf, so position 2 is the pdf folder tapped
        // below.
        assertEquals(Arrays.asList("doc1", "docx1", "pdf2"), types);

        tap(R.id.file_list, 2);
        DocumentAdapter documents = (DocumentAdapter) list(R.id.file_list).getAdapter();
        assertEquals(Arrays.asList(q, r), files(documents.getItems()));
        // The files were written during the test, so the first row's date subtitle reads Today.
        assertEquals("Today", text(R.id.file_list, 0, R.id.media_subtitle));
        // Position 1 is r, per the order asserted just above.
        tap(R.id.file_list, 1);
        // Called only for its class check: a document opens RemoteMainActivity rather than a
        // player.
        started(RemoteMainActivity.class);
        assertTrue(opened(r.getAbsolutePath() + " application/pdf"));
    }

    @Test
    public void aScanStartedAgainListsEachFileOnce() throws Exception {
        // 200 files spread over 20 subfolders, 10 in each, so a file listed twice would push the
        // count above 200.
        for (int i = 0; i < 200; i++) {
            rig.file("Music/" + (i % 20), i + ".mp3", new byte[1]);
        }
        // Each Files button starts a scan, so a second one often comes while the first still runs.
        MediaFileScanner scanner = MediaFileScanner.getInstance(rig.app);
        // Both scans go to the same instance back to back, with empty completion callbacks.
        scanner.startScan(() -> { });
        scanner.startScan(() -> { });
        // Waits up to 10 s for the scanner to report that it is idle.
        assertTrue(rig.until(() -> !scanner.isScanning(), 10000));
        // The 300 ms run lets any posted work finish before the count is read.
        rig.run(300);
        assertEquals(200, scanner.getAudioFiles().size());
    }

    /** Starts the main screen, goes to the Files tab, taps a button and waits for its list. */
    private RecyclerView.Adapter open(int button, int listId) {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(HisenseClientActivity.class).setup();
        screen = controller.get();
        // Drains the intents the main screen starts on launch, so that started() later sees only
        // the one a tap caused.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        screen.findViewById(R.id.layout_key_files).performClick();
        screen.findViewById(button).performClick();
        final RecyclerView list = list(listId);
        // Polls for up to 10 s until the scan has filled the adapter; a list that stays empty
        // fails the test here.
        assertTrue(rig.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
        return list.getAdapter();
    }

    private RecyclerView list(int id) {
        // The list is measured and laid out at 1080x4000 px on every lookup, so rows bound after a
        // data change exist as view holders.
        RecyclerView list = (RecyclerView) screen.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private View row(int listId, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would end in a NullPointerException.
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int listId, int position, int viewId) {
        return ((TextView) row(listId, position).findViewById(viewId)).getText().toString();
    }

    private void tap(int listId, int position) {
        row(listId, position).performClick();
        // The 100 ms run lets the work the click posted take place before the caller checks
        // anything.
        rig.run(100);
    }

    private Intent started(Class<?> activity) {
        // Takes the next recorded start, so successive calls use up the intents in order; if
        // nothing was started, this fails with a NullPointerException.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Whether the TV stand-in was told to open the file and fetched it from the phone. */
    private boolean opened(String pathAndType) {
        // Allows 5 s for the open command to appear in the rig's log.
        return rig.until(() -> rig.count("open " + pathAndType) > 0, 5000);
    }

    private static List<File> files(List<? extends FileItem> items) {
        List<File> files = new ArrayList<File>();
        for (FileItem item : items) {
            files.add(item.getFile());
        }
        return files;
    }

    /**
     * A 40x30 ARGB bitmap compressed as a quality-90 JPEG, so the files decode as real images.
     */
    static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
