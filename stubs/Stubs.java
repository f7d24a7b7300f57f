package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Not a stand-in itself: starts the TickTick, Maimemo and update-feed stand-ins on 127.0.0.1 and points
 * the app at them. TickTick.ENDPOINT, Maimemo.BASE and Updater.URL_* read system properties once, at class
 * init, and Robolectric keeps one class loader across test classes, so the properties must be set before
 * any test loads those classes: this is a Robolectric plugin (META-INF/services) run before every test.
 * The stand-ins start empty for every test; a test sets their token and seeds them.
 */
public class Stubs implements TestEnvironmentLifecyclePlugin {
    public static TickTickStub tickTick;
    public static MaimemoStub maimemo;
    public static UpdateFeed feed;

    @Override public void onSetupApplicationState() {
        try {
            if (tickTick == null) { tickTick = new TickTickStub(); maimemo = new MaimemoStub(); feed = new UpdateFeed(); }
        } catch (Exception e) { throw new RuntimeException(e); }
        tickTick.reset(); maimemo.reset();
        System.setProperty("ticktick.endpoint", base(tickTick.server));
        System.setProperty("maimemo.base", base(maimemo.server));
        System.setProperty("updater.stable", base(feed.server) + "/update.json");
        System.setProperty("updater.beta", base(feed.server) + "/beta.json");
    }

    // ---------- HTTP plumbing shared by the stand-ins ----------

    static HttpServer serve(HttpHandler h) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", h);
        s.start();
        return s;
    }

    static String base(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort(); }

    static String body(HttpExchange x) throws Exception {
        InputStream in = x.getRequestBody();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), "UTF-8");
    }

    static void reply(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        OutputStream os = x.getResponseBody();
        os.write(b); os.close();
    }

    static void json(HttpExchange x, int code, Object o) throws Exception {
        reply(x, code, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
    }
}
