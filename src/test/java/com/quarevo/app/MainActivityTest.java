package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** J4 the 今天 page and J7 its launch extras. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    /**
     * Pops the next recorded service start and renders it as the class name, plus a space and the
     * action when there is one. It returns null once the queue is empty, which is what ends the
     * draining loop.
     */
    private static String started(ShadowApplication sa) {
        Intent i = sa.getNextStartedService();
        return i == null ? null : i.getComponent().getClassName() + (i.getAction() == null ? "" : " " + i.getAction());
    }

    /**
     * Saves a plan for the given date holding exactly one block with the given span, title and
     * kind, serialised through Plan.toJson.
     */
    private static void plan(Prefs p, String date, String s, String e, String title, String kind) {
        Plan plan = new Plan(); plan.date = date;
        Plan.Block b = new Plan.Block(); b.start = s; b.end = e; b.title = title; b.kind = kind;
        plan.blocks.add(b);
        p.setPlanJson(date, plan.toJson().toString());
    }
    /**
     * Each call builds a new MainActivity through Robolectric's full setup, so the later steps of
     * a test render from the Prefs they just changed.
     */
    private static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test public void todayPageStartsServicesAndShowsTheDay() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(app);
        p.setApiOn(true); p.setCloudOn(true); p.setEnabled(true);
        // DAY_OF_WEEK - 1 gives Sunday 0 through Saturday 6. Sunday is then mapped to 7, so the
        // course line uses the schedule's Monday=1..Sunday=7 numbering.
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        p.setSchedule("00:00", "24:00", "", (dow == 0 ? 7 : dow) + " 00:00-24:00 高数");
        plan(p, Plan.today(), "00:00", "24:00", "高数", "fixed");
        Todos.add(app, "交报告", "");

        MainActivity a = open();
        ShadowApplication sa = Shadows.shadowOf(app);
        List<String> svc = new ArrayList<>();
        for (String s; (s = started(sa)) != null; ) svc.add(s);
        assertTrue(svc.toString(), svc.contains(ApiService.class.getName()) && svc.contains(CloudService.class.getName())
                && svc.contains(GuardService.class.getName()));
        assertEquals(1, Shadows.shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        assertTrue(TestUi.hasText(a, "现在正在做"));
        assertTrue(TestUi.hasText(a, "高数"));
        assertTrue(TestUi.hasText(a, "今天 1 节课 · 下一节 00:00 高数"));
        assertTrue(TestUi.hasText(a, "待办 1 条"));
        assertTrue(TestUi.hasText(a, "课"));             // 时间表里这一块标着「课」

        TestUi.click(a, "课表 ›");
        assertEquals(ScheduleActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        TestUi.click(a, "待办 ›");
        assertEquals(TodoActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The hero card's other states: next up (the course strip then names no course twice), all done, past 下线 (tomorrow's first). */
    @Test public void heroCardFollowsTheDay() {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // The course runs 24:00–24:30, at the very end of the day, so at any test time it is still
        // ahead and the card shows the next-up state.
        p.setSchedule("00:00", "24:00", "", (dow == 0 ? 7 : dow) + " 24:00-24:30 英语");
        plan(p, Plan.today(), "24:00", "24:30", "英语", "fixed");
        MainActivity a = open();
        assertTrue(TestUi.hasText(a, "接下来：英语"));
        assertTrue(TestUi.hasText(a, "今天 1 节课"));

        p.setSchedule("00:00", "24:00", "", "");
        // With an empty schedule, a zero-length block at 00:00 leaves nothing current or ahead,
        // which is the all-done state.
        plan(p, Plan.today(), "00:00", "00:00", "早操", "task");
        assertTrue(TestUi.hasText(open(), "已完成！辛苦啦～"));

        // Wake and screen-off both at 00:00 put every moment past screen-off. The card then turns
        // to tomorrow's first block, saved here under tomorrow's date.
        p.setSchedule("00:00", "00:00", "", "");
        Calendar t = Calendar.getInstance(); t.add(Calendar.DAY_OF_MONTH, 1);
        plan(p, new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(t.getTime()), "07:40", "08:00", "晨跑", "task");
        a = open();
        assertTrue(TestUi.hasText(a, "已经过下线时间"));
        assertTrue(TestUi.hasText(a, "明天 00:00 起床 · 第一件：晨跑（07:40–08:00）"));

        // Pins the clock to noon so the span from 06:00 wake to 01:00 screen-off reliably contains
        // the current time.
        zone.noon();
        p.setSchedule("06:00", "01:00", "", "");   // 下线 after midnight: noon is still the day
        plan(p, Plan.today(), "00:00", "24:00", "晚自习", "task");
        assertTrue(TestUi.hasText(open(), "现在正在做"));
    }

    @Test public void launchExtrasTakeEffect() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(app);
        p.setTodayOverride(Plan.today(), "08:00-09:00 体育");
        p.setTtOn(false);
        Intent in = new Intent(app, MainActivity.class)
                .putExtra("autostart", true).putExtra("test", true).putExtra("cloud", true).putExtra("cloudoff", true)
                .putExtra("plan", true).putExtra("sched", true)
                .putExtra("termstart", " 2025-09-01 ").putExtra("schedule", "1 08:00-09:40 高数;3 10:00-11:40 英语")
                .putExtra("tttoken", " tok-123456789 ");
        // 只走 onCreate：onResume 会拿新 token 去连 TickTick
        MainActivity a = Robolectric.buildActivity(MainActivity.class, in).create().get();

        // The services start in this order: guard, guard with ACTION_TEST, cloud, then cloud with
        // ACTION_STOP.
        ShadowApplication sa = Shadows.shadowOf(app);
        assertEquals(GuardService.class.getName(), started(sa));
        assertEquals(GuardService.class.getName() + " " + GuardService.ACTION_TEST, started(sa));
        assertEquals(CloudService.class.getName(), started(sa));
        assertEquals(CloudService.class.getName() + " " + CloudService.ACTION_STOP, started(sa));
        Set<String> pages = new HashSet<>();
        // Page starts are collected into a set because only which pages opened is checked, not
        // their order.
        for (Intent i; (i = Shadows.shadowOf(a).getNextStartedActivity()) != null; ) pages.add(i.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(SettingsActivity.class.getName(), ScheduleActivity.class.getName())), pages);

        // Values are stored trimmed, and the semicolon-separated schedule is stored one course per
        // line. Today's override is cleared, and the new token turns the TickTick switch back on
        // after it was set off.
        assertEquals("2025-09-01", p.termStart());
        assertEquals("1 08:00-09:40 高数\n3 10:00-11:40 英语", p.fixedSchedule());
        assertEquals("", p.todayOverride(Plan.today()));
        assertEquals("tok-123456789", p.ttToken());
        assertTrue(p.ttOn());
    }
}
