/*
 * Runs a plain-socket HTTP server on a random loopback port, and its accept loop starts a daemon
 * thread for each connection. serve parses each request and sends WebSocket upgrades to relay. It
 * sends plain requests to mcp, or to route under the instance lock. route works on in-memory
 * accounts after checking the sync code or token. Its put and revert calls go through write, which
 * bumps the account seq, records a change and a version, and notifies the account's other relay
 * sockets. mcp forwards a body to a connected device under a new rid and blocks for up to 60 s
 * until relay completes the matching future.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the sync server (CloudSync: /acct/new, /acct/hello, /acct/devices, /a/<acct>/status,
 * changes, put, history, revert) and its WebSocket relay on the same port (CloudService + WsClient:
 * /a/<acct>/connect and /a/<acct>/mcp, the anonymous /u/<uid>/connect and /u/<uid>/mcp).
 * Sync code "MT1.<acct>.<secret>". Accounts, devices, the account-wide seq, changes and versions are
 * kept in memory; each put tells the account's other connected devices {"type":"sync","kind","key"}.
 */
public class SyncStub {
    private final ServerSocket ss;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Acct> accts = new HashMap<>();
    private final Map<String, String> uidTokens = new HashMap<>();    // anonymous relay: token bound on first connect
    private final Map<String, Ws> conns = new ConcurrentHashMap<>();  // "a/<acct>/<device>" or "u/<uid>"
    private final Map<String, CompletableFuture<String>> waiting = new ConcurrentHashMap<>();
    private long rids = 0;

    static class Acct {
        String id, secret, name, primary = "";
        long seq = 0;
        final Map<String, JSONObject> devices = new LinkedHashMap<>();    // id → {id, name, last}
        final List<JSONObject> changes = new ArrayList<>();
        final Map<String, List<JSONObject>> versions = new HashMap<>();   // "kind/key" → changes of that key
    }

    /** An error reply: HTTP status and its JSON body. */
    static class Fail extends Exception {
        final int code; final JSONObject body;
        Fail(int code, JSONObject body) { this.code = code; this.body = body; }
        Fail(int code, String error) throws Exception { this(code, new JSONObject().put("ok", false).put("error", error)); }
    }

    public SyncStub() throws Exception {
        ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Thread h = new Thread(() -> serve(s));
                    h.setDaemon(true);
                    h.start();
                } catch (Exception e) { /* closed */ }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public String base() { return "http://127.0.0.1:" + ss.getLocalPort(); }

    public void stop() {
        try { ss.close(); } catch (Exception ignore) {}
        for (Ws w : conns.values()) w.close();
    }

    // ---- HTTP ----

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] rl = line(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l = line(in); l.length() > 0; l = line(in)) {
                int c = l.indexOf(':');
                // A header sent more than once keeps only its last value here, whereas HTTP lets
                // repeated header fields be combined.
                if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            // The body is read by Content-Length alone, so a chunked request body is not read,
            // unlike a full HTTP/1.1 server.
            byte[] body = new byte[Integer.parseInt(h.getOrDefault("content-length", "0"))];
            for (int off = 0, n; off < body.length; off += n) if ((n = in.read(body, off, body.length - off)) < 0) break;
            String target = rl[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> qs = new HashMap<>();
            if (q >= 0) for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) qs.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
            String[] seg = path.split("/");   // "", "a"|"u"|"acct", id, verb
            if ("websocket".equalsIgnoreCase(h.get("upgrade"))) { relay(s, in, out, seg, qs, h); return; }
            int code = 200;
            String reply;
            try {
                String text = new String(body, "UTF-8");
                if (seg.length == 4 && "mcp".equals(seg[3])) reply = mcp(seg, qs, text);
                else synchronized (this) { reply = route(rl[0], seg, qs, h.get("x-sync-code"), text).toString(); }
            } catch (Fail f) { code = f.code; reply = f.body.toString(); }
            byte[] b = reply.getBytes("UTF-8");
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(b);
            out.flush();
            s.close();
        } catch (Exception e) {
            try { s.close(); } catch (Exception ignore) {}
        }
    }

    private JSONObject route(String method, String[] seg, Map<String, String> qs, String code, String text) throws Exception {
        JSONObject in = text.length() > 0 ? new JSONObject(text) : new JSONObject();
        if (seg.length == 3 && "acct".equals(seg[1])) {
            if ("new".equals(seg[2])) {
                Acct a = new Acct();
                a.id = rand(8); a.secret = rand(24); a.name = in.optString("name", "");
                accts.put(a.id, a);
                String dev = device(a, in.optString("device", ""), in.optString("name", ""));
                a.primary = dev;
                return new JSONObject().put("ok", true).put("code", "MT1." + a.id + "." + a.secret)
                        .put("account", a.id).put("device", dev);
            }
            String[] c = code == null ? new String[0] : code.split("\\.");
            Acct a = c.length == 3 && "MT1".equals(c[0]) ? accts.get(c[1]) : null;
            if (a == null || !a.secret.equals(c[2])) throw new Fail(403, "同步码不对");
            if ("hello".equals(seg[2])) {
                String dev = device(a, in.optString("device", ""), in.optString("name", ""));
                if (in.optBoolean("primary", false)) a.primary = dev;
                return new JSONObject().put("ok", true).put("account", a.id).put("device", dev);
            }
            if ("devices".equals(seg[2])) return new JSONObject().put("ok", true).put("devices", devices(a));
        }
        if (seg.length == 4 && "a".equals(seg[1])) {
            Acct a = accts.get(seg[2]);
            if (a == null || !a.secret.equals(qs.get("token"))) throw new Fail(401, "token 不对");
            String verb = seg[3];
            if ("status".equals(verb)) return new JSONObject().put("ok", true).put("primary", a.primary).put("devices", devices(a));
            if ("changes".equals(verb)) {
                long since = Long.parseLong(qs.getOrDefault("since", "0"));
                int limit = Integer.parseInt(qs.getOrDefault("limit", "200"));
                boolean nobody = "1".equals(qs.get("nobody"));
                JSONArray arr = new JSONArray();
                boolean more = false;
                for (JSONObject ch : a.changes) {
                    if (ch.getLong("seq") <= since) continue;
                    if (arr.length() >= limit) { more = true; break; }
                    JSONObject x = new JSONObject(ch.toString());
                    if (nobody) x.remove("body");
                    arr.put(x);
                }
                return new JSONObject().put("ok", true).put("seq", a.seq).put("more", more).put("changes", arr);
            }
            String kind = "POST".equals(method) ? in.optString("kind", "") : qs.getOrDefault("kind", "");
            String key = "POST".equals(method) ? in.optString("key", "") : qs.getOrDefault("key", "");
            List<JSONObject> vs = a.versions.get(kind + "/" + key);
            if ("put".equals(verb)) {
                JSONObject cur = vs == null ? null : vs.get(vs.size() - 1);
                long curSeq = cur == null ? 0 : cur.getLong("seq");
                if (!in.optBoolean("force", false) && in.optLong("base_seq", 0) != curSeq) {
                    JSONObject r = new JSONObject().put("ok", false).put("conflict", true).put("seq", curSeq);
                    if (cur != null) r.put("current", new JSONObject().put("device", cur.get("device"))
                            .put("body", cur.get("body")).put("deleted", cur.get("deleted")).put("at", cur.get("at")));
                    throw new Fail(409, r);
                }
                long seq = write(a, kind, key, in.optString("device", ""), in.optString("body", ""));
                return new JSONObject().put("ok", true).put("seq", seq);
            }
            if ("history".equals(verb)) {
                JSONArray arr = new JSONArray();
                for (int i = 0; vs != null && i < vs.size(); i++) {
                    JSONObject v = vs.get(i);
                    arr.put(new JSONObject().put("seq", v.get("seq")).put("device", v.get("device")).put("at", v.get("at")).put("body", v.get("body")));
                }
                return new JSONObject().put("ok", true).put("versions", arr);
            }
            if ("revert".equals(verb)) {
                for (int i = 0; vs != null && i < vs.size(); i++) {
                    if (vs.get(i).getLong("seq") != in.optLong("to_seq", 0)) continue;
                    long seq = write(a, kind, key, in.optString("device", ""), vs.get(i).getString("body"));
                    return new JSONObject().put("ok", true).put("seq", seq);
                }
                throw new Fail(404, "没有这一版");
            }
        }
        throw new Fail(404, "没有这个接口");
    }

    /** Registers or refreshes a device; an empty id gets a new one. */
    private String device(Acct a, String id, String name) throws Exception {
        if (id.length() == 0) id = "d" + rand(6);
        JSONObject d = a.devices.get(id);
        if (d == null) a.devices.put(id, d = new JSONObject().put("id", id).put("name", "?"));
        if (name.length() > 0) d.put("name", name);
        d.put("last", now());
        return id;
    }

    private JSONArray devices(Acct a) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject d : a.devices.values())
            arr.put(new JSONObject(d.toString()).put("online", conns.containsKey("a/" + a.id + "/" + d.getString("id"))));
        return arr;
    }

    /** Appends a change and a version under the next seq, and tells the other connected devices. */
    private long write(Acct a, String kind, String key, String dev, String body) throws Exception {
        JSONObject ch = new JSONObject().put("seq", ++a.seq).put("kind", kind).put("key", key)
                .put("device", dev).put("body", body).put("deleted", false).put("at", now());
        a.changes.add(ch);
        a.versions.computeIfAbsent(kind + "/" + key, k -> new ArrayList<>()).add(ch);
        if (a.devices.containsKey(dev)) a.devices.get(dev).put("last", now());
        String note = new JSONObject().put("type", "sync").put("kind", kind).put("key", key).toString();
        for (Map.Entry<String, Ws> e : conns.entrySet())
            if (e.getKey().startsWith("a/" + a.id + "/") && !e.getKey().equals("a/" + a.id + "/" + dev)) e.getValue().send(1, note);
        return a.seq;
    }

    // ---- relay ----

    /** POST .../mcp: hands the JSON-RPC body to the connected device as {rid, body}, answers with its reply body. */
    private String mcp(String[] seg, Map<String, String> qs, String text) throws Exception {
        Ws w = null;
        String rid;
        synchronized (this) {
            if ("a".equals(seg[1])) {
                Acct a = accts.get(seg[2]);
                if (a == null || !a.secret.equals(qs.get("token"))) throw new Fail(401, "token 不对");
                w = conns.get("a/" + a.id + "/" + a.primary);
                for (Map.Entry<String, Ws> e : conns.entrySet())
                    if (w == null && e.getKey().startsWith("a/" + a.id + "/")) w = e.getValue();
            } else {
                String tok = uidTokens.get(seg[2]);
                if (tok == null || !tok.equals(qs.get("token"))) throw new Fail(401, "token 不对");
                w = conns.get("u/" + seg[2]);
            }
            if (w == null) throw new Fail(503, "设备不在线");
            rid = "r" + (++rids);
        }
        CompletableFuture<String> f = new CompletableFuture<>();
        waiting.put(rid, f);
        try {
            w.send(1, new JSONObject().put("rid", rid).put("body", text).toString());
            return f.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new Fail(504, "设备没回话");
        } finally { waiting.remove(rid); }
    }

    private void relay(Socket s, InputStream in, OutputStream out, String[] seg, Map<String, String> qs, Map<String, String> h) throws Exception {
        String tok = qs.getOrDefault("token", ""), id;
        synchronized (this) {
            if (seg.length == 4 && "a".equals(seg[1]) && "connect".equals(seg[3])) {
                Acct a = accts.get(seg[2]);
                if (a == null || !a.secret.equals(tok)) id = null;
                else id = "a/" + a.id + "/" + device(a, qs.getOrDefault("device", ""), qs.getOrDefault("name", ""));
            } else if (seg.length == 4 && "u".equals(seg[1]) && "connect".equals(seg[3]) && tok.length() > 0) {
                id = tok.equals(uidTokens.computeIfAbsent(seg[2], k -> tok)) ? "u/" + seg[2] : null;
            } else id = null;
        }
        if (id == null) {
            out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            s.close();
            return;
        }
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((h.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")));
        Ws w = new Ws(s, out);
        Ws old = conns.put(id, w);
        if (old != null) old.close();
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes("UTF-8"));
        out.flush();
        try {
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                long len = b1 & 0x7F;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                byte[] mask = new byte[4], p = new byte[(int) len];
                if ((b1 & 0x80) != 0) for (int i = 0; i < 4; i++) mask[i] = (byte) in.read();
                for (int off = 0, n; off < p.length; off += n) if ((n = in.read(p, off, p.length - off)) < 0) throw new Exception("eof");
                for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
                int op = b0 & 0x0F;
                if (op == 8) { w.send(8, ""); break; }
                if (op == 9) w.send(10, new String(p, "UTF-8"));
                // Continuation frames (opcode 0) are skipped, so a text message split into
                // fragments is not reassembled, although the WebSocket protocol allows such
                // splitting.
                if (op != 1) continue;
                JSONObject m = new JSONObject(new String(p, "UTF-8"));
                if (m.has("rid")) {
                    CompletableFuture<String> f = waiting.get(m.getString("rid"));
                    if (f != null) f.complete(m.optString("body", ""));
                } else if ("ping".equals(m.optString("type"))) w.send(1, "{\"type\":\"pong\"}");
            }
        } catch (Exception e) { /* dropped */ }
        conns.remove(id, w);
        w.close();
    }

    /** One relay connection: unmasked server frames. */
    static class Ws {
        final Socket s; final OutputStream out;
        Ws(Socket s, OutputStream out) { this.s = s; this.out = out; }
        synchronized void send(int op, String text) {
            try {
                byte[] p = text.getBytes("UTF-8");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(0x80 | op);
                if (p.length < 126) b.write(p.length);
                else if (p.length < 65536) { b.write(126); b.write(p.length >> 8); b.write(p.length & 0xFF); }
                else { b.write(127); for (int i = 7; i >= 0; i--) b.write((int) ((long) p.length >> (8 * i)) & 0xFF); }
                b.write(p);
                out.write(b.toByteArray());
                out.flush();
            } catch (Exception e) { close(); }
        }
        void close() { try { s.close(); } catch (Exception ignore) {} }
    }

    // ---- helpers ----

    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }

    private String rand(int n) {
        String cs = "abcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(cs.charAt(rnd.nextInt(cs.length())));
        return sb.toString();
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
