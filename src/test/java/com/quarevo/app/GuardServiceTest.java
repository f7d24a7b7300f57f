package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** J23: the guard polls the foreground app, counts risk time and stops the user with an overlay + notification. */
@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {
    static final long M = 60000L;
    static final String GAME = "com.tencent.tmgp.sgame";
    final Context c = RuntimeEnvironment.getApplication();
    final Prefs p = new Prefs(c);
    final ShadowUsageStatsManager usm = Shadows.shadowOf((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE));
    final ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE));
    @Rule public final TestUi.Zone zone = new TestUi.Zone();
    ServiceController<GuardService> sc;

    @Before public void noon() { zone.noon(); }
    @After public void restore() { if (sc != null) sc.destroy(); }

    private static String hm(long t) { return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t)); }

    private String alertTitle() {
        Notification n = nm.getNotification(1002);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void countsRiskMinutesAndAlerts() throws Exception {
        p.setLevels(1, 30, 45);
        usm.addEvent(GAME, System.currentTimeMillis() - 10000, Event.ACTIVITY_RESUMED);
        sc = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(p.enabled());
        assertNull(alertTitle());
        assertTrue(p.streakStart() > 0);
        Thread.sleep(2100);                          // the looper's clock is not System's: let real time pass
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(p.todaySec() >= 2);
        p.setStreakStart(p.streakStart() - 60000);   // a minute on
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("提醒一下", alertTitle());
        View o = TestUi.window("再玩 5 分钟");
        assertNotNull(o);
        assertNotNull(TestUi.find(o, "王者荣耀 · 连续 1 分钟 · 今日累计 0 分钟"));

        TestUi.click(o, "再玩 5 分钟");
        assertNull(TestUi.window("再玩 5 分钟"));
        assertTrue(p.snoozeUntil() > System.currentTimeMillis() + 4 * M);

        sc.get().onStartCommand(new Intent(GuardService.ACTION_TEST), 0, 2);   // 演练 → L2
        assertEquals("注意时间", alertTitle());
        TestUi.click(TestUi.window("回桌面，休息"), "回桌面，休息");
        Intent home = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(TestUi.window("回桌面，休息"));
    }

    /** The launch extra `test` on a stopped guard shows the L2 drill, then the guard polls as a started one. */
    @Test public void testAlertStartsAStoppedGuard() {
        usm.addEvent(GAME, System.currentTimeMillis() - 1000, Event.ACTIVITY_RESUMED);
        sc = Robolectric.buildService(GuardService.class, new Intent(GuardService.ACTION_TEST)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("注意时间", alertTitle());
        assertTrue(p.enabled());
        assertTrue(p.streakStart() > 0);             // the polling loop saw the game
    }

    /** One poll with a streak already running; returns the alert title, null if none. */
    private View shown;   // the overlay of the last poll

    private String poll(int streakMin, int todayMin) {
        if (sc != null) sc.destroy();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        for (int l = 1; l <= 3; l++) p.setLastAlert(l, 0);
        long now = System.currentTimeMillis();
        p.setToday(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)), todayMin * 60);
        p.setStreakStart(now - streakMin * M);
        usm.addEvent(GAME, now - 1000, Event.ACTIVITY_RESUMED);
        sc = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        String t = alertTitle();
        shown = TestUi.window("再玩 5 分钟");
        if (shown != null) TestUi.click(shown, "再玩 5 分钟");
        p.setSnoozeUntil(0);
        return t;
    }

    /** Levels by streak or by 3× the threshold today (less done tasks), per-level cooldown. */
    @Test public void levels() {
        p.setLevels(15, 30, 45);
        assertNull(poll(14, 0));
        assertEquals("提醒一下", poll(15, 0));
        assertEquals("该停下了", poll(46, 0));       // the highest level hit
        assertEquals("提醒一下", poll(1, 45));       // today 45 ≥ 3 × 15
        p.setTtDoneToday(1);                         // a done task earns back 15 minutes
        assertNull(poll(1, 45));
        p.setTtDoneToday(0);
        assertEquals("提醒一下", poll(15, 0));
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        sc.destroy();
        sc = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertNull("L1 cools down 10 minutes", alertTitle());
    }

    /** Night halves the thresholds and lifts to L2; class time uses its own levels, its floor, its exempt apps; focus goes to L3. */
    @Test public void nightStrictFocus() {
        long now = System.currentTimeMillis();
        String around = hm(now - 60 * M) + "-" + hm(now + 60 * M);
        p.setNightRange(around);
        assertEquals("注意时间", poll(8, 0));        // 15 × 0.5 → 8, L1 lifted to L2
        p.setNightOn(false);
        assertNull(poll(8, 0));

        p.setStrictOn(true);
        p.setStrictManual(around);
        p.setStrictLevels(3, 5, 10);
        assertEquals("注意时间", poll(3, 0));        // strict L1, lifted to strictMin 2
        assertNotNull(TestUi.find(shown, "上课中 · 王者荣耀 · 连续 3 分钟 · 今日累计 0 分钟"));
        p.setStrictExempt(GAME);
        assertNull(poll(3, 0));
        assertEquals(0, p.todaySec());
        p.setStrictOn(false);

        p.setFocusUntil(now + 10 * M);
        assertEquals("该停下了", poll(1, 0));
    }
}
