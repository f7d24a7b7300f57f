/*
 * Keeps a per-day timeline of timestamped records, one JSON object per line in a file under the
 * app's files directory. add and record build each record from the foreground app, the plan block
 * in effect and a guard snapshot, then append it, move preference timestamps forward and prune old
 * days. list reads the local lines and merges the cloud records for the same day, keeping the
 * local copy when t repeats and sorting by t; review, count and the edit paths all build on these
 * files. update and remove rewrite a whole day through writeAll. backfill walks the usage timeline
 * since the last scan point, records home returns and long risk sessions through record, and then
 * saves the new scan point.
 */
package com.quarevo.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「此刻发生了什么」：所有记录的统一时间线。
 *
 * 每天一份 JSONL 文件（files/moments/yyyy-MM-dd.jsonl），一行一条记录；
 * 读取时与云端这天的记录按 t 去重合并。文件保留 KEEP_DAYS 天。
 */
public class Moments {
    public static final String TAG = "Moments";
    /**
     * prune compares file names as yyyy-MM-dd strings against the date this many days back, so
     * retention is counted in calendar days.
     */
    private static final int KEEP_DAYS = 90;

    /**
     * The directory is created on first use; the result of mkdirs is not checked, so a failure
     * only shows up later when a read or write fails.
     */
    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "moments");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * days and prune remove the 6-character ".jsonl" suffix to get the date back, so the name must
     * stay exactly ymd plus that suffix.
     */
    static File file(Context c, String ymd) {
        return new File(dir(c), ymd + ".jsonl");
    }

    /**
     * Uses the default time zone; Locale.US keeps the digits ASCII, so the names sort by date when
     * compared as strings.
     */
    public static String ymd(long t) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t));
    }

    /** 回看起点：上次扫描点，最多回看 6 小时。 */
    public static long scanFrom(Prefs p, long now) {
        // Example: with no saved scan point it starts 6 h back; if the last scan was 2 h ago it
        // starts there; if it was 10 h ago it is clamped to 6 h back.
        long last = p.momentScan();
        long cap = now - 6 * 3600000L;
        return last > 0 ? Math.max(last, cap) : cap;
    }

    /**
     * Returns local midnight of that date. On a parse failure (or null input) it returns 0, and
     * review would then place its blocks relative to the epoch.
     */
    public static long dayStart(String ymd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd).getTime();
        } catch (Throwable t) { return 0; }
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** 记下此刻。会自动看最近 6 小时的应用级时间线，
     *  片段记录就能给出「这段在刷 X 分钟」；补不出来就只记时刻，照样算一笔。 */
    public static JSONObject add(Context c, String kind, String note) {
        // Passing 0 for both ends means record stores no from/to range.
        return add(c, kind, note, 0, 0);
    }

    /**
     * 记下此刻（可带一个时间范围 from~to）。
     */
    public static JSONObject add(Context c, String kind, String note, long fromT, long toT) {
        long now = System.currentTimeMillis();
        String app = Usage.lastUsed(c);
        if (app == null) app = "";   // 拿不到前台应用：记成「息屏」
        // 记下此刻时顺手拿应用级时间线：算出这一刻正在用的 App 和停留分钟数。
        long appSince = 0;
        try {
            List<Usage.Seg> segs = Usage.timeline(c, now - 6 * 3600000L, now);
            // When the last segment of the timeline has a package, it replaces lastUsed and its
            // start becomes appSince, so record can work out app_minutes. If the timeline is empty
            // or throws, appSince stays 0 and no minutes are stored.
            if (!segs.isEmpty()) {
                Usage.Seg last = segs.get(segs.size() - 1);
                if (last.pkg != null && last.pkg.length() > 0) {
                    app = last.pkg;
                    appSince = last.start;
                }
            }
        } catch (Throwable ignore) {}
        return record(c, kind, note, now, app, appSince, fromT, toT);
    }

    /**
     * Used by backfill, which provides its own time and app instead of the current ones.
     */
    static JSONObject record(Context c, String kind, String note,
                                     long now, String app, long appSince) {
        return record(c, kind, note, now, app, appSince, 0, 0);
    }
    static JSONObject record(Context c, String kind, String note,
                                     long now, String app, long appSince, long fromT, long toT) {
        // The object is returned even if a later step throws. In that case the outer catch logs
        // the error, the fields put so far stay in it, and nothing is appended if the failure
        // happens before append.
        JSONObject m = new JSONObject();
        try {
            Prefs p = new Prefs(c);
            String day = ymd(now);
            m.put("t", now);
            m.put("date", day);
            m.put("hhmm", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now)));
            m.put("kind", kind == null ? "manual" : kind);
            // Notes are stored trimmed, and a blank note leaves the key out altogether.
            if (note != null && note.trim().length() > 0) m.put("note", note.trim());
            if (app == null) app = "";
            m.put("app", app);
            m.put("app_name", app.length() == 0 ? "息屏" : Catalog.name(app));
            // Whole minutes by integer division. For example, an appSince 25.5 min before now
            // gives 25. The key is left out unless appSince falls strictly between 0 and now.
            if (appSince > 0 && appSince < now) m.put("app_minutes", (now - appSince) / 60000);
            // 时间范围：回看时按范围落格，而不是当成此刻的一个点。
            if (fromT > 0 && toT > fromT) {
                m.put("from", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(fromT)));
                m.put("to", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(toT)));
                m.put("from_t", fromT);
                m.put("to_t", toT);
            }
            m.put("screen", Usage.screenOn(c));
            try {
                Plan plan = Plan.fromJson(p.planJson(day));
                int idx = plan.currentIndex();
                // The index from currentIndex is range-checked, so a negative or stale index
                // simply writes no plan fields.
                if (idx >= 0 && idx < plan.blocks.size()) {
                    Plan.Block b = plan.blocks.get(idx);
                    m.put("plan", b.title);
                    m.put("plan_kind", b.kind);
                    m.put("plan_range", b.start + "-" + b.end);
                    // 这一刻若在风险 App 里：只有当前格不是任务/固定格时才算对上计划。
                    Set<String> extra = Catalog.lines(p.extraPkgs());
                    Set<String> exempt = Catalog.lines(p.exemptPkgs());
                    // A risk app gives on_plan false only inside task or fixed blocks. Any other
                    // non-empty app except com.miui.home gives true. An empty app or com.miui.home
                    // leaves on_plan out.
                    boolean risky = app.length() > 0 && Catalog.isRisk(app, extra, exempt);
                    if (risky) {
                        m.put("on_plan", !"task".equals(b.kind) && !"fixed".equals(b.kind));
                    } else if (app.length() > 0 && !app.equals("com.miui.home")) {
                        // 回桌面不需要上格；在别的应用里记下此刻 = 与计划相关
                        m.put("on_plan", true);
                    }
                }
            } catch (Throwable ignore) {}   // 计划解析失败不影响记录
            // 每条留个「护栏快照」：风险判定、今日风险分钟、守护开关与运行状态
            try {
                Set<String> extra = Catalog.lines(p.extraPkgs());
                Set<String> exempt = Catalog.lines(p.exemptPkgs());
                // risk is computed again here, outside the plan block, so it is still recorded
                // when the plan fails to parse. risk_today_minutes is whole minutes by integer
                // division.
                m.put("risk", app.length() > 0 && Catalog.isRisk(app, extra, exempt));
                m.put("risk_today_minutes", p.todaySec() / 60);
                m.put("guard_on", p.enabled());
                m.put("guard_running", GuardService.RUNNING);
            } catch (Throwable ignore) {}
            // append swallows its own errors, so the timestamps below still move forward even when
            // the line was not written.
            append(c, day, m);
            // momentAt only moves forward. A backfilled record with an older time leaves it
            // unchanged, and backfill reads it as the last moment when spacing new records.
            if (now > p.momentAt()) p.setMomentAt(now);
            // 只有 ask/skip/manual 算答复；home/risk 等补记不算。
            if ("ask".equals(kind) || "skip".equals(kind) || "manual".equals(kind)) {
                p.setMomentAnsweredAt(now);
            }
            // Pruning runs after every record, so expiry needs no separate schedule.
            prune(c);
        } catch (Throwable t) {
            Log.w(TAG, "moment add failed", t);
        }
        return m;
    }

    /**
     * 一天 + 粒度（分钟）→ 每个计划格怎么过的 + 计划外的时段（按间隔分组）。
     * 每格的 note 取修正优先的那条记录。
     */
    public static JSONObject review(Context c, String ymd, int gapMin) {
        JSONObject out = new JSONObject();
        try {
            Prefs p = new Prefs(c);
            // Gaps below 1 are treated as 1 minute.
            int gapMs = Math.max(1, gapMin) * 60000;
            // list returns the rows sorted by t, and the grouping below relies on that order.
            JSONArray moments = list(c, ymd, 0);   // 本地+云端并集
            List<JSONObject> track = new ArrayList<>();
            // used marks records that overlapped at least one block. A range that spans several
            // blocks is counted in each of them and never appears in outside.
            boolean[] used = new boolean[moments.length()];
            // 按计划格收集落入其时段的记录
            JSONArray blocks = new JSONArray();
            Plan plan = Plan.fromJson(p.planJson(ymd));
            for (int i = 0; i < plan.blocks.size(); i++) {
                Plan.Block b = plan.blocks.get(i);
                // Block bounds are local midnight plus the block's start and end minutes.
                long bs = dayStart(ymd) + b.startMin() * 60000L;
                long be = dayStart(ymd) + b.endMin() * 60000L;
                JSONArray hit = new JSONArray();
                for (int j = 0; j < moments.length(); j++) {
                    JSONObject m = moments.optJSONObject(j);
                    if (m == null) continue;
                    long[] ms = span(m);   // 补记时间范围 from_t/to_t；否则就是点（t）
                    // Overlap test. For a 09:00–10:00 block, a point at 09:00 is included and a
                    // point at exactly 10:00 is not, because the start must be before be. A range
                    // overlapping the block by any amount is included.
                    if (ms[0] < be && ms[1] >= bs) { hit.put(m); used[j] = true; }
                }
                // A block with no hits still gets a row, and fill gives it on_plan null.
                blocks.put(blockRow(c, b, bs, be, hit));
            }
            // 计划格之外发生的：计划外空闲时间，按间隔分组
            JSONArray outside = new JSONArray();
            List<JSONObject> unplaced = new ArrayList<>();
            // unplaced keeps list's t order, which the gap grouping walks in sequence.
            for (int j = 0; j < moments.length(); j++) if (!used[j] && moments.optJSONObject(j) != null) unplaced.add(moments.optJSONObject(j));
            JSONArray group = new JSONArray();
            long groupEnd = 0;
            for (JSONObject m : unplaced) {
                long[] ms = span(m);   // 补记范围用起点算间隔；结束取区间末端
                long t = ms[0];
                // A new group starts when this record begins more than gapMs after the furthest
                // end seen so far. At 10 minutes the gap is 600000 ms: records at 09:00 and 09:12
                // split, but a 09:00–09:30 range followed by 09:35 stays together. Input order is
                // by t, not by from_t.
                if (group.length() > 0 && t - groupEnd > gapMs) {
                    outside.put(freeRow(c, group));
                    group = new JSONArray();
                }
                group.put(m); groupEnd = Math.max(groupEnd, ms[1]);
            }
            // The last open group is flushed here, because the loop only emits a group when a
            // later record breaks it.
            if (group.length() > 0) outside.put(freeRow(c, group));
            out.put("date", ymd);
            out.put("blocks", blocks);   // 计划格（含空的=那会儿没记录）
            out.put("outside", outside);   // 计划外空闲时间
            out.put("note", "blocks 是计划里的每一格（含没记录的，on_plan=null 表示那会儿没记录）；outside 是没排进计划的时段。note 字段就是「修正后的记录」（用户答的/AI 改的优先）。");
        } catch (Throwable t) {
            // On failure the result carries error plus any keys already put, which in practice is
            // usually none.
            try { out.put("error", brief(t)); } catch (Throwable ig) {}
        }
        return out;
    }

    /** 一条记录落在时间轴上的 [start,end]：补记条目用 from_t/to_t 的范围，普通时刻是点。 */
    private static long[] span(JSONObject m) {
        // A missing t reads as 0. A range needs from_t > 0 and to_t > from_t; otherwise the record
        // falls back to a point.
        long t = m.optLong("t", 0);
        long f = m.optLong("from_t", 0), e = m.optLong("to_t", 0);
        if (f > 0 && e > f) return new long[]{f, e};
        return new long[]{t, t};
    }

    private static JSONObject blockRow(Context c, Plan.Block b, long bs, long be, JSONArray hit) throws Exception {
        JSONObject row = new JSONObject();
        row.put("from", b.start);
        row.put("to", b.end);
        row.put("plan", b.title);
        row.put("plan_kind", b.kind);
        if (b.label != null && b.label.length() > 0) row.put("label", b.label);
        // Only task and fixed blocks pass true, and that flag lets a risk record turn on_plan
        // false in fill.
        fill(c, row, hit, bs, be, "task".equals(b.kind) || "fixed".equals(b.kind));
        return row;
    }

    private static JSONObject freeRow(Context c, JSONArray group) throws Exception {
        // The row's range runs from the earliest record start to the latest record end, both taken
        // from span(), whatever order the records were saved in.
        long s = Long.MAX_VALUE, e = 0;
        for (int i = 0; i < group.length(); i++) { long[] sp = span(group.optJSONObject(i)); s = Math.min(s, sp[0]); e = Math.max(e, sp[1]); }
        JSONObject row = new JSONObject();
        row.put("from", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(s)));
        row.put("to", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(e)));
        // Outside rows have an empty plan and pass taskBlock false, so fill always sets on_plan
        // true for them.
        row.put("plan", "");
        fill(c, row, group, s, e, false);
        return row;
    }

    /** 从一组记录填行：应用停留、风险、是否对上计划 + 修正优先的那条记录。 */
    private static void fill(Context c, JSONObject row, JSONArray rows,
                             long from, long to, boolean taskBlock) throws Exception {
        row.put("records", rows.length());
        // An empty row gets records 0 and on_plan null and nothing else; that null is how review
        // marks a block with no records.
        if (rows.length() == 0) { row.put("on_plan", JSONObject.NULL); return; }
        // 应用级停留：按应用名累加各条记录的 app_minutes。
        java.util.Map<String, Long> appMin = new java.util.LinkedHashMap<String, Long>();
        long riskMin = 0; boolean hasRisk = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.optJSONObject(i);
            if (m == null) continue;
            String nm = m.optString("app_name", "");
            long mins = m.optLong("app_minutes", 0);
            // Only records with both a name and positive minutes count. For example, two records
            // of the same app with 12 and 8 minutes give "X 20 分".
            if (nm.length() > 0 && mins > 0) { Long prev = appMin.get(nm); appMin.put(nm, (prev == null ? 0L : prev) + mins); }
            // A risk record with no app_minutes still sets hasRisk, so a row can show risk true
            // without risk_minutes.
            if (m.optBoolean("risk", false)) { riskMin += mins; hasRisk = true; }
        }
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Long> e : appMin.entrySet()) {
            if (sb.length() > 0) sb.append("、");
            sb.append(e.getKey()).append(" ").append(e.getValue()).append(" 分");
        }
        row.put("apps", sb.toString());
        row.put("risk", hasRisk);
        if (riskMin > 0) row.put("risk_minutes", riskMin);
        // false only when the block is task or fixed and at least one record in it is a risk.
        row.put("on_plan", !hasRisk || !taskBlock);
        // 优先级：带 note > 有 edited > ask > manual > 其它 > skip
        JSONObject best = null;
        int bestPri = -1;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.optJSONObject(i);
            if (m == null) continue;
            String k = m.optString("kind", "");
            // Example: a manual record with a note scores 10+3=13, while an edited ask without a
            // note scores 5+4=9, so the noted one wins. The comparison is strict, so on a tie the
            // earliest record in t order is kept.
            int pri = (m.optString("note", "").trim().length() > 0 ? 10 : 0) + (m.has("edited") ? 5 : 0) + ("ask".equals(k) ? 4 : ("manual".equals(k) ? 3 : ("skip".equals(k) ? 1 : 2)));
            if (pri > bestPri) { best = m; bestPri = pri; }
        }
        if (best != null) {
            row.put("t", best.optLong("t", 0));
            row.put("note", best.optString("note", ""));
            row.put("kind", best.optString("kind", ""));
            row.put("corrected", best.optString("note", "").trim().length() > 0 || best.has("edited"));
            if (best.has("edited")) row.put("edited", best.optLong("edited", 0));
        }
    }

    /** 某天的 "HH:mm" → 毫秒时刻（24:xx 当作 23:59）；格式不对返回 0。 */
    public static long at(String ymd, String hhmm) {
        try {
            String[] p = hhmm.trim().split(":");
            if (p.length != 2) return 0;
            int h = Integer.parseInt(p[0].trim()), mi = Integer.parseInt(p[1].trim());
            // An hour of 24 with any minutes becomes 23:59, so "24:30" also gives 23:59. Since 0
            // is the failure value, callers treat a result of 0 or less as invalid.
            if (h < 0 || h > 24 || mi < 0 || mi > 59) return 0;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd));
            cal.set(Calendar.HOUR_OF_DAY, h == 24 ? 23 : h);
            cal.set(Calendar.MINUTE, h == 24 ? 59 : mi);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTimeInMillis();
        } catch (Throwable t) { return 0; }
    }

    /**
     * 原位修正一条记录（按 t 找），重写整个当天文件。
     * note=null → 保留原内容，给了就覆盖（空串即清空）；from/to 给 "HH:mm" 就改成这个时段，
     * null/空则不动。只改你给的字段。returns ok/error/count。
     */
    public static JSONObject update(Context c, String ymd, long t, String note, String from, String to) {
        JSONObject out = new JSONObject();
        try {
            // Only the local day file is rewritten. list prefers local copies by t, so the edit
            // overrides a cloud copy of the same record when the day is read.
            File f = file(c, ymd);
            if (!f.exists()) { out.put("ok", false); out.put("error", "这天没有记录"); return out; }
            List<String> kept = new ArrayList<>();
            boolean found = false, badTime = false;
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines are dropped on rewrite, while lines that fail to parse are kept
                // unchanged.
                if (line.trim().length() == 0) continue;
                JSONObject m = null;
                try { m = new JSONObject(line); } catch (Throwable ignore) {}
                // The loop goes on after a match, so every line with this t is edited, not just
                // the first.
                if (m != null && m.optLong("t", 0) == t) {
                    if (note != null) m.put("note", note.trim());
                    String fs = (from != null && from.trim().length() > 0) ? from.trim() : null;
                    String te = (to != null && to.trim().length() > 0) ? to.trim() : null;
                    long fT = fs != null ? at(ymd, fs) : 0, tT = te != null ? at(ymd, te) : 0;
                    // A bad time stops the loop before anything is written, so the file stays as
                    // it was. The reader is still closed below.
                    if ((fs != null && fT <= 0) || (te != null && tT <= 0)) { badTime = true; break; }
                    // Only the given end changes. If the new from is not before the stored to_t,
                    // or a point gets only one end, span falls back to treating it as a point at
                    // t.
                    if (fs != null) { m.put("from", fs); m.put("from_t", fT); }
                    if (te != null) { m.put("to", te); m.put("to_t", tT); }
                    m.put("edited", System.currentTimeMillis());   // 记下修正时间：回看时修正优先
                    line = m.toString();
                    found = true;
                }
                kept.add(line);
            }
            br.close();
            if (badTime) { out.put("ok", false); out.put("error", "时段要写成 HH:MM（例如 07:30）"); return out; }
            if (!found) { out.put("ok", false); out.put("error", "没找到这条记录（t=" + t + "）"); return out; }
            writeAll(f, kept);
            // count is the number of non-blank lines written back.
            out.put("ok", true); out.put("count", kept.size());
        } catch (Throwable th) {
            try { out.put("ok", false); out.put("error", brief(th)); } catch (Throwable ig) {}
        }
        return out;
    }

    /** 删除一条记录（按 t）。returns ok/error/count。 */
    public static JSONObject remove(Context c, String ymd, long t) {
        JSONObject out = new JSONObject();
        try {
            File f = file(c, ymd);
            if (!f.exists()) { out.put("ok", false); out.put("error", "这天没有记录"); return out; }
            List<String> kept = new ArrayList<>();
            boolean found = false;
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().length() == 0) continue;
                boolean drop = false;
                // Lines that fail to parse are never dropped, and every line with a matching t is
                // removed.
                try { drop = new JSONObject(line).optLong("t", 0) == t; } catch (Throwable ignore) {}
                if (drop) { found = true; continue; }
                kept.add(line);
            }
            br.close();
            // When nothing matched the file is left untouched, with no rewrite.
            if (!found) { out.put("ok", false); out.put("error", "没找到这条记录（t=" + t + "）"); return out; }
            writeAll(f, kept);
            out.put("ok", true); out.put("count", kept.size());
        } catch (Throwable th) {
            try { out.put("ok", false); out.put("error", brief(th)); } catch (Throwable ig) {}
        }
        return out;
    }

    /**
     * Writes the whole content to a .tmp file first, deletes the original, then renames the temp
     * file over it. If the rename fails, it writes the content straight to the original and
     * deletes the temp file. Each line ends with '\n'.
     */
    private static void writeAll(File f, List<String> lines) throws Exception {
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        FileOutputStream fos = new FileOutputStream(tmp, false);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
        fos.write(sb.toString().getBytes("UTF-8"));
        fos.flush(); fos.close();
        if (f.exists()) f.delete();
        if (!tmp.renameTo(f)) {
            FileOutputStream out = new FileOutputStream(f, false);
            out.write(sb.toString().getBytes("UTF-8")); out.flush(); out.close();
            tmp.delete();
        }
    }

    private static void append(Context c, String ymd, JSONObject m) {
        try {
            // Append mode; FileOutputStream creates the day file when it is missing, so the first
            // record of a day needs no setup.
            FileOutputStream fos = new FileOutputStream(file(c, ymd), true);
            fos.write((m.toString() + "\n").getBytes("UTF-8"));
            fos.flush(); fos.close();
        } catch (Throwable t) { Log.w(TAG, "moment write failed", t); }
    }

    /** 读某天时刻（本地 UNION 云端，按 t 去重），limit>0 取最近 N 条，0=全部。 */
    public static JSONArray list(Context c, String ymd, int limit) {
        List<JSONObject> rows = new ArrayList<>();
        File f = file(c, ymd);
        if (f.exists()) {
            try {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(new FileInputStream(f), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.trim().length() == 0) continue;
                    // Lines that fail to parse are skipped, so one bad line does not hide the rest
                    // of the day.
                    try { rows.add(new JSONObject(line)); } catch (Throwable ignore) {}
                }
                br.close();
            } catch (Throwable t) { Log.w(TAG, "moment read failed", t); }
        }
        // 并入云端这天的记录，按 t 去重
        Set<Long> seen = new java.util.HashSet<>();
        // Local rows are added to seen before the remote ones, so for a repeated t the local
        // version wins and edits made by update take precedence.
        for (int i = 0; i < rows.size(); i++) seen.add(rows.get(i).optLong("t", 0));
        JSONArray remote = CloudSync.remoteMoments(c, ymd);
        for (int i = 0; i < remote.length(); i++) {
            JSONObject m = remote.optJSONObject(i);
            if (m == null) continue;
            long t = m.optLong("t", 0);
            if (seen.contains(t)) continue;
            seen.add(t); rows.add(m);
        }
        // Ascending by t; a row without t sorts first as 0.
        Collections.sort(rows, new Comparator<JSONObject>() {
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(x.optLong("t", 0), y.optLong("t", 0));
            }
        });
        JSONArray out = new JSONArray();
        // Example: with 10 rows and limit 3, from is 7 and the three newest rows are returned.
        int from = (limit > 0 && rows.size() > limit) ? rows.size() - limit : 0;
        for (int i = from; i < rows.size(); i++) out.put(rows.get(i));
        return out;
    }

    public static int count(Context c, String ymd) {
        // The count includes cloud records that are merged in.
        return list(c, ymd, 0).length();
    }

    /** 现有日期列表，新的在前。 */
    public static List<String> days(Context c) {
        List<String> out = new ArrayList<>();
        File[] fs = dir(c).listFiles();
        if (fs == null) return out;
        for (int i = 0; i < fs.length; i++) {
            String n = fs[i].getName();
            if (n.endsWith(".jsonl")) out.add(n.substring(0, n.length() - 6));
        }
        Collections.sort(out);
        Collections.reverse(out);
        return out;
    }

    private static void prune(Context c) {
        try {
            // The cut-off date is formatted the same way as the file names.
            String cut = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date(System.currentTimeMillis() - KEEP_DAYS * 86400000L));
            File[] fs = dir(c).listFiles();
            if (fs == null) return;
            for (int i = 0; i < fs.length; i++) {
                String n = fs[i].getName();
                // Temp files end in ".jsonl.tmp" and fail this check, so they are never pruned.
                if (!n.endsWith(".jsonl")) continue;
                // The comparison is strict, so the file named exactly the cut-off date is kept.
                if (n.substring(0, n.length() - 6).compareTo(cut) < 0) fs[i].delete();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * UsageStats 回补：扫一遍「上次扫描点 → 现在」的应用时间线，
     * 把回桌面和长时间刷风险 App 补记上。返回补记的条数。
     */
    public static int backfill(Context c) {
        Prefs p = new Prefs(c);
        // When switched off it returns 0 without moving the scan point.
        if (!p.momentOn()) return 0;
        long now = System.currentTimeMillis();
        long from = scanFrom(p, now);
        int n = 0;
        try {
            List<Usage.Seg> segs = Usage.timeline(c, from, now);
            Set<String> extra = Catalog.lines(p.extraPkgs());
            Set<String> exempt = Catalog.lines(p.exemptPkgs());
            long minGap = Math.max(1, p.momentGap()) * 60000L;
            // Starting from momentAt keeps backfilled records at least minGap apart from the last
            // moment of any kind. last then advances locally with each record made here.
            long last = p.momentAt();
            // 回桌面时，桌面前那一段的应用
            String homePrev = "";
            for (int i = 0; i < segs.size(); i++) {
                Usage.Seg s = segs.get(i);
                // Segments without a package are skipped and do not change homePrev.
                if (s.pkg.length() == 0) continue;
                if (isHome(s.pkg)) {
                    if (i > 0) homePrev = segs.get(i - 1).pkg;
                    if (p.momentHome() && homePrev.length() > 0 && !isHome(homePrev)) {
                        Usage.Seg prev = segs.get(i - 1);
                        // The previous app must have run at least 60 s. The home start must be
                        // newer than momentHomeAt, so overlapping scans do not record the same
                        // return twice, and it must be at least minGap after last.
                        if (prev.sec() >= 60 && s.start > p.momentHomeAt() && s.start - last >= minGap) {
                            // Passing the previous app and its start makes app_minutes the time
                            // spent in it before going home.
                            record(c, "home", "", s.start, prev.pkg, prev.start);
                            last = s.start;
                            n++;
                        }
                        // momentHomeAt moves forward even when nothing was recorded, so a skipped
                        // return is not looked at again.
                        if (s.start > p.momentHomeAt()) p.setMomentHomeAt(s.start);
                    }
                } else {
                    if (p.momentRisk() && s.min() >= 5
                            && Catalog.isRisk(s.pkg, extra, exempt) && s.start - last >= minGap) {
                        // appSince equals the record time here, so record stores no app_minutes
                        // for risk backfills.
                        record(c, "risk", "", s.start, s.pkg, s.start);
                        last = s.start;
                        n++;
                    }
                }
            }
        } catch (Throwable t) { Log.w(TAG, "moment backfill failed", t); }
        // The scan point is saved even after a failure, so the next scan starts from now.
        p.setMomentScan(now);
        return n;
    }

    /** 气泡判定：转发给 AskOverlay。 */
    public static boolean dueAsk(Context c, Prefs p, long now) {
        return AskOverlay.due(c, p, now);
    }

    public static boolean isHome(String pkg) {
        if (pkg == null) return false;
        // One package name is matched exactly and the rest by substring. For example, any package
        // containing "launcher" counts as home.
        return pkg.equals("com.miui.home") || pkg.contains("launcher")
                || pkg.contains("lawnchair") || pkg.contains("nova.launcher")
                || pkg.contains("trebuchet");
    }

    public static String brief(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        // Falls back to the exception's simple class name when there is no message.
        return (m == null || m.length() == 0) ? t.getClass().getSimpleName() : m;
    }
}
