/*
 * Checks the plan page against values written straight into Prefs. Prefs shares the application
 * context with each activity that open builds, so every open reads the latest stored schedule and
 * plan. The first test derives its times from the current clock after the zone rule puts it near
 * noon. The second types into fields found by their labels and reads Prefs back after each save.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.EditText;
import java.util.Calendar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J11: 「计划与作息」 — free minutes left today, today's blocks, anchors saved with validation. */
@RunWith(RobolectricTestRunner.class)
public class PlanActivityTest {
    final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    static PlanActivity open() { return Robolectric.buildActivity(PlanActivity.class).setup().get(); }

    /** The input beside a label (起床 / 屏幕下线 / 自由时段 / 开学第一周的周一). */
    static EditText field(PlanActivity a, String label) {
        // The label's parent is the row, and the input is that row's second child.
        return (EditText) ((ViewGroup) TestUi.find(a.getWindow().getDecorView(), label).getParent()).getChildAt(1);
    }

    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    @Test public void showsFreeMinutesBeforeOfflineAndTodaysBlocks() {
        // a zone where it is now about noon, so the blocks below fit in today
        zone.noon();
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // With now at 720 (12:00), wake is 13:00, busy is 13:20 and offline is 14:00: the 60
        // minutes from wake to offline, minus the 20-minute block, leave the 40 asserted below.
        String wake = Periods.hhmm(now + 60), off = Periods.hhmm(now + 120), busy = Periods.hhmm(now + 80);
        prefs.setSchedule(wake, off, "21:00-22:30", "1 08:00-09:40 高数\n3 10:00-11:00 英语");
        prefs.setPlanJson(Plan.today(), "{\"summary\":\"早点开始\",\"blocks\":[{\"start\":\"" + wake
                + "\",\"end\":\"" + busy + "\",\"title\":\"背单词\"}]}");
        PlanActivity a = open();
        assertTrue(TestUi.hasText(a, wake + " 起床到 " + off + " 下线，还有 40 分钟 没被安排"));
        assertTrue(TestUi.hasText(a, wake + "–" + busy));
        assertTrue(TestUi.hasText(a, "背单词"));
        assertTrue(TestUi.hasText(a, "早点开始"));
        // The count matches the two lines of the fixed schedule.
        assertTrue(TestUi.hasText(a, "已填 2 节常规课"));

        prefs.setSchedule("06:00", "01:00", "", "");   // 下线 after midnight: the day runs on to 01:00
        prefs.setPlanJson(Plan.today(), "{}");
        // Offline earlier than wake is read as the next day, and the span starts at 现在 because
        // 06:00 has passed: at now 720 that is 25 × 60 − 720 = 780 minutes.
        assertTrue(TestUi.hasText(open(), "现在到 01:00 下线，还有 " + Timeline.durText(25 * 60 - now) + " 没被安排"));
    }

    @Test public void savesAnchorsAndABadOneKeepsAllAsTheyWere() {
        PlanActivity a = open();
        field(a, "起床").setText("6:30");
        field(a, "屏幕下线").setText("23:30");
        field(a, "自由时段").setText("21:00 - 22:00");
        field(a, "开学第一周的周一").setText("2026-09-07");
        TestUi.click(a, "保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // Times are stored as typed, without zero padding, while the spaces around the dash in the
        // free period are dropped.
        assertEquals("6:30", prefs.wakeTime());
        assertEquals("23:30", prefs.offlineTime());
        assertEquals("21:00-22:00", prefs.freeTime());
        assertEquals("2026-09-07", prefs.termStart());

        field(a, "屏幕下线").setText("23:45");
        field(a, "开学第一周的周一").setText("9月7日");
        TestUi.click(a, "保存");
        // One bad field rejects the whole save, so the valid 23:45 is not stored either.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("时间格式不对"));
        assertEquals("23:30", prefs.offlineTime());
        assertEquals("2026-09-07", prefs.termStart());
    }
}
