/*
 * Seeds today's usage through the usage-stats shadow and yesterday's through an archive file, adds
 * one note and one moment, then checks each tab of the record page. The guard start is followed by
 * hand: the service intent sent by the tap is taken from the application shadow and used to create
 * the service. The looper is then advanced so the card can redraw.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J15: the 记录 tab sums today's and the week's use, shows the latest notes and moments, starts the guard, opens its rule pages. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    /**
     * One minute in milliseconds.
     */
    static final long M = 60000L;
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    @Test public void fourSectionsAndGuardButton() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        zone.noon();
        long now = System.currentTimeMillis();
        Shadows.shadowOf((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent("com.tencent.tmgp.sgame", now - 30 * M, Event.ACTIVITY_RESUMED);
        Shadows.shadowOf((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent("com.tencent.tmgp.sgame", now - 10 * M, Event.ACTIVITY_PAUSED);
        long y = now - 86400000L;   // yesterday's archive: 40 minutes
        // Each archive entry is [start seconds, end seconds, package]; this one spans 40 minutes.
        CloudSync.write(UsageLog.file(c, UsageLog.ymd(y)), "[[" + y / 1000 + "," + (y + 40 * M) / 1000 + ",\"com.a\"]]");
        JSONObject note = Notes.add(c, "背了 30 个单词", 0, 0);
        JSONObject moment = Moments.add(c, "manual", "在写作业");

        RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertTrue(TestUi.hasText(a, "20"));          // 本机屏幕 and 分心 App: 20 minutes of a game
        // 20 minutes today plus 40 yesterday make the hour; 60 over 7 days with the fraction
        // dropped gives the 8.
        assertTrue(TestUi.hasText(a, "本周合计 1 小时 0 分 · 日均 8 分（息屏也算）"));

        TestUi.click(a, "我记的");
        assertTrue(TestUi.hasText(a, "我记的 1 条"));
        // The expected line uses the hhmm that Notes.add stored, so it does not depend on when the
        // test runs.
        assertTrue(TestUi.hasText(a, note.getString("hhmm") + "　背了 30 个单词"));

        TestUi.click(a, "情况");
        assertTrue(TestUi.hasText(a, "今天 1 条记录"));
        assertTrue(TestUi.hasText(a, moment.getString("hhmm") + "　在写作业"));

        TestUi.click(a, "守护");
        assertTrue(TestUi.hasText(a, "守护没开"));
        TestUi.click(a, "▶ 启动守护");
        // Robolectric records a started service instead of running it, so the test creates and
        // starts GuardService itself from that intent.
        Intent s = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GuardService.class.getName(), s.getComponent().getClassName());
        assertEquals("守护已启动", ShadowToast.getTextOfLatestToast());
        ServiceController<GuardService> guard = Robolectric.buildService(GuardService.class, s).create().startCommand(0, 1);
        // A second of main-looper time lets any refresh of the guard card that was posted run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(TestUi.hasText(a, "守护中") && TestUi.hasText(a, "停止守护"));   // the card follows the tap
        // Destroying the service ends it before the test returns.
        guard.destroy();

        TestUi.click(a.getWindow().getDecorView(), "提醒规则");
        assertEquals(RemindActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
