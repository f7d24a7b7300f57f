/*
 * Seeds an hour of fake app events and a plan block in a zone where it is about noon, opens
 * UsageActivity under Robolectric, and checks the rendered day band, plan row and interruption
 * line. It then adds the interrupting package to the relay list through the settings panel and
 * checks the reloaded screen. Events and the plan are stored before the activity is built;
 * loaded() must pass before each round of text checks.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** J19: 手机时间线 draws the day band, the plan against what was used, the interruptions, and takes relay apps out of them. */
@RunWith(RobolectricTestRunner.class)
public class UsageActivityTest {
    /**
     * One minute in milliseconds, used to place events relative to now.
     */
    static final long M = 60000L;
    static final String GAME = "com.tencent.tmgp.sgame";
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    /**
     * Formats in the JVM default time zone, so the strings match the HH:mm times the test writes
     * into the plan and later looks for on screen.
     */
    private static String hm(long t) { return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t)); }

    private static void loaded(UsageActivity a) throws Exception {
        // Fails unless the loading placeholder disappears within TestUi.until's wait, because
        // every text check after it needs the finished screen.
        assertTrue(TestUi.until(() -> !TestUi.hasText(a, "读取中…")));
    }

    /** The band: the row of 96 quarter-hour cells. */
    private static ViewGroup band(View v) {
        // Depth-first search for the first ViewGroup with exactly 96 children (24 hours × 4
        // quarters); a leaf or a subtree without one gives null.
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        if (g.getChildCount() == 96) return g;
        for (int i = 0; i < g.getChildCount(); i++) { ViewGroup b = band(g.getChildAt(i)); if (b != null) return b; }
        return null;
    }

    @Test public void bandPlanInterruptionsRelay() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        zone.noon();
        // t is one hour ago, so every event below falls between t and now.
        long now = System.currentTimeMillis(), t = now - 60 * M;
        ShadowUsageStatsManager usm = Shadows.shadowOf((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE));
        // Timeline: game 0–20 min, com.y 20:00–20:30, game 20:30–40 min, which is 20 + 0.5 + 19.5
        // = 40 minutes of screen time.
        usm.addEvent(GAME, t, Event.ACTIVITY_RESUMED);
        usm.addEvent(GAME, t + 20 * M, Event.ACTIVITY_PAUSED);
        usm.addEvent("com.y", t + 20 * M, Event.ACTIVITY_RESUMED);        // a 30 s look at another app
        usm.addEvent("com.y", t + 20 * M + 30000, Event.ACTIVITY_PAUSED);
        usm.addEvent(GAME, t + 20 * M + 30000, Event.ACTIVITY_RESUMED);
        usm.addEvent(GAME, t + 40 * M, Event.ACTIVITY_PAUSED);
        String from = hm(t), to = hm(now + 30 * M);
        // One task block from t to half an hour after now, so it has already started and is
        // listed.
        new Prefs(c).setPlanJson(Moments.today(), "{\"blocks\":[{\"start\":\"" + from + "\",\"end\":\"" + to + "\",\"title\":\"写作业\",\"kind\":\"task\"}]}");

        UsageActivity a = Robolectric.buildActivity(UsageActivity.class).setup().get();
        loaded(a);
        assertTrue(TestUi.hasText(a, "亮屏 40 分"));
        int red = 0;
        ViewGroup band = band(a.getWindow().getDecorView());
        // The accepted 2 to 4 covers alignment: a 40-minute stretch overlaps three or four
        // quarter-hour cells depending on where now falls.
        for (int i = 0; i < 96; i++) if (((ColorDrawable) band.getChildAt(i).getBackground()).getColor() == 0xFFEF6C6C) red++;
        assertTrue(red >= 2 && red <= 4);
        assertTrue(TestUi.hasText(a, from + "–" + to + "　写作业"));
        assertTrue(TestUi.hasText(a, "共 1 个计划块（只列已经开始的）；「计划外」是没排到的时间里实际在干嘛。"));
        assertTrue(TestUi.hasText(a, "王者荣耀"));
        // The 30-second switch to com.y splits the game into two runs, so it counts as one
        // interruption.
        assertTrue(TestUi.hasText(a, "中间打断 1 次"));
        assertTrue(TestUi.hasText(a, "打开 com.y"));

        TestUi.click(a, "改设置 ▾");
        // The relay field is found by its default text, and com.y is appended on a new line.
        android.widget.EditText relay = (android.widget.EditText) TestUi.find(a.getWindow().getDecorView(), Catalog.RELAY_DEFAULT);
        relay.setText(Catalog.RELAY_DEFAULT + "\ncom.y");
        TestUi.click(a, "保存设置");
        assertTrue(new Prefs(c).insRelayList().endsWith("com.y"));
        // Saving reloads the data, so the test waits for loading to finish again.
        loaded(a);
        assertTrue(TestUi.hasText(a, "亮屏 40 分"));
        // With com.y treated as a relay app its 30 seconds no longer count as an interruption,
        // while the 40-minute screen total stays the same.
        assertFalse(TestUi.hasText(a, "打开 com.y"));
        assertTrue(TestUi.hasText(a, "≥10 秒 · 跳过 9 个中转 App"));
    }
}
