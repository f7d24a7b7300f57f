/*
 * Talks to the TickTick MCP server over HTTP. Every public call builds tool arguments and passes
 * through tool, rpc and rpcOnce, which sends a JSON-RPC tools/call POST with the bearer token and
 * decodes the reply from plain JSON or from event-stream data lines. Task lists are pulled out of
 * the result by resultArray; the typed methods then map them into Task objects with toTask, while
 * the raw methods return the JSON through resultArray, unwrap or their own lookup. Each instance
 * keeps its own request id counter. The static deadlineAt is shared by all instances and shrinks
 * the timeouts of every request until it passes. Times sent to the server use the JVM default time
 * zone, both as client_timezone and as the numeric offset inside date strings.
 */
package com.quarevo.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** TickTick（滴答清单）MCP 客户端。端点 https://mcp.ticktick.com ，以 POST 发 JSON-RPC，
 *  响应可能是 JSON 或 text/event-stream。 */
public class TickTick {
    /**
     * The endpoint can be replaced by setting the ticktick.endpoint system property before this
     * class loads; it is read once into a constant.
     */
    public static final String ENDPOINT = System.getProperty("ticktick.endpoint", "https://mcp.ticktick.com");
    /** MCP 协议版本。 */
    private static final String PROTO = "2025-06-18";
    /**
     * Stored trimmed, and never null: a null argument becomes the empty string, so ready simply
     * reports false for it.
     */
    private final String token;
    /**
     * Per-instance JSON-RPC id; rpcOnce takes the current value and then increments it, so ids run
     * 1, 2, 3 and a retry gets the next one.
     */
    private int id = 1;
    /** 本轮请求的截止时刻（毫秒时间戳）。每次请求的超时按「这轮还剩多久」动态收缩（见 budget）。<=0 不限制。 */
    public static volatile long deadlineAt = 0;
    public TickTick(String t) { token = t == null ? "" : t.trim(); }

    /**
     * Only checks length: a token of 8 characters or fewer counts as not configured, and nothing
     * is sent to the server to verify it.
     */
    public boolean ready() { return token.length() > 8; }

    private static String readAll(InputStream in) throws Exception {
        // The whole stream is read line by line, and every line gets a trailing newline, so the
        // text ends with one extra newline; decode trims it away.
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder(); String ln;
        while ((ln = br.readLine()) != null) sb.append(ln).append('\n');
        br.close(); return sb.toString();
    }

    private static String cut(String s, int n) {
        s = s == null ? "" : s;
        return s.length() > n ? s.substring(0, n) : s;
    }

    /** 把响应正文解析成 JSON。兼容两种返回：直接 JSON、以及 text/event-stream 里的 data: 行（取最后一个能解析的）。 */
    private static JSONObject decode(String body) throws Exception {
        String t = body == null ? "" : body.trim();
        if (t.length() == 0) throw new Exception("空响应");
        if (t.startsWith("{") || t.startsWith("[")) return new JSONObject(t);
        JSONObject last = null;
        // For a text/event-stream body, every data: line is tried in order and a later valid JSON
        // object replaces an earlier one. Lines that fail to parse are skipped silently.
        for (String ln : t.split("\n")) {
            ln = ln.trim();
            if (ln.startsWith("data:")) {
                String d = ln.substring(5).trim();
                if (d.length() == 0 || "null".equals(d)) continue;
                try { last = new JSONObject(d); } catch (Throwable ignore) { }
            }
        }
        if (last == null) throw new Exception("无法解析响应：" + cut(t, 120));
        return last;
    }

    /** 发一个 JSON-RPC；只对超时重试一次。 */
    private JSONObject rpc(String method, JSONObject params) throws Exception {
        Exception last = null;
        // At most two attempts, and only a SocketTimeoutException leads to the second. Every other
        // exception leaves on the first attempt. The retry goes through rpcOnce again, so it
        // carries a new request id. A create, complete or delete is not sent again: the server may
        // have carried it out before the read timed out.
        String name = params == null ? "" : params.optString("name", "");
        // The tool name is read from params, so this guard works only for calls made through tool,
        // where params carries the name field.
        boolean once = name.equals("create_task") || name.equals("complete_task") || name.equals("delete_task");
        for (int attempt = 0; attempt < 2; attempt++) {
            try { return rpcOnce(method, params); }
            catch (SocketTimeoutException e) { last = e; if (once) break; /* 只重试超时 */ }
        }
        throw last != null ? last : new Exception("请求失败");
    }

    /** 把超时收缩到剩余预算内。已过截止时刻则清除截止、按原值；否则取原值与剩余时间中较小者。 */
    private static int budget(int wantedMs) {
        // deadlineAt is static and volatile, so a deadline set by any caller limits requests from
        // every instance until it runs out.
        long dl = deadlineAt;
        if (dl <= 0) return wantedMs;
        long left = dl - System.currentTimeMillis();
        // Once the deadline has passed it is reset to 0 here, so later requests fall back to their
        // full timeouts instead of staying at the floor.
        if (left <= 0) { deadlineAt = 0; return wantedMs; }
        // Example: with 4000 ms left, a wanted 15000 becomes 4000; with 300 ms left it becomes
        // 1000 because of the floor.
        return (int) Math.max(1000, Math.min(wantedMs, left)); // 至少留 1 秒
    }

    /** 读响应正文。SSE 响应逐行读，拿到第一个有效 data: 就返回，不等连接关闭；其他响应整段读完。 */
    private static String readResponse(HttpURLConnection c, InputStream in) throws Exception {
        String ct = c.getContentType();
        if (ct != null && ct.indexOf("text/event-stream") >= 0) {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String ln;
            while ((ln = br.readLine()) != null) {
                if (ln.startsWith("data:")) {
                    String d = ln.substring(5).trim();
                    if (d.length() > 0 && !"null".equals(d)) return d;   // 拿到就走，不等连接关
                }
            }
            throw new Exception("SSE 响应为空");
        }
        return readAll(in);
    }

    private JSONObject rpcOnce(String method, JSONObject params) throws Exception {
        // The id is taken before the connection opens, so a failed attempt still uses up its
        // number.
        int rid = id++;
        JSONObject body = new JSONObject()
            .put("jsonrpc", "2.0").put("id", rid).put("method", method);
        if (params != null) body.put("params", params);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            c.setRequestMethod("POST");
            // budget is called separately for the connect and the read timeout, so each one is
            // capped by the time remaining at this moment, not by the sum of both.
            c.setConnectTimeout(budget(10000)); c.setReadTimeout(budget(15000)); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json, text/event-stream");
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("MCP-Protocol-Version", PROTO);
            c.setRequestProperty("Connection", "close");   // 不复用连接
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8")); os.flush(); os.close();

            int code = c.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null; the body then
            // counts as empty text, and the HTTP status alone decides the error message.
            InputStream in = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : readResponse(c, in);
            // A 401 gets a fixed token message. Any other status carries at most 120 characters of
            // the body, which helps when the body is long HTML.
            if (code < 200 || code >= 300)
                throw new Exception(code == 401 ? "Token 无效或已过期（401）" : "HTTP " + code + " " + cut(text, 120));
            JSONObject obj = decode(text);
            if (obj.has("error")) {
                JSONObject err = obj.optJSONObject("error");
                throw new Exception(err != null ? err.optString("message", "RPC 错误") : "RPC 错误");
            }
            // A reply with no result field returns null rather than throwing, so callers such as
            // complete and unwrap check for null.
            return obj.optJSONObject("result");
        } finally { if (c != null) c.disconnect(); }
    }

    /** 调用一个滴答 MCP 工具，返回 result 对象（含 content/structuredContent）。 */
    private JSONObject tool(String name, JSONObject args) throws Exception {
        // The arguments object is never null; a missing one becomes {} so the server always
        // receives an arguments field.
        JSONObject p = new JSONObject().put("name", name).put("arguments", args == null ? new JSONObject() : args);
        return rpc("tools/call", p);
    }

    /** 从工具结果里抽出任务数组：优先 structuredContent.result；否则解析 content[].text（可能是 JSON）。 */
    private static JSONArray resultArray(JSONObject result) {
        if (result == null) return new JSONArray();
        JSONObject sc = result.optJSONObject("structuredContent");
        // structuredContent.result wins when it is an array, and content is then never looked at.
        if (sc != null && sc.optJSONArray("result") != null) return sc.optJSONArray("result");
        JSONArray content = result.optJSONArray("content");
        if (content != null) {
            for (int i = 0; i < content.length(); i++) {
                JSONObject c = content.optJSONObject(i); if (c == null) continue;
                String txt = c.optString("text", ""); if (txt.length() == 0) continue;
                try {
                    String t = txt.trim();
                    // Only the first content item whose text parses is used. Text that starts with
                    // neither [ nor {, or that fails to parse, moves the loop on to the next item.
                    if (t.startsWith("[")) return new JSONArray(t);
                    if (t.startsWith("{")) {
                        JSONObject o = new JSONObject(t);
                        if (o.optJSONArray("result") != null) return o.optJSONArray("result");
                        // A single object without a result array is wrapped into a one-element
                        // array, so a lone task still maps to one Task.
                        JSONArray a = new JSONArray(); a.put(o); return a;
                    }
                } catch (Throwable ignore) { }
            }
        }
        return new JSONArray();
    }

    private static long parseTime(String s) {
        // Anything shorter than a yyyy-MM-dd date, or matching none of the patterns, becomes 0;
        // callers treat 0 as no time.
        if (s == null || s.length() < 10) return 0;
        String[] pats = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ"};
        for (String p : pats) {
            // Z accepts a numeric offset such as +0800. The default zone is used only when the
            // string itself carries no zone.
            try { SimpleDateFormat f = new SimpleDateFormat(p, Locale.US); f.setTimeZone(TimeZone.getDefault());
                  Date d = f.parse(s); if (d != null) return d.getTime(); } catch (Throwable ignore) { }
        }
        return 0;
    }

    private static Task toTask(JSONObject t) {
        Task r = new Task();
        r.id = t.optString("id", "");
        r.projectId = t.optString("project_id", "");
        r.title = t.optString("title", "");
        String due = pick(t, "due_date", "due", "dueDate"), start = pick(t, "start_date", "start", "startDate");
        // When a task has no due date, its start date stands in as due. start itself gets no such
        // fallback.
        r.due = parseTime(due.length() > 0 ? due : start);
        r.start = parseTime(start);
        int pr = t.optInt("priority", 0);
        // Example: priority 5 maps to 2, 3 maps to 1, 1 maps to 0, and 0 or any other value maps
        // to 1.
        r.priority = pr >= 5 ? 2 : pr == 3 ? 1 : pr == 1 ? 0 : 1;
        r.fromTickTick = true;
        // 全天任务：所有字段名兜底，缺省 false
        r.allDay = t.optBoolean("is_all_day", t.optBoolean("all_day", t.optBoolean("isAllDay", false)));
        // 当前看板栏名，没有则为空串
        r.column = pick(t, "column_name", "column");
        return r;
    }

    /** 按给定的几个字段名依次取第一个非空的值（字段名各有一套，这里兜底）。 */
    private static String pick(JSONObject t, String a, String b) { return pick(t, a, b, a); }
    /**
     * The two-field overload passes a again as c, so its third lookup repeats the first one.
     */
    private static String pick(JSONObject t, String a, String b, String c) {
        String v = t.optString(a, ""); if (v.length() == 0) v = t.optString(b, "");
        if (v.length() == 0) v = t.optString(c, ""); return v;
    }

    private static String tz() { return TimeZone.getDefault().getID(); }

    /** 未完成的今日任务。 */
    public List<Task> todayUndone() throws Exception {
        JSONObject a = new JSONObject().put("query_command", "today").put("client_timezone", tz());
        return map(resultArray(tool("list_undone_tasks_by_time_query", a)));
    }

    /** 未来 7 天未完成的任务。 */
    public List<Task> next7dayUndone() throws Exception {
        JSONObject a = new JSONObject().put("query_command", "next7day").put("client_timezone", tz());
        return map(resultArray(tool("list_undone_tasks_by_time_query", a)));
    }

    /** 今天已完成的任务。 */
    public List<Task> completedToday() throws Exception {
        // The literal time parts give the local day's bounds. Example: at UTC+8 the start renders
        // as that day's T00:00:00+0800.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00Z", Locale.US);
        SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59Z", Locale.US);
        f.setTimeZone(TimeZone.getDefault()); f2.setTimeZone(TimeZone.getDefault());
        long now = System.currentTimeMillis();
        JSONObject search = new JSONObject()
            .put("startDate", f.format(new Date(now))).put("endDate", f2.format(new Date(now)));
        JSONObject a = new JSONObject().put("search", search).put("client_timezone", tz());
        return map(resultArray(tool("list_completed_tasks_by_date", a)));
    }

    /** 在滴答里把任务标记完成；返回内容里带 isError 时视为失败。 */
    public boolean complete(String projectId, String taskId) throws Exception {
        // Null ids are sent as empty strings, so the request always has both fields and any
        // rejection comes from the server.
        JSONObject a = new JSONObject().put("project_id", projectId == null ? "" : projectId).put("task_id", taskId == null ? "" : taskId);
        JSONObject r = tool("complete_task", a);
        if (r != null && r.optBoolean("isError", false)) return false;
        JSONArray content = r == null ? null : r.optJSONArray("content");
        if (content != null) for (int i = 0; i < content.length(); i++) {
            JSONObject c = content.optJSONObject(i); if (c == null) continue;
            // A result flagged isError, or any content text that contains "isError", counts as
            // failure. A reply with no content counts as success.
            if (c.optString("text", "").contains("isError")) return false;
        }
        // A null result also ends up here, so a reply without a result counts as completed.
        return true;
    }

    /** 连通性测试：调用未完成查询，返回人读的结果摘要。 */
    public String ping() throws Exception {
        JSONObject a = new JSONObject().put("client_timezone", tz());
        // No query_command is sent here, unlike todayUndone; the count shows whatever the server
        // returns for that default.
        List<Task> l = map(resultArray(tool("list_undone_tasks_by_time_query", a)));
        return "连接成功，今日待办 " + l.size() + " 件";
    }

    private static List<Task> map(JSONArray arr) {
        List<Task> out = new ArrayList<Task>();
        for (int i = 0; i < arr.length(); i++) { JSONObject t = arr.optJSONObject(i); if (t != null) out.add(toTask(t)); }
        return out;
    }

    /** 给滴答任务写入开始和截止时间。 */
    public boolean setTime(String projectId, String taskId, String startIso, String dueIso) throws Exception {
        // The reply from update_task is ignored, so this returns true whenever the call throws
        // nothing.
        JSONObject task = new JSONObject().put("id", taskId).put("projectId", projectId)
            .put("startDate", startIso).put("dueDate", dueIso).put("timeZone", tz());
        JSONObject a = new JSONObject().put("task", task).put("client_timezone", tz());
        tool("update_task", a);
        return true;
    }

    /** 标准 ISO 时间 "yyyy-MM-dd'T'HH:mm:ss±HHMM"；hm 不是 HH:mm 时按 00:00。 */
    public static String iso(String date, String hm) {
        // Example: hm "09:30" gives date + "T09:30:00" plus the offset, while "9:30" has length 4
        // and becomes T00:00:00.
        return date + "T" + (hm.length() == 5 ? hm : "00:00") + ":00" + offset();
    }
    private static String offset() {
        // The offset is taken at the current instant, so during a daylight saving change it may
        // differ from the offset on the date being formatted.
        int off = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        int h = Math.abs(off) / 60, m = Math.abs(off) % 60;
        // Example: an offset of -330 minutes gives h 5 and m 30, which render as "-0530"; +480
        // renders as "+0800".
        return (off >= 0 ? "+" : "-") + (h < 10 ? "0" : "") + h + (m < 10 ? "0" : "") + m;
    }

    /* ---------------- 下面是原始接口：直接把解析好的 JSONObject/JSONArray 还给调用方。 ---------------- */

    /** 原样调一个 MCP 工具，返回 result 对象（让调用方自己 optJSONArray/optJSONObject 取）。 */
    public JSONObject callRaw(String name, JSONObject args) throws Exception { return tool(name, args); }

    /** 没做完的任务，cmd 为 null 时按 today。返回原始任务数组。 */
    public JSONArray undone(String cmd) throws Exception {
        JSONObject a = new JSONObject().put("query_command", cmd == null ? "today" : cmd).put("client_timezone", tz());
        return resultArray(tool("list_undone_tasks_by_time_query", a));
    }

    /** 某天（yyyy-MM-dd）已完成的任务。 */
    public JSONArray completedOn(String ymd) throws Exception {
        // ymd is a day in the default time zone, so both ends carry its local offset, as in
        // completedToday.
        String z = new SimpleDateFormat("Z", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd));
        // An unparseable ymd makes the parse above throw, so no request is sent.
        JSONObject search = new JSONObject().put("startDate", ymd + "T00:00:00" + z).put("endDate", ymd + "T23:59:59" + z);
        JSONObject a = new JSONObject().put("search", search).put("client_timezone", tz());
        return resultArray(tool("list_completed_tasks_by_date", a));
    }

    /** 滴答清单列表。 */
    public JSONArray projects() throws Exception { return resultArray(tool("list_projects", new JSONObject())); }

    /** 新建任务，返回解析出的任务对象。 */
    public JSONObject createTask(JSONObject task) throws Exception {
        JSONObject a = new JSONObject().put("task", task).put("client_timezone", tz());
        // The task JSON is forwarded as given; all shaping of fields is left to the caller.
        return unwrap(tool("create_task", a));
    }

    /** 改已有任务。 */
    public JSONObject updateTask(String taskId, JSONObject task) throws Exception {
        JSONObject a = new JSONObject().put("task_id", taskId).put("task", task).put("client_timezone", tz());
        return unwrap(tool("update_task", a));
    }

    /** 删除滴答任务。 */
    public JSONObject deleteTask(String projectId, String taskId) throws Exception {
        JSONObject a = new JSONObject().put("project_id", projectId == null ? "" : projectId)
            .put("task_id", taskId == null ? "" : taskId);
        return unwrap(tool("delete_task", a));
    }

    /** 滴答自带搜索（search_task），返回结果数组（results）。 */
    public JSONArray search(String query) throws Exception {
        JSONObject a = new JSONObject().put("query", query == null ? "" : query);
        JSONObject r = tool("search_task", a);
        JSONObject sc = r == null ? null : r.optJSONObject("structuredContent");
        // results is looked for first directly under structuredContent and then under
        // structuredContent.result. Anything else, including content text, gives an empty array.
        if (sc != null && sc.optJSONArray("results") != null) return sc.optJSONArray("results");
        JSONObject res = sc == null ? null : sc.optJSONObject("result");
        return res == null ? new JSONArray() : res.optJSONArray("results") != null ? res.optJSONArray("results") : new JSONArray();
    }

    /** 把工具返回拆成对象：优先 structuredContent.result（没有则 structuredContent），否则解析 content[].text 里的 JSON。 */
    private static JSONObject unwrap(JSONObject r) {
        if (r == null) return new JSONObject();
        JSONObject sc = r.optJSONObject("structuredContent");
        // Any structuredContent object wins, even one without a result field. In that case it is
        // returned whole and content is never looked at.
        if (sc != null) { JSONObject inner = sc.optJSONObject("result"); return inner != null ? inner : sc; }
        JSONArray content = r.optJSONArray("content");
        if (content != null) for (int i = 0; i < content.length(); i++) {
            JSONObject c = content.optJSONObject(i); if (c == null) continue;
            String t = c.optString("text", "").trim();
            // Only text that starts with { is tried. Array text and parse failures are skipped,
            // and if nothing parses the result is an empty object, never null.
            if (t.startsWith("{")) try { return new JSONObject(t); } catch (Throwable ignore) { }
        }
        return new JSONObject();
    }
}
