package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** J18: the 「这段时间在做什么？」 card records an answer with its span, snoozes, or skips. */
@RunWith(RobolectricTestRunner.class)
public class AskOverlayTest {
    static final long M = 60000L;
    final Context c = RuntimeEnvironment.getApplication();
    final Prefs p = new Prefs(c);
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    @Before public void setUp() { zone.noon(); ShadowSettings.setCanDrawOverlays(true); }
    @After public void restore() { AskOverlay.hide(); }

    private View ask() {
        AskOverlay.ask(c, "");
        ShadowLooper.idleMainLooper();
        View card = TestUi.window("这段时间在做什么？");
        assertNotNull(card);
        return card;
    }

    @Test public void answerSnoozeSkip() throws Exception {
        String today = Moments.today();
        View card = ask();
        TestUi.click(card, "学习");                   // a chip fills the line
        TestUi.click(card, "记下");
        assertNull(TestUi.window("这段时间在做什么？"));
        JSONObject m = Moments.list(c, today, 0).getJSONObject(0);
        assertEquals("ask", m.getString("kind"));
        assertEquals("学习", m.getString("note"));
        long now = System.currentTimeMillis();   // card default span: the last 120 minutes (momentEvery) up to now
        assertEquals(Moments.at(today, m.getString("from")), m.getLong("from_t"));
        assertTrue(now - m.getLong("from_t") >= 120 * M && now - m.getLong("from_t") < 122 * M);

        TestUi.click(ask(), "10 分钟后再问");
        assertTrue(p.momentSnooze() >= now + 10 * M - 1000);
        assertFalse(AskOverlay.due(c, p, p.momentSnooze() - 1000));
        assertTrue(AskOverlay.due(c, p, p.momentSnooze()));     // asks again once the 10 minutes are over
        assertEquals(1, Moments.count(c, today));

        TestUi.click(ask(), "跳过");
        JSONArray all = Moments.list(c, today, 0);
        assertEquals("skip", all.getJSONObject(1).getString("kind"));
        assertFalse(AskOverlay.isShowing());
    }

    /** Last answered yesterday evening: the card's default span starts then, not this evening. */
    @Test public void spanFromYesterdayEvening() throws Exception {
        String today = Moments.today();
        long evening = Moments.dayStart(today) - 120 * M;
        p.setMomentAnsweredAt(evening);
        TestUi.click(ask(), "记下");
        assertEquals(evening, Moments.list(c, today, 0).getJSONObject(0).getLong("from_t"));
    }

    /** due(): interval floored at 10 minutes, counted from the last ask, else the last record; not while snoozed or at night. */
    @Test public void dueRules() {
        long now = System.currentTimeMillis();
        p.setMomentEvery(5);
        p.setMomentAt(now - 6 * M);
        assertFalse(AskOverlay.due(c, p, now));
        p.setMomentAt(now - 11 * M);
        assertTrue(AskOverlay.due(c, p, now));
        p.setMomentAskedAt(now - 2 * M);
        assertFalse(AskOverlay.due(c, p, now));
        p.setMomentAskedAt(now - 11 * M);
        p.setMomentSnooze(now + M);
        assertFalse(AskOverlay.due(c, p, now));
        p.setMomentSnooze(0);
        p.setNightRange("00:00-23:59");
        assertFalse(AskOverlay.due(c, p, now));
    }
}
