/*
 * Tests the 今天 timeline in MainActivity against a plan stored in Prefs, then reads that plan back
 * from Prefs, so each check covers what was saved as well as what is shown. The first test seeds
 * three blocks, fills the one gap through the 「排进这段空档」 dialog, then deletes a hand-added block by
 * long press. The second checks that Timeline.blocksFor clips a TickTick task that began
 * yesterday. The third presses 「打开 TickTick」 first with no launcher entry for it and then with one
 * registered in the shadow package manager.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** J5: on the 今天 timeline, fill a gap through 「排进这段空档」, long-press delete a hand-added block, 「打开 TickTick」. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * Builds a block with every field set; the row text the tests look for is the title, a
     * full-width space, then the note.
     */
    private static Plan.Block block(String s, String e, String title, String kind, String note) {
        Plan.Block b = new Plan.Block(); b.start = s; b.end = e; b.title = title; b.kind = kind; b.note = note; return b;
    }
    /**
     * Renders today's stored blocks as "start title;" in stored order, so one string comparison
     * checks order, start times and titles together.
     */
    private static String titles(Prefs p) {
        StringBuilder sb = new StringBuilder();
        for (Plan.Block b : Plan.fromJson(p.planJson(Plan.today())).blocks) sb.append(b.start).append(' ').append(b.title).append(';');
        return sb.toString();
    }
    /** The timeline row holding this text, as the finger's long press reaches it. */
    private static View row(MainActivity a, String text) {
        View v = TestUi.find(a.getWindow().getDecorView(), text);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    @Test public void fillAGapThenDeleteAHandAddedBlock() {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        // Blocks 00:00–00:30, 23:00–23:30 and 23:30–24:00 leave exactly one gap, 00:30–23:00,
        // which is the range the later toast reports.
        Plan plan = new Plan(); plan.date = Plan.today();
        plan.blocks.add(block("00:00", "00:30", "晨读", "task", "手加"));
        plan.blocks.add(block("23:00", "23:30", "复盘", "task", ""));
        plan.blocks.add(block("23:30", "24:00", "高数", "fixed", "课表"));
        // The plan is stored before the activity is built, so the timeline reads it during setup.
        p.setPlanJson(plan.date, plan.toJson().toString());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestUi.click(a, "排一件事 ›");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("排进这段空档", Shadows.shadowOf(d).getTitle().toString());
        ((EditText) ((ViewGroup) Shadows.shadowOf(d).getView()).getChildAt(1)).setText("看书");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The new block fills the whole gap and is stored between 晨读 and 复盘 in time order.
        assertEquals("00:00 晨读;00:30 看书;23:00 复盘;23:30 高数;", titles(p));
        assertEquals("已排进 00:30–23:00", ShadowToast.getTextOfLatestToast());
        assertTrue(TestUi.hasText(a, "看书　空格排入"));

        assertFalse(row(a, "高数　课表").isLongClickable());     // 课表块不给删
        row(a, "晨读　手加").performLongClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("从时间表里删掉这一块？", Shadows.shadowOf(d).getTitle().toString());
        // Confirming removes only the hand-added block; the others keep their times.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("00:30 看书;23:00 复盘;23:30 高数;", titles(p));
        assertFalse(TestUi.hasText(a, "晨读　手加"));
    }

    /** A TickTick task begun yesterday and due today runs from today's midnight to its due time. */
    @Test public void tickTickTaskBegunYesterday() {
        Context c = RuntimeEnvironment.getApplication();
        TaskStore store = new TaskStore(c);
        Task t = new Task();
        // Starts at 22:00 yesterday and is due at 10:00 today, so the expected block is clipped to
        // begin at today's 00:00.
        t.id = "t1"; t.title = "写论文"; t.fromTickTick = true; t.start = TaskStore.at(-1, 22, 0); t.due = TaskStore.at(0, 10, 0);
        store.add(t);
        // The store holds only this task, so the first block is the one built from it.
        Plan.Block b = Timeline.blocksFor(new Prefs(c), store, Plan.today()).get(0);
        assertEquals("00:00–10:00", b.start + "–" + b.end);
    }

    @Test public void openTickTickLaunchesItOrSaysItIsMissing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUi.click(a, "打开 TickTick");
        // With no launchable TickTick, the page shows a toast and starts nothing.
        assertEquals("没找到 TickTick", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());

        ComponentName tt = new ComponentName("com.ticktick.task", "com.ticktick.task.Main");
        ShadowPackageManager pm = Shadows.shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(tt);
        // A MAIN/LAUNCHER filter on the component lets the package manager resolve a launch intent
        // for the package.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(tt, f);
        TestUi.click(a, "打开 TickTick");
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(tt, i.getComponent());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
