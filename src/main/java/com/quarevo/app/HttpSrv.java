/*
 * Runs a small HTTP server that answers one request per connection. It hands JSON-RPC bodies on
 * /mcp to Mcp.handle and /api/<tool> bodies to Mcp.callTool, and keeps a capped, newest-first log
 * of served requests. start binds the socket and launches a daemon accept thread that passes each
 * connection to a cached thread pool. There handle parses the request line, headers and body,
 * answers OPTIONS and health without a token, and checks the token before routing. start calls
 * stop first, so restarting is just calling start again. The static helpers build the client URL
 * and run a self-test that posts initialize and tools/list to the loopback endpoint.
 */
package com.quarevo.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local HTTP/MCP endpoint. POST /mcp speaks JSON-RPC 2.0; /api/<tool> is a plain-JSON
 * convenience. Bind choice drives reachability, not security:
 *   LAN  -> InetAddress null  -> binds every interface, so other devices on the Wi-Fi can reach it.
 *   local-> 127.0.0.1         -> only processes on the phone itself.
 * Either way the bearer/x-api-token check still guards the endpoint.
 */
public class HttpSrv {

    public static final int DEFAULT_PORT = 8765;
    /**
     * Upper bound on the declared Content-Length in bytes (2,097,152); a larger value gets 413
     * before any body byte is read.
     */
    private static final int MAX_BODY = 2 * 1024 * 1024;
    /**
     * Capacity of the log ring; add drops the oldest rows once the count passes this.
     */
    private static final int LOG_MAX = 60;

    /**
     * Created lazily by get(); note() reads it without locking and skips the ring while it is
     * still null.
     */
    private static HttpSrv INST;

    /**
     * synchronized so two first callers cannot build two instances.
     */
    public static synchronized HttpSrv get() {
        if (INST == null) INST = new HttpSrv();
        return INST;
    }

    /** Adds a line to the request log if the server exists, and always writes it to logcat. */
    public static void note(String line) {
        // Copied to a local so the null check and the call use the same reference.
        HttpSrv srv = INST;
        if (srv != null) {
            srv.add(line);
        }
        Log.i(GuardService.TAG, "[api] " + line);
    }

    // ---------- singleton state ----------
    private final LinkedList<String> ring = new LinkedList<String>();
    /**
     * volatile because the accept thread polls it while start and stop change it from another
     * thread.
     */
    private volatile boolean up = false;
    private volatile boolean lan = true;
    /**
     * start makes this non-null and trimmed; while it is empty, authed rejects every request.
     */
    private volatile String token = "";
    private int port = DEFAULT_PORT;

    private Context app;
    private ServerSocket ss;
    private Thread acceptor;
    private ExecutorService pool;

    // ---------- inspection ----------
    public boolean up() { return up; }
    public int port() { return port; }
    public boolean lan() { return lan; }

    public void add(String line) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and add runs on many
        // handler threads.
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        String row = stamp + "  " + line;
        synchronized (ring) {
            // Newest row goes to the head so logText prints the latest first; adding a 61st row
            // evicts the oldest.
            ring.addFirst(row);
            while (ring.size() > LOG_MAX) {
                ring.removeLast();
            }
        }
    }

    /**
     * Built under the same lock as add, so concurrent writers cannot tear the snapshot; each row
     * ends with a newline.
     */
    public String logText() {
        synchronized (ring) {
            StringBuilder b = new StringBuilder();
            for (String s : ring) {
                b.append(s).append('\n');
            }
            return b.toString();
        }
    }

    public void clearLog() {
        synchronized (ring) {
            ring.clear();
        }
    }

    /**
     * Bring the server up. Returns null on success, or a human message on failure.
     * Any previously bound socket is closed first so retry/restart is clean.
     */
    public synchronized String start(Context ctx, int p, boolean lanWide, String tk) {
        // Closing the old socket first frees the port, so a restart on the same port can bind
        // again.
        stop();
        app = ctx.getApplicationContext();
        port = p;
        lan = lanWide;
        token = (tk == null) ? "" : tk.trim();
        try {
            ss = new ServerSocket();
            // Must be set before bind to take effect; it lets a restart bind a port whose old
            // connections are still winding down.
            ss.setReuseAddress(true);
            // A null address in InetSocketAddress means the wildcard address, i.e. every interface
            // including loopback.
            InetAddress bind = lanWide ? null : InetAddress.getByName("127.0.0.1");
            // 16 is the backlog, the number of connections the OS may queue before accept takes
            // them.
            ss.bind(new InetSocketAddress(bind, p), 16);
        } catch (Throwable t) {
            ss = null;
            up = false;
            // On failure no thread or pool is created, up stays false, and the message names the
            // port and the brief cause.
            return "端口 " + p + " 起不来（" + brief(t) + "），换个端口试试";
        }
        // Must be true before the acceptor starts, or acceptLoop's while (up) would exit at once.
        up = true;
        pool = Executors.newCachedThreadPool();
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
        // Daemon, so this thread alone does not keep the process's JVM from exiting.
        acceptor.setDaemon(true);
        acceptor.start();
        add("服务已启动 · 端口 " + p + (lanWide ? " · 局域网可连" : " · 仅本机"));
        return null;
    }

    public synchronized void stop() {
        // Cleared first so that when close() makes accept throw, acceptLoop sees !up and exits
        // instead of sleeping and retrying.
        up = false;
        try {
            // Closing the socket is what unblocks a thread waiting in accept(); interrupt alone
            // does not.
            if (ss != null) ss.close();
        } catch (Throwable t) {
        }
        ss = null;
        if (acceptor != null) {
            try {
                acceptor.interrupt();
            } catch (Throwable t) {
            }
            acceptor = null;
        }
        if (pool != null) {
            try {
                // shutdownNow refuses new tasks and interrupts workers; a handler blocked on
                // socket I/O still runs until its read timeout or the peer closes.
                pool.shutdownNow();
            } catch (Throwable t) {
            }
            pool = null;
        }
        // app is null only before the first start, so the stop() call inside the first start logs
        // nothing.
        if (app != null) {
            add("服务已停止");
        }
    }

    /**
     * ss is re-read on every pass, so once stop closes or nulls it the loop breaks.
     */
    private void acceptLoop() {
        while (up) {
            ServerSocket ssLocal = ss;
            if (ssLocal == null || ssLocal.isClosed()) {
                break;
            }
            Socket client;
            try {
                client = ssLocal.accept();
            } catch (Throwable t) {
                // An error after stop ends the loop; any other accept error backs off 150 ms so
                // the loop does not spin.
                if (!up) break;
                try {
                    Thread.sleep(150);
                } catch (Throwable t2) {
                }
                continue;
            }
            final Socket c = client;
            // If stop has already nulled the pool, the accepted socket is closed unserved.
            ExecutorService pl = pool;
            if (pl != null) {
                pl.execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(c);
                    }
                });
            } else {
                try {
                    c.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Serve one connection. One request, then close — Connection: close keeps the parser trivial.
     * Everything funnels into add() with a status code so the log shows what actually came in.
     */
    private void handle(Socket sock) {
        // Defaults that the finally block logs if the request ends before they are set.
        String remote = "?";
        String req = "?";
        String status = "500";
        try {
            // A 30 s read timeout limits how long a silent client holds a pool thread; the timeout
            // throws into the 500 path.
            sock.setSoTimeout(30000);
            if (sock.getInetAddress() != null) {
                remote = sock.getInetAddress().getHostAddress();
            }
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();

            String start = readLine(in);
            // End of stream or a blank first line closes the socket without writing a response.
            if (start == null || start.trim().length() == 0) {
                sock.close();
                return;
            }
            // "POST /mcp HTTP/1.1" splits into method, path and version; only the first two are
            // used, so the version may be absent.
            String[] parts = start.trim().split("\\s+");
            if (parts.length < 2) {
                respond(out, 400, errJson("请求行不合法"));
                status = "400";
                return;
            }
            String method = parts[0].toUpperCase(Locale.US);
            String path = parts[1];
            req = method + " " + path;

            Map<String, String> headers = new HashMap<String, String>();
            String line;
            // Header names are lowercased, so every lookup below uses lowercase keys. A repeated
            // header keeps its last value, and lines with no colon or a leading colon are dropped.
            while ((line = readLine(in)) != null) {
                if (line.length() == 0) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }

            // A missing or unparseable length counts as 0 and a negative one is clamped to 0; in
            // both cases no body is read.
            int clen = 0;
            String cl = headers.get("content-length");
            if (cl != null) {
                try {
                    clen = Integer.parseInt(cl.trim());
                } catch (Throwable t) {
                    clen = 0;
                }
            }
            if (clen < 0) clen = 0;
            if (clen > MAX_BODY) {
                respond(out, 413, errJson("请求体太大"));
                status = "413";
                return;
            }
            String body = "";
            if (clen > 0) {
                // readN can return fewer bytes than declared if the client closes early; the
                // result is decoded as UTF-8.
                body = new String(readN(in, clen), "UTF-8");
            }

            String query = "";
            // Query splits at the first '?'. For example, "/api/x/?token=a" becomes path "/api/x/"
            // and query "token=a", and the trailing-slash step below makes it "/api/x". The bare
            // "/" is kept.
            int q = path.indexOf('?');
            if (q >= 0) {
                query = path.substring(q + 1);
                path = path.substring(0, q);
            }
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            // CORS preflight: answer before auth so browser clients can even ask
            if ("OPTIONS".equals(method)) {
                // The empty 204 still carries the Access-Control headers that respond always
                // writes, which is what a preflight needs.
                respond(out, 204, "");
                status = "204";
                return;
            }

            // Reachable without a token; the path is "" when the request target was only a query,
            // e.g. "?x".
            if ("/health".equals(path) || "/".equals(path) || "".equals(path)) {
                JSONObject h = new JSONObject();
                h.put("ok", up);
                h.put("app", "猫耳时间");
                h.put("version", Mcp.version(app));
                h.put("mcp", "/mcp");
                h.put("tools", Mcp.toolList().length());
                h.put("auth", "需要 Authorization: Bearer <你在 App 里看到的口令>");
                respond(out, 200, h.toString());
                status = "200";
                return;
            }

            // Every route past this point requires the token.
            if (!authed(headers, query)) {
                respond(out, 401, errJson("口令不对。请求头加 Authorization: Bearer <App 里显示的口令>"));
                status = "401";
                return;
            }

            if ("/mcp".equals(path)) {
                if ("GET".equals(method)) {
                    // No SSE stream here — tell the client how to actually talk to us.
                    JSONObject info = new JSONObject();
                    info.put("server", Mcp.SERVER);
                    info.put("version", Mcp.version(app));
                    info.put("protocolVersion", Mcp.PROTO);
                    info.put("usage", "用 POST 发 JSON-RPC：{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}");
                    info.put("tools", Mcp.toolList());
                    respond(out, 200, info.toString());
                    status = "200";
                    return;
                }
                if (!"POST".equals(method)) {
                    respond(out, 405, errJson("只支持 POST"));
                    status = "405";
                    return;
                }
                String resp = Mcp.handle(body, app);
                // A null reply from Mcp.handle is answered with 202 and no body.
                if (resp == null) {
                    respond(out, 202, "");
                    status = "202";
                    return;
                }
                respond(out, 200, resp);
                status = "200";
                return;
            }

            if (path.startsWith("/api/")) {
                // substring(5) strips "/api/", so "/api/ping" calls tool "ping".
                String tool = path.substring(5);
                JSONObject args = new JSONObject();
                if (body.trim().length() > 0) {
                    // A body that is not a JSON object falls back to empty arguments rather than
                    // failing.
                    try {
                        args = new JSONObject(body);
                    } catch (Throwable t) {
                        args = new JSONObject();
                        URLDecoder.decode(body, "UTF-8");
                    }
                }
                JSONObject tr = Mcp.callTool(tool, args, app);
                JSONObject flat = new JSONObject();
                // Flattens the tool result into ok = !isError, result = structuredContent, and
                // error = the text of the first content item.
                flat.put("ok", !tr.optBoolean("isError", false));
                if (tr.has("structuredContent")) {
                    flat.put("result", tr.optJSONObject("structuredContent"));
                }
                if (tr.optBoolean("isError", false)) {
                    JSONArray c = tr.optJSONArray("content");
                    String msg = "调用失败";
                    if (c != null && c.length() > 0) {
                        JSONObject t0 = c.optJSONObject(0);
                        if (t0 != null) msg = t0.optString("text", "调用失败");
                    }
                    flat.put("error", msg);
                }
                // A tool-reported error becomes HTTP 400; otherwise 200.
                int code = tr.optBoolean("isError", false) ? 400 : 200;
                respond(out, code, flat.toString());
                status = String.valueOf(code);
                return;
            }

            respond(out, 404, errJson("没有这个地址。MCP 用 /mcp，朴素接口用 /api/<工具名>，健康检查用 /health"));
            status = "404";
        } catch (Throwable th) {
            // Any exception, including read timeouts and JSON errors, becomes a 500 carrying
            // brief(th). If the socket is already broken, writing that reply fails silently.
            status = "500";
            Log.w(GuardService.TAG, "http handle failed", th);
            try {
                respond(sock.getOutputStream(), 500, errJson(brief(th)));
            } catch (Throwable t2) {
            }
        } finally {
            // finally runs after every return above, so each connection adds exactly one log row
            // and is always closed.
            add(req + "  ←" + remote + "  " + status);
            try {
                sock.close();
            } catch (Throwable t) {
            }
        }
    }

    private boolean authed(Map<String, String> headers, String query) {
        // The volatile field is read once, so a concurrent restart cannot swap the token
        // mid-check.
        String t = token;
        if (t.length() == 0) return false;
        // accepted spellings, checked in order
        String got = headers.get("x-api-token");
        // Precedence is the x-api-token header, then an Authorization bearer value, then a token
        // query parameter. The first non-empty one wins even if wrong: a bad x-api-token with a
        // correct bearer is rejected.
        if (got == null || got.length() == 0) {
            String auth = headers.get("authorization");
            // length > 7 requires at least one character after "bearer "; the scheme matches in
            // any case.
            if (auth != null && auth.length() > 7 && auth.toLowerCase(Locale.US).startsWith("bearer ")) {
                got = auth.substring(7).trim();
            }
        }
        if (got == null || got.length() == 0) {
            got = param(query, "token");
        }
        // An exact, case-sensitive comparison with the trimmed stored token.
        return got != null && got.equals(t);
    }

    /**
     * Returns the URL-decoded value of the first pair whose raw key matches, or the raw value if
     * decoding throws; null if absent.
     */
    private static String param(String query, String key) {
        if (query == null) return null;
        String[] parts = query.split("&");
        for (String p : parts) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(key)) {
                try {
                    return URLDecoder.decode(p.substring(eq + 1), "UTF-8");
                } catch (Throwable t) {
                    return p.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /**
     * Reads byte by byte up to LF and drops every CR, so CRLF and bare LF both end a line. Past
     * 16,384 bytes it stops and the rest is read as a following line. It returns null only at end
     * of stream with nothing read.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                buf.write(b);
            }
            if (buf.size() > 16384) break;
        }
        if (b == -1 && buf.size() == 0) return null;
        return new String(buf.toByteArray(), "UTF-8");
    }

    /**
     * Loops because read may return fewer bytes than requested; at end of stream it returns a
     * trimmed copy of what arrived.
     */
    private static byte[] readN(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) break;
            off += r;
        }
        if (off == n) return b;
        byte[] t = new byte[off];
        System.arraycopy(b, 0, t, 0, off);
        return t;
    }

    /**
     * Builds {"ok":false,"error":msg}; a fixed literal is returned if building fails.
     */
    private static String errJson(String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("error", msg);
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false}";
        }
    }

    /**
     * Any code not listed gets "Internal Server Error" as its phrase, so a new status needs a line
     * here.
     */
    private static String reason(int code) {
        if (code == 200) return "OK";
        if (code == 202) return "Accepted";
        if (code == 204) return "No Content";
        if (code == 400) return "Bad Request";
        if (code == 401) return "Unauthorized";
        if (code == 403) return "Forbidden";
        if (code == 404) return "Not Found";
        if (code == 405) return "Method Not Allowed";
        if (code == 413) return "Payload Too Large";
        return "Internal Server Error";
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars: a three-character Chinese message is nine
     * bytes.
     */
    private static void respond(OutputStream out, int code, String body) throws Exception {
        byte[] b = (body == null) ? new byte[0] : body.getBytes("UTF-8");
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
        h.append("Content-Type: application/json; charset=utf-8\r\n");
        h.append("Content-Length: ").append(b.length).append("\r\n");
        // The CORS headers go on every response, including errors, so browser clients can read a
        // 401 or 404 body.
        h.append("Access-Control-Allow-Origin: *\r\n");
        h.append("Access-Control-Allow-Headers: authorization, content-type, x-api-token, mcp-protocol-version\r\n");
        h.append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n");
        h.append("Cache-Control: no-store\r\n");
        // The empty line ends the headers; Connection: close matches handle closing the socket
        // after one reply.
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes("UTF-8"));
        if (b.length > 0) {
            out.write(b);
        }
        out.flush();
    }

    // ---------- helpers ----------
    public static String lanIp() {
        // Returns the first IPv4 address (no ':') that is neither loopback nor link-local on an
        // interface that is up, in the order the OS enumerates them; "" if none or on error.
        try {
            java.util.List<NetworkInterface> ifs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : ifs) {
                if (ni == null || ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                java.util.List<InetAddress> addrs = Collections.list(ni.getInetAddresses());
                for (InetAddress a : addrs) {
                    if (a == null || a.isLoopbackAddress() || a.isLinkLocalAddress()) {
                        continue;
                    }
                    String ip = a.getHostAddress();
                    if (ip != null && ip.indexOf(':') < 0) {
                        return ip;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return "";
    }

    public static String url(boolean wide, int port) {
        String host = wide ? lanIp() : "127.0.0.1";
        // Falls back to loopback when no LAN address is found, so the URL is never host-less.
        if (host == null || host.length() == 0) {
            host = "127.0.0.1";
        }
        return "http://" + host + ":" + port + "/mcp";
    }

    static String brief(Throwable t) {
        // Uses the exception message, or the class simple name when the message is null or empty.
        if (t == null) return "未知错误";
        String m = t.getMessage();
        return (m == null || m.length() == 0) ? t.getClass().getSimpleName() : m;
    }

    /** Self-test: hit our own /mcp exactly the way a client would. Returns a sentence. */
    public static String probe(int port, String token) {
        // Sends initialize, then tools/list, and reports the serverInfo name and the tool count.
        // Any non-2xx reply or JSON error turns into the failure sentence.
        try {
            JSONObject initReq = new JSONObject();
            initReq.put("jsonrpc", "2.0");
            initReq.put("id", 1);
            initReq.put("method", "initialize");
            JSONObject p = new JSONObject();
            p.put("protocolVersion", Mcp.PROTO);
            p.put("capabilities", new JSONObject());
            p.put("clientInfo", new JSONObject().put("name", "selftest").put("version", "1"));
            initReq.put("params", p);
            // Sends the given token as a bearer; a mismatch gets 401, which post turns into an
            // exception.
            String r1 = post(port, token, initReq.toString());

            JSONObject lst = new JSONObject();
            lst.put("jsonrpc", "2.0");
            lst.put("id", 2);
            lst.put("method", "tools/list");
            lst.put("params", new JSONObject());
            String r2 = post(port, token, lst.toString());

            JSONObject lj = new JSONObject(r2);
            int n = lj.optJSONObject("result") == null ? 0
                : lj.optJSONObject("result").optJSONArray("tools").length();
            JSONObject ji = new JSONObject(r1);
            String who = ji.optJSONObject("result") == null ? "?"
                : ji.optJSONObject("result").optJSONObject("serverInfo").optString("name", "?");
            return "自测通过 ✓ 服务端 " + who + "，可用工具 " + n + " 个";
        } catch (Throwable t) {
            return "自测失败：" + brief(t) + "（确认服务在跑、口令一致）";
        }
    }

    private static String post(int port, String token, String body) throws Exception {
        HttpURLConnection conn = null;
        try {
            // Always targets loopback; this reaches the server in both modes, because LAN mode
            // binds every interface.
            URL u = new URL("http://127.0.0.1:" + port + "/mcp");
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            InputStream is;
            // Non-2xx replies are read from the error stream, which may be null, hence the check
            // below.
            if (code >= 200 && code < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] b = new byte[4096];
                int n;
                while ((n = is.read(b)) > 0) {
                    bo.write(b, 0, n);
                }
            }
            String out = new String(bo.toByteArray(), "UTF-8");
            if (code < 200 || code >= 300) {
                // The body is cut to 120 chars so the thrown message stays short.
                throw new Exception("HTTP " + code + " " + (out.length() > 120 ? out.substring(0, 120) : out));
            }
            return out;
        } finally {
            if (conn != null) {
                // Runs in finally, so the connection is released even when writing or reading
                // throws.
                conn.disconnect();
            }
        }
    }
}
