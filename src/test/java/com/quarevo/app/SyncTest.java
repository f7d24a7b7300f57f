/*
 * Runs two devices in one Robolectric process against a SyncStub server started fresh for each
 * test. The application context is the first phone, and Phone wraps it as the second with its own
 * files and prefs. Data moves only through CloudSync and the server, so each test writes on one
 * phone, runs syncs as needed and reads the other phone's store. Phone's prefs hook runs test code
 * at a chosen point inside a sync, which the conflict and failed-push tests rely on. The MCP tools
 * are called through Mcp.handle directly, or over HTTP through CloudService for the relay.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import stubs.SyncStub;

/** J31, J32: account and sync through AccountActivity and CloudSync; J36: the cloud tools; J37: the relay through CloudService. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** A second phone in the same test: its own prefs and files, the app's code unchanged. */
    static class Phone extends ContextWrapper {
        /**
         * volatile so a hook set on the test thread is seen by whichever thread reads the prefs.
         */
        volatile Callable<Object> beforePlanRead;   // runs once when the next plan of `planKey` is read
        String planKey = "";
        Phone(Context base) { super(base); }
        /**
         * Returning itself keeps any code that asks for the application context on the second
         * phone's files and prefs.
         */
        @Override public Context getApplicationContext() { return this; }
        /**
         * The second phone's files go in a phone2 subfolder, created on each call.
         */
        @Override public File getFilesDir() { File d = new File(super.getFilesDir(), "phone2"); d.mkdirs(); return d; }
        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            // Every prefs file gets a 2 suffix, so the two phones never share one.
            SharedPreferences sp = super.getSharedPreferences(name + "2", mode);
            // Every call is forwarded to the real prefs. Before a getString of planKey, the hook
            // is cleared and then run, so it fires only once even if it reads prefs itself.
            return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(), new Class<?>[]{SharedPreferences.class}, (o, m, a) -> {
                Callable<Object> hook = beforePlanRead;
                if (hook != null && "getString".equals(m.getName()) && planKey.equals(a[0])) { beforePlanRead = null; hook.call(); }
                return m.invoke(sp, a);
            });
        }
    }

    private SyncStub stub;
    private final Context app = RuntimeEnvironment.getApplication();
    private final Prefs p1 = new Prefs(app);
    /**
     * Today's date, read once when the test instance is built.
     */
    private final String today = Notes.today();

    @Before public void setUp() throws Exception {
        // A new server for each test keeps accounts and changes from leaking between tests.
        stub = new SyncStub();
        p1.setSyncBase(stub.base());
    }

    @After public void tearDown() { stub.stop(); }

    private Phone join(String code) throws Exception {
        Phone b = new Phone(app);
        // The second phone has to know the server before it joins.
        new Prefs(b).setSyncBase(stub.base());
        CloudSync.join(b, code, "平板");
        return b;
    }

    private JSONObject call(String tool, String args) throws Exception {
        // A JSON-RPC tools/call request, handled in-process without going through the relay.
        String req = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"" + tool + "\",\"arguments\":" + args + "}}";
        return new JSONObject(Mcp.handle(req, app)).getJSONObject("result").getJSONObject("structuredContent");
    }

    private JSONArray changes() throws Exception {
        // All changes since sequence 0, without bodies, up to 200.
        return CloudSync.dp(app, "GET", "changes", "&since=0&limit=200&nobody=1", null).getJSONArray("changes");
    }

    @Test public void createPushJoinPullConflict() throws Exception {
        Notes.add(app, "带伞", 0, 0);
        p1.setPlanJson(today, "{\"v\":1}");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The name field is found by the Build.MODEL text it starts with.
        TestUi.find(a.getWindow().getDecorView(), Build.MODEL).setText("主力机");
        TestUi.click(a, "创建账号（这台设备是主设备）");
        // until polls until create has finished and the page lists this device by its new name.
        assertTrue(TestUi.until(() -> p1.syncMsg().length() > 0 && TestUi.hasText(a, "主力机（本机）")));
        assertEquals("主力机", ((EditText) ((LinearLayout) TestUi.find(a.getWindow().getDecorView(), "本机名称").getParent()).getChildAt(1)).getText().toString());
        // The 2 uploads are the note and the plan written before create.
        assertEquals("上传 2 项 · 下载 0 项", p1.syncMsg());
        assertTrue(p1.syncOn());   // the page's 「打开自动同步」 box, unticked when it opened, keeps create's syncon
        TestUi.click(a, "复制同步码");
        String code = TestUi.clipboard();

        // the second phone joins with the code and pulls the note and the plan
        Phone b = join(code);
        Prefs p2 = new Prefs(b);
        // A full run pulls what the first phone pushed.
        assertTrue(CloudSync.run(b, true).optBoolean("ok"));
        assertEquals("带伞", Notes.list(b, today, 0).getJSONObject(0).getString("text"));
        assertEquals("{\"v\":1}", p2.planJson(today));

        // both edit today's plan; the first phone's write lands while the second one is between pull and push
        p2.setPlanJson(today, "{\"v\":2}");
        JSONObject put = new JSONObject().put("kind", "plan").put("key", today).put("device", p1.syncDevice())
                .put("body", "{\"v\":3}").put("base_seq", CloudSync.known(CloudSync.state(app), "plan/" + today));
        // The prefs key under which the second phone keeps today's plan.
        b.planKey = "plan_" + today;
        // The hook fires when the second phone reads its plan to push it, after the pull, so the
        // server's copy moves on under it.
        b.beforePlanRead = () -> CloudSync.dp(app, "POST", "put", null, put);
        JSONObject r = CloudSync.run(b, true);
        assertEquals(1, r.getJSONArray("conflicts").length());
        // The server's v3 is taken locally, and the second phone's own v2 is kept in a conflict
        // file.
        assertEquals("{\"v\":3}", p2.planJson(today));
        File[] kept = CloudSync.dir(b).listFiles((d, n) -> n.startsWith("conflict_plan." + today));
        assertEquals(1, kept.length);
        assertEquals("{\"v\":2}", CloudSync.read(kept[0]));
    }

    @Test public void relayRunsToolsListAndSyncNotice() throws Exception {
        CloudSync.create(app, "主力机");
        // Started with a command, so the relay connects and the phone shows as online.
        ServiceController<CloudService> svc = Robolectric.buildService(CloudService.class).create().startCommand(0, 1);
        assertTrue(TestUi.until(() -> {   // the device list the page shows says this phone is online
            try { return CloudSync.online(app).getJSONArray("devices").getJSONObject(0).getBoolean("online"); }
            catch (Exception e) { return false; }
        }));

        HttpURLConnection c = (HttpURLConnection) new URL(CloudService.mcpUrl(p1)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/list\"}".getBytes("UTF-8")); }
        assertEquals(200, c.getResponseCode());
        JSONObject reply = new JSONObject(CloudSync.read(c.getInputStream()));
        // The reply echoes the request id 7.
        assertEquals(7, reply.getInt("id"));
        JSONArray tools = reply.getJSONObject("result").getJSONArray("tools");
        assertTrue(tools.toString().contains("\"today_overview\""));

        // a put from the other phone reaches this one as {"type":"sync"} and it pulls the note
        Phone b = join(p1.syncCode());
        Notes.add(b, "来自平板", 0, 0);
        assertTrue(CloudSync.run(b, true).optBoolean("ok"));
        assertTrue(TestUi.until(() -> {   // lets CloudSync's 45-second follow-up come due if the first one was skipped
            // Each poll also advances the main looper by a second, so delayed work on it comes
            // due.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return Notes.list(app, today, 0).length() == 1;
        }));
        svc.destroy();
    }

    @Test public void switchesKeepUsageAndMomentsHome() throws Exception {
        CloudSync.create(app, "主力机");
        CloudSync.write(UsageLog.file(app, today), "[[1,2,\"com.x\"]]");
        Moments.add(app, "manual", "看书");
        // With both switches off the run still succeeds but sends neither the usage day nor the
        // moment.
        p1.setSyncUsage(false);
        p1.setSyncMoment(false);
        assertTrue(CloudSync.run(app, true).optBoolean("ok"));
        assertEquals(0, changes().length());
        p1.setSyncUsage(true);
        p1.setSyncMoment(true);
        assertTrue(CloudSync.run(app, true).optBoolean("ok"));
        // Turned back on, the next run pushes exactly those two.
        assertEquals(2, changes().length());
    }

    /** A settings push that fails after hello (the network gone) goes up on the next sync. */
    @Test public void failedSettingsPushIsTriedAgain() throws Exception {
        CloudSync.create(app, "主力机");
        Phone b = join(p1.syncCode());
        Prefs p2 = new Prefs(b);
        p2.setSchedule("06:30", "23:00", "", "");
        // Hooking the wake key makes the failure happen during the settings push.
        b.planKey = "wake";   // pushMeta reads it first
        // The hook points the sync base at port 1 on the local host, which the test counts on
        // being unreachable, so the settings push that follows fails.
        b.beforePlanRead = () -> { p2.setSyncBase("http://127.0.0.1:1"); return null; };
        // This run's result is ignored; only the retry below has to succeed.
        CloudSync.run(b, true);
        p2.setSyncBase(stub.base());
        assertTrue(CloudSync.run(b, true).optBoolean("ok"));
        assertTrue(CloudSync.run(app, true).optBoolean("ok"));
        // The first phone can only have this wake time through the retried push.
        assertEquals("06:30", p1.wakeTime());
    }

    @Test public void otherPhonesRecordsCarryTheirNames() throws Exception {
        CloudSync.create(app, "主力机");
        // A fresh Phone uses the same suffixed prefs as the joined one, so this name is what the
        // second phone syncs under.
        new Prefs(new Phone(app)).setSyncName("平板");   // as the login box's save leaves it
        Phone b = join(p1.syncCode());
        Moments.add(b, "manual", "看书");
        assertTrue(CloudSync.run(b, true).optBoolean("ok"));
        assertTrue(CloudSync.run(app, true).optBoolean("ok"));
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertTrue(TestUi.until(() -> TestUi.hasText(a, "平板")));   // the page's device list
        // The moment pulled from the second phone carries its name in dev.
        assertEquals("平板", Moments.list(app, today, 0).getJSONObject(0).getString("dev"));
        assertEquals("平板", call("sync_log", "{}").getJSONArray("changes").getJSONObject(0).getString("by"));
    }

    @Test public void cloudToolsLogHistoryRevertAccount() throws Exception {
        CloudSync.create(app, "主力机");
        p1.setPlanJson(today, "{\"v\":1}");
        assertTrue(CloudSync.run(app, true).optBoolean("ok"));
        p1.setPlanJson(today, "{\"v\":2}");
        assertTrue(CloudSync.run(app, true).optBoolean("ok"));

        JSONObject log = call("sync_log", "{}");
        // Two pushes of the plan make two log entries.
        assertEquals(2, log.getInt("count"));
        assertEquals("plan/" + today, log.getJSONArray("changes").getJSONObject(1).getString("what"));
        JSONArray vs = call("history", "{\"date\":\"" + today + "\"}").getJSONArray("versions");
        assertEquals(2, vs.length());
        // Versions are listed oldest first.
        assertEquals("{\"v\":1}", vs.getJSONObject(0).getString("preview"));

        // revert writes the old version as a new one on the server, and this phone takes it
        assertTrue(call("revert", "{\"key\":\"" + today + "\",\"to_seq\":" + vs.getJSONObject(0).getLong("seq") + "}").getBoolean("ok"));
        vs = call("history", "{\"date\":\"" + today + "\"}").getJSONArray("versions");
        // The revert adds a third version with the old body instead of removing the second.
        assertEquals("{\"v\":1}", vs.getJSONObject(2).getString("preview"));
        // until waits for the first phone to take the reverted version.
        assertTrue(TestUi.until(() -> "{\"v\":1}".equals(p1.planJson(today))));

        JSONObject acct = call("account", "{}");
        assertEquals(p1.syncDevice(), acct.getJSONArray("devices").getJSONObject(0).getString("id"));
        assertEquals(stub.base(), acct.getString("sync_server"));
        // Passing sync_base changes the stored server, as the next check shows.
        assertEquals("http://127.0.0.1:1", call("account", "{\"sync_base\":\"http://127.0.0.1:1\"}").getString("sync_server"));
        assertEquals("http://127.0.0.1:1", p1.syncBase());
    }
}
