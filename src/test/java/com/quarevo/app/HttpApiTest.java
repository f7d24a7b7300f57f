package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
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

/** J35: ApiService runs HttpSrv on the port in prefs; /health is open, /mcp and /api need the token. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    static ServiceController<ApiService> svc;
    static int port, code;
    static String token;

    /** Starts ApiService as the app does, on a free loopback-only port; the token is the API token boot() hands HttpSrv. */
    static void boot() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(ctx);
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        p.setApiPort(port);
        p.setApiLan(false);
        svc = Robolectric.buildService(ApiService.class, new Intent(ctx, ApiService.class)).create().startCommand(0, 1);
        token = p.apiToken();
    }

    /**
     * One request over loopback ("Name: value" header or null); sets code, returns the body. It runs off
     * the test thread, which idles the main looper meanwhile so tools that post to it go on.
     */
    static String http(final String method, final String path, final String header, final String body) throws Exception {
        FutureTask<String> f = new FutureTask<>(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            c.setRequestMethod(method);
            if (header != null) c.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
            if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes("UTF-8")); }
            code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        });
        new Thread(f).start();
        TestUi.until(f::isDone);
        return f.get();
    }

    static final String LIST = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}";

    @Before public void up() throws Exception { boot(); }
    @After public void down() { svc.destroy(); }

    /** A start that finds the port taken retries 3 s later; a service stopped meanwhile retries no more. */
    @Test public void stoppedServiceRetriesNoMore() throws Exception {
        svc.destroy();
        try (ServerSocket busy = new ServerSocket(0)) {
            new Prefs(RuntimeEnvironment.getApplication()).setApiPort(busy.getLocalPort());
            svc = Robolectric.buildService(ApiService.class, new Intent(RuntimeEnvironment.getApplication(), ApiService.class)).create().startCommand(0, 2);
            assertFalse(HttpSrv.get().up());
            svc.destroy();
        }
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(HttpSrv.get().up());
    }

    @Test public void healthIsOpenMcpNeedsTheToken() throws Exception {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        assertTrue(p.apiOn());
        JSONObject h = new JSONObject(http("GET", "/health", null, null));
        assertEquals(200, code);
        assertTrue(h.getBoolean("ok"));
        assertEquals(Mcp.toolList().length(), h.getInt("tools"));

        http("POST", "/mcp", null, LIST);
        assertEquals(401, code);
        http("POST", "/mcp", "Authorization: Bearer wrong" + token, LIST);
        assertEquals(401, code);
        JSONObject r = new JSONObject(http("POST", "/mcp", "Authorization: Bearer " + token, LIST));
        assertEquals(200, code);
        assertEquals(Mcp.toolList().length(), r.getJSONObject("result").getJSONArray("tools").length());
        assertEquals("quarevo", new JSONObject(http("GET", "/mcp", "Authorization: Bearer " + token, null)).getString("server"));
        assertEquals(200, code);

        // the off switch: ACTION_STOP saves it off and takes the server down
        svc.withIntent(new Intent(ApiService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(p.apiOn());
        assertFalse(HttpSrv.get().up());
    }

    /** The token is read from x-api-token, then Bearer, then ?token=; only the first one found is compared. */
    @Test public void tokenSpellings() throws Exception {
        http("POST", "/mcp", "X-Api-Token: " + token, LIST);
        assertEquals(200, code);
        http("POST", "/mcp?token=" + token, null, LIST);
        assertEquals(200, code);
        http("POST", "/mcp?token=" + token, "X-Api-Token: wrong", LIST);
        assertEquals(401, code);
    }

    @Test public void routes() throws Exception {
        String auth = "Authorization: Bearer " + token;
        assertEquals("", http("OPTIONS", "/mcp", null, null));                 // CORS preflight, before auth
        assertEquals(204, code);
        http("GET", "/nope", auth, null);
        assertEquals(404, code);
        http("PUT", "/mcp", auth, LIST);
        assertEquals(405, code);
        assertEquals("", http("POST", "/mcp/", auth, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}"));
        assertEquals(202, code);

        JSONObject ok = new JSONObject(http("POST", "/api/get_anchors", auth, ""));
        assertEquals(200, code);
        assertTrue(ok.getBoolean("ok"));
        assertEquals(new Prefs(RuntimeEnvironment.getApplication()).wakeTime(), ok.getJSONObject("result").getString("wake"));
        JSONObject bad = new JSONObject(http("POST", "/api/nope", auth, "{}"));
        assertEquals(400, code);
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.getString("error").contains("没有叫 nope 的工具"));
    }
}
