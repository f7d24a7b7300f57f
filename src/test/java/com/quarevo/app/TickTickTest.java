package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import stubs.Stubs;

/** J6: TickTick pull (「↻ 刷新」, 「↻ 立即同步」) and 「✓ 做完」 against the TickTick stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TickTickTest {
    private Prefs prefs;

    private static String due(int dayOffset) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(TaskStore.at(dayOffset, 12, 0)));
    }

    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    @Before public void token() {
        Stubs.tickTick.token("tt-token-123456");
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setTtToken("tt-token-123456");
    }

    @Test public void refreshPullsTodayAndNextWeek() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestUi.until(() -> !Sync.isRunning()));   // the sync on resume
        Stubs.tickTick.addTask("inbox", "交实验报告", due(0));
        Stubs.tickTick.addTask("inbox", "背单词", due(3));
        TestUi.click(m, "↻ 刷新");
        assertTrue(TestUi.until(() -> !Sync.isRunning()));
        TaskStore store = new TaskStore(m);
        assertEquals("交实验报告", store.today().get(0).title);
        assertEquals("背单词", store.later().get(0).title);
        assertEquals("同步成功：1 件待办 / 已完成 0 件", prefs.ttMsg());
    }

    @Test public void taskPageSyncsAndCompletes() throws Exception {
        String id = Stubs.tickTick.addTask("inbox", "交实验报告", due(0));
        TaskActivity a = Robolectric.buildActivity(TaskActivity.class).setup().get();
        assertTrue(TestUi.until(() -> TestUi.hasText(a, "交实验报告")));   // the sync on open
        Stubs.tickTick.addTask("inbox", "背单词", due(3));
        TestUi.click(a, "↻ 立即同步");
        assertTrue(TestUi.until(() -> TestUi.hasText(a, "背单词")));
        // moved to another list in TickTick meanwhile: complete_task answers isError, the task stays
        Stubs.tickTick.task(id).put("project_id", "work");
        TestUi.click(a, "✓ 做完");
        assertTrue(TestUi.until(() -> "回写失败：TickTick 没标成完成".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(TestUi.hasText(a, "交实验报告"));
        assertEquals(0, prefs.ttDoneToday());
        Stubs.tickTick.task(id).put("project_id", "inbox");
        TestUi.click(a, "✓ 做完");   // the first row: today's task
        assertTrue(TestUi.until(() -> !TestUi.hasText(a, "交实验报告")));
        assertEquals(2, Stubs.tickTick.task(id).optInt("status"));
        assertEquals(1, prefs.ttDoneToday());
    }

    /** A create whose reply comes late is not sent again: TickTick may already have made the task. */
    @Test public void lateCreateIsNotSentTwice() throws Exception {
        TickTick tt = new TickTick("tt-token-123456");
        FutureTask<JSONObject> f = new FutureTask<>(() -> tt.createTask(new JSONObject().put("title", "交实验报告")));
        synchronized (Stubs.tickTick) {   // the server is busy for 2.5 s
            TickTick.deadlineAt = System.currentTimeMillis() + 1000;
            new Thread(f).start();
            Thread.sleep(2500);
        }
        assertTrue(TestUi.until(f::isDone));
        assertEquals(1, tt.search("交实验报告").length());
    }

    /** Tasks done on a day are asked for by that local day, in a zone where it is another day in UTC. */
    @Test public void completedOnTheLocalDay() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() / 3600000L % 24 < 12 ? "GMT-12:00" : "GMT+12:00"));
        String id = Stubs.tickTick.addTask("inbox", "交实验报告", due(0));
        TickTick tt = new TickTick("tt-token-123456");
        assertTrue(tt.complete("inbox", id));
        assertEquals(1, tt.completedOn(Plan.today()).length());
    }

    /** A completion TickTick refuses (isError: the task is gone there) keeps the task and the count: overlay and tool. */
    @Test public void refusedCompletionKeepsTheTask() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TaskStore store = new TaskStore(c);
        Task t = new Task();
        t.id = "gone"; t.projectId = "inbox"; t.title = "交实验报告"; t.due = System.currentTimeMillis();
        store.add(t);
        ServiceController<GuardService> sc = Robolectric.buildService(GuardService.class).create();
        sc.get().onStartCommand(new Intent(GuardService.ACTION_TEST), 0, 1);   // 演练: the overlay lists today's tasks
        View o = TestUi.window("✓ 做完");
        TestUi.click(o, "✓ 做完");
        assertTrue(TestUi.until(() -> TestUi.find(o, "失败，重试") != null));
        sc.destroy();

        String req = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"ticktick_complete_task\",\"arguments\":{\"taskId\":\"gone\"}}}";
        JSONObject r = new JSONObject(Mcp.handle(req, c)).getJSONObject("result");
        assertTrue(r.getBoolean("isError"));
        assertTrue(r.getJSONArray("content").getJSONObject(0).getString("text").contains("TickTick 没标成完成"));
        assertEquals("交实验报告", store.get("gone").title);
        assertEquals(0, prefs.ttDoneToday());
    }
}
