package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The rules under 情况记录: review of a day by plan block, and the backfill from usage events. */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {
    static final long M = 60000L;
    static final String GAME = "com.tencent.tmgp.sgame";
    final Context c = RuntimeEnvironment.getApplication();
    final Prefs p = new Prefs(c);
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    /** Records fall into every block their span touches (a point at a block's end does not); the rest group by gaps. */
    @Test public void reviewByBlock() throws Exception {
        String d = Moments.ymd(System.currentTimeMillis() - 86400000L);
        p.setPlanJson(d, "{\"blocks\":[{\"start\":\"09:00\",\"end\":\"10:00\",\"title\":\"写作业\",\"kind\":\"task\"},"
                + "{\"start\":\"10:00\",\"end\":\"11:00\",\"title\":\"休息\",\"kind\":\"rest\"},"
                + "{\"start\":\"12:00\",\"end\":\"13:00\",\"title\":\"午饭\",\"kind\":\"rest\"}]}");
        Moments.record(c, "risk", "", Moments.at(d, "09:10"), GAME, Moments.at(d, "09:00"));
        Moments.record(c, "ask", "在刷视频", Moments.at(d, "09:20"), "", 0);
        Moments.record(c, "manual", "", Moments.at(d, "09:25"), "", 0, Moments.at(d, "09:50"), Moments.at(d, "10:20"));
        Moments.record(c, "ask", "", Moments.at(d, "10:30"), "", 0);
        long skip = Moments.at(d, "10:40");
        Moments.record(c, "skip", "", skip, "", 0);
        assertTrue(Moments.update(c, d, skip, null, null, null).getBoolean("ok"));
        Moments.record(c, "home", "", Moments.at(d, "11:00"), "", 0);
        Moments.record(c, "home", "", Moments.at(d, "11:05"), "", 0);
        Moments.record(c, "skip", "", Moments.at(d, "11:30"), "", 0);

        JSONObject r = Moments.review(c, d, 10);
        JSONObject work = r.getJSONArray("blocks").getJSONObject(0);
        assertEquals(3, work.getInt("records"));
        assertFalse(work.getBoolean("on_plan"));               // a risk app in a task block
        assertEquals(10, work.getInt("risk_minutes"));
        assertEquals("王者荣耀 10 分", work.getString("apps"));
        assertEquals("在刷视频", work.getString("note"));        // the answer with a note wins
        JSONObject rest = r.getJSONArray("blocks").getJSONObject(1);
        assertEquals(3, rest.getInt("records"));
        assertTrue(rest.getBoolean("on_plan"));
        assertEquals("skip", rest.getString("kind"));          // an edited skip beats a plain ask
        assertTrue(rest.getBoolean("corrected"));
        assertTrue(r.getJSONArray("blocks").getJSONObject(2).isNull("on_plan"));
        JSONArray out = r.getJSONArray("outside");
        assertEquals(2, out.length());
        assertEquals("11:00", out.getJSONObject(0).getString("from"));
        assertEquals("11:05", out.getJSONObject(0).getString("to"));
        assertEquals(1, out.getJSONObject(1).getInt("records"));
    }

    /** Home after ≥ 60 s in an app and ≥ 5 min in a risk app are recorded, at least momentGap apart, each once. */
    @Test public void backfillHomeAndRisk() throws Exception {
        zone.noon();
        long t = System.currentTimeMillis() - 100 * M;
        ShadowUsageStatsManager usm = Shadows.shadowOf((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE));
        usm.addEvent(GAME, t, Event.ACTIVITY_RESUMED);                   // 6 min of a game: risk
        usm.addEvent("com.a", t + 6 * M, Event.ACTIVITY_RESUMED);        // 30 s, then home: too short
        usm.addEvent("com.miui.home", t + 6 * M + 30000, Event.ACTIVITY_RESUMED);
        usm.addEvent("com.b", t + 10 * M, Event.ACTIVITY_RESUMED);       // 10 min, then home: recorded
        usm.addEvent("com.miui.home", t + 20 * M, Event.ACTIVITY_RESUMED);
        usm.addEvent(GAME, t + 21 * M, Event.ACTIVITY_RESUMED);          // 9 min of a game, 1 min after the last record
        usm.addEvent(GAME, t + 30 * M, Event.ACTIVITY_PAUSED);
        p.setMomentRisk(true);

        assertEquals(2, Moments.backfill(c));
        JSONArray m = Moments.list(c, Moments.today(), 0);
        assertEquals("risk", m.getJSONObject(0).getString("kind"));
        assertEquals(t, m.getJSONObject(0).getLong("t"));
        assertEquals("home", m.getJSONObject(1).getString("kind"));
        assertEquals("com.b", m.getJSONObject(1).getString("app"));
        assertEquals(0, Moments.backfill(c));
    }
}
