/*
 * Drives the day-plan page opened from PlanActivity's schedule button. A weekly schedule is saved
 * with one course today and another tomorrow. The opened DayActivity shows today's course and
 * stores it as the first block of today's plan. Stepping to the next day swaps in tomorrow's
 * course, stores it and shows the dated weekday header. With no TickTick token saved, the refresh
 * button toasts a sync failure and the shown day stays.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Intent;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** J12: 「看计划」 opened from 「计划与作息」 — each day shown is synced with its courses; 「↻ 刷新」. */
@RunWith(RobolectricTestRunner.class)
public class DayActivityTest {
    final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    @Test public void browsingDaysSyncsTheirCoursesAndRefreshReportsTickTick() {
        Calendar c = Calendar.getInstance();
        // Turns Calendar's Sunday=1..Saturday=7 into the schedule's Monday=1..Sunday=7: Sunday (1)
        // gives (1+5)%7+1 = 7, and Monday (2) gives (2+5)%7+1 = 1. The second course line then
        // uses dow % 7 + 1, which is tomorrow and wraps 7 to 1.
        int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        c.add(Calendar.DAY_OF_YEAR, 1);
        String tomorrow = String.format(Locale.US, "%tF", c);
        prefs.setSchedule("07:00", "23:00", "21:00-22:30", dow + " 08:00-09:40 高数\n" + (dow % 7 + 1) + " 10:00-11:00 英语");

        PlanActivity p = Robolectric.buildActivity(PlanActivity.class).setup().get();
        TestUi.click(p, "时间安排");
        Intent i = Shadows.shadowOf(p).getNextStartedActivity();
        DayActivity a = Robolectric.buildActivity(DayActivity.class, i).setup().get();
        assertTrue(TestUi.hasText(a, "高数"));
        assertEquals("高数", Plan.fromJson(prefs.planJson(Plan.today())).blocks.get(0).title);

        TestUi.click(a, "后一天 ›");
        assertTrue(TestUi.hasText(a, "英语"));
        assertFalse(TestUi.hasText(a, "高数"));
        assertEquals("英语", Plan.fromJson(prefs.planJson(tomorrow)).blocks.get(0).title);
        assertTrue(TestUi.hasText(a, tomorrow + "　" + ScheduleActivityTest.DAY[dow % 7 + 1] + " · 明天"));

        TestUi.click(a, "↻ 刷新");
        assertEquals("同步失败：还没填 TickTick Token", ShadowToast.getTextOfLatestToast());
        assertTrue(TestUi.hasText(a, "英语"));
    }
}
