/*
 * Robolectric tests of ApiActivity, covering the local API switch with its address, token,
 * self-test and request log, and the battery card with the cloud channel. The page only asks for
 * services by Intent. Each test takes that intent from the activity's shadow, runs the service
 * itself through a ServiceController, and idles the main looper so the page's timers redraw. Real
 * HTTP calls against the shared HttpSrv show which token it accepts. After each test the service
 * is destroyed and HttpSrv stopped, so the next test can bind again.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J33: the 「AI 接口」 page turns the local API and the cloud channel on/off, hands out address and token, self-tests, logs. */
@RunWith(RobolectricTestRunner.class)
public class ApiActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Prefs p = new Prefs(app);
    /**
     * Holds whichever service a test started, so stop() can destroy it even when an assertion
     * fails midway.
     */
    private ServiceController<?> svc;

    /**
     * HttpSrv.get() returns one shared server; stopping it releases the port for later tests.
     */
    @After public void stop() { if (svc != null) svc.destroy(); HttpSrv.get().stop(); }

    /**
     * Port 0 lets the system pick a free port; the socket closes on return, so the port is free
     * but not reserved.
     */
    private static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    /**
     * Depth-first search of the view tree for any TextView whose text contains part.
     */
    private static boolean shows(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), part)) return true;
        return false;
    }

    /**
     * One authenticated POST with an empty JSON body; getResponseCode returns 401 as a value
     * rather than throwing, so both outcomes can be asserted.
     */
    private static int call(int port, String tok) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/today_overview").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + tok);
        c.getOutputStream().write("{}".getBytes("UTF-8"));
        return c.getResponseCode();
    }

    /** With an account, the token the page shows, copies, rotates and self-tests with is the one HttpSrv checks (issue 4 item 1). */
    @Test public void localApiOnTokenRotateSetupTextAndLog() throws Exception {
        // The sync code is set before the page opens so it treats an account as present.
        p.setSyncCode("MT1.acct1.accountsecret");   // an account exists
        int port = freePort();
        p.setApiPort(port);
        p.setApiLan(false);
        ApiActivity a = Robolectric.buildActivity(ApiActivity.class).setup().get();

        TestUi.click(a, "开启");
        // Pressing 开启 only requests ApiService; the test builds and starts it from that intent.
        Intent on = Shadows.shadowOf(a).getNextStartedService();
        assertEquals(ApiService.class.getName(), on.getComponent().getClassName());
        ServiceController<ApiService> sc = Robolectric.buildService(ApiService.class, on).create().startCommand(0, 1);
        svc = sc;
        assertTrue(HttpSrv.get().up());
        // 700 ms of idle time lets the page refresh its status line to running.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertTrue(TestUi.hasText(a, "● 运行中"));
        String addr = "http://127.0.0.1:" + port + "/mcp";
        TestUi.click(a, addr);
        assertEquals(addr, TestUi.clipboard());

        TestUi.click(a, "跑一次自测");
        assertNotNull(TestUi.await(a, "自测通过"));

        TestUi.click(a, "复制口令");
        String old = TestUi.clipboard();
        // The copied token is accepted before rotation.
        assertEquals(200, call(port, old));
        TestUi.click(a, "换一个");
        // 换一个 asks for a restart through a fresh intent, which is delivered to the same service as
        // start id 2.
        sc.withIntent(Shadows.shadowOf(a).getNextStartedService()).startCommand(0, 2);   // the restart the page asked for
        // the old socket may still hold the port a moment: ApiService retries every 3 s
        assertTrue(TestUi.until(() -> { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); return HttpSrv.get().up(); }));
        TestUi.click(a, "复制口令");
        String tok = TestUi.clipboard();
        assertNotEquals(old, tok);
        // After rotation the old token gets 401, and that rejected call is the request the log
        // check looks for.
        assertEquals(401, call(port, old));
        assertEquals(200, call(port, tok));

        TestUi.click(a, "复制完整接入信息（贴给 AI 客户端）");
        assertTrue(TestUi.clipboard().contains("MCP 地址：" + addr) && TestUi.clipboard().contains("口令：" + tok));

        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);   // 「最近请求」 refreshes every 2 s
        // The log line shows method, path, caller address and status of the old-token call.
        assertTrue(shows(a.getWindow().getDecorView(), "POST /api/today_overview  ←127.0.0.1  401"));

        TestUi.click(a, "关闭接口");
        // 关闭接口 sends ACTION_STOP rather than stopping the service directly.
        assertEquals(ApiService.ACTION_STOP, Shadows.shadowOf(a).getNextStartedService().getAction());
    }

    /** Keep not exempt: the battery card's buttons open the request / auto-start / app details; the cloud channel goes on, gets a new address, goes off. */
    @Test public void batteryCardAndCloudChannel() throws Exception {
        // A free port with nothing listening, used as both sync and cloud base, so any network
        // call from the page fails.
        String closed = "http://127.0.0.1:" + freePort();   // no relay runs: on/off needs none
        p.setSyncBase(closed);
        p.setCloudBase(closed);
        ApiActivity a = Robolectric.buildActivity(ApiActivity.class).setup().get();

        assertTrue(TestUi.hasText(a, "⚠︎ 系统会冻结后台，云通道会断"));
        TestUi.click(a, "一键设置：允许后台运行");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Shadows.shadowOf(a).getNextStartedActivity().getAction());
        TestUi.click(a, "没弹出对话框？去系统的自启动管理里开");
        // The first press targets a maker-specific auto-start component.
        assertEquals("com.miui.securitycenter", Shadows.shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // no maker's auto-start page installed: the app's details page
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves fails, so the page
        // falls back; registering a resolver for only the details intent makes that fallback the
        // one that succeeds.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", a.getPackageName(), null));
        ResolveInfo ri = new ResolveInfo(); ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings"; ri.activityInfo.name = "com.android.settings.Details";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, ri);
        TestUi.click(a, "没弹出对话框？去系统的自启动管理里开");
        Intent d = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, d.getAction());
        assertEquals("package:" + a.getPackageName(), d.getDataString());

        TestUi.click(a, "开启云通道");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // 仍然开启
        // Idling lets the page post its service start after the dialog choice.
        ShadowLooper.idleMainLooper();
        Intent on = Shadows.shadowOf(a).getNextStartedService();
        assertEquals(CloudService.class.getName(), on.getComponent().getClassName());
        ServiceController<CloudService> sc = Robolectric.buildService(CloudService.class, on).create().startCommand(0, 1);
        svc = sc;
        assertTrue(p.cloudOn());
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertTrue(TestUi.hasText(a, "关闭云通道"));

        String old = CloudService.mcpUrl(p);
        // The MCP URL is built from the cloud base plus a /u/ path.
        assertTrue(old.startsWith(closed + "/u/"));
        TestUi.click(a, "重新生成地址（旧的立刻失效）");
        // Regenerating copies a new URL, shows it on the page and restarts CloudService.
        assertNotEquals(old, TestUi.clipboard());
        assertEquals(CloudService.mcpUrl(p), TestUi.clipboard());
        assertTrue(TestUi.hasText(a, TestUi.clipboard()));
        assertEquals(CloudService.class.getName(), Shadows.shadowOf(a).getNextStartedService().getComponent().getClassName());

        TestUi.click(a, "关闭云通道");
        Intent off = Shadows.shadowOf(a).getNextStartedService();
        assertEquals(CloudService.ACTION_STOP, off.getAction());
        // Delivering ACTION_STOP as start id 3 clears cloudOn, and the service stops itself.
        sc.withIntent(off).startCommand(0, 3);
        assertFalse(p.cloudOn());
        assertTrue(Shadows.shadowOf(sc.get()).isStoppedBySelf());
    }
}
