/*
 * Drives MomentActivity under Robolectric and checks both its screen and the records Moments keeps
 * for today. The first test sets up a one-block plan around the current time. It then records a
 * moment, corrects it through the block dialog, deletes it from the raw list and adds a new record
 * for the now-empty block. Each step reads Moments.list back, so the steps only hold in this
 * order. The second test saves the auto-record settings to Prefs and asks at once through
 * AskOverlay.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** J17: 具体情况记录 records now, reviews it against the plan, corrects and deletes it; saves the auto-record settings; asks now. */
@RunWith(RobolectricTestRunner.class)
public class MomentActivityTest {
    static final long M = 60000L;
    final Context c = RuntimeEnvironment.getApplication();
    final Prefs p = new Prefs(c);
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    @After public void restore() { AskOverlay.hide(); }

    private static String hm(long t) { return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t)); }

    @Test public void recordReviewCorrectDelete() throws Exception {
        zone.noon();
        long now = System.currentTimeMillis();
        // The block runs from 30 minutes before now to 30 minutes after, so a record made now
        // falls inside it. hm drops the date, so this is a same-day block only when now is more
        // than 30 minutes from midnight.
        String from = hm(now - 30 * M), to = hm(now + 30 * M), today = Moments.today();
        p.setPlanJson(today, "{\"blocks\":[{\"start\":\"" + from + "\",\"end\":\"" + to + "\",\"title\":\"写作业\",\"kind\":\"task\"}]}");
        MomentActivity a = Robolectric.buildActivity(MomentActivity.class).setup().get();
        View decor = a.getWindow().getDecorView();

        TestUi.field(decor, "一句话：在干嘛 / 为什么 / 卡在哪（可留空，留空就只记当时的环境）").setText("在写第 3 题");
        TestUi.click(a, "记下现在");
        // Index 0 is the day's only record at this point, and its plan field names the block it
        // fell in.
        JSONObject m = Moments.list(c, today, 0).getJSONObject(0);
        assertEquals("manual", m.getString("kind"));
        assertEquals("写作业", m.getString("plan"));
        assertTrue(TestUi.hasText(a, "修正记录：「在写第 3 题」"));    // the review by plan block
        assertTrue(TestUi.hasText(a, "按计划"));
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
        assertEquals(-2, TestUi.find(decor, "改 ›").getLayoutParams().width);   // wraps the word, not 8 dp

        TestUi.click(decor, "写作业");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TestUi.field(d.getWindow().getDecorView(), "这段时间实际在做什么 / 为什么没按计划（写清楚才好改计划）").setText("其实在看书");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the store is read again.
        ShadowLooper.idleMainLooper();
        m = Moments.list(c, today, 0).getJSONObject(0);
        assertEquals("其实在看书", m.getString("note"));
        // After the correction, the record's from is the block's start time.
        assertEquals(from, m.getString("from"));
        assertTrue(m.has("edited"));

        TestUi.click(a, "原始流水");
        assertTrue(TestUi.hasText(a, "「其实在看书」"));
        TestUi.click(decor, "「其实在看书」");
        d = ShadowAlertDialog.getLatestAlertDialog();
        // In the raw list, the neutral button deletes the record, which leaves the day empty.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Moments.count(c, today));
        assertTrue(TestUi.hasText(a, "这天没有情况记录。它来自「这段时间在做什么」的定时弹窗，跳过就没记。"));

        // a block with no record: the same dialog 补写 a new one for its span (issue 4 item 11)
        TestUi.click(a, "按时段（修正后）");
        // With no record left, the same block dialog adds a new record instead of editing one. Its
        // from_t is the block start as the epoch time Moments.at gives.
        TestUi.click(decor, "写作业");
        d = ShadowAlertDialog.getLatestAlertDialog();
        TestUi.field(d.getWindow().getDecorView(), "这段时间实际在做什么 / 为什么没按计划（写清楚才好改计划）").setText("其实在刷手机");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        JSONArray list = Moments.list(c, today, 0);
        assertEquals(1, list.length());
        assertEquals("其实在刷手机", list.getJSONObject(0).getString("note"));
        assertEquals(Moments.at(today, from), list.getJSONObject(0).getLong("from_t"));
    }

    @Test public void settingsSaveAndAskNow() {
        ShadowSettings.setCanDrawOverlays(true);
        MomentActivity a = Robolectric.buildActivity(MomentActivity.class).setup().get();
        // Clicking the option's label turns risk-app recording on, which Prefs.momentRisk reads
        // back after saving.
        TestUi.click(a, "在会分心的 App 里待够 5 分钟记一条");
        ((android.widget.EditText) TestUi.find(a.getWindow().getDecorView(), "120")).setText("30");
        TestUi.click(a, "保存");
        assertTrue(p.momentRisk());
        assertEquals(30, p.momentEvery());

        p.setMomentAt(System.currentTimeMillis());    // just asked: the button still asks
        TestUi.click(a, "现在弹一次问问我");
        assertNotNull(TestUi.window("这段时间在做什么？"));
        assertTrue(AskOverlay.isShowing());
    }
}
