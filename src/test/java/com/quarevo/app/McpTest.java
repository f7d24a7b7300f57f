package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import stubs.Stubs;

/** J36: the MCP server through HttpSrv's /mcp with the token — the protocol, its errors, and each tool group. */
@RunWith(RobolectricTestRunner.class)
public class McpTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    final Prefs P = new Prefs(ctx);
    /**
     * Today's date as Tools.ymd gives it, used to match the dates of plans, overrides, moments and
     * notes.
     */
    final String today = Tools.ymd();
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    /**
     * Each test gets a fresh server on a new free port. Port, token and the last status code live
     * in HttpApiTest's static fields.
     */
    @Before public void up() throws Exception { HttpApiTest.boot(); }
    /**
     * Hiding AskOverlay clears any question ask_moment left on screen, so it cannot carry into the
     * next test.
     */
    @After public void down() { HttpApiTest.svc.destroy(); AskOverlay.hide(); }

    /** One JSON-RPC request to /mcp (params in lenient JSON, sent strict); returns the reply. */
    static JSONObject rpc(String method, String params) throws Exception {
        // params is parsed leniently by org.json, so single quotes and bare keys work, and
        // toString sends it back out as strict JSON. The id is always 7, which the protocol and
        // error tests check is echoed back.
        JSONObject req = new JSONObject().put("jsonrpc", "2.0").put("id", 7).put("method", method).put("params", new JSONObject(params));
        JSONObject r = new JSONObject(HttpApiTest.http("POST", "/mcp", "Authorization: Bearer " + HttpApiTest.token, req.toString()));
        // JSON-RPC errors also arrive with HTTP 200, so every reply passes this check, including
        // the error replies tested in errors.
        assertEquals(200, HttpApiTest.code);
        return r;
    }

    /** tools/call; returns the CallToolResult. */
    static JSONObject tool(String name, String args) throws Exception {
        // arguments is parsed the same lenient way and nested as a JSON object rather than a
        // string.
        return rpc("tools/call", new JSONObject().put("name", name).put("arguments", new JSONObject(args)).toString()).getJSONObject("result");
    }

    /** tools/call that must succeed; returns its structuredContent. */
    static JSONObject call(String name, String args) throws Exception {
        JSONObject r = tool(name, args);
        // Using the whole result as the message means a failing tool shows its own error text.
        assertFalse(r.toString(), r.optBoolean("isError"));
        return r.getJSONObject("structuredContent");
    }

    @Test public void protocol() throws Exception {
        // The protocol version the client sends is echoed back in the result.
        JSONObject init = rpc("initialize", "{protocolVersion:'2025-06-18', capabilities:{}}").getJSONObject("result");
        assertEquals("2025-06-18", init.getString("protocolVersion"));
        assertEquals("quarevo", init.getJSONObject("serverInfo").getString("name"));
        assertTrue(init.getString("instructions").contains(Mcp.GUIDE_URI));
        assertEquals(7, rpc("ping", "{}").getInt("id"));

        // every tool's required fields are among its properties
        JSONArray tools = rpc("tools/list", "{}").getJSONObject("result").getJSONArray("tools");
        for (int i = 0; i < tools.length(); i++) {
            JSONObject s = tools.getJSONObject(i).getJSONObject("inputSchema");
            JSONArray req = s.getJSONArray("required");
            // Each name listed as required must be a key of the schema's properties.
            for (int k = 0; k < req.length(); k++)
                assertTrue(tools.getJSONObject(i).getString("name") + " " + req.get(k), s.getJSONObject("properties").has(req.getString(k)));
        }

        // Only the first listed resource is checked. Its read text must equal guide.txt decoded as
        // UTF-8, read from the source tree relative to the working directory.
        assertEquals(Mcp.GUIDE_URI, rpc("resources/list", "{}").getJSONObject("result").getJSONArray("resources").getJSONObject(0).getString("uri"));
        String guide = rpc("resources/read", "{uri:'" + Mcp.GUIDE_URI + "'}").getJSONObject("result").getJSONArray("contents").getJSONObject(0).getString("text");
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/guide.txt")), "UTF-8"), guide);

        // every listed prompt has its text, and each sends the model to the guide first
        JSONArray prompts = rpc("prompts/list", "{}").getJSONObject("result").getJSONArray("prompts");
        assertEquals(4, prompts.length());
        for (int i = 0; i < prompts.length(); i++) {
            // The text is taken from the first content part of the first message of each
            // prompts/get result.
            JSONObject g = rpc("prompts/get", "{name:'" + prompts.getJSONObject(i).getString("name") + "'}");
            assertTrue(g.toString(), g.getJSONObject("result").getJSONArray("messages").getJSONObject(0)
                    .getJSONArray("content").getJSONObject(0).getString("text").contains(Mcp.GUIDE_URI));
        }
    }

    @Test public void errors() throws Exception {
        // The body is sent raw because rpc always builds valid JSON. A parse failure gets the
        // standard -32700 code with a null id, since no id could be read.
        JSONObject bad = new JSONObject(HttpApiTest.http("POST", "/mcp", "Authorization: Bearer " + HttpApiTest.token, "{oops"));
        assertEquals(-32700, bad.getJSONObject("error").getInt("code"));
        assertTrue(bad.isNull("id"));
        // An unknown method gets the standard -32601 code, yet the request id is still echoed.
        JSONObject unknown = rpc("foo/bar", "{}");
        assertEquals(-32601, unknown.getJSONObject("error").getInt("code"));
        assertEquals(7, unknown.getInt("id"));
        // Unknown resource URIs and prompt names come back as -32603, the internal-error code, not
        // -32601.
        assertEquals(-32603, rpc("resources/read", "{uri:'fangchenmi://nope'}").getJSONObject("error").getInt("code"));
        assertEquals(-32603, rpc("prompts/get", "{name:'nope'}").getJSONObject("error").getInt("code"));

        // a failing tool is still a JSON-RPC result, with isError and the reason as text
        JSONObject r = tool("nope", "{}");
        assertTrue(r.getBoolean("isError"));
        assertTrue(r.getJSONArray("content").getJSONObject(0).getString("text").contains("没有叫 nope 的工具"));
        // day 9 falls outside 1..7, and the refused call leaves the fixed schedule empty.
        r = tool("add_course", "{day:9, start:'08:00', end:'09:40', name:'高数'}");
        assertTrue(r.getBoolean("isError"));
        assertTrue(r.getJSONArray("content").getJSONObject(0).getString("text").contains("day 必须是 1~7"));
        assertEquals("", P.fixedSchedule());
    }

    @Test public void overview() throws Exception {
        // Tools.todayDow gives today's weekday in the schedule's numbering, so this line is a
        // course today.
        P.setSchedule("06:50", "23:00", "21:00-22:30", Tools.todayDow() + " 08:00-09:40 高数");
        JSONObject o = call("today_overview", "{}");
        assertTrue(o.getString("now").startsWith(today));
        assertEquals("06:50", o.getJSONObject("anchors").getString("wake"));
        assertEquals("高数", o.getJSONArray("courses_today").getJSONObject(0).getString("name"));
        // a day override replaces the weekly courses for today
        P.setTodayOverride(today, "14:00-15:40 生理学");
        o = call("today_overview", "{}");
        JSONObject c = o.getJSONArray("courses_today").getJSONObject(0);
        assertEquals("生理学 14:00 15:40", c.getString("name") + " " + c.getString("start") + " " + c.getString("end"));
        P.setTtDoneToday(3);   // as a completion or a TickTick pull leaves it
        assertEquals(3, call("today_overview", "{}").getInt("done_today"));
    }

    @Test public void schedule() throws Exception {
        // other is tomorrow's weekday, wrapping 7 to 1 (day 3 gives 4, day 7 gives 1), so the two
        // replaced lines are never courses today.
        int dow = Tools.todayDow(), other = dow % 7 + 1;
        // The escaped \\n reaches the tool as a newline, splitting the text into two lines. The
        // @1-8 suffix is stored verbatim.
        assertEquals(2, call("replace_schedule", "{text:'" + other + " 08:00-09:40 高数\\n" + other + " 10:00-11:40 英语 @1-8'}").getInt("lines"));
        assertEquals(other + " 08:00-09:40 高数\n" + other + " 10:00-11:40 英语 @1-8", P.fixedSchedule());
        call("add_course", "{day:" + dow + ", start:'14:00', end:'15:40', name:'生理学'}");
        // add_course appends its line at the end, after a newline, in the same day start-end name
        // form.
        assertTrue(P.fixedSchedule().endsWith("\n" + dow + " 14:00-15:40 生理学"));
        JSONObject g = call("get_schedule", "{}");
        assertEquals(P.fixedSchedule(), g.getString("text"));
        // All three courses are listed: the two on other plus today's.
        assertEquals(3, g.getJSONArray("courses_all_weeks").length());

        // today's course goes into today's plan as a fixed block
        JSONObject s = call("sync_schedule_to_plan", "{}");
        // Only today's course is added; the two courses on other are skipped.
        assertEquals(1, s.getInt("courses_added"));
        JSONObject b = Plan.fromJson(P.planJson(today)).toJson().getJSONArray("blocks").getJSONObject(0);
        assertEquals("生理学 fixed 14:00", b.getString("title") + " " + b.getString("kind") + " " + b.getString("start"));

        // a day override replaces it for today only
        call("set_day_override", "{text:'16:00-17:00 实验'}");
        assertEquals("16:00-17:00 实验", P.todayOverride(today));
        call("sync_schedule_to_plan", "{}");
        JSONArray bl = Plan.fromJson(P.planJson(today)).toJson().getJSONArray("blocks");
        // With the override, today's plan holds the override's one block and no longer the weekly
        // course.
        assertEquals(1, bl.length());
        assertEquals("实验", bl.getJSONObject(0).getString("title"));
        call("clear_day_override", "{}");
        assertEquals("", P.todayOverride(today));

        JSONObject rm = call("remove_course", "{name:'英语'}");
        // Removal by name drops one line, so a second removal finds no match and is an error.
        assertEquals(1, rm.getJSONArray("removed").length());
        assertFalse(P.fixedSchedule().contains("英语"));
        assertTrue(tool("remove_course", "{name:'英语'}").getBoolean("isError"));
    }

    @Test public void plan() throws Exception {
        // The blocks come out of order and overlap, 09:30–10:30 against 09:00–10:00. The lenient
        // start 9:30 is normalised to 09:30.
        JSONObject r = call("set_plan", "{ticktick:false, summary:'上午写作业', blocks:["
                + "{start:'9:30', end:'10:30', title:'听网课', kind:'task'},"
                + "{start:'09:00', end:'10:00', title:'写作业', kind:'task', label:'自主'}]}");
        assertEquals(today, r.getString("date"));
        assertEquals(2, r.getInt("parallel_blocks"));      // overlaps are allowed, flagged
        // The one overlapping pair gives one warning.
        assertEquals(1, r.getJSONArray("warnings").length());
        JSONObject p = call("get_plan", "{date:'" + today + "'}");
        assertEquals("上午写作业", p.getString("summary"));
        JSONObject first = p.getJSONArray("blocks").getJSONObject(0);   // sorted by start
        assertEquals("写作业 09:00 自主", first.getString("title") + " " + first.getString("start") + " " + first.getString("label"));
        assertEquals("09:30", p.getJSONArray("blocks").getJSONObject(1).getString("start"));

        // A block ending before it starts, and a call with no blocks, are both refused. The plan
        // saved earlier stays in place, as the last check shows.
        assertTrue(tool("set_plan", "{blocks:[{start:'10:00', end:'09:00', title:'倒过来'}]}").getBoolean("isError"));
        assertTrue(tool("set_plan", "{}").getBoolean("isError"));
        assertEquals("上午写作业", call("get_plan", "{}").getString("summary"));
    }

    @Test public void anchors() throws Exception {
        // The full-width colon in 6：40 is accepted and normalised to 06:40. screen_off sets
        // offlineTime, and freeTime stays at 21:00-22:30.
        JSONObject r = call("set_anchors", "{wake:'6：40', screen_off:'22:30'}");
        assertEquals("06:40", r.getJSONObject("anchors").getString("wake"));
        assertEquals("06:40 22:30 21:00-22:30", P.wakeTime() + " " + P.offlineTime() + " " + P.freeTime());
        assertEquals("22:30", call("get_anchors", "{}").getString("screen_off"));
        // An unparseable time is refused and the earlier wake time is kept.
        assertTrue(tool("set_anchors", "{wake:'早上'}").getBoolean("isError"));
        assertEquals("06:40", P.wakeTime());
    }

    @Test public void settings() throws Exception {
        JSONObject g = call("get_settings", "{}");
        assertEquals(P.l1(), g.getInt("l1_minutes"));
        assertEquals(HttpApiTest.port, g.getJSONObject("api").getInt("port"));
        JSONObject r = call("set_settings", "{l1_minutes:40, l2_minutes:20, poll_seconds:1, term_start:'2026-09-07'}");
        assertEquals(3, r.getJSONArray("changed").length());
        // l2's 20 ends as 40 rather than below l1's 40, and poll_seconds' 1 ends as 2. The reply
        // counts three changes for the four keys sent.
        assertEquals("40 40 2 2026-09-07", P.l1() + " " + P.l2() + " " + P.pollSec() + " " + P.termStart());   // kept in order, clamped
        assertEquals(40, r.getJSONObject("settings").getInt("l2_minutes"));
        // An empty call changes nothing and answers with a note.
        assertTrue(call("set_settings", "{}").has("note"));
        // A date not in yyyy-MM-dd form is refused, and the earlier term start is kept.
        assertTrue(tool("set_settings", "{term_start:'9月7日'}").getBoolean("isError"));
        assertEquals("2026-09-07", P.termStart());
    }

    @Test public void usage() throws Exception {
        zone.noon();
        // t0 is the current minute floored, minus an hour. Every event below falls between an hour
        // ago and about five minutes ago, all earlier today once the clock is at noon.
        final long M = 60000L, t0 = System.currentTimeMillis() / M * M - 60 * M;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        assertTrue(tool("app_usage", "{}").getBoolean("isError"));   // no records: usage access not granted
        ShadowUsageStatsManager usm = Shadows.shadowOf((UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE));
        // The game runs 20 minutes, the screen is off for 10, then com.x runs 25. That gives
        // screen 20+25 = 45, risk 20 and off 10.
        usm.addEvent(GuardServiceTest.GAME, t0, Event.ACTIVITY_RESUMED);
        usm.addEvent(GuardServiceTest.GAME, t0 + 20 * M, Event.ACTIVITY_PAUSED);
        usm.addEvent("android", t0 + 20 * M, Event.SCREEN_NON_INTERACTIVE);
        usm.addEvent("android", t0 + 30 * M, Event.SCREEN_INTERACTIVE);
        usm.addEvent("com.x", t0 + 30 * M, Event.ACTIVITY_RESUMED);
        usm.addEvent("com.x", t0 + 55 * M, Event.ACTIVITY_PAUSED);

        JSONObject u = call("app_usage", "{}");
        assertEquals("45 20 10", u.getInt("screen_minutes") + " " + u.getInt("risk_minutes") + " " + u.getInt("off_minutes"));
        JSONArray apps = u.getJSONArray("apps");
        // com.x's 25 minutes come before the game's 20. The game is reported under its app name
        // and flagged as risk.
        assertEquals("com.x 25 false", apps.getJSONObject(0).getString("package") + " " + apps.getJSONObject(0).getInt("minutes") + " " + apps.getJSONObject(0).getBoolean("risk"));
        assertEquals("王者荣耀 20 true", apps.getJSONObject(1).getString("app") + " " + apps.getJSONObject(1).getInt("minutes") + " " + apps.getJSONObject(1).getBoolean("risk"));

        JSONArray tl = call("usage_timeline", "{}").getJSONArray("timeline");
        // Three spans: the game's 20 risk minutes, 10 off, then com.x.
        assertEquals(3, tl.length());
        JSONObject g = tl.getJSONObject(0);
        assertEquals(hm.format(new Date(t0)) + " 20 risk", g.getString("start") + " " + g.getInt("minutes") + " " + g.getString("kind"));
        assertEquals("off 10", tl.getJSONObject(1).getString("kind") + " " + tl.getJSONObject(1).getInt("minutes"));
        // Starting from t0+30 leaves only com.x's span, so screen time there is 25.
        JSONObject from = call("usage_timeline", "{from:'" + hm.format(new Date(t0 + 30 * M)) + "'}");
        assertEquals(1, from.getJSONArray("timeline").length());
        assertEquals(25, from.getInt("screen_minutes"));

        // The first block matches the game's 20 minutes exactly. The second starts about an hour
        // after now, so it is still upcoming.
        call("set_plan", "{ticktick:false, blocks:[{start:'" + hm.format(new Date(t0)) + "', end:'" + hm.format(new Date(t0 + 20 * M))
                + "', title:'写作业', kind:'task'}, {start:'" + hm.format(new Date(t0 + 120 * M)) + "', end:'" + hm.format(new Date(t0 + 150 * M))
                + "', title:'背单词', kind:'task'}]}");
        JSONObject pv = call("plan_vs_actual", "{}");
        JSONObject b = pv.getJSONArray("blocks").getJSONObject(0);
        assertEquals("past 20 一半以上在玩（20 / 20 分钟） 王者荣耀", b.getString("status") + " " + b.getInt("risk_minutes") + " "
                + b.getString("verdict") + " " + b.getJSONArray("actual").getJSONObject(0).getString("app"));
        assertEquals("upcoming", pv.getJSONArray("blocks").getJSONObject(1).getString("status"));
        JSONArray off = pv.getJSONArray("off_plan");   // outside the plan: the screen off, then com.x
        assertEquals("off 10 com.x 25", off.getJSONObject(0).getString("kind") + " " + off.getJSONObject(0).getInt("minutes") + " "
                + off.getJSONObject(1).getString("package") + " " + off.getJSONObject(1).getInt("minutes"));
        // 35 = the 10 off minutes + com.x's 25, the two spans outside any block.
        assertEquals(35, pv.getJSONObject("summary").getInt("free_minutes"));
    }

    @Test public void guard() throws Exception {
        // Turning the guard on both saves enabled and starts GuardService.
        JSONObject on = call("guard_control", "{action:'on'}");
        assertTrue(P.enabled());
        assertTrue(on.getJSONObject("guard").getBoolean("enabled"));
        assertEquals(GuardService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        long now = System.currentTimeMillis();
        call("guard_control", "{action:'snooze', minutes:15}");
        // The check allows a minute of slack for time passing between reading now and the call.
        assertTrue(Math.abs(P.snoozeUntil() - now - 15 * 60000L) < 60000);
        call("guard_control", "{action:'off'}");
        assertFalse(P.enabled());
        assertFalse(call("guard_status", "{}").getBoolean("enabled"));
        // pause is not an action the tool accepts.
        assertTrue(tool("guard_control", "{action:'pause'}").getBoolean("isError"));
    }

    @Test public void moments() throws Exception {
        // The moment's t is its key for the later update and delete.
        long t = call("add_moment", "{note:'在写报告'}").getJSONObject("moment").getLong("t");
        JSONObject raw = call("moments", "{review:false}");
        assertEquals(1, raw.getInt("count"));
        assertEquals("在写报告", raw.getJSONArray("moments").getJSONObject(0).getString("note"));
        assertEquals(1, call("moments", "{}").getJSONArray("outside").length());   // review view: no plan, so outside it

        // The note and span are edited in place, as read straight back from Moments.list.
        assertTrue(call("update_moment", "{t:" + t + ", note:'写实验报告', from:'09:00', to:'09:40'}").getBoolean("ok"));
        JSONObject m = Moments.list(ctx, today, 0).getJSONObject(0);
        assertEquals("写实验报告 09:00 09:40", m.getString("note") + " " + m.getString("from") + " " + m.getString("to"));

        // Overlay permission is granted so ask_moment can put AskOverlay on screen.
        ShadowSettings.setCanDrawOverlays(true);
        // the question pops on the phone (its first build here takes longer than the 1.2 s the reply waits)
        call("ask_moment", "{reason:'复盘用'}");
        assertTrue(AskOverlay.isShowing());

        assertTrue(call("update_moment", "{t:" + t + ", delete:true}").getBoolean("ok"));
        assertEquals(0, Moments.list(ctx, today, 0).length());
        // Without a t there is no moment to update, so the tool reports an error.
        assertTrue(tool("update_moment", "{}").getBoolean("isError"));
    }

    @Test public void notes() throws Exception {
        JSONObject a = call("add_my_note", "{text:'背了 30 个单词', from:'09:00', to:'09:30'}");
        long t = a.getLong("t");
        JSONObject n = call("my_notes", "{}").getJSONArray("notes").getJSONObject(0);
        assertEquals("背了 30 个单词 09:00 09:30", n.getString("text") + " " + n.getString("from") + " " + n.getString("to"));
        assertTrue(call("update_my_note", "{t:" + t + ", text:'背了 40 个单词'}").getBoolean("ok"));
        n = Notes.list(ctx, today, 0).getJSONObject(0);
        // Updating only the text keeps the earlier from.
        assertEquals("背了 40 个单词 09:00", n.getString("text") + " " + n.getString("from"));
        assertTrue(call("delete_my_note", "{t:" + t + "}").getBoolean("ok"));
        assertEquals(0, call("my_notes", "{}").getInt("count"));

        // a span whose end is not after its start is dropped with a warning; the note is kept
        JSONObject w = call("add_my_note", "{text:'午睡', from:'14:00', to:'13:00'}");
        assertTrue(w.getBoolean("ok") && w.has("warning"));
        assertFalse(Notes.list(ctx, today, 0).getJSONObject(0).has("from"));
        // Blank text is refused with ok false inside a successful result, not as a tool error.
        // Deleting an already deleted t answers the same way.
        assertFalse(call("add_my_note", "{text:' '}").getBoolean("ok"));
        assertFalse(call("delete_my_note", "{t:" + t + "}").getBoolean("ok"));
    }

    @Test public void todos() throws Exception {
        String year = today.substring(0, 4);
        // A month-day due without a year takes the current year.
        JSONObject a = call("add_todo", "{text:'交实验报告', due:'10-20'}");
        long t = a.getLong("t");
        assertEquals(year + "-10-20", a.getString("due"));
        // 下周 is not an accepted due form, so add_todo answers ok false.
        assertFalse(call("add_todo", "{text:'别的', due:'下周'}").getBoolean("ok"));
        JSONObject l = call("todos", "{}");
        assertEquals(1, l.getInt("count"));
        assertEquals("交实验报告", l.getJSONArray("todos").getJSONObject(0).getString("text"));

        assertTrue(call("update_todo", "{t:" + t + ", done:true, due:''}").getBoolean("ok"));
        assertEquals(0, call("todos", "{}").getInt("count"));
        JSONObject done = call("todos", "{include_done:true}").getJSONArray("todos").getJSONObject(0);
        assertTrue(done.getBoolean("done"));
        assertEquals("", done.getString("due"));
        // 13-40 is no valid month-day, so the update is refused.
        assertFalse(call("update_todo", "{t:" + t + ", due:'13-40'}").getBoolean("ok"));

        assertTrue(call("delete_todo", "{t:" + t + "}").getBoolean("ok"));
        assertEquals(0, Todos.list(ctx, true).length());
        assertFalse(call("delete_todo", "{t:" + t + "}").getBoolean("ok"));
    }

    /** The due forms add_todo / update_todo accept: yyyy-MM-dd, M-D or M/D (this year), blank = none. */
    @Test public void normDue() {
        String year = Todos.today().substring(0, 4);
        // Surrounding spaces are trimmed and a full date is kept as given.
        assertEquals("2026-10-20", Todos.normDue(" 2026-10-20 "));
        // M/D is padded to two-digit month and day.
        assertEquals(year + "-03-07", Todos.normDue("3/7"));
        assertEquals(year + "-10-20", Todos.normDue("10-20"));
        assertEquals("", Todos.normDue(""));
        assertEquals("", Todos.normDue(null));
        // Impossible dates, unpadded full dates, a month over 12, dots and words all give null,
        // which stays distinct from the empty string meaning no due.
        for (String bad : new String[]{"2026-02-30", "2026-13-01", "2026-1-5", "20-10", "10.20", "明天"})
            assertNull(bad, Todos.normDue(bad));
    }

    /** The ticktick_ tools against the TickTick stand-in, one task through its life. */
    @Test public void ticktick() throws Exception {
        zone.noon();   // ticktick_completed asks for the day as UTC
        Stubs.tickTick.token("tt-token-123456");
        P.setTtToken("tt-token-123456");
        // The tool converts priority and due time before storing, as the next check reads back
        // from Stubs.tickTick.
        String id = call("ticktick_add_task", "{title:'交实验报告', due:'23:00', content:'第三章', priority:2}").getJSONObject("task").getString("id");
        JSONObject s = Stubs.tickTick.task(id);
        assertEquals("5 " + TickTick.iso(Tools.ymd(), "23:00"), s.getInt("priority") + " " + s.getString("due_date"));
        JSONObject t = call("ticktick_todos", "{}").getJSONArray("tasks").getJSONObject(0);
        assertEquals(id + " inbox 高 第三章", t.getString("id") + " " + t.getString("project_id") + " " + t.getString("priority_text") + " " + t.getString("content"));
        // yesterday is not a query the tool accepts.
        assertTrue(tool("ticktick_todos", "{query:'yesterday'}").getBoolean("isError"));

        call("ticktick_update_task", "{taskId:'" + id + "', title:'交物理实验报告'}");
        assertEquals("交物理实验报告", Stubs.tickTick.task(id).getString("title"));
        assertEquals(1, call("ticktick_search", "{query:'物理'}").getInt("count"));
        call("ticktick_complete_task", "{taskId:'" + id + "'}");   // its list found through search
        assertEquals(2, Stubs.tickTick.task(id).getInt("status"));
        JSONObject done = call("ticktick_completed", "{}").getJSONArray("tasks").getJSONObject(0);
        assertEquals("交物理实验报告", done.getString("title"));
        // The delete takes the project id read from the completed listing.
        assertEquals(id, call("ticktick_delete_task", "{taskId:'" + id + "', projectId:'" + done.getString("project_id") + "'}").getString("deleted"));
        assertNull(Stubs.tickTick.task(id));
        assertEquals("Inbox", call("ticktick_projects", "{}").getJSONArray("projects").getJSONObject(0).getString("name"));

        Stubs.tickTick.addTask("inbox", "背单词", TickTick.iso(Tools.ymd(), "22:00"));
        call("ticktick_sync", "{}");
        // ticktick_sync returns before the pull finishes, so the test waits for Sync to stop
        // before reading TaskStore.
        assertTrue(TestUi.until(() -> !Sync.isRunning()));
        assertEquals("背单词", new TaskStore(ctx).today().get(0).title);
    }

    @Test public void maimemo() throws Exception {
        P.setMaimemoToken("NE-abc");
        MaimemoTest.account(today);
        JSONObject m = call("maimemo", "{}");
        // The saved token is handed back with the data.
        assertEquals("NE-abc", m.getString("token"));
        // 1 of 3 words learnt today leaves 2, and 150000 ms is 2.5 minutes, reported as 2.
        assertEquals("1 3 2 2", m.getInt("today_finished") + " " + m.getInt("today_total") + " " + m.getInt("today_left") + " " + m.getInt("study_minutes_today"));
        assertEquals("3 2", m.getInt("plan_words") + " " + m.getInt("due_words"));
        // Two words are left today, one of them new (banana), listed in queue order.
        assertEquals("2 1 [\"banana\",\"cherry\"]", m.getInt("today_words_left") + " " + m.getInt("today_new_words") + " " + m.getJSONArray("today_words"));
        assertEquals("[\"考研核心\"]", m.getJSONArray("notepads").toString());
        assertFalse(m.has("errors"));
        // skip_data returns without the progress fields.
        assertFalse(call("maimemo", "{skip_data:true}").has("today_total"));

        // a token the server refuses: each part says so, the token is still handed out
        Stubs.maimemo.token("NE-new");
        m = call("maimemo", "{}");
        assertEquals("NE-abc", m.getString("token"));
        // One error per part, four in all.
        assertEquals(4, m.getJSONArray("errors").length());
        assertTrue(m.getJSONArray("errors").getString(0).startsWith("今日进度：Token 无效或已过期"));
    }
}
