/*
 * Feeds fake usage events through the shadow UsageStatsManager and checks two paths. Starting
 * MainActivity snapshots today into a day file of [startSec, endSec, pkg] rows and removes a file
 * 40 days old; the same rows written as a past day are then read back by UsageLog.segments and
 * Tools.usage_timeline. A second test checks how Usage.timeline clips segments to a window and how
 * the minute sums are taken from them.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import java.io.File;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** J25: usage events become segments, a snapshot writes the day file, a past day reads back from it. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    static final long M = 60000L;
    final Context c = RuntimeEnvironment.getApplication();
    final ShadowUsageStatsManager usm = Shadows.shadowOf((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE));
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    @Test public void snapshotWritesDayFileAndPastDayReadsBack() throws Exception {
        // t is 30 minutes ago: com.a runs 0–10, the screen is off 10–20, and com.b opens at 21
        // with no close.
        long now = System.currentTimeMillis(), t = now - 30 * M;
        // a zone where it is now about noon, so the events below all fall on today
        zone.noon();
        usm.addEvent("com.a", t, Event.ACTIVITY_RESUMED);
        usm.addEvent("com.a", t + 10 * M, Event.ACTIVITY_PAUSED);
        usm.addEvent("android", t + 10 * M, Event.SCREEN_NON_INTERACTIVE);
        usm.addEvent("android", t + 20 * M, Event.SCREEN_INTERACTIVE);
        usm.addEvent("com.b", t + 21 * M, Event.ACTIVITY_RESUMED);
        // A file dated 40 days back, which the snapshot is expected to delete.
        File old = UsageLog.file(c, UsageLog.ymd(now - 40 * 86400000L));
        old.createNewFile();

        Robolectric.buildActivity(MainActivity.class).setup();   // onResume snapshots in the background
        File f = UsageLog.file(c, UsageLog.ymd(now));
        // Polls for up to 100 × 50 ms = 5 s until the day file has content and the old file is
        // gone.
        for (int i = 0; i < 100 && (f.length() == 0 || old.exists()); i++) Thread.sleep(50);
        assertFalse(f.getPath().contains("/sync/"));
        assertFalse("older than 30 days is dropped", old.exists());
        JSONArray a = new JSONArray(CloudSync.read(f));
        // Times are stored in whole seconds: t / 1000 drops the milliseconds.
        assertEquals("[" + t / 1000 + "," + (t + 10 * M) / 1000 + ",\"com.a\"]", a.get(0).toString());
        // A screen-off stretch is stored with an empty package; the one-minute gap from 20 to 21
        // yields no row, which leaves 3 rows in all.
        assertEquals("[" + (t + 10 * M) / 1000 + "," + (t + 20 * M) / 1000 + ",\"\"]", a.get(1).toString());
        assertEquals("com.b", a.getJSONArray(2).getString(2));
        assertTrue(a.getJSONArray(2).getLong(1) >= now / 1000);   // still open: ends at the snapshot time
        assertEquals(3, a.length());

        // the same file as a past day's archive: segments come from it, not from the system
        String past = UsageLog.ymd(now - 3 * 86400000L);
        CloudSync.write(UsageLog.file(c, past), a.toString());
        List<Usage.Seg> segs = UsageLog.segments(c, past);
        assertEquals(3, segs.size());
        // Reading back gives the start at second precision: for example, 1700000000123 is stored
        // as 1700000000 and returns as 1700000000000.
        assertEquals(t / 1000 * 1000, segs.get(0).start);
        assertTrue(segs.get(1).off());
        assertEquals("本机存档", Tools.usage_timeline(c, new org.json.JSONObject().put("date", past)).getString("source"));
    }

    @Test public void timelineKeepsRealStartAndSums() {
        // Five hours ago, so the window from t + 30 to t + 150 minutes ends before now.
        long t = System.currentTimeMillis() - 5 * 60 * M;
        // com.w closes 30 minutes before t, which is an hour before the window opens, so it is
        // left out.
        usm.addEvent("com.w", t - 60 * M, Event.ACTIVITY_RESUMED);       // over before `from`: dropped
        usm.addEvent("com.w", t - 30 * M, Event.ACTIVITY_PAUSED);
        usm.addEvent("com.x", t, Event.ACTIVITY_RESUMED);                // running at `from`
        usm.addEvent("com.x", t + 60 * M, Event.ACTIVITY_PAUSED);
        usm.addEvent("android", t + 60 * M, Event.SCREEN_NON_INTERACTIVE);
        usm.addEvent("android", t + 120 * M, Event.SCREEN_INTERACTIVE);
        usm.addEvent("com.y", t + 121 * M, Event.ACTIVITY_RESUMED);

        List<Usage.Seg> s = Usage.timeline(c, t + 30 * M, t + 150 * M);
        assertEquals(3, s.size());
        assertEquals("com.x", s.get(0).pkg);
        // com.x began before the window, but its real start t is kept rather than the window
        // start.
        assertEquals(t, s.get(0).start);
        assertTrue(s.get(1).off());
        assertEquals(60, s.get(1).min());
        assertEquals("com.y", s.get(2).pkg);
        assertEquals(29, s.get(2).min());                                 // open end cut at `to`
        // Screen time is com.x's full 60 minutes plus com.y's 29, which gives 89; the off stretch
        // is counted separately.
        assertEquals(89, Usage.screenMin(s));
        assertEquals(60, Usage.offMin(s));
        // Only com.y is in the first set, so its 29 minutes are the result.
        assertEquals(29, Usage.riskMin(s, Collections.singleton("com.y"), Collections.<String>emptySet()));
        assertEquals(Long.valueOf(60), Usage.byApp(s).get("com.x"));
    }
}
