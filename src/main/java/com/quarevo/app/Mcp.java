package com.quarevo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP（Model Context Protocol）服务端。
 *
 * 请求/响应是纯字符串（JSON-RPC），工具是直连 App 内部模块的本地方法调用。
 * 面向 AI 的使用说明书在 res/raw/guide，挂在 resources（URI = fangchenmi://guide）上。
 */
public class Mcp {

    /**
     * Protocol revision sent back as protocolVersion in initialize. It is fixed and is not
     * compared with anything the client sends.
     */
    public static final String PROTO = "2025-06-18";
    public static final String SERVER = "quarevo";
    /**
     * Fallback only: version(ctx) returns this when the package lookup throws.
     */
    public static final String VERSION = "2.8";
    /**
     * The only resource this server serves. resources/list advertises it, resources/read rejects
     * every other URI, and both initialize's instructions and each prompt text send the model here
     * first.
     */
    public static final String GUIDE_URI = "fangchenmi://guide";

    /** 对外的版本号；读不到就用 VERSION。 */
    public static String version(Context ctx) {
        // Any Throwable falls back to VERSION, not just a missing package, so the version lookup
        // cannot make initialize fail.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable e) { return VERSION; }
    }

    /** 自测：返回当前工具数、云通道状态和给 AI 填的地址。 */
    public static String selfTest(Context ctx) {
        try {
            // Sends a literal tools/list request through handle instead of calling toolList
            // directly, so the check also covers parsing, routing and the result envelope.
            String resp = handle("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}", ctx);
            JSONObject o = new JSONObject(resp);
            // A reply with no result object, such as an error envelope, or a result with no tools
            // array counts as zero tools rather than throwing.
            JSONArray tools = o.optJSONObject("result") == null ? null : o.optJSONObject("result").optJSONArray("tools");
            int n = tools == null ? 0 : tools.length();
            // An empty URL is shown as "no account yet" below. A null URL would throw at length()
            // and end up in the catch.
            String url = CloudService.mcpUrl(new Prefs(ctx));
            return "工具 " + n + " 个可用 ✅　·　云通道 " + (CloudService.RUNNING ? "已连接" : "没开")
                    + "\n给 AI 填的地址：" + (url.length() > 0 ? url : "（还没有账号）");
        } catch (Throwable t) {
            // Every failure becomes a single text line rather than an exception, so the caller can
            // always show the return value directly.
            return "自测失败：" + t;
        }
    }

    /**
     * 主入口。requestJson 是请求体；返回响应体（String）。
     * notifications/ 开头的通知返回 null。
     */
    public static String handle(String requestJson, Context ctx) {
        JSONObject req;
        // Input that does not parse gets the standard parse-error code -32700 with a null id,
        // because no id can be read from it.
        try { req = new JSONObject(requestJson); }
        catch (Throwable e) { return error(null, -32700, "请求不是合法 JSON"); }

        // A missing method becomes the empty string, which matches no branch and falls through to
        // -32601. The id is kept as whatever JSON value the client sent, so a number or a string
        // is echoed back unchanged.
        String method = req.optString("method", "");
        Object id = req.opt("id");

        // Each branch returns, so exactly one response is produced per request; to add a method,
        // add a branch before the final error line.
        try {
            if ("initialize".equals(method))             return result(id, initialize(ctx));
            // null is the only non-string return from handle, and the transport must treat it as
            // "send no body".
            if (method.startsWith("notifications/"))    return null;  // 通知不要应答
            if ("ping".equals(method))                  return result(id, new JSONObject());
            // tools/list returns the cached array, so every call after the first serves the same
            // instance.
            if ("tools/list".equals(method)) { JSONObject r = new JSONObject(); r.put("tools", toolList()); return result(id, r); }
            if ("tools/call".equals(method)) {
                // A missing params or arguments object is replaced by an empty one, so tools never
                // see null. callTool does not throw, so a failing tool still yields a successful
                // JSON-RPC result whose payload has isError true.
                JSONObject p = req.optJSONObject("params"); if (p == null) p = new JSONObject();
                String name = p.optString("name", "");
                JSONObject args = p.optJSONObject("arguments"); if (args == null) args = new JSONObject();
                return result(id, callTool(name, args, ctx));
            }
            // A fixed one-entry list; the guide text itself is only loaded on resources/read.
            if ("resources/list".equals(method)) {
                JSONObject r = new JSONObject();
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject()
                        .put("uri", GUIDE_URI)
                        .put("name", "使用说明书（给 AI 看的）")
                        .put("description", "这个接口怎么用：工具清单、典型工作流、数据格式速查、常见坑、别做的事")
                        .put("mimeType", "text/markdown"));
                r.put("resources", arr);
                return result(id, r);
            }
            if ("resources/read".equals(method)) {
                JSONObject p = req.optJSONObject("params");
                String uri = p == null ? "" : p.optString("uri", "");
                // The thrown exception is caught at the bottom of handle, so an unknown URI
                // reaches the client as -32603 with this message, not as a dedicated not-found
                // code.
                if (!GUIDE_URI.equals(uri)) {
                    throw new Exception("没有这个资源：" + uri + "，可用的只有 " + GUIDE_URI);
                }
                JSONObject r = new JSONObject();
                JSONArray contents = new JSONArray();
                contents.put(new JSONObject()
                        .put("uri", GUIDE_URI)
                        .put("mimeType", "text/markdown")
                        .put("text", guide(ctx)));
                r.put("contents", contents);
                return result(id, r);
            }
            if ("prompts/list".equals(method)) {
                JSONObject r = new JSONObject();
                JSONArray arr = new JSONArray();
                // Each name here must have a branch in promptText; otherwise prompts/get answers
                // it with an unknown-prompt error.
                arr.put(prompt("plan_today", "看我今天的课表和待办，帮我排一版今天的时间表（会写进 App）"));
                arr.put(prompt("review_today", "复盘今天：计划执行得怎么样、时间漏到哪去了"));
                arr.put(prompt("tidy_schedule", "检查我的课表有没有问题，需要的话帮我调整"));
                arr.put(prompt("week_report", "看看我这周的手机使用情况，给我一份复盘"));
                r.put("prompts", arr);
                return result(id, r);
            }
            if ("prompts/get".equals(method)) {
                JSONObject p = req.optJSONObject("params");
                String name = p == null ? "" : p.optString("name", "");
                // promptText returns null for an unknown name, and that null is turned into an
                // exception that takes the -32603 path, the same as unknown resources.
                String text = promptText(name);
                if (text == null) throw new Exception("没有这个提示词：" + name);
                JSONObject r = new JSONObject();
                r.put("description", name);
                JSONArray msgs = new JSONArray();
                // The reply holds a single user-role message whose content is an array containing
                // one text part.
                msgs.put(new JSONObject().put("role", "user")
                        .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text))));
                r.put("messages", msgs);
                return result(id, r);
            }
            // Answered with an empty result; the requested level is never read.
            if ("logging/setLevel".equals(method))      return result(id, new JSONObject());
            return error(id, -32601, "这个服务端不支持方法 " + method);
        } catch (Throwable e) {
            // Any exception from a branch, including failures while building JSON, becomes -32603
            // carrying brief's message and keeping the request's id.
            return error(id, -32603, brief(e));
        }
    }

    // ---------- initialize ----------

    private static JSONObject initialize(Context ctx) throws Exception {
        // Every capability group reports listChanged false, which matches toolList building its
        // catalogue once. Resources also declare no subscription support.
        JSONObject r = new JSONObject();
        r.put("protocolVersion", PROTO);
        JSONObject caps = new JSONObject();
        caps.put("tools", new JSONObject().put("listChanged", false));
        caps.put("resources", new JSONObject().put("subscribe", false).put("listChanged", false));
        caps.put("prompts", new JSONObject().put("listChanged", false));
        r.put("capabilities", caps);
        JSONObject info = new JSONObject();
        info.put("name", SERVER);
        info.put("title", "猫耳时间");
        // serverInfo.version comes from the installed package where possible, so it can differ
        // from the VERSION constant.
        info.put("version", version(ctx));
        r.put("serverInfo", info);
        // Free text the client passes on to its model. It names specific tools, so renaming or
        // removing one in dispatch means editing this text too.
        r.put("instructions",
            "这是我手机上的「猫耳时间」App。动手前请先读 " + GUIDE_URI + "（resources/read），"
            + "里面写了工具清单、典型工作流、数据格式和常见坑。"
            + "一句话版：先用 today_overview 看今天上什么课、有哪些待办、计划排到哪了；"
            + "课表和计划可以直接改（get_schedule / replace_schedule / add_course / set_plan）；"
            + "想复盘「计划执行得怎么样」就用 plan_vs_actual（计划和真实用机记录逐分钟对照），"
            + "想看细节用 usage_timeline（几点在用什么 App）；app_usage 是当天的 App 时长排行；"
            + "ticktick_ 开头的工具是真·TickTick 操作（增删改查任务），会同步到我的手机和电脑；"
            + "「我记的」是我自己手写的记录，用 my_notes 读、add_my_note 写（和自动采样的 moments 不是一回事）。"
            + "「待办」是**要办的事 + 完成状态**，用 todos 读、add_todo 写；你可以帮我读、提醒我哪件今天到期，但**别替我勾完成**（update_todo 的 done）—— 除非我明确同意。");
        return r;
    }

    // ---------- result / error ----------

    private static String result(Object id, JSONObject payload) {
        // A null id is written as JSONObject.NULL because org.json's put with a null value removes
        // the key, and the envelope must always carry an id.
        try {
            JSONObject r = new JSONObject();
            r.put("jsonrpc", "2.0");
            r.put("id", id == null ? JSONObject.NULL : id);
            r.put("result", payload);
            return r.toString();
        } catch (Throwable e) {
            // Last-resort literal used when building the envelope throws. It drops the real id but
            // still returns a well-formed error string.
            return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32603,\"message\":\"内部错误\"}}";
        }
    }

    /**
     * Same envelope shape as result, with an error object in place of result. A null message is
     * replaced with a generic one, so the message field is always present.
     */
    private static String error(Object id, int code, String msg) {
        try {
            JSONObject e = new JSONObject();
            e.put("code", code);
            e.put("message", msg == null ? "错误" : msg);
            JSONObject r = new JSONObject();
            r.put("jsonrpc", "2.0");
            r.put("id", id == null ? JSONObject.NULL : id);
            r.put("error", e);
            return r.toString();
        } catch (Throwable ex) {
            return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32603,\"message\":\"内部错误\"}}";
        }
    }

    /**
     * Produces the short text shown to the client: the exception's message, or its simple class
     * name when the message is null or empty. For example, a NullPointerException with no message
     * reports as "NullPointerException".
     */
    static String brief(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        return (m == null || m.length() == 0) ? t.getClass().getSimpleName() : m;
    }

    // ---------- tools/call ----------

    /**
     * 执行一次工具调用，永远返回一个 CallToolResult（失败也是 isError，而不是 JSON-RPC 错）。
     */
    public static JSONObject callTool(String name, JSONObject args, Context ctx) {
        JSONObject out = new JSONObject();
        // Start time used for the elapsed milliseconds logged through HttpSrv.note on success.
        long t0 = System.currentTimeMillis();
        try {
            JSONObject data = dispatch(name, args, ctx);
            JSONArray content = new JSONArray();
            // The same data is sent twice: as text pretty-printed with a two-space indent, for
            // clients that read only text, and as structuredContent, for clients that read JSON.
            content.put(new JSONObject().put("type", "text").put("text", data.toString(2)));
            out.put("content", content);
            out.put("structuredContent", data);
            out.put("isError", false);
            // Logged only after every field is set, so a put that fails midway is logged on the
            // failure path instead.
            HttpSrv.note("✓ " + name + "  " + (System.currentTimeMillis() - t0) + "ms");
        } catch (Throwable e) {
            // The error result has no structuredContent. The inner try stops even a failing put
            // from escaping, so callTool always returns an object, which may be empty in the worst
            // case.
            String msg = brief(e);
            try {
                JSONArray content = new JSONArray();
                content.put(new JSONObject().put("type", "text").put("text", "出错了：" + msg));
                out.put("content", content);
                out.put("isError", true);
            } catch (Throwable ignored) {}
            HttpSrv.note("✗ " + name + "  " + msg);
        }
        return out;
    }

    /**
     * Linear lookup from tool name to implementation. Every name here should also appear in
     * toolList so clients can discover it; an unknown name throws, and callTool turns that into
     * isError text pointing the model at tools/list.
     */
    private static JSONObject dispatch(String name, JSONObject a, Context ctx) throws Exception {
        if ("today_overview".equals(name))       return Tools.today_overview(ctx, a);
        if ("get_schedule".equals(name))         return Tools.get_schedule(ctx, a);
        if ("replace_schedule".equals(name))     return Tools.replace_schedule(ctx, a);
        if ("add_course".equals(name))           return Tools.add_course(ctx, a);
        if ("remove_course".equals(name))        return Tools.remove_course(ctx, a);
        if ("get_plan".equals(name))             return Tools.get_plan(ctx, a);
        if ("set_plan".equals(name))             return Tools.set_plan(ctx, a);
        if ("get_settings".equals(name))         return Tools.get_settings(ctx, a);
        if ("set_settings".equals(name))         return Tools.set_settings(ctx, a);
        if ("get_anchors".equals(name))          return Tools.get_anchors(ctx, a);
        if ("set_anchors".equals(name))          return Tools.set_anchors(ctx, a);
        if ("sync_schedule_to_plan".equals(name)) return Tools.sync_schedule_to_plan(ctx, a);
        if ("set_day_override".equals(name))     return Tools.set_day_override(ctx, a);
        if ("clear_day_override".equals(name))   return Tools.clear_day_override(ctx, a);
        if ("app_usage".equals(name))            return Tools.app_usage(ctx, a);
        if ("usage_timeline".equals(name))       return Tools.usage_timeline(ctx, a);
        if ("plan_vs_actual".equals(name))       return Tools.plan_vs_actual(ctx, a);
        if ("guard_status".equals(name))         return Tools.guard_status(ctx, a);
        if ("guard_control".equals(name))        return Tools.guard_control(ctx, a);
        if ("ticktick_todos".equals(name))       return Tools.ticktick_todos(ctx, a);
        if ("ticktick_completed".equals(name))   return Tools.ticktick_completed(ctx, a);
        if ("ticktick_add_task".equals(name))    return Tools.ticktick_add_task(ctx, a);
        if ("ticktick_update_task".equals(name)) return Tools.ticktick_update_task(ctx, a);
        if ("ticktick_complete_task".equals(name)) return Tools.ticktick_complete_task(ctx, a);
        if ("ticktick_delete_task".equals(name)) return Tools.ticktick_delete_task(ctx, a);
        if ("ticktick_projects".equals(name))    return Tools.ticktick_projects(ctx, a);
        if ("ticktick_search".equals(name))      return Tools.ticktick_search(ctx, a);
        if ("ticktick_sync".equals(name))        return Tools.ticktick_sync(ctx, a);
        if ("maimemo".equals(name))              return Tools.maimemo(ctx, a);
        if ("account".equals(name))              return Tools.account(ctx, a);
        if ("revert".equals(name))               return Tools.revert(ctx, a);
        if ("history".equals(name))              return Tools.history(ctx, a);
        if ("sync_log".equals(name))             return Tools.sync_log(ctx, a);
        if ("moments".equals(name))              return Tools.moments(ctx, a);
        if ("add_moment".equals(name))           return Tools.add_moment(ctx, a);
        if ("update_moment".equals(name))        return Tools.update_moment(ctx, a);
        if ("ask_moment".equals(name))           return Tools.ask_moment(ctx, a);
        // The last eight tools are implemented further down in this class rather than in Tools.
        if ("my_notes".equals(name))             return my_notes(ctx, a);
        if ("add_my_note".equals(name))          return add_my_note(ctx, a);
        if ("update_my_note".equals(name))       return update_my_note(ctx, a);
        if ("delete_my_note".equals(name))       return delete_my_note(ctx, a);
        if ("todos".equals(name))                return todos(ctx, a);
        if ("add_todo".equals(name))             return add_todo(ctx, a);
        if ("update_todo".equals(name))          return update_todo(ctx, a);
        if ("delete_todo".equals(name))          return delete_todo(ctx, a);
        throw new Exception("没有叫 " + name + " 的工具，用 tools/list 看看有哪些");
    }

    // ---------- 我记的 ----------

    /** 取参数：没给或是 null 就返回 null。 */
    private static String arg(JSONObject a, String k) {
        // Both an absent key and an explicit JSON null give null, so callers can tell "not sent"
        // apart from an empty string. Non-string values come back in string form through
        // optString.
        return (a != null && a.has(k) && !a.isNull(k)) ? a.optString(k, "") : null;
    }

    /** date 省略 = 今天。 */
    private static String argDate(JSONObject a) {
        String d = arg(a, "date");
        // A blank or whitespace-only date also means today. A given date is only trimmed here and
        // is not validated.
        return (d == null || d.trim().length() == 0) ? Notes.today() : d.trim();
    }

    private static String hhmmOf(long t) {
        // Formats in the device's default time zone, with Locale.US to get plain digits. A new
        // formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t));
    }

    /** 读我记的。 */
    private static JSONObject my_notes(Context ctx, JSONObject a) throws Exception {
        String date = argDate(a);
        // A missing, zero or negative limit all fall back to 50; for example, limit -3 becomes 50.
        int limit = a == null ? 50 : a.optInt("limit", 50);
        if (limit <= 0) limit = 50;
        JSONArray notes = Notes.list(ctx, date, limit);
        // A null list from Notes.list is treated as an empty one, so count and notes are always
        // present.
        if (notes == null) notes = new JSONArray();
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("date", date);
        r.put("count", notes.length());
        // 截断时告诉他；没截断就别啰嗦
        if (limit > 0 && notes.length() >= limit) {
            int total = Notes.count(ctx, date);
            if (total > notes.length()) r.put("total", total);
        }
        r.put("notes", notes);
        r.put("how_to_read", "这些是**用户自己写的**记录 —— 不是 App 自动采样的「情况记录」（那个用 moments 读）。每条带 t（唯一键，改/删都用它）、hhmm、text，有时段时才带 from / to。");
        return r;
    }

    /** 写一条「我记的」。原样记，别加工。 */
    private static JSONObject add_my_note(Context ctx, JSONObject a) throws Exception {
        JSONObject r = new JSONObject();
        String text = arg(a, "text");
        // Blank text returns ok false as an ordinary result instead of throwing, so the model
        // reads the reason from structuredContent.
        if (text == null || text.trim().length() == 0) {
            r.put("ok", false);
            r.put("error", "要传 text：把用户要记的内容原样写进来");
            return r;
        }
        // 今天的
        String iso = Notes.today();
        String from = arg(a, "from");
        String to = arg(a, "to");
        long f = 0, t = 0;
        // A span is attached only when both ends are non-blank. A value of zero or less from
        // Notes.at counts as an unparseable time, and an end that is not after the start is
        // rejected, as in 10:00 → 09:30. In every rejected case the note is still saved without a
        // span, and a warning explains why.
        if (from != null && from.trim().length() > 0 && to != null && to.trim().length() > 0) {
            f = Notes.at(iso, from.trim());
            t = Notes.at(iso, to.trim());
            if (f <= 0 || t <= 0) {
                r.put("warning", "时段要写成 HH:MM（如 09:30），这条没带时段");
                f = 0; t = 0;
            } else if (t <= f) {
                r.put("warning", "时段终点要晚于起点（" + from.trim() + " → " + to.trim() + "），这条没带时段");
                f = 0; t = 0;
            }
        } else if ((from != null && from.trim().length() > 0) || (to != null && to.trim().length() > 0)) {
            r.put("warning", "from / to 要么都给、要么都不给；这条没带时段");
        }
        // text is trimmed before saving; its wording is otherwise passed through unchanged.
        JSONObject w = Notes.add(ctx, text.trim(), f, t);
        // Success needs a positive t in the reply. A missing ok field defaults to true here,
        // whereas update and remove below treat a missing ok as failure.
        boolean ok = w != null && w.optLong("t", 0) > 0 && w.optBoolean("ok", true);
        r.put("ok", ok);
        if (ok) {
            r.put("t", w.optLong("t", 0));
            // hhmm and date fall back to values derived locally from t and today when Notes.add
            // leaves them out of its reply.
            r.put("hhmm", w.optString("hhmm", hhmmOf(w.optLong("t", 0))));
            r.put("date", w.optString("date", iso));
            r.put("how_to", "已经替用户记下来了；要改就用 update_my_note，t 就是这条。");
        } else {
            r.put("error", "写入失败（没写进 " + iso + ".jsonl）");
        }
        return r;
    }

    /** 改一条「我记的」。 */
    private static JSONObject update_my_note(Context ctx, JSONObject a) throws Exception {
        JSONObject r = new JSONObject();
        // t is the note's timestamp key. Missing, zero or negative values are rejected before
        // storage is touched, because optLong defaults to 0.
        long t = a == null ? 0 : a.optLong("t", 0);
        if (t <= 0) {
            r.put("ok", false);
            r.put("error", "要传 t（记录的时间戳，my_notes 返回里每条都有）");
            return r;
        }
        // text, from and to are passed as null when absent, so leaving fields unchanged is up to
        // Notes.update. date selects which day's notes are searched and defaults to today.
        JSONObject w = Notes.update(ctx, argDate(a), t, arg(a, "text"), arg(a, "from"), arg(a, "to"));
        boolean ok = w != null && w.optBoolean("ok", false);
        r.put("ok", ok);
        // The store's own error text is used when present; otherwise a generic hint suggests
        // checking the date.
        if (!ok) r.put("error", w == null ? "改失败了" : w.optString("error", "改失败了（没找到这条？看看 date 对不对）"));
        return r;
    }

    /** 删一条「我记的」。 */
    private static JSONObject delete_my_note(Context ctx, JSONObject a) throws Exception {
        JSONObject r = new JSONObject();
        long t = a == null ? 0 : a.optLong("t", 0);
        if (t <= 0) {
            r.put("ok", false);
            r.put("error", "要传 t（记录的时间戳，my_notes 返回里每条都有）");
            return r;
        }
        // Uses the same t check and date default as update_my_note, so a note from another day is
        // found only when its date is passed.
        JSONObject w = Notes.remove(ctx, argDate(a), t);
        boolean ok = w != null && w.optBoolean("ok", false);
        r.put("ok", ok);
        if (!ok) r.put("error", w == null ? "删失败了" : w.optString("error", "删失败了（没找到这条？看看 date 对不对）"));
        return r;
    }

    // ---------- 待办 ----------

    /** 读待办。默认只给没完成的。 */
    private static JSONObject todos(Context ctx, JSONObject a) throws Exception {
        // Only a literal true, or a value optBoolean reads as true, includes finished items;
        // anything else keeps the default of open items only.
        boolean includeDone = a != null && a.optBoolean("include_done", false);
        JSONArray list = Todos.list(ctx, includeDone);
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("include_done", includeDone);
        r.put("count", list.length());
        r.put("open_count", Todos.count(ctx, true));
        r.put("todos", list);
        r.put("how_to_read", "一条 = 一件要办的事：t 是唯一键（改/删都用它），due 是期限（空串=没期限），done 是完成状态。别替用户勾完成。");
        return r;
    }

    /** 写一条待办（add_todo）。 */
    private static JSONObject add_todo(Context ctx, JSONObject a) throws Exception {
        JSONObject r = new JSONObject();
        String text = arg(a, "text");
        if (text == null || text.trim().length() == 0) {
            r.put("ok", false);
            r.put("error", "要传 text：把用户要办的那件事原样写进来");
            return r;
        }
        String due = arg(a, "due");
        String iso = null;
        if (due != null && due.trim().length() > 0) {
            iso = Todos.normDue(due.trim());
            if (iso == null) {
                r.put("ok", false);
                r.put("error", "期限要写成 yyyy-MM-dd（例如 2026-10-20）");
                return r;
            }
        }
        JSONObject w = Todos.add(ctx, text.trim(), iso);
        // Same success rule as add_my_note: ok defaults to true, and a positive t is required.
        boolean ok = w != null && w.optBoolean("ok", true) && w.optLong("t", 0) > 0;
        r.put("ok", ok);
        if (ok) {
            r.put("t", w.optLong("t", 0));
            // Echoes the due value that was stored, falling back to the normalised input, or to an
            // empty string when there is no deadline.
            r.put("due", w.optString("due", iso == null ? "" : iso));
            r.put("how_to", "改这条用 update_todo{t}；勾完成是 update_todo{t,done:true}（先问用户同意）。");
        } else {
            r.put("error", w != null ? w.optString("error", "没写进去") : "没写进去");
        }
        return r;
    }

    /** 改一条待办（update_todo）。done 是完成状态 —— 真去改，但要先问用户同意。 */
    private static JSONObject update_todo(Context ctx, JSONObject a) throws Exception {
        JSONObject r = new JSONObject();
        long t = a == null ? 0 : a.optLong("t", 0);
        if (t <= 0) {
            r.put("ok", false);
            r.put("error", "要传 t（待办的时间戳，todos 返回里每条都有）");
            return r;
        }
        String due = arg(a, "due");   // null=不动；""=清掉期限
        if (due != null) {
            // Unlike add_todo, due is neither trimmed nor skipped when empty. Any non-null value
            // goes to normDue, and a null result rejects the whole update before anything is
            // written.
            due = Todos.normDue(due);
            if (due == null) {
                r.put("ok", false);
                r.put("error", "期限要写成 yyyy-MM-dd（例如 2026-10-20）");
                return r;
            }
        }
        // done has three states: null when absent or JSON null, so the completion state is left
        // alone, and otherwise the parsed boolean. Values optBoolean cannot read as a boolean
        // become false.
        Boolean done = (a == null || !a.has("done") || a.isNull("done")) ? null : a.optBoolean("done", false);
        JSONObject w = Todos.update(ctx, t, arg(a, "text"), due, done);
        boolean ok = w != null && w.optBoolean("ok", false);
        r.put("ok", ok);
        if (!ok) r.put("error", w == null ? "改失败了" : w.optString("error", "改失败了（是不是 t 不对？先用 todos 看一眼）"));
        return r;
    }

    /** 删一条待办（delete_todo）。 */
    private static JSONObject delete_todo(Context ctx, JSONObject a) throws Exception {
        JSONObject r = new JSONObject();
        long t = a == null ? 0 : a.optLong("t", 0);
        if (t <= 0) {
            r.put("ok", false);
            r.put("error", "要传 t（待办的时间戳，todos 返回里每条都有）");
            return r;
        }
        // No date parameter: to-dos are addressed by t alone, unlike notes, which also need their
        // day.
        JSONObject w = Todos.remove(ctx, t);
        boolean ok = w != null && w.optBoolean("ok", false);
        r.put("ok", ok);
        if (!ok) r.put("error", w == null ? "删失败了" : w.optString("error", "删失败了（是不是 t 不对？先用 todos 看一眼）"));
        return r;
    }

    // ---------- tools/list ----------

    private static JSONArray CACHE;

    /** 工具清单，构造一次后缓存；构造中途出错就记一笔，已加进去的照常返回。 */
    public static synchronized JSONArray toolList() {
        // The method is synchronized on the class, so concurrent first calls build the list only
        // once.
        if (CACHE != null) return CACHE;
        JSONArray list = new JSONArray();

        // All entries sit in one try block: if any entry throws, the entries after it are skipped,
        // and the partial list is still cached and returned.
        try {
            // Each entry gives the name, a description read by the client's model, a property
            // schema, and a comma-separated list of required fields. The behaviour promised in
            // each description is implemented elsewhere, so changing a tool means updating its
            // text here as well.
            list.put(tool("today_overview",
                "【先调这个】一眼看全今天：现在的日期时间与第几周、今天要上的课、TickTick 待办、今天的时间安排、防沉迷守护状态、今天玩手机多少分钟。",
                new Props().get(), ""));
            list.put(tool("get_schedule",
                "读整周课表：原始文本 + 解析后的每节课 + 学期第一周日期与当前周次。",
                new Props().get(), ""));
            list.put(tool("replace_schedule",
                "整体替换课表。每行格式：`星期 开始-结束 课程名 [@周次]`，星期 1=周一…7=周日，@周次 例如 @1-4,6-16（不写=每周都上）。传空字符串=清空。改课前先 get_schedule 拿原文再改，别凭记忆写。",
                new Props().add("text", "string", "完整的课表文本，一行一节课").get(), "text"));
            // The required names must match keys added through Props; an empty string, as in the
            // entries above, means nothing is required.
            list.put(tool("add_course",
                "往课表里加一节课（追加，不动其他课）。",
                new Props()
                    .add("day", "integer", "星期，1=周一 … 7=周日")
                    .add("start", "string", "开始时间，如 08:00")
                    .add("end", "string", "结束时间，如 09:40")
                    .add("name", "string", "课程名")
                    .add("weeks", "string", "周次，如 1-4,6-16；不填=每周")
                    .get(),
                "day,start,end,name"));
            list.put(tool("remove_course",
                "按课程名从课表里删课（名字包含匹配即可）。",
                new Props()
                    .add("name", "string", "课程名，可以只写一部分")
                    .add("day", "integer", "可选，只在星期几里删（1=周一…7=周日）")
                    .get(),
                "name"));

            list.put(tool("get_plan",
                "读某天的时间安排。",
                new Props().add("date", "string", "yyyy-MM-dd，不填=今天").get(), ""));
            // This description is the only contract the model gets for block overlaps, the label
            // field and retrying pending writes. The shape of a blocks item appears only in prose,
            // because Props has no way to declare array items.
            list.put(tool("set_plan",
                "直接改写某天的时间安排（覆盖当天已有计划）。blocks 按时间排序，时间用 HH:mm。**允许时间重叠** —— 有些事本来就能和课同时做（上课刷网课、边吃饭边听音频）；重叠不会报错，只在 warnings 里列出来，并给和课并行的块打 parallel 标记。kind：fixed=上课等固定占用 / task=要做的事 / rest=休息 / other。每块可以带一个 label（两三个字的短标签，如「休息」「缓冲」「自主」「通勤」），App 会把它显示在时间表每一行的右边；不写就按来源显示「课 / 计划 / 待办」。写 TickTick 最多等 20 秒：没写完的块会列在 ticktick_pending 里（计划本身已经存好了），再调一次 set_plan 就补上，不会重复建。",
                new Props()
                    .add("date", "string", "yyyy-MM-dd，不填=今天")
                    .add("summary", "string", "一句话总结")
                    .add("advice", "string", "给用户的提醒")
                    .add("blocks", "array", "每项 {start:\"14:00\", end:\"15:30\", title:\"写作业\", kind:\"task\", note:\"\", label:\"休息\"}")
                    .add("ticktick", "boolean", "false = 只写本地时间表、不碰 TickTick（TickTick 慢的时候用它可以立刻返回）")
                    .get(), "blocks"));

            list.put(tool("get_settings",
                "把这个 App 所有能调的东西一次读出来：节次时间、提醒阈值、深夜减半、监控/豁免名单、娱乐额度、轮询间隔、作息锚点、开学日期、接口信息。想自定义就先看现状。",
                new Props().get(), ""));
            list.put(tool("set_settings",
                "改设置。只传要改的字段，没传的保持不动，写错了会告诉你哪个字段不对。支持：periods（节次时间）、l1_minutes/l2_minutes/l3_minutes、night_halve（深夜减半）、night_range（深夜时段，可跨午夜）、strict_on/strict_l1_minutes/strict_l2_minutes/strict_l3_minutes（上课时段自动加严）、strict_min_level（1 提示 / 2 弹窗 / 3 强制打断）、strict_manual（手动严格时段，每行 HH:MM-HH:MM）、strict_exempt_apps（课上放行的包名）、extra_apps、exempt_apps、quota_per_task_minutes、quota_on、poll_seconds、term_start、beta_channel（true=更新检测走内测通道 beta.json）、timeline_skip_relay / timeline_min_visit_seconds / timeline_relay_apps（时间线里「打断」的统计口径：是否跳过中转 App、只算多少秒以上的访问、中转名单里有哪些包名）。",
                new Props()
                    .add("periods", "string", "节次时间表，一行一节如「1 08:00-08:45」；传空字符串恢复默认")
                    .add("l1_minutes", "integer", "L1 觉察阈值（分钟）")
                    .add("l2_minutes", "integer", "L2 警示阈值（分钟）")
                    .add("l3_minutes", "integer", "L3 干预阈值（分钟）")
                    .add("night_halve", "boolean", "深夜时段阈值是否减半（时段见 night_range）")
                    .add("night_range", "string", "深夜时段，如 23:30-06:00；开始比结束晚就按跨午夜算")
                    .add("extra_apps", "string", "额外要监控的包名，空白或逗号分隔")
                    .add("exempt_apps", "string", "永不提醒的包名")
                    .add("quota_per_task_minutes", "integer", "每完成一件事奖励几分钟娱乐时间")
                    .add("quota_on", "boolean", "是否启用娱乐额度抵扣")
                    .add("poll_seconds", "integer", "前台轮询间隔秒数（2~60）")
                    .add("term_start", "string", "开学第一周的周一，如 2026-09-07")
                    .add("beta_channel", "boolean", "true = 更新检测走内测通道（beta.json），false = 正式通道")
                    .add("timeline_skip_relay", "boolean", "时间线的打断统计是否跳过中转 App（桌面/输入法/安全中心），默认 true")
                    .add("timeline_min_visit_seconds", "integer", "时间线的打断统计只算多少秒以上的 App 访问，默认 10；0 = 不限")
                    .add("timeline_relay_apps", "string", "「中转」App 名单（每行一个包名），这些不计入打断；不传 = 用内置默认")
                    .get(), ""));

            list.put(tool("get_anchors",
                "读作息锚点：起床时间、屏幕下线时间、自由时段。",
                new Props().get(), ""));
            list.put(tool("set_anchors",
                "改作息锚点。",
                new Props()
                    .add("wake", "string", "起床时间 HH:mm")
                    .add("screen_off", "string", "屏幕下线时间 HH:mm")
                    .add("free", "string", "自由时段，如 21:00-22:30")
                    .get(), ""));
            // force is optional here; leaving it out is described as keeping blocks the user has
            // adjusted.
            list.put(tool("sync_schedule_to_plan",
                "把课表同步进某天的时间表：那天真实要上的课（按周次、按当天临时调课过滤）写成 fixed 块。**自己调过时间的课块不会被改回来**（比如某节课常规性提前下课，改过一次就算数）；任务/休息块也不会因为和课重叠被删。课表上没了的自动课块会跟着去掉。App 打开时会自动做这件事，这个工具是给外部 AI 主动触发用的；force=true 才会连自己调过的课块也按课表重写。",
                new Props().add("date", "string", "yyyy-MM-dd，不填=今天")
                    .add("force", "boolean", "true=连自己调过时间的课块也按课表重写（默认 false：只补课、不覆盖调整）")
                    .get(), ""));

            // text is listed as required even though an empty value is described as clearing the
            // override, so clients must send the key even when clearing.
            list.put(tool("set_day_override",
                "设置某一天的临时调课（只影响这一天，优先于周课表）。每行 `开始-结束 名称`，例如「14:00-15:40 生理学」。",
                new Props().add("date", "string", "yyyy-MM-dd，不填=今天")
                    .add("text", "string", "当天临时安排，一行一条；传空=清除").get(), "text"));
            list.put(tool("clear_day_override",
                "取消某天的临时调课，改回按周课表。",
                new Props().add("date", "string", "yyyy-MM-dd，不填=今天").get(), ""));

            list.put(tool("app_usage",
                "读手机各 App 的前台使用时长排行（判断是不是在刷短视频/打游戏），按分钟降序。",
                new Props()
                    .add("days", "integer", "统计最近几天，默认 1")
                    .add("top", "integer", "最多返回几个，默认 15")
                    .get(), ""));
            list.put(tool("usage_timeline",
                "读某天的手机前台时间线：几点到几点在用什么 App（含息屏/锁屏段），按分钟算。想知道「那段时间我到底在干嘛」就用它。每条时间线还带 interruptions（那段里的打断，口径三条：亮屏没进 App 的「看一眼」、点开又退出的短访问、**同一条记录自身的 App 碎片不算打断**）、interruption_count，以及全天合计的 wake_count（拿起手机次数）。",
                new Props()
                    .add("date", "string", "yyyy-MM-dd，不填=今天；最多能查到 30 天前")
                    .add("from", "string", "只看这个时刻之后，如 14:00")
                    .add("to", "string", "只看这个时刻之前，如 18:00")
                    .add("min_minutes", "integer", "只列时长不少于几分钟的段，默认 1")
                    .get(), ""));
            list.put(tool("plan_vs_actual",
                "【复盘执行情况用这个】把某天的时间表和真实前台记录逐分钟对照：每个计划块那段时间实际在用什么 App、多少分钟花在游戏/短视频上、有没有按计划做；另外列出计划之外的时间都去哪了。",
                new Props().add("date", "string", "yyyy-MM-dd，不填=今天").get(), ""));

            list.put(tool("guard_status",
                "读防沉迷守护状态：有没有在跑、今天玩了多少分钟、连续玩了多久、提醒过几次、专注模式到几点。",
                new Props().get(), ""));
            list.put(tool("guard_control",
                "控制守护：on=开启、off=关闭、snooze=免打扰若干分钟。",
                new Props()
                    .add("action", "string", "on / off / snooze")
                    .add("minutes", "integer", "snooze 时免打扰多少分钟，默认 10")
                    .get(), "action"));

            list.put(tool("moments",
                "具体情况记录：读某天「各时段修正后的记录」——按计划里每一格对齐，给出：计划该做什么、实际在用什么 App、有没有分心、以及用户/AI 修正后的说法（note）。**改计划前先看这个**：计划外、且没写修正记录的段就是要问他的地方。",
                new Props()
                    .add("date", "string", "yyyy-MM-dd，不填=今天")
                    .add("review", "boolean", "true（默认）= 按时段对齐的复盘视图；false = 原始流水")
                    .add("off_plan_only", "boolean", "true = 只要「计划外」的段")
                    .add("gap_minutes", "integer", "计划外的零散记录按多少分钟并成一段，默认 10")
                    .add("limit", "integer", "原始流水模式下最多几条")
                    .get(), ""));
            list.put(tool("ask_moment",
                "在用户手机上弹一个「这段时间在做什么？」的小窗让他填（AI 也可以主动问）。",
                new Props()
                    .add("reason", "string", "可选：为什么问（会显示在小窗底部，比如「复盘用」）")
                    .get(), ""));
            list.put(tool("update_moment",
                "改或删一条「具体情况记录」（用户在 App 里也能点着改）。",
                new Props()
                    .add("t", "integer", "记录的时间戳（moments 里每条都有）")
                    .add("note", "string", "改成这个内容")
                    .add("from", "string", "可选：时间段起点 HH:MM")
                    .add("to", "string", "可选：时间段终点 HH:MM")
                    .add("delete", "boolean", "true = 删掉这条")
                    .get(), "t"));
            list.put(tool("add_moment",
                "往「具体情况记录」里补一条（比如你问用户某段时间在干嘛，得到的答案可以写回去存档）。",
                new Props()
                    .add("note", "string", "一句话说明")
                    .add("kind", "string", "可选：manual（默认）/ 其它自定义标签")
                    .get(), "note"));

            // From here through delete_todo, each tool is routed by dispatch to a method in this
            // class. Argument names in these schemas must match the keys those methods read with
            // arg and optLong.
            list.put(tool("my_notes",
                "读某天「**我记的**」—— 用户**自己手写**的记录（今天做了什么、感觉怎么样、卡在哪）。**和 moments 不是一回事**：moments 是 App 自动采样「那会儿在用什么 App」+ 修正记录；这里全是他自己写的，想知道他的主观说法 / 自我记录就读这个。",
                new Props()
                    .add("date", "string", "yyyy-MM-dd，不填=今天")
                    .add("limit", "integer", "最多几条（最近 N 条），默认 50")
                    .get(), ""));
            list.put(tool("add_my_note",
                "替用户往「我记的」里写一条：他说了什么就原样记什么，别替他总结、别加工。可选给一个时段（from / to 两个都给才带上，HH:MM）。",
                new Props()
                    .add("text", "string", "用户要记的内容，原样写")
                    .add("from", "string", "可选：时段起点 HH:MM")
                    .add("to", "string", "可选：时段终点 HH:MM")
                    .get(), "text"));
            list.put(tool("update_my_note",
                "改一条「我记的」（用 t 定位，t 从 my_notes 里拿；改的不是今天的记录要带 date）。只传要改的字段，没传的不动；这是用户自己写的东西，别随手抹掉。",
                new Props()
                    .add("t", "integer", "记录的时间戳（my_notes 里每条都有）")
                    .add("text", "string", "改成这个内容")
                    .add("from", "string", "可选：时段起点 HH:MM")
                    .add("to", "string", "可选：时段终点 HH:MM")
                    .add("date", "string", "这条属于哪天 yyyy-MM-dd，不填=今天")
                    .get(), "t"));
            list.put(tool("delete_my_note",
                "删一条「我记的」（用 t 定位，t 从 my_notes 里拿；删的不是今天的记录要带 date）。那是用户亲手写的东西，删之前先跟他确认。",
                new Props()
                    .add("t", "integer", "记录的时间戳（my_notes 里每条都有）")
                    .add("date", "string", "这条属于哪天 yyyy-MM-dd，不填=今天")
                    .get(), "t"));

            list.put(tool("todos",
                "读「**待办**」—— 用户**要办的事 + 完成状态**（有期限 due、勾没勾完成 done）。**和 my_notes 不是一回事**：my_notes 是他手写的自由记录，没有「完成」这回事；也**和 ticktick_ 不是一回事**：TickTick 是他电脑/手机上的另一个 App，这里是本 App 自己的待办。默认只给没完成的；想看已完成的传 include_done=true。",
                new Props()
                    .add("include_done", "boolean", "true = 连已完成的也给（默认 false，只看没完成的）")
                    .get(), ""));
            list.put(tool("add_todo",
                "替用户加一条待办（要办的事，可带期限）。他说「记一下要做 X」「X 之前得干完」就用这个；只是随手记的感想、流水账用 add_my_note，别搞混。",
                new Props()
                    .add("text", "string", "要办的那件事，原样写")
                    .add("due", "string", "可选：期限 yyyy-MM-dd（也认 10-20 这种简写）")
                    .get(), "text"));
            list.put(tool("update_todo",
                "改一条待办（用 t 定位，t 从 todos 里拿）：改内容 / 改期限 / 勾完成。只传要改的字段，没传的不动；done:true = 勾完成，done:false = **取消完成**。**勾完成前先问用户同意**，别自己替他勾。",
                new Props()
                    .add("t", "integer", "待办的时间戳（todos 里每条都有）")
                    .add("text", "string", "改成这个内容")
                    .add("due", "string", "改成这个期限 yyyy-MM-dd（传空串 = 改成没期限）")
                    .add("done", "boolean", "true = 完成，false = 取消完成")
                    .get(), "t"));
            list.put(tool("delete_todo",
                "删一条待办（用 t 定位，t 从 todos 里拿）。删之前先跟用户确认。",
                new Props()
                    .add("t", "integer", "待办的时间戳（todos 里每条都有）")
                    .get(), "t"));

            list.put(tool("sync_log",
                "变更日志：谁在什么时候改了什么（**服务端发的顺序号 seq**，跟设备时钟无关）。想知道「最近有什么变化 / 谁改的 / 先后顺序」看这个；改计划前先看一眼能避免拿旧版本覆盖。",
                new Props()
                    .add("since", "integer", "从哪个 seq 之后开始看（默认 0 = 最近 50 条）")
                    .add("limit", "integer", "最多几条，默认 50")
                    .get(), ""));
            // history and revert share the kind/key/seq vocabulary, and revert's to_seq is meant
            // to be taken from history's output.
            list.put(tool("history",
                "某个 key 的历史版本（最近 5 版，带 seq/谁改的/什么时候）。计划被覆盖了、想看看之前那版就查它。",
                new Props()
                    .add("kind", "string", "plan / meta / usage / moment，默认 plan")
                    .add("key", "string", "plan 传日期 yyyy-MM-dd；meta 传 schedule")
                    .add("date", "string", "kind=plan 时的日期（等价于 key）")
                    .get(), ""));
            list.put(tool("revert",
                "回滚到某个历史版本（会写成新的一版，历史不丢）。AI 改错了、或想撤销别人的覆盖时用。",
                new Props()
                    .add("kind", "string", "plan / meta，默认 plan")
                    .add("key", "string", "plan 传日期；meta 传 schedule")
                    .add("to_seq", "integer", "要回到哪一版（seq 从 history 里拿）")
                    .get(), ""));

            list.put(tool("account",
                "账号与多设备同步：看登录状态、本机设备名、都登录了哪些设备、上次同步情况。传 sync:true 立刻同步一次；传 create:\"设备名\" 新建账号；传 join:\"MT1.xxx\" 用同步码加入；传 sync_base 换同步服务地址。多设备同步用机记录 / 具体情况记录 / 安排（计划 + 作息课表）。",
                new Props()
                    .add("sync", "boolean", "true = 立刻同步一次再返回")
                    .add("create", "string", "新建账号，值是这台设备的名字（会返回同步码）")
                    .add("join", "string", "用同步码加入已有账号")
                    .add("sync_base", "string", "同步服务地址（默认云通道那个 Worker）")
                    .get(), ""));

            list.put(tool("maimemo",
                "墨墨背单词：读存在手机里的开放 API Token（外面拿不到，AI 要查词/加词/看进度就得用它去调墨墨的接口），顺带返回今日进度、学习计划词数、今天还没背的词、云词本。",
                new Props()
                    .add("skip_data", "boolean", "可选：true = 只回 Token 和用法，不去拉数据（省一次墨墨接口调用）")
                    .get(), ""));

            // The ticktick_ entries from here to the end of the list are routed by dispatch to
            // Tools.
            list.put(tool("ticktick_todos",
                "【中转 TickTick】拉未完成任务。query：today 今天 / tomorrow 明天 / next7day 未来7天 / next24hour / last24hour / last7day。返回带 id 与 project_id，可直接用于完成或修改。",
                new Props().add("query", "string", "today / tomorrow / next7day / next24hour / last24hour / last7day，默认 today").get(), ""));
            list.put(tool("ticktick_completed",
                "【中转 TickTick】某一天已完成的任务。",
                new Props().add("date", "string", "yyyy-MM-dd，不填=今天").get(), ""));
            list.put(tool("ticktick_add_task",
                "【中转 TickTick】新建任务（会真的写进 TickTick，手机和电脑都能看到）。due 支持 \"14:30\"（今天）、\"2026-09-29 14:30\" 或完整 ISO。priority：0 无 / 1 中 / 2 高。",
                new Props()
                    .add("title", "string", "任务标题")
                    .add("due", "string", "截止时间，可不填")
                    .add("start", "string", "开始时间，可不填")
                    .add("content", "string", "备注")
                    .add("priority", "integer", "0 无 / 1 中 / 2 高")
                    .add("allDay", "boolean", "是否全天任务")
                    .add("projectId", "string", "清单 id，不填=收件箱")
                    .get(), "title"));
            list.put(tool("ticktick_update_task",
                "【中转 TickTick】改任务：标题、备注、开始/截止时间、优先级。只传要改的字段；due 传空字符串表示清掉时间。",
                new Props()
                    .add("taskId", "string", "任务 id")
                    .add("projectId", "string", "清单 id，不填会从本地缓存里找")
                    .add("title", "string", "新标题")
                    .add("content", "string", "新备注")
                    .add("due", "string", "新截止时间")
                    .add("start", "string", "新开始时间")
                    .add("priority", "integer", "0 无 / 1 中 / 2 高")
                    .add("allDay", "boolean", "是否全天")
                    .get(), "taskId"));
            list.put(tool("ticktick_complete_task",
                "【中转 TickTick】把任务标记为完成。",
                new Props()
                    .add("taskId", "string", "任务 id")
                    .add("projectId", "string", "清单 id，不填会自己找")
                    .get(), "taskId"));
            list.put(tool("ticktick_delete_task",
                "【中转 TickTick】删除任务（删了就没了，慎用）。",
                new Props()
                    .add("taskId", "string", "任务 id")
                    .add("projectId", "string", "清单 id，不填会从本地缓存里找")
                    .get(), "taskId"));
            list.put(tool("ticktick_projects",
                "【中转 TickTick】列出所有清单/项目（含 id，可用于指定新任务放哪个清单）。",
                new Props().get(), ""));
            list.put(tool("ticktick_search",
                "【中转 TickTick】按关键词搜索任务。",
                new Props().add("query", "string", "关键词").get(), "query"));
            list.put(tool("ticktick_sync",
                "让 App 立刻从 TickTick 拉一次最新数据（刷新首页待办与今日完成数）。",
                new Props().get(), ""));
        } catch (Throwable e) {
            // A failure is only logged through HttpSrv.note; callers still get the list built up
            // to that point.
            HttpSrv.note("工具清单构造失败：" + brief(e));
        }

        CACHE = list;
        return list;
    }

    /** 参数集合的小构造器。 */
    private static class Props {
        /**
         * Property schemas keyed by name. Adding the same name twice replaces the earlier entry.
         */
        final JSONObject obj = new JSONObject();
        Props add(String name, String type, String desc) {
            // put errors are swallowed so the chained add calls inside toolList need no handling
            // of their own.
            try { obj.put(name, new JSONObject().put("type", type).put("description", desc)); }
            catch (Throwable e) {}
            return this;
        }
        /**
         * Returns the live object rather than a copy, so it should be called after the last add.
         */
        JSONObject get() { return obj; }
    }

    /** 单个工具描述。required 是逗号分隔的必填字段。 */
    private static JSONObject tool(String name, String desc, JSONObject props, String required) throws Exception {
        JSONObject t = new JSONObject();
        t.put("name", name);
        t.put("description", desc);
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        // A null props becomes an empty properties object, so the schema always has a properties
        // field.
        schema.put("properties", props == null ? new JSONObject() : props);
        JSONArray req = new JSONArray();
        if (required != null && required.length() > 0) {
            // Splits on commas, trims each name and drops blanks. For example,
            // "day,start,end,name" gives four entries and "" gives an empty array, and the
            // required field is present in the schema even when empty.
            for (String k : required.split(",")) if (k.trim().length() > 0) req.put(k.trim());
        }
        schema.put("required", req);
        t.put("inputSchema", schema);
        return t;
    }

    // ---------- resources：使用说明书 ----------

    /** 读取 res/raw/guide —— 给 AI 看的使用说明书。 */
    public static String guide(Context ctx) {
        // Reads the whole raw resource in chunks into memory and decodes it as UTF-8. Any failure
        // becomes a bracketed message string, so resources/read still returns text.
        try {
            InputStream in = ctx.getResources().openRawResource(R.raw.guide);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The loop stops as soon as read returns zero or -1.
            byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            return "（说明书读取失败：" + brief(e) + "）";
        }
    }

    // ---------- prompts：几个现成的指令 ----------

    private static JSONObject prompt(String name, String desc) throws Exception {
        // Every prompt declares an empty arguments array, and prompts/get never reads any
        // arguments.
        JSONObject p = new JSONObject();
        p.put("name", name);
        p.put("description", desc);
        p.put("arguments", new JSONArray());
        return p;
    }

    /**
     * Maps a prompt name to its canned user message, each of which first sends the model to the
     * guide resource. Any other name returns null, which prompts/get reports as unknown.
     */
    private static String promptText(String name) {
        if ("plan_today".equals(name))
            return "读一下 " + GUIDE_URI + "，然后看我今天要上什么课、有哪些待办，帮我把今天剩下的时间排一版。排完用 set_plan 写回来，再告诉我你排了什么、为什么这么排。";
        if ("review_today".equals(name))
            return "读一下 " + GUIDE_URI + "，然后用 plan_vs_actual 看看我今天执行得怎么样：哪些计划块真的在做、哪些时间漏到游戏或短视频上了。别客气，直说。";
        if ("tidy_schedule".equals(name))
            return "读一下 " + GUIDE_URI + "，先 get_schedule 拿我课表的原文，检查有没有问题：时间冲突、周次写错、名字不一致、漏课。发现问题先列出来给我看，我说改你再改。";
        if ("week_report".equals(name))
            return "读一下 " + GUIDE_URI + "，然后用 app_usage 和 usage_timeline 看看我这周的手机使用情况，给我一份复盘：时间主要花在哪、哪天最离谱、下周可以怎么调。";
        return null;
    }
}
