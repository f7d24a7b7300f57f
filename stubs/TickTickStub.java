/*
 * A test fake that keeps TickTick-style projects and tasks in lists and answers them over HTTP.
 * Until a test calls token, every request gets a 401, and the Inbox project exists only after
 * reset has run. handle checks the bearer token, reads the JSON-RPC body, and then runs call under
 * the object's lock, the same lock the test-side methods take. call dispatches on the tool name
 * and edits the shared lists. Results are wrapped as structuredContent.result, or
 * structuredContent.results for search_task. Failures are an isError object whose content text
 * holds the message as JSON.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the TickTick MCP server (TickTick.ENDPOINT): JSON-RPC 2.0 tools/call over POST with
 * Authorization: Bearer, the eight tools the app calls, projects and tasks kept in memory.
 * Tasks are kept as the server replies them: {id, project_id, title, due_date, start_date, priority,
 * is_all_day, column_name, content, status 0 open / 2 done, completed_time}.
 */
public class TickTickStub implements HttpHandler {
    final HttpServer server;
    private volatile String token;
    private final List<JSONObject> projects = new ArrayList<>();
    private final List<JSONObject> tasks = new ArrayList<>();

    TickTickStub() throws Exception { server = Stubs.serve(this); }

    synchronized void reset() {
        token = null; tasks.clear(); projects.clear();
        try { projects.add(new JSONObject().put("id", "inbox").put("name", "Inbox")); } catch (Exception ignore) { }
    }

    // ---------- test side ----------

    public synchronized void token(String t) { token = t; }

    /** Adds an open task; due is "yyyy-MM-dd'T'HH:mm:ssZ" or null. Returns its id. */
    public synchronized String addTask(String projectId, String title, String due) throws Exception {
        JSONObject t = new JSONObject().put("id", newId()).put("project_id", projectId).put("title", title)
            .put("due_date", due == null ? "" : due).put("start_date", "").put("priority", 0)
            .put("is_all_day", false).put("column_name", "").put("content", "").put("status", 0);
        tasks.add(t);
        return t.getString("id");
    }

    public synchronized JSONObject task(String id) { return find(null, id); }

    // ---------- server side ----------

    @Override public void handle(HttpExchange x) {
        try {
            if (token == null || !("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                Stubs.json(x, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            JSONObject req = new JSONObject(Stubs.body(x));
            JSONObject res = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
            if (!"tools/call".equals(req.optString("method"))) {
                res.put("error", new JSONObject().put("code", -32601).put("message", "Method not found"));
            } else {
                JSONObject p = req.optJSONObject("params");
                synchronized (this) { res.put("result", call(p.optString("name"), p.optJSONObject("arguments"))); }
            }
            Stubs.json(x, 200, res);
        } catch (Exception e) {
            try { Stubs.json(x, 500, new JSONObject().put("error", String.valueOf(e))); } catch (Exception ignore) { }
        }
    }

    private JSONObject call(String name, JSONObject a) throws Exception {
        TimeZone tz = TimeZone.getTimeZone(a.optString("client_timezone", TimeZone.getDefault().getID()));
        switch (name) {
            case "list_undone_tasks_by_time_query": {
                long[] w = window(a.optString("query_command", "today"), tz);
                JSONArray out = new JSONArray();
                for (JSONObject t : tasks) {
                    long at = time(t.optString("due_date").length() > 0 ? t.optString("due_date") : t.optString("start_date"));
                    if (t.optInt("status") == 0 && at != 0 && at >= w[0] && at < w[1]) out.put(t);
                }
                return ok(out);
            }
            case "list_completed_tasks_by_date": {
                JSONObject s = a.optJSONObject("search");
                long from = time(s.optString("startDate")), to = time(s.optString("endDate"));
                JSONArray out = new JSONArray();
                for (JSONObject t : tasks) {
                    long at = time(t.optString("completed_time"));
                    if (t.optInt("status") == 2 && at >= from && at <= to) out.put(t);
                }
                return ok(out);
            }
            case "complete_task": {
                JSONObject t = find(a.optString("project_id"), a.optString("task_id"));
                if (t == null) return fail("task not found");
                t.put("status", 2).put("completed_time", iso(System.currentTimeMillis()));
                return ok(t);
            }
            case "create_task": {
                JSONObject in = a.optJSONObject("task");
                JSONObject t = new JSONObject().put("id", newId()).put("project_id", in.optString("projectId", "inbox"))
                    .put("title", "").put("due_date", "").put("start_date", "").put("priority", 0)
                    .put("is_all_day", false).put("column_name", "").put("content", "").put("status", 0);
                apply(t, in);
                tasks.add(t);
                return ok(t);
            }
            case "update_task": {
                JSONObject in = a.optJSONObject("task");
                JSONObject t = find(null, a.optString("task_id", in.optString("id")));
                if (t == null) return fail("task not found");
                apply(t, in);
                return ok(t);
            }
            case "delete_task": {
                JSONObject t = find(a.optString("project_id"), a.optString("task_id"));
                if (t == null) return fail("task not found");
                tasks.remove(t);
                return ok(new JSONObject().put("deleted", t.getString("id")));
            }
            case "list_projects":
                return ok(new JSONArray(projects));
            case "search_task": {
                String q = a.optString("query").toLowerCase(Locale.ROOT);
                JSONArray out = new JSONArray();
                for (JSONObject t : tasks)
                    if (t.getString("id").equals(q) || t.optString("title").toLowerCase(Locale.ROOT).contains(q)
                            || t.optString("content").toLowerCase(Locale.ROOT).contains(q)) out.put(t);
                return new JSONObject().put("structuredContent", new JSONObject().put("results", out));
            }
            default:
                return fail("unknown tool " + name);
        }
    }

    /** The app's camelCase task fields onto the stored task. */
    private static void apply(JSONObject t, JSONObject in) throws Exception {
        String[][] keys = {{"title", "title"}, {"content", "content"}, {"projectId", "project_id"},
            {"priority", "priority"}, {"dueDate", "due_date"}, {"startDate", "start_date"}, {"isAllDay", "is_all_day"}};
        for (String[] k : keys) if (in.has(k[0])) t.put(k[1], in.get(k[0]));
    }

    private JSONObject find(String projectId, String id) {
        for (JSONObject t : tasks)
            if (t.optString("id").equals(id) && (projectId == null || t.optString("project_id").equals(projectId))) return t;
        return null;
    }

    /** [from, to) in ms for a query_command, days counted in the client's time zone. */
    private static long[] window(String cmd, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long d0 = c.getTimeInMillis(), day = 86400_000L;
        switch (cmd) {
            case "tomorrow": return new long[]{d0 + day, d0 + 2 * day};
            case "next7day": return new long[]{d0, d0 + 7 * day};
            case "next24hour": return new long[]{now, now + day};
            case "last24hour": return new long[]{now - day, now};
            case "last7day": return new long[]{d0 - 6 * day, d0 + day};
            default: return new long[]{d0, d0 + day};   // today
        }
    }

    private static long time(String s) {
        String[] pats = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mmX"};
        for (String p : pats) {
            try { return new SimpleDateFormat(p, Locale.US).parse(s).getTime(); } catch (Exception ignore) { }
        }
        return 0;
    }

    private static String iso(long ms) { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(ms)); }

    private static String newId() { return UUID.randomUUID().toString().replace("-", "").substring(0, 24); }

    private static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("structuredContent", new JSONObject().put("result", result));
    }

    /** A tool error as MCP reports it: isError, with the text in content. */
    private static JSONObject fail(String msg) throws Exception {
        String text = new JSONObject().put("isError", true).put("message", msg).toString();
        return new JSONObject().put("isError", true)
            .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)));
    }
}
