/*
 * Backs the device-side tool calls an AI can make: each public static handler takes a Context and
 * a JSON argument object, reads or writes app state through Prefs and the stores, and returns a
 * JSON reply, throwing an Exception with a user-facing message when arguments are invalid. The
 * handlers fall into groups: schedule, day plan, anchors and day overrides; usage reports built
 * from UsageLog segments; guard control; TickTick calls through a client made by tt(); moments;
 * cloud-sync account, log and history calls through CloudSync; Maimemo study data; and settings.
 * The usage reports share minute-level helpers for mapping segments, ranking apps and finding
 * interruptions. set_plan saves the plan twice, once before and once after the TickTick ids are
 * filled in.
 */
package com.quarevo.app;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tool handlers the AI can call on this device.
 */
public class Tools {

    // ========== small helpers ==========

    static String ymd() { return ymd(System.currentTimeMillis()); }
    /**
     * Formats in the device's default time zone. A new SimpleDateFormat is built on every call, so
     * no formatter state is shared between threads.
     */
    static String ymd(long t) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t)); }
    static String hm() { return new SimpleDateFormat("HH:mm", Locale.US).format(new Date()); }
    /**
     * Pads only a single digit: two(5) gives "05", two(12) gives "12", and two(123) stays "123".
     */
    static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }
    /** minutes-of-day -> "HH:MM" */
    static String hm(int m) {
        if (m < 0) return "";
        return two(m / 60) + ":" + two(m % 60);
    }
    /**
     * Index 0 is a filler, so the Monday-first day number 1..7 indexes the label array directly;
     * anything outside 1..7 yields "".
     */
    static String dowCn(int d) {
        String[] n = {"", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        return d >= 1 && d <= 7 ? n[d] : "";
    }
    /**
     * Shifts Calendar's Sunday-first numbering: Sunday (1) becomes 7, Monday (2) becomes 1 and
     * Saturday (7) becomes 6.
     */
    static int todayDow() {              // 1..7, Monday first
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);   // 1=Sun..7=Sat
        return d == Calendar.SUNDAY ? 7 : d - 1;
    }

    /** "14:00" / "14：00" / "09:05" ... -> "14:00" */
    static String norm(String hm) {
        if (hm == null) return "";
        String s = hm.trim().replace('：', ':').replace('.', ':');
        int i = s.indexOf(':');
        if (i <= 0) return "";
        try {
            int h = Integer.parseInt(s.substring(0, i).trim());
            int m = s.substring(i + 1).trim().length() == 0 ? 0 : Integer.parseInt(s.substring(i + 1).trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) return "";
            return two(h) + ":" + two(m);
        } catch (Throwable t) { return ""; }
    }

    /**
     * Callers treat the result as minutes of the day: they compare two times with it and multiply
     * it by 60000 to get milliseconds.
     */
    static int hhmm(String s) { return Plan.Block.hhmm(s); }

    /**
     * Returns def when the argument object is null, the key is missing or the value is blank;
     * otherwise it returns the value trimmed.
     */
    static String str(JSONObject a, String k, String def) {
        String v = a == null ? "" : a.optString(k, "");
        return v == null || v.trim().length() == 0 ? def : v.trim();
    }

    /**
     * Values shorter than 8 chars fall back to today. Longer ones keep only their first 10 chars,
     * so a "yyyy-MM-ddTHH:mm" value becomes just its date part.
     */
    static String ymdOr(JSONObject a, String k) {
        String d = str(a, k, ymd());
        return d.length() < 8 ? ymd() : (d.length() > 10 ? d.substring(0, 10) : d);
    }

    // =====================================================================
    // LOCAL
    // =====================================================================

    public static JSONObject today_overview(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        TaskStore store = new TaskStore(c);
        String day = ymd();
        int dow = todayDow();
        // The week number is added only when positive, so when no week can be worked out from the
        // term start the key is absent rather than 0.
        int week = Weeks.currentWeek(P.termStart(), System.currentTimeMillis());

        JSONObject o = new JSONObject();
        o.put("now", day + " " + hm() + " " + dowCn(dow));
        if (week > 0) o.put("week", week);
        o.put("anchors", anchorsOf(P));

        // a day override replaces the weekly courses for that date
        String override = P.todayOverride(day);
        // The weekly courses are computed before the override check but are only used when no
        // override text is stored for today.
        JSONArray courses = courses(P, dow, week);
        if (override != null && override.trim().length() > 0) {
            o.put("day_override", override.trim());
            JSONArray ov = new JSONArray();
            // Each override line is read as "start-end name". Time and name are split at the first
            // space, and start and end at the first dash. So "8:00-9:40 Math" gives 08:00, 09:40
            // and "Math". A line with no space is taken as all time with an empty name, and a time
            // with no dash leaves start and end empty.
            for (String raw : override.trim().split("\n")) {
                String line = raw.trim();
                if (line.length() == 0) continue;
                JSONObject e = new JSONObject();
                int sp = line.indexOf(' ');
                String t = sp > 0 ? line.substring(0, sp) : line;
                String name = sp > 0 ? line.substring(sp + 1).trim() : "";
                int dash = t.indexOf('-');
                e.put("start", dash > 0 ? norm(t.substring(0, dash)) : "");
                e.put("end", dash > 0 ? norm(t.substring(dash + 1)) : "");
                e.put("name", name);
                ov.put(e);
            }
            o.put("courses_today", ov);
            // The note tells the reader that the override list, not the weekly timetable, is
            // today's real course list.
            o.put("courses_note", "今天把课表临时改成了上面这样，以它为准");
        } else {
            o.put("courses_today", courses);
        }

        // Both task lists come from the local TaskStore, split into today's tasks and later ones.
        o.put("todos_today", taskArr(store.today()));
        o.put("todos_later", taskArr(store.later()));
        o.put("done_today", P.ttDoneToday());

        // Passing the stored JSON through Plan.fromJson and toJson gives the reply the same shape
        // that get_plan returns.
        o.put("plan", Plan.fromJson(P.planJson(day)).toJson());

        o.put("guard", guardOf(P));
        // Stored seconds are integer-divided, so 119 s reports as 1 minute.
        o.put("playing_minutes_today", P.todaySec() / 60);
        JSONObject tt = new JSONObject();
        // Linked needs both the switch on and a token longer than 8 chars, the same test set_plan
        // uses before it writes to TickTick.
        tt.put("linked", P.ttOn() && P.ttToken().length() > 8);
        tt.put("last_sync", P.ttSyncAt() > 0
            ? new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(P.ttSyncAt())) : "");
        tt.put("message", P.ttMsg());
        o.put("ticktick", tt);
        return o;
    }

    /**
     * Holds the three stored anchor times under the keys wake, screen_off and free. It is shared
     * by today_overview, get_anchors and set_anchors, so all three report the anchors alike.
     */
    static JSONObject anchorsOf(Prefs P) throws Exception {
        JSONObject o = new JSONObject();
        o.put("wake", P.wakeTime());
        o.put("screen_off", P.offlineTime());
        o.put("free", P.freeTime());
        return o;
    }

    /**
     * Collects the guard's live state and thresholds. It is shared by guard_status, guard_control
     * and today_overview.
     */
    static JSONObject guardOf(Prefs P) throws Exception {
        JSONObject o = new JSONObject();
        o.put("running", GuardService.RUNNING);
        o.put("enabled", P.enabled());
        o.put("playing_minutes_today", P.todaySec() / 60);
        long streak = P.streakStart();
        // Streak minutes run from the stored streak start to now, or 0 when no streak is stored.
        // For example, a start 150000 ms ago gives 2.
        o.put("streak_minutes", streak > 0 ? (int)((System.currentTimeMillis() - streak) / 60000) : 0);
        o.put("alerts_today", P.alertCount());
        o.put("levels_minutes", new JSONArray().put(P.l1()).put(P.l2()).put(P.l3()));
        // The focus end is shown only while it lies in the future; once it has passed, an empty
        // string is returned.
        o.put("focus_until", P.focusUntil() > System.currentTimeMillis()
            ? new SimpleDateFormat("HH:mm", Locale.US).format(new Date(P.focusUntil())) : "");
        // The earned quota is today's completed TickTick count times the per-task minutes, so 3
        // done at 20 each gives 60. It is 0 whenever the quota is off.
        o.put("quota", P.quotaOn() ? P.ttDoneToday() * P.quotaPerTask() : 0);
        o.put("night_range", P.nightRange());
        o.put("night_now", GuardService.nightLabel(P));
        o.put("strict_on", P.strictOn());
        o.put("strict_now", GuardService.strictLabel(P));
        o.put("strict_minutes", new JSONArray().put(P.strictL1()).put(P.strictL2()).put(P.strictL3()));
        o.put("strict_min_level", P.strictMin());
        o.put("strict_manual", P.strictManual());
        o.put("strict_exempt_apps", P.strictExempt());
        o.put("strict_note",
            "strict_on 打开后：课表上正在上的课（或 strict_manual 里的时段）按 strict_minutes 提醒，且至少按 strict_min_level 级；课上放行的 App 写在 strict_exempt_apps");
        return o;
    }

    /** Weekly courses, optionally only one weekday. */
    static JSONArray courses(Prefs P, int dow, int week) throws Exception {
        // Parses the whole fixed schedule text with WeekGridView.parse, passing the week through
        // unchanged; callers pass 0 for the courses_all_weeks listing. A dow of 0 or less keeps
        // every weekday, while 1..7 keeps only that day.
        JSONArray out = new JSONArray();
        List<WeekGridView.Item> items = WeekGridView.parse(P.fixedSchedule(), week);
        for (int i = 0; i < items.size(); i++) {
            WeekGridView.Item it = items.get(i);
            if (dow > 0 && it.day != dow) continue;
            JSONObject e = new JSONObject();
            e.put("day", it.day);
            e.put("weekday", dowCn(it.day));
            // Item start and end are minutes of the day, turned into "HH:MM" by hm(int). A
            // negative value comes out as "".
            e.put("start", hm(it.start));
            e.put("end", hm(it.end));
            e.put("name", it.name == null ? "" : it.name);
            // The weeks restriction is added only when the item carries one; otherwise the key is
            // left out.
            if (it.weeks != null && it.weeks.length() > 0) e.put("weeks", it.weeks);
            out.put(e);
        }
        return out;
    }

    /**
     * Flattens local tasks for the reply. The due time is formatted as local "MM-dd HH:mm", or ""
     * when due is 0 or less.
     */
    static JSONArray taskArr(List<Task> list) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            Task t = list.get(i);
            JSONObject o = new JSONObject();
            o.put("id", t.id);
            o.put("title", t.title);
            o.put("due", t.due > 0
                ? new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(t.due)) : "");
            o.put("all_day", t.allDay);
            o.put("priority", t.priName());
            o.put("project_id", t.projectId);
            a.put(o);
        }
        return a;
    }

    // ---------- schedule ----------

    public static JSONObject get_schedule(Context c, JSONObject a) throws Exception {
        // Returns the raw timetable text together with two parsed views: one for the current term
        // week and one with week 0, the all-weeks listing.
        Prefs P = new Prefs(c);
        int week = Weeks.currentWeek(P.termStart(), System.currentTimeMillis());
        JSONObject o = new JSONObject();
        // The format string tells the caller the line syntax that replace_schedule and add_course
        // write.
        o.put("format", "每行：星期(1=周一…7=周日) 开始-结束 课程名 [@周次，如 @1-4,6-16；不写=每周]");
        o.put("term_start", P.termStart());
        if (week > 0) o.put("current_week", week);
        o.put("text", P.fixedSchedule() == null ? "" : P.fixedSchedule());
        o.put("courses", courses(P, 0, week));
        o.put("courses_all_weeks", courses(P, 0, 0));
        return o;
    }

    /**
     * Replaces the entire fixed timetable text and leaves the anchors as they are. Carriage
     * returns are stripped and the text is trimmed; empty text clears the timetable.
     */
    public static JSONObject replace_schedule(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String text = a.optString("text", "");
        String tx = (text == null ? "" : text).replace("\r", "").trim();
        int kept = 0;
        if (tx.length() > 0) {
            // reject text of which no line parses
            List<WeekGridView.Item> got = WeekGridView.parse(tx, 0);
            String[] raw = tx.split("\n");
            int nonblank = 0;
            for (String ln : raw) if (ln.trim().length() > 0) nonblank++;
            // Rejects the text only when not a single line parses. Text that partly parses is
            // stored whole, unparsable lines included, and "lines" reports the non-blank count
            // rather than the parsed count. For example, 5 non-blank lines with 3 parsable are
            // saved and report 5.
            if (got.size() == 0 && nonblank > 0)
                throw new Exception("这段课表一行都没解析出来，检查格式：`1 08:00-09:40 课程名`");
            kept = nonblank;
        }
        // the anchors stay as they are
        P.setSchedule(P.wakeTime(), P.offlineTime(), P.freeTime(), tx);

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("lines", kept);
        // Starts a cloud push in the background and swallows any error, so a sync failure never
        // turns a saved timetable into a failed call.
        try { CloudSync.maybeAsync(c, 8000); } catch (Throwable ignore) {}
        o.put("text", tx);
        return o;
    }

    public static JSONObject add_course(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        // day is required as 1..7 with Monday first; a missing value becomes 0 and is rejected.
        int day = a.optInt("day", 0);
        if (day < 1 || day > 7) throw new Exception("day 必须是 1~7（1=周一）");
        String name = str(a, "name", "");
        if (name.length() == 0) throw new Exception("name 不能为空");
        String s = norm(str(a, "start", ""));
        String e = norm(str(a, "end", ""));
        if (s.length() == 0 || e.length() == 0) throw new Exception("start / end 要写成 08:00 这种");
        // End must be strictly later than start on the same day, so a course running past midnight
        // or one of zero length is refused.
        if (hhmm(e) <= hhmm(s)) throw new Exception("结束时间必须晚于开始时间");
        String weeks = str(a, "weeks", "");

        // Writes a line in the same syntax the parser reads. Day 1, 08:00, 09:40, a name and weeks
        // "1-8" give "1 08:00-09:40 name @1-8"; without weeks the " @…" suffix is left off.
        String line = day + " " + s + "-" + e + " " + name + (weeks.length() > 0 ? " @" + weeks : "");
        String cur = P.fixedSchedule() == null ? "" : P.fixedSchedule().trim();
        // The new line is appended after the trimmed current text, so existing lines keep their
        // order.
        String next = cur.length() == 0 ? line : cur + "\n" + line;
        P.setSchedule(P.wakeTime(), P.offlineTime(), P.freeTime(), next);

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("added", line);
        // Returns the week-0 listing so the caller sees the new course whatever week is current.
        o.put("courses", courses(P, 0, 0));
        return o;
    }

    /**
     * Removes every timetable line whose course name contains the given text, not just the first
     * one. A day of 0 or less matches any weekday.
     */
    public static JSONObject remove_course(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String name = str(a, "name", "");
        if (name.length() == 0) throw new Exception("name 不能为空（按名字包含匹配）");
        int day = a.optInt("day", 0);
        String cur = P.fixedSchedule() == null ? "" : P.fixedSchedule();
        StringBuilder kept = new StringBuilder();
        JSONArray removed = new JSONArray();
        // Each line is parsed on its own with week 0. A line that fails to parse never counts as a
        // hit and is kept unchanged.
        for (String ln : cur.split("\n")) {
            String t = ln.trim();
            if (t.length() == 0) continue;
            List<WeekGridView.Item> got = WeekGridView.parse(t, 0);
            boolean hit = got.size() > 0 && got.get(0).name != null && got.get(0).name.contains(name)
                && (day <= 0 || got.get(0).day == day);
            // Kept lines are re-joined trimmed, so blank lines and surrounding spaces are dropped
            // from the stored text as a side effect.
            if (hit) removed.put(t); else kept.append(t).append('\n');
        }
        // Throws before anything is saved, so a miss leaves the timetable untouched.
        if (removed.length() == 0) throw new Exception("课表里没找到名字含「" + name + "」的课");
        P.setSchedule(P.wakeTime(), P.offlineTime(), P.freeTime(), kept.toString().trim());

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("removed", removed);
        o.put("courses", courses(P, 0, 0));
        return o;
    }

    // ---------- today's plan ----------

    public static JSONObject get_plan(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        // The date defaults to today; longer values are cut to their date part by ymdOr.
        String day = ymdOr(a, "date");
        return Plan.fromJson(P.planJson(day)).toJson();
    }

    /**
     * Validates, sorts and stores the given time blocks as the day's plan, flags overlaps, then
     * mirrors "task" blocks to TickTick within a time budget. It saves again with the TickTick ids
     * filled in and asks for a task sync when anything was written.
     */
    public static JSONObject set_plan(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        final String day = ymdOr(a, "date");
        JSONArray bl = a.optJSONArray("blocks");
        // A missing or non-array "blocks" is an error. An empty array is accepted and stores an
        // empty plan.
        if (bl == null) throw new Exception("blocks 必须是数组，每项形如 {start:\"14:00\", end:\"15:30\", title:\"写作业\", kind:\"task\"}");

        Plan p = new Plan();
        p.date = day;
        p.summary = a.optString("summary", "");
        p.advice = a.optString("advice", "");
        // Marks the plan as coming from this tool path and stamps its creation time.
        p.source = "mcp";
        p.createdAt = System.currentTimeMillis();

        // blocks without a taskId reuse the one of a same-titled block in the stored plan
        Plan old = Plan.fromJson(P.planJson(day));

        for (int i = 0; i < bl.length(); i++) {
            JSONObject o = bl.optJSONObject(i);
            // Non-object array items are skipped silently, but the index still advances, so error
            // messages number blocks by their raw array position.
            if (o == null) continue;
            Plan.Block b = new Plan.Block();
            b.start = norm(o.optString("start", ""));
            b.end = norm(o.optString("end", ""));
            b.title = o.optString("title", "").trim();
            // str falls back to "task" when kind is missing or blank, which makes such blocks
            // eligible for the TickTick mirror.
            b.kind = str(o, "kind", "task");
            b.note = o.optString("note", "");
            b.label = o.optString("label", "").trim();
            b.taskId = o.optString("taskId", "");
            // An explicit taskId always wins. Only blocks without one take an id from a
            // same-titled block of the stored plan, which lets repeat calls update tasks instead
            // of creating them.
            if (b.taskId.length() == 0) b.taskId = inherit(old, b.title);
            if (b.title.length() == 0) throw new Exception("第 " + (i + 1) + " 个时间块没有 title");
            // Rejects a time that norm could not parse (empty) as well as an end that is not after
            // the start.
            if (b.start.length() == 0 || b.end.length() == 0 || hhmm(b.end) <= hhmm(b.start))
                throw new Exception("第 " + (i + 1) + " 个时间块时间不合法：" + b.start + "-" + b.end);
            p.blocks.add(b);
        }

        // sort by start time
        Collections.sort(p.blocks, new Comparator<Plan.Block>() {
            // Sorts ascending by start minute. Subtracting minutes of the day cannot overflow, and
            // Collections.sort is stable, so blocks with equal starts keep their input order.
            @Override
            public int compare(Plan.Block x, Plan.Block y) { return x.startMin() - y.startMin(); }
        });
        // overlaps are allowed; mark non-fixed ones parallel and report up to four
        JSONArray overlaps = new JSONArray();
        // Relies on the sort above: once a later block starts at or after a1's end, no further
        // block can overlap a1, so the inner loop breaks. For example, with A 14:00-15:30, B
        // 15:00-16:00 and C 15:30-17:00, A pairs with B and the scan of A stops at C. Every
        // overlap marks its non-fixed blocks parallel, but at most four overlaps are described.
        for (int i = 0; i < p.blocks.size(); i++) {
            Plan.Block a1 = p.blocks.get(i);
            for (int j = i + 1; j < p.blocks.size(); j++) {
                Plan.Block b1 = p.blocks.get(j);
                if (b1.startMin() >= a1.endMin()) break;
                if (!"fixed".equals(a1.kind)) a1.parallel = true;
                if (!"fixed".equals(b1.kind)) b1.parallel = true;
                if (overlaps.length() < 4) {
                    JSONObject w = new JSONObject();
                    w.put("overlap", a1.title + " ↔ " + b1.title);
                    // The reported time is the intersection: the later start to the earlier end,
                    // so A and B above give 15:00-15:30.
                    w.put("time", (a1.startMin() > b1.startMin() ? a1.start : b1.start)
                        + "-" + (a1.endMin() < b1.endMin() ? a1.end : b1.end));
                    w.put("hint", "时间重叠没关系：本来就要同时做（比如上课刷网课）就照这样；如果是不小心撞了，改一下再 set_plan");
                    overlaps.put(w);
                }
            }
        }
        // The plan is saved before any TickTick work, so it is kept even if every TickTick call
        // fails.
        P.setPlanJson(day, p.toJson().toString());

        // mirror the task blocks onto TickTick, matched by title if not told ids
        JSONArray pendingTitles = new JSONArray();
        JSONArray failed = new JSONArray();
        // TickTick is written only when the caller did not pass ticktick:false, the link switch is
        // on and a token longer than 8 chars is stored.
        boolean toTickTick = a.optBoolean("ticktick", true) && P.ttOn() && P.ttToken() != null && P.ttToken().length() > 8;
        int created = 0, updated = 0, claimed = 0;
        String skipReason = "";
        if (!toTickTick) {
            // The skip reason tells the two cases apart: the caller opted out, or the link is not
            // set up.
            skipReason = !a.optBoolean("ticktick", true) ? "调用方指定 ticktick:false，这些块只写本地时间表"
                : "没开 TickTick 联动或没填 Token，这些块只存在本地";
        } else {
            TickTick tt = null;
            // When building the client throws, its short message becomes the skip reason and the
            // mirror is turned off for this call.
            try { tt = tt(P); } catch (Throwable t) { skipReason = Mcp.brief(t); toTickTick = false; }
            if (toTickTick) {
                // pending local tasks a block may be claimed from
                List<Task> pending = new TaskStore(c).pending();
                // TickTick calls stop 20 s from now; blocks after that are reported as pending
                long deadline = TickTick.deadlineAt = System.currentTimeMillis() + 20000;
                for (int i = 0; i < p.blocks.size(); i++) {
                    Plan.Block b = p.blocks.get(i);
                    if (!"task".equals(b.kind)) continue;
                    // No new request is started within 2.5 s of the deadline. Those titles are
                    // reported as pending. Blocks already sent have their ids saved by the second
                    // write, so a repeat call inherits those ids by title and updates instead of
                    // creating.
                    if (System.currentTimeMillis() > deadline - 2500) {
                        pendingTitles.put(b.title);
                        continue;
                    }
                    try {
                        boolean adopted = false;
                        // Only a block with no id may claim a pending TickTick-origin task; a
                        // claimed block takes the task's id and then goes down the update path
                        // below.
                        if (b.taskId == null || b.taskId.length() == 0) {
                            Task adopt = claim(pending, b.title);
                            if (adopt != null) {
                                b.taskId = adopt.id;
                                claimed++;
                                adopted = true;
                            }
                        }
                        JSONObject body = new JSONObject();
                        // For a claimed task the real task's title, note and project are sent, so
                        // updating it with the block's timing does not overwrite its text with the
                        // block's.
                        if (adopted) {
                            // carry over the real task, not the block's text
                            Task got = find(pending, b.taskId);
                            body.put("title", got == null ? b.title : got.title);
                            if (got != null && got.note != null && got.note.length() > 0) {
                                body.put("content", got.note);
                                body.put("kind", "TEXT");
                            }
                            if (got != null && got.projectId != null && got.projectId.length() > 0)
                                body.put("projectId", got.projectId);
                        } else {
                            body.put("title", b.title);
                            if (b.note != null && b.note.length() > 0) {
                                body.put("content", b.note);
                                body.put("kind", "TEXT");
                            }
                            // Blocks that were not claimed go to the configured plan project, when
                            // one is set.
                            String projectId = P.ttPlanProject();
                            if (projectId.length() > 0) body.put("projectId", projectId);
                        }
                        // Start and due are the block's times on the plan date, marked as timed
                        // (not all-day) in the device's time zone.
                        body.put("startDate", TickTick.iso(day, b.start));
                        body.put("dueDate", TickTick.iso(day, b.end));
                        body.put("isAllDay", false);
                        body.put("timeZone", TimeZone.getDefault().getID());
                        // A known id is updated. Otherwise the task is created and the new id is
                        // kept on the block; a reply without an id leaves the block without one
                        // but still counts as created.
                        if (b.taskId != null && b.taskId.length() > 0) {
                            tt.updateTask(b.taskId, body);
                            updated++;
                        } else {
                            JSONObject res = tt.createTask(body);
                            String id = res == null ? "" : res.optString("id", "");
                            if (id.length() > 0) b.taskId = id;
                            created++;
                        }
                    } catch (Throwable t) {
                        if (failed.length() < 4) failed.put(b.title + "：" + Mcp.brief(t));
                    }
                }
            }
        }
        TickTick.deadlineAt = 0;
        // The second save records the ids gathered above (created or claimed), which is what lets
        // the next call inherit them.
        P.setPlanJson(day, p.toJson().toString());
        // A task pull is requested only when something was actually created or updated.
        if (created > 0 || updated > 0) Sync.request(P, new TaskStore(c), true, null);

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("date", day);
        o.put("blocks", p.blocks.size());
        if (overlaps.length() > 0) o.put("warnings", overlaps);
        int parN = 0;
        // Counts the blocks flagged parallel by the overlap scan, which includes overlaps beyond
        // the four that were described.
        for (int i = 0; i < p.blocks.size(); i++) if (p.blocks.get(i).parallel) parN++;
        if (parN > 0) o.put("parallel_blocks", parN);
        o.put("ticktick_created", created);
        o.put("ticktick_updated", updated);
        if (claimed > 0) o.put("ticktick_claimed", claimed);
        if (failed.length() > 0) o.put("ticktick_errors", failed);
        if (pendingTitles.length() > 0) {
            o.put("ticktick_pending", pendingTitles);
            o.put("ticktick_pending_note",
                "这次没来得及写进 TickTick（等 TickTick 最多 20 秒）：计划本身已经存好了，再调一次 set_plan 就把剩下几条补上，不会重复建");
        }
        if (!toTickTick) o.put("ticktick_note", skipReason);
        if (created + updated > 0)
            o.put("note", "课程留在课表；要做的事已写进 TickTick（新建 " + created + " 条、更新 " + updated
                + " 条）；休息/通勤类只留在本地时间表");
        try { CloudSync.maybeAsync(c, 8000); } catch (Throwable ignore) {}
        return o;
    }

    /**
     * Returns the first stored block with an id whose normalized title equals the new one. Titles
     * shorter than 2 chars after normalizing never inherit, and no match returns "".
     */
    private static String inherit(Plan old, String title) {
        if (old == null) return "";
        String want = normTitle(title);
        if (want.length() < 2) return "";
        for (int i = 0; i < old.blocks.size(); i++) {
            Plan.Block ob = old.blocks.get(i);
            if (ob.taskId != null && ob.taskId.length() != 0 && normTitle(ob.title).equals(want)) return ob.taskId;
        }
        return "";
    }

    /** Find a pending TickTick task this time block should point at: an exact normalized
     *  title wins, else the first task whose title (3+ chars) starts the block's title. */
    private static Task claim(List<Task> pending, String title) {
        if (pending == null) return null;
        String want = normTitle(title);
        // Titles under 2 normalized chars never claim. Only TickTick-origin, unfinished tasks with
        // an id are considered.
        if (want.length() < 2) return null;
        Task loose = null;
        for (int i = 0; i < pending.size(); i++) {
            Task t = pending.get(i);
            if (t == null || !t.fromTickTick || t.done) continue;
            if (t.id == null || t.id.length() == 0) continue;
            String got = normTitle(t.title);
            if (got.length() < 2) continue;
            if (got.equals(want)) return t;
            // An exact match returns at once, even if a prefix match was seen earlier. Otherwise
            // the first task in list order whose title (3+ chars) begins the block title is kept.
            // For example, a task "Math hw" normalizes to "mathhw", which begins "mathhwch3" from
            // a block "Math hw ch3".
            if (loose == null && got.length() >= 3 && want.startsWith(got)) loose = t;
        }
        return loose;
    }

    /**
     * Linear search by id; a null list or id gives null, and null entries are skipped.
     */
    private static Task find(List<Task> tasks, String id) {
        if (tasks == null || id == null) return null;
        for (int i = 0; i < tasks.size(); i++) {
            Task t = tasks.get(i);
            if (t != null && id.equals(t.id)) return t;
        }
        return null;
    }

    /**
     * Drops ASCII spaces, the ideographic space U+3000, tabs and newlines, then lowercases each
     * char, so "Read Book" and "readbook" compare equal. Carriage returns and other whitespace are
     * kept.
     */
    private static String normTitle(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\u3000' || c == '\t' || c == '\n') continue;
            b.append(Character.toLowerCase(c));
        }
        return b.toString();
    }

    // ---------- anchors / day override ----------

    public static JSONObject get_anchors(Context c, JSONObject a) throws Exception {
        return anchorsOf(new Prefs(c));
    }

    /**
     * Keys that are missing or blank keep their stored value. Wake and screen_off must parse as
     * times and are stored normalized; free is stored as given after trimming, without a time
     * check.
     */
    public static JSONObject set_anchors(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String wake = str(a, "wake", P.wakeTime());
        String off = str(a, "screen_off", P.offlineTime());
        String free = str(a, "free", P.freeTime());
        if (norm(wake).length() == 0 || norm(off).length() == 0)
            throw new Exception("时间要写成 07:00 这种");
        // The timetable text is passed back unchanged, so changing anchors never touches courses.
        P.setSchedule(norm(wake), norm(off), free, P.fixedSchedule());

        JSONObject o = new JSONObject();
        o.put("ok", true);
        try { CloudSync.maybeAsync(c, 8000); } catch (Throwable ignore) {}
        o.put("anchors", anchorsOf(P));
        return o;
    }

    /**
     * Stores the override for a date, today by default. The text is trimmed and stripped of
     * carriage returns; empty text works like clear_day_override, because today_overview treats a
     * blank override as none.
     */
    public static JSONObject set_day_override(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String day = ymdOr(a, "date");
        String text = a.optString("text", "").replace("\r", "").trim();
        P.setTodayOverride(day, text);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("date", day);
        o.put("text", text);
        return o;
    }

    public static JSONObject clear_day_override(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String day = ymdOr(a, "date");
        P.setTodayOverride(day, "");
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("date", day);
        o.put("note", "已改回按周课表");
        return o;
    }

    // ---------- usage ----------

    public static JSONObject app_usage(Context c, JSONObject a) throws Exception {
        // days is clamped to 1..30 and top to 1..60; for example, days 0 becomes 1 and top 100
        // becomes 60.
        int days = Math.max(1, Math.min(30, a.optInt("days", 1)));
        int top = Math.max(1, Math.min(60, a.optInt("top", 15)));
        Prefs P = new Prefs(c);
        Set<String> extra = Catalog.lines(P.extraPkgs());
        Set<String> exempt = Catalog.lines(P.exemptPkgs());

        // Walks from the oldest day to today in fixed 24-hour steps back from today's start:
        // days=3 reads two days ago, then yesterday, then today.
        long dayStart = TaskStore.dayStart(System.currentTimeMillis());
        Map<String, Long> total = new LinkedHashMap<>();
        long screenAll = 0, riskAll = 0, offAll = 0;
        JSONArray perDay = new JSONArray();
        boolean any = false;
        for (int i = days - 1; i >= 0; i--) {
            long st = dayStart - i * 86400000L;
            String d = UsageLog.ymd(st);
            List<Usage.Seg> segs = UsageLog.segments(c, d);
            // The permission error is thrown only when every day in the range has no segments; a
            // single day with data is enough to answer.
            if (!segs.isEmpty()) any = true;
            Map<String, Long> by = Usage.byApp(segs);
            for (String pk : by.keySet()) {
                Long cur = total.get(pk);
                // Per-app values from Usage.byApp are summed across the days; insertion order in
                // the LinkedHashMap is the order apps were first seen.
                total.put(pk, cur == null ? by.get(pk) : cur + by.get(pk));
            }
            // Day totals come from the Usage helpers, with risk judged against the user's extra
            // and exempt package lists.
            long s = Usage.screenMin(segs), r = Usage.riskMin(segs, extra, exempt), o2 = Usage.offMin(segs);
            screenAll += s; riskAll += r; offAll += o2;
            JSONObject dd = new JSONObject();
            dd.put("date", d);
            dd.put("screen_minutes", s);
            dd.put("risk_minutes", r);
            dd.put("off_minutes", o2);
            perDay.put(dd);
        }
        if (!any) throw new Exception("读不到使用记录，去系统设置里给本应用开「使用情况访问」权限");

        List<String> keys = new ArrayList<>(total.keySet());
        // Sorts package names by total, largest first.
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String x, String y) { return total.get(y).compareTo(total.get(x)); }
        });
        JSONArray apps = new JSONArray();
        // Totals below 1 are skipped and do not use up one of the top slots; the loop ends once
        // top entries are listed.
        for (int i = 0; i < keys.size() && apps.length() < top; i++) {
            long m = total.get(keys.get(i));
            if (m < 1) continue;
            JSONObject o = new JSONObject();
            o.put("app", Catalog.name(keys.get(i)));
            o.put("package", keys.get(i));
            o.put("category", Catalog.cat(keys.get(i)));
            o.put("minutes", m);
            o.put("risk", Catalog.isRisk(keys.get(i), extra, exempt));
            apps.put(o);
        }
        JSONObject out = new JSONObject();
        out.put("days", days);
        out.put("screen_minutes", screenAll);
        out.put("risk_minutes", riskAll);
        out.put("off_minutes", offAll);
        out.put("per_day", perDay);
        out.put("apps", apps);
        out.put("hint", "分钟数来自和 usage_timeline 同一条前台时间线，两个工具对得上；要看「几点在用什么」用 usage_timeline，要复盘计划执行用 plan_vs_actual");
        return out;
    }

    // ---------- guard ----------

    public static JSONObject guard_status(Context c, JSONObject a) throws Exception {
        return guardOf(new Prefs(c));
    }

    /**
     * "on" and "off" save the enabled flag and start or stop the service. "snooze" only moves the
     * snooze end and leaves the enabled flag as it is. Any other action throws before anything
     * changes.
     */
    public static JSONObject guard_control(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String act = str(a, "action", "");
        JSONObject o = new JSONObject();
        if ("on".equals(act)) {
            P.setEnabled(true);
            GuardService.start(c);
            o.put("ok", true);
            o.put("note", "守护已开启");
        } else if ("off".equals(act)) {
            P.setEnabled(false);
            GuardService.stop(c);
            o.put("ok", true);
            o.put("note", "守护已关闭");
        } else if ("snooze".equals(act)) {
            // Snooze minutes are clamped to 1..240 with a default of 10, so 500 becomes 240.
            int min = Math.max(1, Math.min(240, a.optInt("minutes", 10)));
            P.setSnoozeUntil(System.currentTimeMillis() + min * 60000L);
            o.put("ok", true);
            o.put("note", "这 " + min + " 分钟不打扰");
        } else {
            throw new Exception("action 只能是 on / off / snooze");
        }
        // The guard state is read back after the change, so the reply shows its effect.
        o.put("guard", guardOf(P));
        return o;
    }

    // =====================================================================
    // TICKTICK
    // =====================================================================

    static TickTick tt(Prefs P) throws Exception {
        // A token shorter than 8 chars is rejected with a setup hint, and a token the client
        // reports as not ready is rejected too; every TickTick handler goes through here.
        String tok = P.ttToken();
        if (tok == null || tok.length() < 8)
            throw new Exception("App 里还没填 TickTick Token，去「设置 → TickTick 联动」填一下");
        TickTick t = new TickTick(tok);
        if (!t.ready()) throw new Exception("TickTick Token 看起来不对");
        return t;
    }

    /**
     * Accepts both snake_case and camelCase field names from the TickTick payloads. For each field
     * the snake_case value is used when non-empty, else the camelCase one.
     */
    static JSONArray ttTasks(JSONArray src) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject t = src.optJSONObject(i);
            if (t == null) continue;
            JSONObject o = new JSONObject();
            o.put("id", t.optString("id", ""));
            o.put("project_id", t.optString("project_id", t.optString("projectId", "")));
            o.put("title", t.optString("title", ""));
            String due = t.optString("due_date", "");
            if (due.length() == 0) due = t.optString("dueDate", "");
            String start = t.optString("start_date", "");
            if (start.length() == 0) start = t.optString("startDate", "");
            o.put("due", due);
            o.put("start", start);
            o.put("all_day", t.optBoolean("is_all_day", t.optBoolean("isAllDay", false)));
            int pri = t.optInt("priority", 0);
            o.put("priority", pri);
            // Only 5 and above map to high and exactly 3 to medium; 1 and every other value show
            // as none.
            o.put("priority_text", pri >= 5 ? "高" : (pri == 3 ? "中" : "无"));
            String col = t.optString("column_name", "");
            if (col.length() == 0) col = t.optString("columnName", "");
            if (col.length() > 0) o.put("column", col);
            String note = t.optString("content", "");
            if (note.length() > 0) {
                // Note content is cut to its first 500 chars to keep replies small.
                if (note.length() > 500) note = note.substring(0, 500);
                o.put("content", note);
            }
            out.put(o);
        }
        return out;
    }

    public static JSONObject ticktick_todos(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String q = str(a, "query", "today");
        String[] allowed = {"today", "tomorrow", "next7day", "next24hour", "last24hour", "last7day"};
        boolean match = false;
        // query must be one of the six fixed names; anything else throws before the network is
        // touched.
        for (String s : allowed) if (s.equals(q)) match = true;
        if (!match) throw new Exception("query 只能是 today / tomorrow / next7day / next24hour / last24hour / last7day");
        JSONArray tasks = tt(P).undone(q);
        JSONObject o = new JSONObject();
        o.put("query", q);
        o.put("count", tasks.length());
        o.put("tasks", ttTasks(tasks));
        return o;
    }

    public static JSONObject ticktick_completed(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String day = ymdOr(a, "date");
        // The date defaults to today; the tasks are reported in the same flattened shape as
        // ticktick_todos.
        JSONArray tasks = tt(P).completedOn(day);
        JSONObject o = new JSONObject();
        o.put("date", day);
        o.put("count", tasks.length());
        o.put("tasks", ttTasks(tasks));
        return o;
    }

    public static JSONObject ticktick_add_task(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String title = str(a, "title", "");
        if (title.length() == 0) throw new Exception("title 不能为空");
        JSONObject body = new JSONObject();
        body.put("title", title);
        String content = str(a, "content", "");
        if (content.length() > 0) { body.put("content", content); body.put("kind", "TEXT"); }
        String projectId = str(a, "projectId", "");
        if (projectId.length() > 0) body.put("projectId", projectId);
        int pri = a.optInt("priority", 0);
        // Maps the caller's priority onto TickTick's scale: 2 or 5 and above become 5; 1 or 3
        // become 3; everything else, 4 included, becomes 0.
        body.put("priority", pri == 2 || pri >= 5 ? 5 : (pri == 1 || pri == 3 ? 3 : 0));
        boolean allDay = a.optBoolean("allDay", false);
        // Both times go through normTime, so an unparsable value is dropped rather than sent.
        String due = normTime(str(a, "due", ""));
        String start = normTime(str(a, "start", ""));
        if (due.length() > 0) body.put("dueDate", due);
        if (start.length() > 0) body.put("startDate", start);
        // With a due but no start, the start is set to the due time.
        if (due.length() > 0 && start.length() == 0) body.put("startDate", due);
        body.put("isAllDay", allDay);
        body.put("timeZone", TimeZone.getDefault().getID());

        JSONObject created = tt(P).createTask(body);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        // The created task is copied through a string round trip into a fresh JSONObject for the
        // reply; a null result gives an empty object.
        o.put("task", created == null ? new JSONObject() : new JSONObject(created.toString()));
        return o;
    }

    public static JSONObject ticktick_update_task(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        // The id may be passed as taskId or id; taskId wins.
        String id = str(a, "taskId", "");
        if (id.length() == 0) id = str(a, "id", "");
        if (id.length() == 0) throw new Exception("taskId 不能为空");
        String projectId = str(a, "projectId", "");
        // Without a projectId, the local store's copy of the task supplies it; when neither has
        // one the body carries no projectId.
        if (projectId.length() == 0) {
            Task t = new TaskStore(c).get(id);
            if (t != null) projectId = t.projectId;
        }
        JSONObject body = new JSONObject();
        body.put("id", id);
        if (projectId.length() > 0) body.put("projectId", projectId);
        // Fields are sent only when the key is present, so unspecified fields are left out of the
        // body.
        if (a.has("title")) body.put("title", a.optString("title", ""));
        if (a.has("content")) { body.put("content", a.optString("content", "")); body.put("kind", "TEXT"); }
        if (a.has("priority")) {
            int pri = a.optInt("priority", 0);
            body.put("priority", pri == 2 || pri >= 5 ? 5 : (pri == 1 || pri == 3 ? 3 : 0));
        }
        if (a.has("due")) {
            String due = normTime(a.optString("due", ""));
            // An empty or unparsable due is sent as the fixed epoch-start timestamp instead of
            // being left out; the start date is handled the same way.
            body.put("dueDate", due.length() == 0 ? "1970-01-01T00:00:00.000+0000" : due);
        }
        if (a.has("start")) {
            String s = normTime(a.optString("start", ""));
            body.put("startDate", s.length() == 0 ? "1970-01-01T00:00:00.000+0000" : s);
        }
        if (a.has("allDay")) body.put("isAllDay", a.optBoolean("allDay", false));
        body.put("timeZone", TimeZone.getDefault().getID());

        JSONObject updated = tt(P).updateTask(id, body);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("task", updated == null ? new JSONObject() : new JSONObject(updated.toString()));
        return o;
    }

    public static JSONObject ticktick_complete_task(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String id = str(a, "taskId", "");
        if (id.length() == 0) id = str(a, "id", "");
        if (id.length() == 0) throw new Exception("taskId 不能为空");
        // Works out the task's project in order: the argument, then the local task store, then a
        // TickTick search by id taking the first hit's projectId or project_id.
        String projectId = str(a, "projectId", "");
        if (projectId.length() == 0) {
            Task t = new TaskStore(c).get(id);
            if (t != null) projectId = t.projectId;
        }
        if (projectId.length() == 0) {
            // resolve through search before giving up
            JSONArray found = tt(P).search(id);
            if (found.length() > 0) {
                JSONObject t = found.optJSONObject(0);
                if (t != null) projectId = t.optString("projectId", t.optString("project_id", ""));
            }
        }
        if (projectId.length() == 0) throw new Exception("找不到这个任务属于哪个项目，请把 projectId 一起给我");
        // complete() returning false is turned into an error rather than an ok reply.
        if (!tt(P).complete(projectId, id)) throw new Exception("TickTick 没标成完成");
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("taskId", id);
        o.put("note", "已标记完成");
        return o;
    }

    public static JSONObject ticktick_delete_task(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String id = str(a, "taskId", "");
        if (id.length() == 0) id = str(a, "id", "");
        String projectId = str(a, "projectId", "");
        if (id.length() == 0) throw new Exception("taskId 不能为空");
        if (projectId.length() == 0) {
            Task t = new TaskStore(c).get(id);
            if (t != null) projectId = t.projectId;
        }
        // Deleting needs a project too. The argument or the local store must supply one; no search
        // is tried here.
        if (projectId.length() == 0) throw new Exception("projectId 不能为空");
        JSONObject res = tt(P).deleteTask(projectId, id);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        // Reports the deleted id from the reply when given, else the requested id.
        o.put("deleted", res == null ? id : res.optString("deleted", id));
        return o;
    }

    public static JSONObject ticktick_projects(Context c, JSONObject a) throws Exception {
        JSONObject o = new JSONObject();
        o.put("projects", tt(new Prefs(c)).projects());
        return o;
    }

    public static JSONObject ticktick_search(Context c, JSONObject a) throws Exception {
        String q = str(a, "query", "");
        if (q.length() == 0) throw new Exception("query 不能为空");
        JSONArray tasks = tt(new Prefs(c)).search(q);
        JSONObject o = new JSONObject();
        o.put("count", tasks.length());
        o.put("tasks", tasks);
        return o;
    }

    public static JSONObject ticktick_sync(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        // Only requests a background pull and returns at once; the reply does not wait for its
        // result.
        Sync.request(P, new TaskStore(c), true, null);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("note", "已经在后台拉取，几秒后 App 首页的待办和完成数会刷新");
        return o;
    }

    /** "2026-09-28T09:00" / "2026-09-28 09:00" / "2026-09-28" / "09:00" -> iso */
    static String normTime(String s) {
        // Reads four forms. With 'T' after the first char and at least 16 chars, the date is chars
        // 0-10 and the time chars 11-16. The same split applies when char 10 is a space. A 10-char
        // value with '-' at index 4 is a bare date at 00:00. Anything else is read as a time on
        // today. So "7:30" gives today at 07:30. Seconds are ignored, and any part that fails to
        // parse makes the whole result "".
        if (s == null) return "";
        s = s.trim();
        if (s.length() == 0) return "";
        if (s.indexOf('T') > 0 && s.length() >= 16) {
            String d = s.substring(0, 10);
            String h = norm(s.substring(11, 16));
            return h.length() == 0 ? "" : TickTick.iso(d, h);
        }
        if (s.length() >= 16 && s.charAt(10) == ' ') {
            String d = s.substring(0, 10);
            String h = norm(s.substring(11, 16));
            return h.length() == 0 ? "" : TickTick.iso(d, h);
        }
        if (s.length() == 10 && s.charAt(4) == '-') return TickTick.iso(s, "00:00");   // a bare date
        String hm = norm(s);
        if (hm.length() == 0) return "";
        return TickTick.iso(ymd(), hm);
    }

    // =====================================================================
    // MOMENTS ── what the user was doing, asked on screen
    // =====================================================================

    /** Pops the "what are you doing" question on the phone now and reports whether it showed. */
    public static JSONObject ask_moment(Context c, JSONObject a) throws Exception {
        // Refuses when the moment feature is off or a question is already on screen; in both cases
        // ok is false and nothing is shown.
        Prefs P = new Prefs(c);
        String reason = str(a, "reason", "");
        JSONObject o = new JSONObject();
        if (!P.momentOn()) {
            o.put("ok", false);
            o.put("error", "「具体情况记录」总开关是关的，先去 App 里打开");
            return o;
        }
        if (AskOverlay.isShowing()) {
            o.put("ok", false);
            o.put("error", "已经有一个问题弹在屏幕上了");
            return o;
        }
        AskOverlay.ask(c, reason);
        // Blocks the calling thread for 1.2 s so the overlay has time to appear before isShowing
        // is checked for the reply.
        try { Thread.sleep(1200); } catch (Throwable ig) {}
        o.put("ok", AskOverlay.isShowing());
        if (!AskOverlay.isShowing()) {
            o.put("error", "没能弹出来：多半是缺「显示在其他应用上层」权限（也可能息屏/夜里被跳过）");
            return o;
        }
        o.put("note", "已经弹出来了，等用户在手机上填（答完会进 moments，kind=ask）。别忘了稍后用 moments 读一眼。");
        // Also reports whether the screen is on, as the Usage helper sees it.
        o.put("on_screen", Usage.screenOn(c));
        return o;
    }

    /** The day's moments: a review against the plan by default, or the raw list with
     *  per-app counts when review=false. */
    public static JSONObject moments(Context c, JSONObject a) throws Exception {
        // The date defaults to Moments.today(); a null argument object is tolerated here and
        // below.
        String date = str(a, "date", Moments.today());
        // review mode is the default
        if (a == null || !a.has("review") || a.optBoolean("review", true)) {
            JSONObject r = Moments.review(c, date, a == null ? 10 : a.optInt("gap_minutes", 10));
            if (a != null && a.optBoolean("off_plan_only", false)) {
                JSONArray off = new JSONArray();
                JSONArray all = r.optJSONArray("blocks");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject b = all.optJSONObject(i);
                    // Keeps only blocks whose on_plan is present, non-null and false. All
                    // "outside" entries are appended to the same list, and "outside" is then
                    // emptied.
                    if (b != null && !b.isNull("on_plan") && !b.optBoolean("on_plan", true)) off.put(b);
                }
                JSONArray gaps = r.optJSONArray("outside");
                for (int i = 0; gaps != null && i < gaps.length(); i++) {
                    JSONObject g = gaps.optJSONObject(i);
                    if (g != null) off.put(g);
                }
                r.put("blocks", off);
                r.put("outside", new JSONArray());
                r.put("filtered", "只留了计划外 / 没按计划的时段");
            }
            r.put("how_to", "note 就是「修正后的记录」。哪段 on_plan=false 又没有 note，就是该问他「那会儿在干嘛」的地方；问到了用 add_moment 或 update_moment 写回去，再据此改计划（set_plan）。");
            return r;
        }
        // List mode: limit defaults to 0 and is passed to Moments.list as given.
        int limit = a == null ? 0 : a.optInt("limit", 0);
        boolean onlyCount = a != null && a.optBoolean("summary_only", false);

        JSONArray items = Moments.list(c, date, limit);
        JSONObject o = new JSONObject();
        o.put("date", date);
        o.put("count", items.length());
        // summary_only leaves out the raw list but still computes the count and the per-app
        // tallies below.
        if (!onlyCount) o.put("moments", items);

        Map<String, Integer> byApp = new LinkedHashMap<>();
        int off = 0, noted = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject m = items.optJSONObject(i);
            if (m == null) continue;
            String app = m.optString("app_name", "");
            Integer cur = byApp.get(app);
            // Counts moments per app_name in first-seen order; moments with no app name are
            // counted under the empty key.
            byApp.put(app, cur == null ? 1 : cur + 1);
            // Only moments that carry on_plan and have it false count as off-plan; a missing
            // on_plan is not counted.
            if (m.has("on_plan") && !m.optBoolean("on_plan", true)) off++;
            if (m.optString("note", "").length() > 0) noted++;
        }
        JSONObject ba = new JSONObject();
        for (Map.Entry<String, Integer> e : byApp.entrySet()) ba.put(e.getKey(), e.getValue());
        o.put("by_app", ba);
        o.put("off_plan_count", off);
        o.put("with_note", noted);
        o.put("note", "kind：ask=用户答的 / skip=弹了他跳过 / home=回桌面 / risk=在分心 App 里待久了 / manual=手动或 AI 补的。");
        o.put("popup", AskOverlay.isShowing() ? "现在正弹着问题" : "现在没弹");
        return o;
    }

    /** Edits the note / from / to of the moment with timestamp t, or deletes it. */
    public static JSONObject update_moment(Context c, JSONObject a) throws Exception {
        // The timestamp t identifies the moment and is required. The date defaults to the one
        // derived from t, so callers usually need to pass only t.
        long t = a == null ? 0 : a.optLong("t", 0);
        if (t <= 0) throw new Exception("要传 t（记录的时间戳，moments 返回里每条都有）");
        String date = str(a, "date", Moments.ymd(t));
        // delete:true removes the moment and returns Moments.remove's result directly.
        if (a != null && a.optBoolean("delete", false)) return Moments.remove(c, date, t);
        // Absent keys are passed as null and present keys as their string, possibly empty, so
        // Moments.update can tell "leave as is" from "set to empty".
        JSONObject out = Moments.update(c, date, t,
            a.has("note") ? a.optString("note", "") : null,
            a.has("from") ? a.optString("from", "") : null,
            a.has("to") ? a.optString("to", "") : null);
        return out;
    }

    public static JSONObject add_moment(Context c, JSONObject a) throws Exception {
        String note = str(a, "note", "");
        JSONObject m = Moments.add(c, str(a, "kind", "manual"), note);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("moment", m);
        return o;
    }

    // =====================================================================
    // ACCOUNT ── cloud sync
    // =====================================================================

    /** The account's change log after `since`, in seq order. */
    public static JSONObject sync_log(Context c, JSONObject a) throws Exception {
        // since must be positive to be used as given; otherwise it is derived from the account's
        // latest sequence number.
        long since = a == null ? 0 : a.optLong("since", 0);
        if (since <= 0) {
            // default to the latest `limit` changes: everything after (current - limit)
            JSONObject top = CloudSync.dp(c, "GET", "changes", "&since=0&limit=1&nobody=1", null);
            long seq = top.optLong("seq", 0);
            int lim = a == null ? 50 : a.optInt("limit", 50);
            since = Math.max(0, seq - lim);
        }
        // The real request uses the same limit, default 50, and asks for no bodies, so each change
        // gives only its metadata.
        JSONObject r = CloudSync.dp(c, "GET", "changes", "&since=" + since
            + "&limit=" + (a == null ? 50 : a.optInt("limit", 50)) + "&nobody=1", null);
        JSONObject out = new JSONObject();
        out.put("ok", r.optBoolean("ok", false));
        out.put("account_seq", r.optLong("seq", 0));
        out.put("since", since);
        JSONArray arr = r.optJSONArray("changes");
        JSONArray list = new JSONArray();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject ch = arr.optJSONObject(i);
            if (ch == null) continue;
            JSONObject x = new JSONObject();
            x.put("seq", ch.optLong("seq", 0));
            // kind+key say which document changed
            x.put("what", ch.optString("kind", "") + "/" + ch.optString("key", ""));
            // Device ids are shown as names through CloudSync.devName.
            x.put("by", CloudSync.devName(c, ch.optString("device", "")));
            x.put("at", ch.optString("at", ""));
            // The deleted flag is added only when true, so an absent key means not deleted.
            if (ch.optBoolean("deleted", false)) x.put("deleted", true);
            list.put(x);
        }
        out.put("changes", list);
        out.put("count", list.length());
        out.put("note", "按 seq 从小到大就是真实先后顺序（服务端发的号，跟设备时钟无关）。想看某条的历史用 history，想回滚用 revert。");
        return out;
    }

    public static JSONObject history(Context c, JSONObject a) throws Exception {
        // kind defaults to "plan"; the key falls back to the date argument and then to today,
        // which fits the date-keyed plan documents.
        String kind = str(a, "kind", "plan");
        String key = str(a, "key", "");
        if (key.length() == 0) key = str(a, "date", Moments.today());
        JSONObject r = CloudSync.dp(c, "GET", "history", "&kind=" + kind + "&key=" + key, null);
        JSONArray vs = r.optJSONArray("versions");
        JSONArray out = new JSONArray();
        for (int i = 0; vs != null && i < vs.length(); i++) {
            JSONObject v = vs.optJSONObject(i);
            if (v == null) continue;
            JSONObject x = new JSONObject();
            x.put("seq", v.optLong("seq", 0));
            x.put("by", CloudSync.devName(c, v.optString("device", "")));
            x.put("at", v.optString("at", ""));
            String body = v.optString("body", "");
            // size is the full body length in chars, even when the preview is cut.
            x.put("size", body.length());
            // only the first 300 chars of each version
            x.put("preview", body.length() > 300 ? body.substring(0, 300) + "…" : body);
            out.put(x);
        }
        JSONObject o = new JSONObject();
        o.put("ok", r.optBoolean("ok", false));
        o.put("kind", kind);
        o.put("key", key);
        o.put("versions", out);
        o.put("note", "要回到某一版：revert {kind,key,to_seq}（会写成新的一版，历史不丢）");
        return o;
    }

    /** Asks the server to restore kind/key to the version at to_seq. */
    public static JSONObject revert(Context c, JSONObject a) throws Exception {
        // Key defaults work as in history. A missing to_seq is sent as 0. This device's id goes
        // along with the request, and a successful revert starts an immediate background sync.
        String kind = str(a, "kind", "plan");
        String key = str(a, "key", "");
        if (key.length() == 0) key = str(a, "date", Moments.today());
        long to = a == null ? 0 : a.optLong("to_seq", 0);
        JSONObject body = new JSONObject();
        body.put("kind", kind);
        body.put("key", key);
        body.put("to_seq", to);
        body.put("device", new Prefs(c).syncDevice());
        JSONObject r = CloudSync.dp(c, "POST", "revert", null, body);
        if (r.optBoolean("ok", false)) CloudSync.maybeAsync(c, 0);
        JSONObject o = new JSONObject();
        o.put("ok", r.optBoolean("ok", false));
        o.put("reverted_from", to);
        o.put("new_seq", r.optLong("seq", 0));
        // The server's error text is copied only on failure.
        if (!r.optBoolean("ok", false)) o.put("error", r.optString("error", ""));
        return o;
    }

    /** Which account this device belongs to, without showing the sync code itself. */
    public static JSONObject account(Context c, JSONObject a) throws Exception {
        // Applies the optional actions in order: clear the cache, set the sync base, create or
        // join an account. It then lists devices and local sync files, optionally runs a sync, and
        // finally re-reads the stored state to answer.
        Prefs P = new Prefs(c);
        JSONObject o = new JSONObject();
        boolean logged = P.syncCode().length() > 0;
        o.put("logged_in", logged);
        o.put("device", P.syncDevice());
        o.put("device_name", P.syncName());
        o.put("auto_sync", P.syncOn());
        // one switch per synced stream
        o.put("sync_usage", P.syncUsage());
        o.put("sync_moment", P.syncMoment());
        o.put("sync_plan", P.syncPlan());
        o.put("last_sync", P.syncAt() > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(P.syncAt())) : "");
        o.put("last_msg", P.syncMsg());

        if (a != null && a.optBoolean("clear_cache", false)) {
            o.put("cleared", CloudSync.clearCache(c));
        }

        if (a != null && a.has("sync_base")) {
            // The new sync base is stored before any create or join in the same call.
            P.setSyncBase(a.optString("sync_base", ""));
        }

        // When both create and join are passed, only create runs.
        if (a != null && a.has("create")) {
            o.put("created", CloudSync.create(c, a.optString("create", "")));
            logged = true;      // the call itself signed this device in
        } else if (a != null && a.has("join")) {
            o.put("joined", CloudSync.join(c, a.optString("join", ""), P.syncName()));
            logged = true;
        }
        o.put("logged_in", logged);
        o.put("sync_code_saved", logged);
        if (!logged) {
            o.put("note", "还没登录：让用户去 猫耳时间 → 设置 → 账号与同步 创建账号（或粘同步码加入）");
            return o;
        }

        // A failing device list is reported as an error field instead of failing the whole call.
        try { o.put("devices", CloudSync.devices(c).optJSONArray("devices")); }
        catch (Throwable t) { o.put("devices_error", CloudSync.brief(t)); }
        // the local sync files, with sizes
        try {
            JSONArray files = new JSONArray();
            // Lists one level of the sync directory: each subdirectory with its files and byte
            // sizes, and each plain file with its size.
            File[] dirs = CloudSync.dir(c).listFiles();
            for (int i = 0; dirs != null && i < dirs.length; i++) {
                if (dirs[i].isDirectory()) {
                    File[] fs = dirs[i].listFiles();
                    StringBuilder names = new StringBuilder();
                    for (int j = 0; fs != null && j < fs.length; j++) {
                        if (names.length() > 0) names.append(", ");
                        names.append(fs[j].getName()).append("(").append(fs[j].length()).append("B)");
                    }
                    files.put(dirs[i].getName() + "/ → " + names);
                } else files.put(dirs[i].getName() + "(" + dirs[i].length() + "B)");
            }
            o.put("sync_files", files);
            // Counts today's remote usage segments and moments as fetched through CloudSync.
            o.put("remote_segments_today", CloudSync.remoteSegments(c, Moments.today(), new ArrayList<>()).size());
            o.put("remote_moments_today", CloudSync.remoteMoments(c, Moments.today()).length());
        } catch (Throwable t) { o.put("sync_files_error", CloudSync.brief(t)); }
        // sync:true runs a sync in this call and puts its result in the reply.
        if (a != null && a.optBoolean("sync", false)) o.put("sync_result", CloudSync.run(c, true));

        // answer from what is actually stored now
        boolean has = P.syncCode().length() > 0;
        o.put("logged_in", has);
        o.put("sync_code_saved", has);
        o.put("sync_server", P.syncBase());
        // The last-sync time and message are read again because a sync run above may have changed
        // them.
        o.put("last_sync", P.syncAt() > 0
            ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(P.syncAt())) : "");
        o.put("last_msg", P.syncMsg());
        try { CloudSync.maybeAsync(c, 8000); } catch (Throwable ignore) {}
        try { CloudSync.maybeAsync(c, 8000); } catch (Throwable ignore) {}
        return o;
    }

    // =====================================================================
    // MAIMEMO ── 墨墨背单词的开放 API
    // =====================================================================

    public static JSONObject maimemo(Context c, JSONObject a) throws Exception {
        // The replies about the token come first. The call stops there when no token is stored or
        // skip_data is set.
        Prefs P = new Prefs(c);
        JSONObject out = new JSONObject();
        String tok = P.maimemoToken();
        boolean have = tok != null && tok.trim().length() > 0;
        out.put("has_token", have);
        out.put("token", have ? tok : "");
        out.put("base_url", "https://open.maimemo.com/open/api/v1");
        out.put("auth", "请求头加：Authorization: Bearer <token>");
        out.put("rate_limit", "20 次/10 秒、40 次/60 秒、2000 次/5 小时 —— 别刷");
        out.put("docs", "https://open.maimemo.com（Study 相关接口都是 POST，且需要在墨墨 App 里打开「自动同步」）");
        out.put("how_to", have
            ? "直接拿 token 调 base_url 就能查词/加词/改释义/看学习数据；下面也把常用的几个数取好了。"
            : "还没填 Token：让用户打开 猫耳时间 → 设置 → 墨墨背单词，把 Token 粘进去。");
        if (!have) return out;
        if (a != null && a.optBoolean("skip_data", false)) return out;
        JSONArray err = new JSONArray();
        // Each data section has its own try, so one failed request adds a line to "errors" while
        // the other sections are still returned.
        try {
            JSONObject p = Maimemo.progress(P);
            out.put("today_finished", p.optInt("finished", 0));
            out.put("today_total", p.optInt("total", 0));
            // Words left are total minus finished, floored at 0. Study time is divided by 60000 to
            // give whole minutes.
            out.put("today_left", Math.max(0, p.optInt("total", 0) - p.optInt("finished", 0)));
            out.put("study_minutes_today", p.optLong("study_time", 0) / 60000);
        } catch (Throwable t) { err.put("今日进度：" + Maimemo.brief(t)); }
        try {
            out.put("plan_words", Maimemo.planCount(P));
            out.put("due_words", Maimemo.dueCount(P));
            out.put("due_words_note", "到今天晚上为止该复习的词数（含积压）");
        } catch (Throwable t) { err.put("计划词数：" + Maimemo.brief(t)); }
        try {
            // at most 1000 of today's words; capped tells when that limit was hit
            JSONArray today = Maimemo.todayItems(P, true, 1000);
            out.put("today_words_left", today.length());
            // The flag is true whenever the list reaches the requested cap of 1000.
            out.put("today_words_capped", today.length() >= 1000);
            int fresh = 0;
            for (int i = 0; i < today.length(); i++) {
                JSONObject it = today.optJSONObject(i);
                // Counts today's words flagged is_new.
                if (it != null && it.optBoolean("is_new", false)) fresh++;
            }
            out.put("today_new_words", fresh);
            // Passes the day's word list and 60 to Maimemo.spellings for the word field of the
            // reply.
            out.put("today_words", Maimemo.spellings(today, 60));
        } catch (Throwable t) { err.put("今日词表：" + Maimemo.brief(t)); }
        try {
            JSONArray nps = Maimemo.notepads(P);
            JSONArray names = new JSONArray();
            for (int i = 0; i < nps.length(); i++) {
                JSONObject np = nps.optJSONObject(i);
                if (np != null) names.put(np.optString("title", ""));
            }
            out.put("notepads", names);
        } catch (Throwable t) { err.put("云词本：" + Maimemo.brief(t)); }
        out.put("fetched_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis())));
        if (err.length() > 0) out.put("errors", err);
        return out;
    }

    /**
     * Lists one day's foreground segments, clipped to an optional from/to window. It totals
     * screen, off and risk time, merges neighbouring entries, and counts the short wakes and app
     * visits inside each merged entry.
     */
    public static JSONObject usage_timeline(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String date = ymdOr(a, "date");
        long dayStart = UsageLog.dayStart(date);
        if (dayStart <= 0) throw new Exception("date 要写成 2026-09-28");
        // min_minutes defaults to 2 and is floored at 0. Shorter entries are left out of the
        // timeline but still counted in every total.
        int minAppMin = Math.max(0, a.optInt("min_minutes", 2));
        String fromHm = norm(str(a, "from", ""));
        String toHm = norm(str(a, "to", ""));
        long winStart = dayStart;
        long winEnd = dayStart + 86400000L;
        // from and to move the window's ends to those times of the day; "08:00" gives dayStart
        // plus 480 minutes. A to earlier than from leaves an empty window.
        if (fromHm.length() > 0) winStart = dayStart + hhmm(fromHm) * 60000L;
        if (toHm.length() > 0) winEnd = dayStart + hhmm(toHm) * 60000L;
        Set<String> extra = Catalog.lines(P.extraPkgs());
        Set<String> exempt = Catalog.lines(P.exemptPkgs());

        List<Usage.Seg> segs = UsageLog.segments(c, date);
        JSONArray timeline = new JSONArray();
        Map<String, Long> byPkg = new LinkedHashMap<>();
        long screenSec = 0, offSec = 0, riskSec = 0;
        for (int i = 0; i < segs.size(); i++) {
            Usage.Seg s = segs.get(i);
            // Each segment is clipped to the window, and segments entirely outside it are skipped.
            long x = Math.max(s.start, winStart), y = Math.min(s.end, winEnd);
            if (y <= x) continue;
            long durSec = (y - x) / 1000;
            // Entry minutes are rounded: 89 s gives 1 and 90 s gives 2. Totals below are kept in
            // seconds and rounded only at the end.
            long mins = Math.round(durSec / 60.0);
            if (s.off()) offSec += durSec;
            else {
                screenSec += durSec;
                Long cur = byPkg.get(s.pkg);
                byPkg.put(s.pkg, cur == null ? durSec : cur + durSec);
                if (Catalog.isRisk(s.pkg, extra, exempt)) riskSec += durSec;
            }
            if (mins < minAppMin) continue;
            JSONObject o = new JSONObject();
            o.put("start", hmOf(x));
            o.put("end", hmOf(y));
            o.put("minutes", mins);
            if (s.off()) { o.put("app", "息屏 / 锁屏"); o.put("kind", "off"); }
            else {
                o.put("app", Catalog.name(s.pkg));
                o.put("package", s.pkg);
                o.put("category", Catalog.cat(s.pkg));
                o.put("kind", Catalog.isRisk(s.pkg, extra, exempt) ? "risk" : "app");
                // which device the segment came from
                if (s.dev != null && s.dev.length() > 0) o.put("dev", s.dev);
                if (s.devId != null && s.devId.length() > 0) o.put("dev_id", s.devId);
            }
            timeline.put(o);
        }
        // per-app seconds rounded to minutes
        Map<String, Long> byPkgMin = new LinkedHashMap<>();
        // Per-app seconds are summed before rounding, so three 40 s pieces give 120 s and report 2
        // minutes rather than three rounded pieces.
        for (String pk : byPkg.keySet()) byPkgMin.put(pk, Math.round(byPkg.get(pk) / 60.0));
        JSONArray topApps = topApps(byPkgMin, 12);
        JSONObject result = new JSONObject();
        // Today is read live. For a past day the source is the local archive when one exists,
        // otherwise the system's event log.
        boolean todayAsked = date.equals(ymd());
        boolean archived = !todayAsked && UsageLog.hasArchive(c, date);
        result.put("date", date);
        result.put("source", todayAsked ? "系统实时记录"
            : archived ? "本机存档"
                       : "系统事件日志（这天本机没存档，直接问的系统，能查多久取决于系统）");
        result.put("screen_minutes", Math.round(screenSec / 60.0));
        result.put("risk_minutes", Math.round(riskSec / 60.0));
        result.put("off_minutes", Math.round(offSec / 60.0));
        result.put("by_app", topApps);
        // merge neighbouring entries of the same app (or both off) with a gap of at most 5 minutes
        JSONArray grouped = new JSONArray();
        for (int i = 0; i < timeline.length(); i++) {
            JSONObject cur = timeline.optJSONObject(i);
            if (cur == null) continue;
            if (grouped.length() > 0) {
                JSONObject prev = grouped.optJSONObject(grouped.length() - 1);
                boolean same = sameSegKey(prev, cur);
                // Merges into the previous entry when both have the same package (or are both off)
                // and the next starts 0 to 5 minutes after the previous end. Minutes are summed
                // rather than taken from the new span, so 10:00-10:20 (20) and 10:23-10:30 (7)
                // become 10:00-10:30 with 27 minutes. Entries dropped by min_minutes can open such
                // gaps.
                int gap = hhmm(cur.optString("start", "")) - hhmm(prev.optString("end", ""));
                if (same && gap >= 0 && gap <= 5) {
                    prev.put("end", cur.optString("end"));
                    prev.put("minutes", prev.optLong("minutes", 0) + cur.optLong("minutes", 0));
                    continue;
                }
            }
            grouped.put(cur);
        }
        result.put("timeline", grouped);

        // wakes and short visits inside each merged entry
        int wakes = 0, brks = 0;
        for (int i = 0; i < grouped.length(); i++) {
            JSONObject gslot = grouped.optJSONObject(i);
            if (gslot == null) continue;
            int pStart = hhmm(gslot.optString("start", ""));
            int pEnd = hhmm(gslot.optString("end", ""));
            // The merged entry's span is rebuilt at minute resolution from its HH:MM strings, so a
            // few seconds at its edges may fall outside it.
            long x = dayStart + pStart * 60000L, y = dayStart + pEnd * 60000L;
            boolean offSlot = "off".equals(gslot.optString("kind", ""));
            Set<String> relay = null;
            // the entry's own app does not count as an interruption of itself
            String own = offSlot ? null : gslot.optString("package", "");
            // The relay set is passed only when relay skipping is on; null makes relay apps count
            // as interruptions.
            if (P.insSkipRelay()) relay = Catalog.lines(P.insRelayList());
            // min_minutes also caps what counts as a visit, so only app stays shorter than a
            // timeline entry count as interruptions.
            JSONArray gives = interruptionsIn(segs, x, y, minAppMin, relay,
                P.insMinSeconds(), own);
            if (gives.length() == 0) continue;
            int w2 = 0;
            for (int k = 0; k < gives.length(); k++) {
                JSONObject gg = gives.optJSONObject(k);
                if (gg != null && "wake".equals(gg.optString("kind", ""))) w2++;
            }
            wakes += w2;
            brks += gives.length();
            // Counts cover every interruption found, while the list in the entry is capped at the
            // first 12.
            gslot.put("interruption_count", gives.length());
            if (w2 > 0) gslot.put("wake_count", w2);
            JSONArray capped = new JSONArray();
            for (int k = 0; k < gives.length() && k < 12; k++) capped.put(gives.optJSONObject(k));
            gslot.put("interruptions", capped);
        }
        result.put("wake_count", wakes);
        result.put("interruption_count", brks);
        // an empty past day means no data was found, not that the phone was unused
        if (screenSec <= 0 && !todayAsked) {
            result.put("warning", "这天查不到任何记录（系统和本机存档都没有）。是「查不到」，不代表没玩手机。");
        }
        result.put("hint", "kind=risk 的是游戏/短视频等；要用它判断「计划执行得怎么样」，调 plan_vs_actual 更直接");
        return result;
    }

    /**
     * Compares the day's stored plan with a per-minute map of actual use. Each valid block gets
     * its minutes tallied by app, screen-off and risk. Minutes no block claims are then grouped
     * into runs of the same app or of screen-off, and short neighbouring runs are merged.
     */
    public static JSONObject plan_vs_actual(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String date = ymdOr(a, "date");
        long dayStart = UsageLog.dayStart(date);
        if (dayStart <= 0) throw new Exception("date 要写成 2026-09-28");
        Plan plan = Plan.fromJson(P.planJson(date));
        Set<String> extra = Catalog.lines(P.extraPkgs());
        Set<String> exempt = Catalog.lines(P.exemptPkgs());

        List<Usage.Seg> segs = UsageLog.segments(c, date);
        String[] byMin = minuteMap(segs, dayStart);
        boolean[] covered = new boolean[1440];
        boolean todayDate = date.equals(ymd());
        // For today, now is minutes since the day's start; a past date uses 1440, so no block
        // counts as upcoming.
        int nowMin = todayDate ? (int)((System.currentTimeMillis() - dayStart) / 60000) : 1440;

        JSONArray blocks = new JSONArray();
        long plannedMin = 0, planRiskMin = 0, planTrackedMin = 0;
        for (int i = 0; i < plan.blocks.size(); i++) {
            Plan.Block b = plan.blocks.get(i);
            int s = b.startMin(), e = b.endMin();
            // Skips blocks without a valid start or with end not after start, and clips ends to
            // 1440.
            if (s < 0 || e <= s || s > 1439) continue;
            e = Math.min(e, 1440);
            // Upcoming is judged by the block's start only. A block in progress counts as past,
            // and its minutes that have not happened yet have no record and are skipped.
            boolean future = s >= nowMin;
            Map<String, Long> apps = new LinkedHashMap<>();
            long risk = 0, hit = 0, off = 0;
            for (int m = s; m < e; m++) {
                // Minutes are marked covered even for upcoming blocks, so planned time never shows
                // up as off-plan.
                covered[m] = true;
                if (future) continue;           // not yet: no usage to read back
                String pk = byMin[m];
                if (pk == null) continue;       // no record for this minute
                // An empty string marks screen-off. Such minutes count as tracked but are kept out
                // of the per-app tally and the risk count.
                if (pk.length() == 0) { off++; continue; }
                hit++;
                Long cur = apps.get(pk);
                apps.put(pk, cur == null ? 1 : cur + 1);
                if (Catalog.isRisk(pk, extra, exempt)) risk++;
            }
            JSONObject bo = new JSONObject();
            bo.put("start", b.start);
            bo.put("end", b.end);
            bo.put("title", b.title);
            bo.put("kind", b.kind);
            bo.put("planned_minutes", e - s);
            bo.put("tracked_minutes", hit + off);
            bo.put("off_minutes", off);
            bo.put("risk_minutes", risk);
            bo.put("status", future ? "upcoming" : "past");
            bo.put("actual", topApps(apps, 3));
            bo.put("verdict", future ? "还没到（现在才 " + hm(nowMin) + "）"
                : verdict(risk, hit + off));
            blocks.put(bo);
            plannedMin += e - s;
            planTrackedMin += hit + off;
            planRiskMin += risk;
        }

        // time the plan did not claim, as runs of the same app (or screen off)
        JSONArray offPlan = new JSONArray();
        long offRisk = 0, offTotal = 0;
        {
            String runApp = null; int start = -1;
            // m runs one past the last minute, and at 1440 "run" is false, which closes a run
            // still open at midnight. For example, minutes 600-609 on app a followed by 610-614
            // off give 10:00-10:10 for a (10 minutes) and 10:10-10:15 off (5 minutes).
            for (int m = 0; m <= 1440; m++) {
                String pk = m < 1440 ? byMin[m] : null;
                boolean run = m < 1440 && !covered[m] && pk != null;
                if (run && start < 0) { start = m; runApp = pk; }
                else if (!run || !pk.equals(runApp)) {
                    if (start >= 0) {
                        JSONObject o = new JSONObject();
                        o.put("start", hm(start));
                        o.put("end", hm(m));
                        o.put("minutes", m - start);
                        // A run keyed by "" is screen-off, labelled the same way as in
                        // usage_timeline.
                        if (runApp == null || runApp.length() == 0) { o.put("app", "息屏 / 锁屏"); o.put("kind", "off"); }
                        else {
                            o.put("app", Catalog.name(runApp));
                            o.put("package", runApp);
                            boolean r = Catalog.isRisk(runApp, extra, exempt);
                            o.put("kind", r ? "risk" : "app");
                            // Risk minutes outside the plan are summed from the runs before
                            // merging.
                            if (r) offRisk += m - start;
                        }
                        offTotal += m - start;
                        offPlan.put(o);
                        runApp = null; start = -1;
                    }
                    if (run) { start = m; runApp = pk; }
                }
            }
            // merge neighbouring runs of the same app: the gap may be 2 minutes, or 4 when a
            // held-back one-minute run lies between them (that run is then dropped)
            JSONArray merged = new JSONArray();
            JSONObject pending = null;
            for (int i = 0; i < offPlan.length(); i++) {
                JSONObject cur = offPlan.optJSONObject(i);
                if (cur == null) continue;
                if (merged.length() > 0) {
                    JSONObject prev = merged.optJSONObject(merged.length() - 1);
                    String pa = prev.optString("app", ""), ca = cur.optString("app", "");
                    int gap = hhmm(cur.optString("start", "")) - hhmm(prev.optString("end", ""));
                    // Runs are compared by their display name, so off runs can merge too. The
                    // tolerance is 2 minutes, or 4 while a one-minute run is held back. For
                    // example, app A ending at 10:10, a held 1-minute run at 10:10-10:11 and A
                    // again from 10:12: the gap from A's end is 2, within 4, so A is extended and
                    // the held run is dropped. The dropped minute is not added to the minutes
                    // total.
                    int tol = pending == null ? 2 : 4;
                    if (pa.length() > 0 && pa.equals(ca) && gap >= 0 && gap <= tol) {
                        prev.put("end", cur.optString("end"));
                        prev.put("minutes", prev.optLong("minutes", 0) + cur.optLong("minutes", 0));
                        pending = null;
                        continue;
                    }
                }
                // A held run that was not absorbed is written out before the current run is
                // considered.
                if (pending != null) merged.put(pending);
                // A run of 1 minute or less is held back instead of being written at once. The
                // next run either merges across it, which drops it, or pushes it out.
                pending = cur.optLong("minutes", 0) <= 1 ? cur : null;
                if (pending == null) merged.put(cur);
            }
            // A run still held after the loop is written out.
            if (pending != null) merged.put(pending);
            offPlan = merged;
        }

        JSONObject summary = new JSONObject();
        summary.put("as_of", todayDate ? hm(nowMin) : "全天");
        summary.put("planned_minutes", plannedMin);
        summary.put("in_plan_tracked_minutes", planTrackedMin);
        summary.put("in_plan_risk_minutes", planRiskMin);
        // The whole-day totals come from the same Usage helpers as app_usage, so the two tools
        // agree.
        long[] d = {Usage.screenMin(segs), Usage.riskMin(segs, extra, exempt), Usage.offMin(segs)};
        summary.put("screen_minutes", d[0]);
        summary.put("risk_minutes", d[1]);
        summary.put("off_minutes", d[2]);
        // Free minutes count every uncovered minute with a record, including one-minute runs the
        // merge later dropped.
        summary.put("free_minutes", offTotal);
        summary.put("free_risk_minutes", offRisk);

        JSONObject out = new JSONObject();
        out.put("date", date);
        out.put("has_plan", plan.blocks.size() > 0);
        out.put("summary", summary);
        out.put("blocks", blocks);
        out.put("off_plan", offPlan);
        out.put("how_to_read", "status=upcoming 的块还没到时间，别当成没做；blocks 里是计划块和它那段时间真实的用机记录（risk_minutes 越大越说明在玩）；off_plan 是计划之外的时间去哪了。分钟数按 1 分钟粒度对齐，可能有 ±1 分钟误差。");
        return out;
    }

    /** The apps with the most minutes, at most `limit` of them. */
    static JSONArray topApps(Map<String, Long> minutes, int limit) throws Exception {
        // Sorts keys by value, largest first. The sort is stable, so ties keep the map's insertion
        // order; the first limit entries are returned.
        List<String> keys = new ArrayList<>(minutes.keySet());
        Collections.sort(keys, new java.util.Comparator<String>() {
            public int compare(String x, String y) { return minutes.get(y).compareTo(minutes.get(x)); }
        });
        JSONArray arr = new JSONArray();
        for (int i = 0; i < keys.size() && i < limit; i++) {
            JSONObject o = new JSONObject();
            o.put("app", Catalog.name(keys.get(i)));
            o.put("package", keys.get(i));
            o.put("minutes", minutes.get(keys.get(i)));
            arr.put(o);
        }
        return arr;
    }

    /** Interruptions inside [x,y): gaps of 5 s to 5 min between segments (screen woken without
     *  an app), and app visits of at least skipSecs and under appMin minutes, skipping the
     *  entry's own app and relay apps. */
    private static JSONArray interruptionsIn(List<Usage.Seg> segs, long x, long y,
            int appMin, Set<String> relay, int skipSecs, String own) throws Exception {
        // Walks the segments that overlap [x, y), each clipped to the window. prevEnd holds the
        // furthest clipped end seen so far, so overlapping segments cannot open a gap.
        JSONArray arr = new JSONArray();
        long prevEnd = -1;
        for (int i = 0; i < segs.size(); i++) {
            Usage.Seg s = segs.get(i);
            if (s.end <= x || s.start >= y) continue;
            long a = Math.max(s.start, x), b = Math.min(s.end, y);
            if (prevEnd >= 0) {
                long gapMs = a - prevEnd;
                // A gap from 5 s to 5 min between one clipped segment and the next is a screen
                // wake with no app. For example, an end at 10:00:00 and a next start at 10:00:40
                // give a 40 s wake; shorter and longer gaps are ignored.
                if (gapMs >= 5000 && gapMs <= 300000) {
                    JSONObject g = new JSONObject();
                    g.put("at", hmOf(prevEnd));
                    g.put("seconds", gapMs / 1000);
                    g.put("kind", "wake");
                    g.put("what", "亮屏 " + durText(gapMs / 1000) + "，没进 App");
                    arr.put(g);
                }
            }
            if (!s.off()) {
                long sec = (b - a) / 1000;
                boolean ownApp = own != null && own.length() > 0 && own.equals(s.pkg);
                boolean relayed = relay != null && Catalog.isRelay(s.pkg, relay);
                // A visit needs at least skipSecs and less than appMin minutes, and must not be
                // the entry's own app or a relay app. With appMin 2 and skipSecs 3, a 90 s visit
                // counts while a 2 s one does not. Off segments never make visits but still move
                // prevEnd.
                if (sec > 0 && sec < appMin * 60L && !ownApp && !relayed && sec >= skipSecs) {
                    JSONObject v = new JSONObject();
                    v.put("at", hmOf(a));
                    v.put("seconds", sec);
                    v.put("kind", "visit");
                    v.put("package", s.pkg);
                    v.put("app", Catalog.name(s.pkg));
                    v.put("what", "打开 " + Catalog.name(s.pkg) + " " + durText(sec));
                    arr.put(v);
                }
            }
            if (b > prevEnd) prevEnd = b;
        }
        return arr;
    }

    /**
     * Under a minute shows seconds only. Otherwise minutes are shown with any leftover seconds, so
     * 125 gives "2 分 5 秒" and 120 gives "2 分钟".
     */
    private static String durText(long sec) {
        if (sec < 60) return sec + " 秒";
        long m = sec / 60, r = sec % 60;
        return r == 0 ? m + " 分钟" : m + " 分 " + r + " 秒";
    }

    /**
     * Two entries match when both are screen-off, or when both are app entries with the same
     * non-empty package.
     */
    private static boolean sameSegKey(JSONObject a, JSONObject b) {
        boolean offA = "off".equals(a.optString("kind", ""));
        boolean offB = "off".equals(b.optString("kind", ""));
        if (!offA && !offB) {
            String pa = a.optString("package", "");
            String pb = b.optString("package", "");
            return pa.length() > 0 && pa.equals(pb);
        }
        return offA && offB;
    }

    /**
     * Formats in the device's local time zone, matching how dayStart-based minute offsets are read
     * back.
     */
    static String hmOf(long t) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t));
    }

    /** package name per real minute of the day; "" = off, null = no record */
    static String[] minuteMap(List<Usage.Seg> segs, long dayStart) {
        // Slot k is minute k after dayStart. Segment ends are floored to whole minutes, so
        // 10:00:30-10:01:10 marks only minute 600, and a segment wholly inside one minute marks
        // nothing. On overlap, later segments overwrite earlier ones.
        String[] m = new String[1440];
        for (int i = 0; i < segs.size(); i++) {
            Usage.Seg s = segs.get(i);
            int a = (int)((Math.max(s.start, dayStart) - dayStart) / 60000);
            int b = (int)((Math.min(s.end, dayStart + 86400000L) - dayStart) / 60000);
            if (a < 0) a = 0;
            if (b > 1440) b = 1440;
            for (int k = a; k < b; k++) m[k] = s.off() ? "" : s.pkg;
        }
        return m;
    }

    /**
     * Half or more of the tracked minutes in risk apps gives the strongest verdict: risk 5 of 10
     * is "half or more", while 4 of 10 reports "4 minutes".
     */
    private static String verdict(long riskMin, long trackedMin) {
        if (trackedMin <= 0) return "这段时间没有使用记录（可能在息屏或没带手机）";
        if (riskMin * 2 >= trackedMin) return "一半以上在玩（" + riskMin + " / " + trackedMin + " 分钟）";
        if (riskMin > 0) return "有 " + riskMin + " 分钟在玩";
        return "没有娱乐 App 记录";
    }

    // =====================================================================
    // SETTINGS
    // =====================================================================

    /** The configured class periods, or the ten defaults. */
    static String periodsText(Prefs P) {
        // A null or blank stored value falls back to Periods.DEFAULT.
        String s = P.periods();
        return s == null || s.trim().length() == 0
            ? Periods.DEFAULT
            : s;
    }

    /**
     * Reads every user-adjustable setting, with explanatory notes; the API server's own port,
     * switch and LAN flag are shown but are not settable through set_settings.
     */
    public static JSONObject get_settings(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        JSONObject o = new JSONObject();
        o.put("periods", periodsText(P));
        o.put("periods_default", Periods.DEFAULT);
        o.put("periods_format", "一行一节：「序号 开始-结束」，序号可省；默认 45 分钟一节 + 10 分钟课间");
        o.put("l1_minutes", P.l1());
        o.put("l2_minutes", P.l2());
        o.put("l3_minutes", P.l3());
        o.put("l123_note", "连续使用超过 L1/L2/L3 分钟分别提醒，L3 最重；当日累计到 3 倍也会提醒");
        o.put("night_halve", P.nightOn());
        o.put("night_range", P.nightRange());
        o.put("night_now", GuardService.nightLabel(P));
        o.put("strict_on", P.strictOn());
        o.put("strict_l1_minutes", P.strictL1());
        o.put("strict_l2_minutes", P.strictL2());
        o.put("strict_l3_minutes", P.strictL3());
        o.put("strict_min_level", P.strictMin());
        o.put("strict_manual", P.strictManual());
        o.put("strict_exempt_apps", P.strictExempt());
        o.put("strict_note", "上课时段自动加严：strict_on 打开后，课表上正在上的课（加 strict_manual 里每行一条 HH:MM-HH:MM）按 strict_l1/l2/l3_minutes 提醒，且至少按 strict_min_level 级（1 提示 / 2 弹窗 / 3 强制打断）；课上也放行的 App 写 strict_exempt_apps");
        o.put("extra_apps", P.extraPkgs());
        o.put("exempt_apps", P.exemptPkgs());
        o.put("quota_on", P.quotaOn());
        o.put("quota_per_task_minutes", P.quotaPerTask());
        o.put("poll_seconds", P.pollSec());
        o.put("wake", P.wakeTime());
        o.put("screen_off", P.offlineTime());
        o.put("free", P.freeTime());
        o.put("term_start", P.termStart());
        // the update channel
        o.put("beta_channel", P.betaOn());
        o.put("update_url", Updater.url(P));
        // how timeline interruptions are counted
        o.put("timeline_skip_relay", P.insSkipRelay());
        o.put("timeline_min_visit_seconds", P.insMinSeconds());
        o.put("timeline_relay_apps", P.insRelayList());
        o.put("timeline_interruption_note", "时间线的 interruptions 按这些口径统计：跳过中转 App（桌面/输入法/安全中心），只算 ≥N 秒的访问，且同一条记录自己的 App 碎片不算打断（那是它自己）；wake_count 不受影响（纯亮屏看一眼永远算）");
        // the local usage archive
        List<String> days = UsageLog.days(c);
        o.put("usage_archive_days", days.size());
        o.put("usage_archive_from", days.isEmpty() ? "" : days.get(0));
        o.put("usage_archive_note", "用机记录的长期存档（每天一个文件，留 30 天）。抄写与守护开关无关：看门狗每 15 分钟、开守护时每 10 分钟、打开 App 时各抄一次，所以守护关着也不丢。今天/最近几天没存档也能查 —— 系统自己的事件日志能回溯约一周多");
        long last = UsageLog.todayStamp(c);
        // The last archive stamp is shown when non-zero, formatted as local "MM-dd HH:mm:ss".
        o.put("usage_archive_last", last != 0 ? new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date(last)) : "");
        boolean hasMaimemo = P.maimemoToken().trim().length() > 0;
        // the on-screen question of "具体情况记录"
        o.put("moment_ask_on", P.momentAsk());
        o.put("moment_ask_note", "到点会弹窗问用户「这段时间在做什么」，答案进 moments（kind=ask）；点「跳过」也会记一条 kind=skip。夜间和息屏不弹。");
        // the whole "具体情况记录" feature: what gets asked, and how often
        o.put("moment_on", P.momentOn());
        o.put("moment_every_minutes", P.momentEvery());
        o.put("moment_on_home", P.momentHome());
        o.put("moment_on_risk", P.momentRisk());
        o.put("moment_min_gap_minutes", P.momentGap());
        o.put("moment_note", "「具体情况记录」的触发条件：每 N 分钟一条 + 每次回桌面一条（+ 可选：在分心 App 里待够 5 分钟）。记录本身用 moments 工具读。");

        o.put("maimemo_has_token", hasMaimemo);
        o.put("maimemo_token", P.maimemoToken());
        o.put("maimemo_note", "墨墨背单词的开放 API Token（外面拿不到，AI 用 maimemo 工具读）。改它用 set_settings 的 maimemo_token，或者让用户去 App 里填。");
        o.put("guard_enabled", P.enabled());
        // the local API server, read-only here
        JSONObject api = new JSONObject();
        api.put("running", HttpSrv.get().up());
        api.put("port", P.apiPort());
        api.put("lan", P.apiLan());
        api.put("url", HttpSrv.url(P.apiLan(), P.apiPort()));
        api.put("readonly", "接口自己的端口/开关/口令不给 AI 改，免得把自己锁在外面；要改去 App 的「AI 接口」页点");
        o.put("api", api);
        o.put("how_to", "要改哪个字段就把哪个字段传给 set_settings，没传的保持不动。");
        return o;
    }

    /**
     * Each setting is applied only when its key is present, in a fixed order, and each change is
     * described in "changed". The reply ends with a fresh get_settings so the caller sees the
     * stored result.
     */
    public static JSONObject set_settings(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        JSONArray changed = new JSONArray();

        if (a.has("periods")) {
            String p = a.optString("periods", "");
            // A blank value stores an empty string, which periodsText turns back into the
            // defaults; the reply counts the default periods.
            if (p.trim().length() == 0) {
                P.setPeriods("");
                changed.put("periods=恢复默认（" + Periods.parse(Periods.DEFAULT).size() + " 节）");
            } else {
                String norm = Periods.normalize(p);
                P.setPeriods(norm);
                // The reply counts periods as the lines of the normalized text.
                changed.put("periods=" + norm.split("\n").length + " 节");
            }
        }

        // Each level is clamped to 1..600, and then each later level is raised to at least the
        // earlier one. A new L1 of 30 over stored L2 20 and L3 25 gives 30/30/30; lower levels are
        // never pulled down.
        int l1 = P.l1(), l2 = P.l2(), l3 = P.l3();
        boolean touchL = false;
        if (a.has("l1_minutes")) { l1 = clamp(a.optInt("l1_minutes", l1), 1, 600); touchL = true; }
        if (a.has("l2_minutes")) { l2 = clamp(a.optInt("l2_minutes", l2), 1, 600); touchL = true; }
        if (a.has("l3_minutes")) { l3 = clamp(a.optInt("l3_minutes", l3), 1, 600); touchL = true; }
        if (touchL) {
            // keep the three thresholds in order
            if (l1 > l2) l2 = l1;
            if (l2 > l3) l3 = l2;
            P.setLevels(l1, l2, l3);
            changed.put("l1/l2/l3=" + l1 + "/" + l2 + "/" + l3 + " 分钟");
        }
        if (a.has("night_halve")) {
            P.setNightOn(a.optBoolean("night_halve", P.nightOn()));
            changed.put("night_halve=" + P.nightOn());
        }
        if (a.has("night_range")) {
            // empty resets to 23:30-06:00; anything else must be H:MM-H:MM
            String r = a.optString("night_range", "").trim().replace(" ", "");
            // The range must look like H:MM-H:MM after spaces are removed; empty resets it to
            // 23:30-06:00.
            if (r.length() > 0 && !r.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}"))
                throw new Exception("night_range 要写成 23:30-06:00 这样");
            P.setNightRange(r.length() == 0 ? "23:30-06:00" : r);
            changed.put("night_range=" + P.nightRange());
        }
        if (a.has("strict_on")) {
            P.setStrictOn(a.optBoolean("strict_on", P.strictOn()));
            changed.put("strict_on=" + P.strictOn());
        }
        int s1 = P.strictL1(), s2 = P.strictL2(), s3 = P.strictL3();
        boolean touchS = false;
        if (a.has("strict_l1_minutes")) { s1 = clamp(a.optInt("strict_l1_minutes", s1), 1, 600); touchS = true; }
        if (a.has("strict_l2_minutes")) { s2 = clamp(a.optInt("strict_l2_minutes", s2), 1, 600); touchS = true; }
        if (a.has("strict_l3_minutes")) { s3 = clamp(a.optInt("strict_l3_minutes", s3), 1, 600); touchS = true; }
        if (touchS) {
            // The strict levels get the same clamp and ordering as the normal levels.
            if (s1 > s2) s2 = s1;
            if (s2 > s3) s3 = s2;
            P.setStrictLevels(s1, s2, s3);
            changed.put("strict_l1/l2/l3=" + s1 + "/" + s2 + "/" + s3 + " 分钟");
        }
        if (a.has("strict_min_level")) {
            P.setStrictMin(a.optInt("strict_min_level", P.strictMin()));
            changed.put("strict_min_level=" + P.strictMin());
        }
        if (a.has("strict_manual")) {
            P.setStrictManual(a.optString("strict_manual", ""));
            changed.put("strict_manual=" + (P.strictManual().length() == 0 ? "（清空）" : P.strictManual().replace("\n", " / ")));
        }
        if (a.has("strict_exempt_apps")) {
            P.setStrictExempt(a.optString("strict_exempt_apps", ""));
            changed.put("strict_exempt_apps=" + Catalog.lines(P.strictExempt()).size() + " 个包名");
        }
        // setLists takes both lists, so the other one is passed through from storage. When both
        // keys arrive together, the exempt update reads the extra list just saved.
        if (a.has("extra_apps")) {
            P.setLists(a.optString("extra_apps", ""), P.exemptPkgs());
            changed.put("extra_apps=" + Catalog.lines(P.extraPkgs()).size() + " 个包名");
        }
        if (a.has("exempt_apps")) {
            P.setLists(P.extraPkgs(), a.optString("exempt_apps", ""));
            changed.put("exempt_apps=" + Catalog.lines(P.exemptPkgs()).size() + " 个包名");
        }
        if (a.has("quota_per_task_minutes")) {
            P.setQuotaPerTask(clamp(a.optInt("quota_per_task_minutes", P.quotaPerTask()), 1, 600));
            changed.put("quota_per_task_minutes=" + P.quotaPerTask());
        }
        if (a.has("quota_on")) {
            P.setQuotaOn(a.optBoolean("quota_on", P.quotaOn()));
            changed.put("quota_on=" + P.quotaOn());
        }
        if (a.has("poll_seconds")) {
            // The poll interval is clamped to 2..60 seconds; the reply says it applies from the
            // next guard start.
            P.setPollSec(clamp(a.optInt("poll_seconds", P.pollSec()), 2, 60));
            changed.put("poll_seconds=" + P.pollSec() + "（下次启动守护生效）");
        }

        // interruption counting
        if (a.has("timeline_skip_relay")) {
            P.setInsSkipRelay(a.optBoolean("timeline_skip_relay", P.insSkipRelay()));
            changed.put("timeline_skip_relay=" + P.insSkipRelay());
        }
        if (a.has("timeline_min_visit_seconds")) {
            P.setInsMinSeconds(a.optInt("timeline_min_visit_seconds", P.insMinSeconds()));
            changed.put("timeline_min_visit_seconds=" + P.insMinSeconds() + " 秒");
        }
        if (a.has("timeline_relay_apps")) {
            P.setInsRelayList(a.optString("timeline_relay_apps", ""));
            changed.put("timeline_relay_apps=" + Catalog.lines(P.insRelayList()).size() + " 个包名");
        }
        // moment triggers
        if (a.has("moment_ask_on")) {
            P.setMomentAsk(a.optBoolean("moment_ask_on", P.momentAsk()));
            changed.put("moment_ask_on=" + P.momentAsk());
        }
        if (a.has("moment_on")) {
            P.setMomentOn(a.optBoolean("moment_on", P.momentOn()));
            changed.put("moment_on=" + P.momentOn());
        }
        if (a.has("moment_every_minutes")) {
            // The ask interval is clamped to 10..720 minutes, and the minimum gap below to 1..720.
            P.setMomentEvery(clamp(a.optInt("moment_every_minutes", P.momentEvery()), 10, 720));
            changed.put("moment_every_minutes=" + P.momentEvery());
        }
        if (a.has("moment_on_home")) {
            P.setMomentHome(a.optBoolean("moment_on_home", P.momentHome()));
            changed.put("moment_on_home=" + P.momentHome());
        }
        if (a.has("moment_on_risk")) {
            P.setMomentRisk(a.optBoolean("moment_on_risk", P.momentRisk()));
            changed.put("moment_on_risk=" + P.momentRisk());
        }
        if (a.has("moment_min_gap_minutes")) {
            P.setMomentGap(clamp(a.optInt("moment_min_gap_minutes", P.momentGap()), 1, 720));
            changed.put("moment_min_gap_minutes=" + P.momentGap());
        }
        // the one credential here, so report that it was handled, not what it is
        if (a.has("maimemo_token")) {
            // The reply says only whether the token is now set or cleared.
            P.setMaimemoToken(a.optString("maimemo_token", ""));
            changed.put("maimemo_token=" + (P.maimemoToken().length() > 0 ? "已设置" : "已清空"));
        }
        // which channel the update checker fetches
        if (a.has("beta_channel")) {
            P.setBetaOn(a.optBoolean("beta_channel", P.betaOn()));
            changed.put("beta_channel=" + P.betaOn() + "（更新检测走 " + Updater.url(P) + "）");
        }
        if (a.has("term_start")) {
            String s = a.optString("term_start", "").trim();
            // term_start must be yyyy-MM-dd or empty; empty clears it.
            if (s.length() > 0 && !s.matches("\\d{4}-\\d{2}-\\d{2}"))
                throw new Exception("term_start 要写成 2026-09-07");
            P.setTermStart(s);
            changed.put("term_start=" + (s.length() == 0 ? "（清空）" : s));
        }

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("changed", changed);
        if (changed.length() == 0) o.put("note", "什么都没传，什么也没改");
        // read the settings back after the change
        o.put("settings", get_settings(c, new JSONObject()));
        return o;
    }

    /**
     * Bounds v inclusively: clamp(0, 1, 600) gives 1 and clamp(900, 1, 600) gives 600.
     */
    static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * Merges the timetable's courses for a date into that day's plan through CourseSync.sync, with
     * force passed through. It reports the counts and returns the stored plan; the titles kept are
     * listed only when there are any.
     */
    public static JSONObject sync_schedule_to_plan(Context c, JSONObject a) throws Exception {
        Prefs P = new Prefs(c);
        String date = ymdOr(a, "date");
        CourseSync.Result r = CourseSync.sync(P, date, a.optBoolean("force", false));
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("date", date);
        o.put("changed", r.changed);
        o.put("courses_added", r.added);
        o.put("courses_updated", r.updated);
        o.put("courses_removed", r.removed);
        o.put("kept_manual", r.keptManual);
        o.put("parallel_blocks", r.parallel);
        if (r.keptNames.size() > 0) o.put("kept_titles", new JSONArray(r.keptNames));
        o.put("plan", Plan.fromJson(P.planJson(date)).toJson());
        o.put("note", r.changed ? r.line() : "课表和当天时间表已经一致，不用改");
        return o;
    }
}
