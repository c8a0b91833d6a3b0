/*
 * Builds each help screen directly with Robolectric, taps list rows by calling performItemClick
 * with a view from the adapter, and reads back the intent recorded by the screen's shadow. Reply
 * screens are then built from that recorded intent, so each one sees the data_number extra its
 * list sent, and the test checks which panel shows and which strings fill it.
 * assertClosedByDisconnect posts an EventMessage with code 1 on the default EventBus and expects
 * the screen to finish. The language test changes the static AppConstants.language, and the @After
 * method puts back zh.
 */
package com.zalletia.hisenseshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.event.EventMessage;

/**
 * The help screens, each started with the intent and extras its caller uses: the rows and panels
 * they pick, where each row leads, cache cleaning, the language switch, and the disconnect event.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();

    @After
    public void keepTheDefaultLanguage() {
        AppConstants.language = "zh";
    }

    @Test
    public void usageGuideTopicsOpenTheirAnswersAndTheDisconnectEventClosesIt() {
        OprationHelpActivity guide = Robolectric.buildActivity(OprationHelpActivity.class).setup().get();
        ListView list = (ListView) guide.findViewById(R.id.lv_question_list);
        // Seven topics: row 0 opens ConnectMethodActivity, and rows 1 to 6 carry data_number two
        // to seven.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(ConnectMethodActivity.class.getName(), tap(guide, list, 0).getComponent().getClassName());
        String[] numbers = {"two", "three", "four", "five", "six", "seven"};
        int[] panels = {R.id.ll_two, R.id.ll_three, R.id.ll_four, R.id.ll_five, R.id.ll_six, R.id.ll_seven};
        int[] titles = {R.string.pr_title_two, R.string.pr_title_three, R.string.pr_title_four,
                R.string.pr_title_five, R.string.pr_title_six, R.string.pr_title_seven};
        int[] answers = {R.string.tv_two, R.string.tv_three, R.string.tv_four, R.string.tv_five, R.string.tv_six, R.string.tv_seven};
        int[] texts = {R.id.tv_two, R.id.tv_three, R.id.tv_four, R.id.tv_five, R.id.tv_six, R.id.tv_seven};
        // Row i + 1 maps to index i of the parallel arrays; for example, row 1 sends "two" and
        // shows ll_two with pr_title_two and tv_two.
        for (int i = 0; i < 6; i++) {
            Intent intent = tap(guide, list, i + 1);
            assertEquals(numbers[i], intent.getStringExtra("data_number"));
            Activity reply = Robolectric.buildActivity(ProblemReplyActivity.class, intent).setup().get();
            assertEquals(View.VISIBLE, reply.findViewById(panels[i]).getVisibility());
            // The first panel stays hidden for each of these six topics.
            assertEquals(View.GONE, reply.findViewById(R.id.ll_frist).getVisibility());
            assertEquals(app.getString(titles[i]), text(reply, R.id.tv_title_connect));
            assertEquals(app.getString(answers[i]), text(reply, texts[i]));
        }
        assertClosedByDisconnect(guide);
    }

    @Test
    public void commonQuestionsOpenTheirRepliesAndTheDisconnectEventClosesIt() {
        CommonProblemActivity faq = Robolectric.buildActivity(CommonProblemActivity.class).setup().get();
        ListView list = (ListView) faq.findViewById(R.id.lv_question_list);
        assertEquals(3, list.getAdapter().getCount());
        String[] numbers = {"one", "two", "three"};
        int[] panels = {R.id.ll_frist, R.id.ll_two, R.id.ll_three};
        int[] titles = {R.string.re_title_one, R.string.re_title_two, R.string.re_title_three};
        for (int i = 0; i < 3; i++) {
            Intent intent = tap(faq, list, i);
            assertEquals(ReplyActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(numbers[i], intent.getStringExtra("data_number"));
            Activity reply = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
            assertEquals(View.VISIBLE, reply.findViewById(panels[i]).getVisibility());
            // (i + 1) % 3 picks another panel that must be hidden: for i = 2 it wraps to 0, which
            // is ll_frist.
            assertEquals(View.GONE, reply.findViewById(panels[(i + 1) % 3]).getVisibility());
            assertEquals(app.getString(titles[i]), text(reply, R.id.tv_title));
        }
        assertClosedByDisconnect(faq);
    }

    @Test
    public void cleanEmptiesTheCacheFoldersAboutShowsTheVersionAndEachDataPicksItsPanel() throws Exception {
        // Storage is marked mounted before the files are written under the external cache dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One file in the internal cache dir and one in a thumbs folder under the external cache,
        // 3000 bytes each.
        for (File dir : new File[] {app.getCacheDir(), new File(app.getExternalCacheDir(), "thumbs")}) {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "cached.jpg"))) {
                out.write(new byte[3000]);
            }
        }
        MoreHelpActivity clean = more("clean");
        assertEquals(View.VISIBLE, clean.findViewById(R.id.rl_clean).getVisibility());
        clean.findViewById(R.id.clean_ok).performClick();
        assertFalse(new File(app.getCacheDir(), "cached.jpg").exists());
        assertFalse(new File(app.getExternalCacheDir(), "thumbs/cached.jpg").exists());
        // After the clean, the schedule-finish panel shows.
        assertEquals(View.VISIBLE, clean.findViewById(R.id.rl_schedule_finish).getVisibility());
        // The screen finishes only after 500 ms of looper time has passed, not straight after the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(clean.isFinishing());

        MoreHelpActivity about = more("about");
        assertEquals(View.VISIBLE, about.findViewById(R.id.rl_about).getVisibility());
        assertEquals("Version: 1.0", text(about, R.id.tv_version_name));
        assertEquals(View.VISIBLE, more("update").findViewById(R.id.rl_update).getVisibility());
        MoreHelpActivity more = more("more");
        assertEquals(View.VISIBLE, more.findViewById(R.id.rl_help_more).getVisibility());
        // The "more" extra shows only its own panel; the about panel stays hidden.
        assertEquals(View.GONE, more.findViewById(R.id.rl_about).getVisibility());
        assertClosedByDisconnect(more);
    }

    @Test
    public void choosingEnglishSwitchesTheLanguageAndRestartsTheMainScreen() {
        Activity earlier = Robolectric.buildActivity(OprationHelpActivity.class).setup().get();
        // Put into the static AppConstants.activities list, so the switch has an earlier screen to
        // close.
        AppConstants.activities.add(earlier);
        SwtichLangugeActivity language = Robolectric.buildActivity(SwtichLangugeActivity.class).setup().get();
        ListView list = (ListView) language.findViewById(R.id.lv_language);
        assertEquals(app.getString(R.string.en), list.getAdapter().getItem(1));
        // Row 1 is English, as the assertion just above confirms.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("en", AppConstants.language);
        // The screen's own resources must carry the new locale, not only the static field.
        assertEquals("en", language.getResources().getConfiguration().locale.getLanguage());
        assertTrue(earlier.isFinishing());
        assertTrue(language.isFinishing());
        // The main screen is started again after the other screens are finished.
        assertEquals(HisenseClientActivity.class.getName(),
                shadowOf(language).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScreensNoCodeStartsCloseOnTheirButtons() {
        Activity frist = Robolectric.buildActivity(ProblemReplyFrist.class).setup().get();
        frist.findViewById(R.id.iv_reply_back).performClick();
        assertTrue(frist.isFinishing());
        Activity update = Robolectric.buildActivity(VersionUpdateActivity.class).setup().get();
        update.findViewById(R.id.update_no).performClick();
        assertTrue(update.isFinishing());
    }

    private MoreHelpActivity more(String data) {
        // The data extra picks which panel MoreHelpActivity shows.
        return Robolectric.buildActivity(MoreHelpActivity.class, new Intent(app, MoreHelpActivity.class).putExtra("data", data))
                .setup().get();
    }

    /** Taps a row and returns the intent the tap started. */
    private static Intent tap(Activity screen, ListView list, int position) {
        // getView with a null convertView builds a new row view, which is passed as the clicked
        // view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns null if the tap started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertClosedByDisconnect(Activity screen) {
        // Checked first, so that the finish can only come from the event.
        assertFalse(screen.isFinishing());
        EventBus.getDefault().post(new EventMessage(1));
        // Idling runs anything the event's handler posted before the finish is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
