/*
 * Keeps to-do items as one JSON object per line in per-day files named after the local day each
 * item was created. add appends a new record to that day's file. update and remove search the
 * local day files by descending name, rewrite only the first file that holds the matching creation
 * timestamp t, and save it through writeAll. list merges every local day file with
 * CloudSync.remoteTodos records for each known date, drops repeats by t, and orders open items by
 * due date and finished items by completion time. The value t is the record key on every one of
 * these paths.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 待办 store. JSONL per local day，
 * 位于 filesDir/todos/yyyy-MM-dd.jsonl。
 * 每条：t(创建时间ms), date, hhmm, text, due(目标日期 yyyy-MM-dd 缺省), done(bool), done_t(完成时间ms)
 * 跨天未闭环的任务停留在创建那天的文件里（不复制），查询时合并所有日文件。
 */
public class Todos {
    public static final String TAG = "Todos";

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "todos");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File file(Context ctx, String ymd) {
        return new File(dir(ctx), ymd + ".jsonl");
    }

    public static String ymd(long t) {
        return Moments.ymd(t);
    }

    public static String today() { return Moments.today(); }

    /**
     * Passes the day to Moments.dayStart and returns its numeric result as a decimal string.
     */
    public static String dayStart(String ymd) {
        return String.valueOf(Moments.dayStart(ymd));
    }

    /**
     * Returns Moments.at for the given day and HH:mm time as a decimal string.
     */
    public static String at(String ymd, String hhmm) {
        return String.valueOf(Moments.at(ymd, hhmm));
    }

    /** 把 due 字段规整：缺省=""；明确日期 yyyy-MM-dd / MM-DD → 补当年；非法 → null 表示无效。*/
    public static String normDue(String v) {
        if (v == null) return "";
        v = v.trim();
        if (v.length() == 0) return "";
        // A full yyyy-MM-dd value goes straight to validation; otherwise only 1–2 digit month and
        // day separated by '-' or '/' are accepted, e.g. "3/7" becomes "<year of today()>-03-07".
        if (!v.matches("\\d{4}-\\d{2}-\\d{2}")) {
            if (!v.matches("\\d{1,2}[-/]\\d{1,2}")) return null;
            String[] p = v.split("[-/]");
            String y = today().substring(0, 4);
            v = y + "-" + pad2(p[0]) + "-" + pad2(p[1]);
        }
        // 校验
        try {
            // Non-lenient parsing rejects out-of-range fields such as month 13, and the
            // format-back comparison rejects anything that does not round-trip, so a non-empty
            // result is zero-padded yyyy-MM-dd.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            Date d = f.parse(v);
            if (d == null) return null;
            if (!v.equals(f.format(d))) return null;
        } catch (Throwable ignored) { return null; }
        return v;
    }

    private static String pad2(String s) {
        // Only pads one-character input; the regex above allows just one or two digits.
        return s.length() < 2 ? "0" + s : s;
    }

    /** 新增一条，返回 {ok,t,date,text,due,...}。*/
    public static JSONObject add(Context ctx, String text, String due) {
        JSONObject r = new JSONObject();
        try {
            // Text is trimmed first, so whitespace-only input is rejected and nothing is written.
            String t = text == null ? "" : text.trim();
            if (t.length() == 0) {
                r.put("ok", false); r.put("error", "待办内容不能为空"); return r;
            }
            // null from normDue means invalid; an empty string means no due date and is stored as
            // "".
            String due2 = normDue(due);
            if (due2 == null) {
                r.put("ok", false); r.put("error", "期限要写成 yyyy-MM-dd（例如 2026-10-20）"); return r;
            }
            // Both the stored date and the target file come from the current time, so the item
            // lives in its creation day's file from then on.
            long now = System.currentTimeMillis();
            String ymd = ymd(now);
            r.put("t", now); r.put("date", ymd);
            r.put("hhmm", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now)));
            r.put("text", t);
            r.put("due", due2);
            r.put("done", false); r.put("done_t", 0L);
            // ok is put only after append, so it is returned to the caller but never written into
            // the stored line.
            if (append(ctx, ymd, r)) { r.put("ok", true); }
            else { r.put("ok", false); r.put("error", "写盘失败"); }
        } catch (Throwable e) {
            Log.w(TAG, "todo add failed", e);
            try { r.put("ok", false); r.put("error", "写盘失败"); } catch (Throwable t2) {/* ignore */}
        }
        return r;
    }

    /** 根据 t 毫秒找一条 */
    public static JSONObject get(Context ctx, long t) {
        try {
            // Goes through list with finished items included, so mirror-only records can be found
            // too; a record without t reads as 0 and matches t == 0.
            JSONArray arr = list(ctx, true);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && o.optLong("t", 0) == t) return o;
            }
        } catch (Throwable e) {
            Log.w(TAG, "todo get failed", e);
        }
        return null;
    }

    /** 局部字段更新：text/due/done；done 由 done/done_t 联动。*/
    public static JSONObject update(Context ctx, long t, String text, String due, Boolean done) {
        JSONObject out = new JSONObject();
        try {
            // A null due leaves the field alone; a non-null one is validated before any file is
            // opened, and "" clears the due date.
            String due2 = null;
            if (due != null) {
                due2 = normDue(due);
                if (due2 == null) {
                    out.put("ok", false);
                    out.put("error", "期限要写成 yyyy-MM-dd（例如 2026-10-20）");
                    return out;
                }
            }
            // Files are tried newest name first, and the search stops at the first file that
            // contains t; only local files are searched, so a mirror-only record reports not
            // found.
            File[] files = dayFiles(ctx);
            for (File f : files) {
                JSONObject hit = updateIn(ctx, f, t, text, due2, done);
                if (hit != null) return hit;
            }
            out.put("ok", false);
            // The message distinguishes having no day files at all from t being absent in all of
            // them.
            out.put("error", files.length == 0 ? "还没加过待办" : "没找到这条待办（t=" + t + "）");
        } catch (Throwable e) {
            try { out.put("ok", false); out.put("error", brief(e)); } catch (Throwable t2) {/* ignore */}
        }
        return out;
    }

    /**
     * Reads the whole file into memory and changes only lines whose t matches; returns null when t
     * is absent so the caller moves on to the next file.
     */
    private static JSONObject updateIn(Context ctx, File f, long t, String text, String due, Boolean done) throws Exception {
        List<String> keep = new ArrayList<>();
        boolean hit = false;
        boolean changed = false;
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) {
            // Blank lines are dropped, so a rewrite removes them; lines that fail to parse are
            // kept verbatim.
            if (line.trim().length() == 0) continue;
            JSONObject o = null;
            try { o = new JSONObject(line); } catch (Throwable ignored) {}
            if (o != null && o.optLong("t", 0) == t) {
                hit = true;
                if (text != null) {
                    String te = text.trim();
                    // New text is compared after trimming, so an identical value does not count as
                    // a change.
                    if (!te.equals(o.optString("text", ""))) { o.put("text", te); changed = true; }
                }
                if (due != null && !due.equals(o.optString("due", ""))) { o.put("due", due); changed = true; }
                if (done != null) {
                    boolean v = done.booleanValue();
                    // done_t becomes now when marking done and 0 when reopening; sending the same
                    // done state leaves done_t untouched.
                    if (o.optBoolean("done", false) != v) {
                        o.put("done", v);
                        o.put("done_t", v ? System.currentTimeMillis() : 0L);
                        changed = true;
                    }
                }
                // The edited stamp is added and the line re-serialized only after a real change.
                if (changed) { o.put("edited", System.currentTimeMillis()); line = o.toString(); }
            }
            keep.add(line);
        }
        r.close();
        if (!hit) return null;
        // With no change the file is not rewritten, yet ok is true; count is the number of
        // non-blank lines in the file.
        if (changed) writeAll(f, keep);
        JSONObject out = new JSONObject();
        out.put("ok", true); out.put("count", keep.size()); out.put("changed", changed);
        return out;
    }

    /** 按创建时间 t 删除一条。*/
    public static JSONObject remove(Context ctx, long t) {
        JSONObject out = new JSONObject();
        try {
            File[] files = dayFiles(ctx);
            for (File f : files) {
                // Same newest-first search as update, stopping at the first file where a line was
                // removed.
                JSONObject hit = removeIn(ctx, f, t);
                if (hit != null) return hit;
            }
            out.put("ok", false);
            out.put("error", files.length == 0 ? "还没加过待办" : "没找到这条待办（t=" + t + "）");
        } catch (Throwable e) {
            try { out.put("ok", false); out.put("error", brief(e)); } catch (Throwable t2) {/* ignore */}
        }
        return out;
    }

    /**
     * Drops every line whose t matches, keeps unparseable lines, and rewrites the file even when
     * nothing is left; the emptied file is not deleted.
     */
    private static JSONObject removeIn(Context ctx, File f, long t) throws Exception {
        List<String> keep = new ArrayList<>();
        boolean hit = false;
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.trim().length() == 0) continue;
            boolean match = false;
            try { match = new JSONObject(line).optLong("t", 0) == t; } catch (Throwable ignored) {}
            if (match) { hit = true; continue; }
            keep.add(line);
        }
        r.close();
        if (!hit) return null;
        writeAll(f, keep);
        JSONObject out = new JSONObject();
        out.put("ok", true); out.put("count", keep.size());
        return out;
    }

    /** 读所有日文件合并。includeDone=false 时已完成的过滤掉。
     *  排序：undone first by due date (空串放后) then t desc; done last by done_t desc.
     *  同时读云端镜像 todos/ 下各日期的待办，把本地日文件没有的补上；
     *  用 t 去重，避免本地日文件和云端镜像同一条重复出现。*/
    public static JSONArray list(Context ctx, boolean includeDone) {
        List<JSONObject> all = new ArrayList<>();
        // seen holds t values and the first source wins, so a local record hides a mirror record
        // with the same t.
        Set<Long> seen = new HashSet<>();
        // 本地日文件
        File[] files = dir(ctx).listFiles();
        if (files != null) {
            for (File f : files) {
                // The suffix check also skips leftover ".jsonl.tmp" files from writeAll.
                if (!f.getName().endsWith(".jsonl")) continue;
                readInto(f, all, seen);
            }
        }
        // 云端镜像
        for (String day : todoDates(ctx, files)) {
            JSONArray ca = CloudSync.remoteTodos(ctx, day);
            for (int i = 0; i < ca.length(); i++) {
                JSONObject e = ca.optJSONObject(i);
                if (e == null) continue;
                // Records without t count as 0, so only the first of them survives the dedupe.
                long t = e.optLong("t", 0);
                if (seen.contains(t)) continue;
                seen.add(t);
                all.add(e);
            }
        }
        // 分桶 + 排序
        List<JSONObject> undone = new ArrayList<>();
        List<JSONObject> done = new ArrayList<>();
        for (JSONObject o : all) {
            if (o.optBoolean("done", false)) done.add(o); else undone.add(o);
        }
        // Dated items come before undated ones; two dated items order by due string, which sorts
        // like dates because normDue stores zero-padding; ties and two undated items put the
        // larger t (newer) first.
        Collections.sort(undone, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                String da = a.optString("due", ""), db = b.optString("due", "");
                boolean ha = da.length() > 0, hb = db.length() > 0;
                if (ha && hb) {
                    int c = da.compareTo(db);
                    if (c != 0) return c;
                    return Long.compare(b.optLong("t", 0), a.optLong("t", 0));
                }
                if (ha != hb) return ha ? -1 : 1;
                return Long.compare(b.optLong("t", 0), a.optLong("t", 0));
            }
        });
        Collections.sort(done, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                // Finished items go newest completion first; a missing done_t counts as 0 and
                // sinks to the end.
                return Long.compare(b.optLong("done_t", 0), a.optLong("done_t", 0));
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : undone) arr.put(o);
        // With includeDone false, finished items are still read and sorted but left out of the
        // result.
        if (includeDone) for (JSONObject o : done) arr.put(o);
        return arr;
    }

    public static int count(Context ctx, boolean onlyOpen) {
        // onlyOpen true maps to includeDone false; every call rereads all files and mirror dates
        // through list.
        return list(ctx, !onlyOpen).length();
    }

    /**
     * A read error is logged, and the records added before it stay in all.
     */
    private static void readInto(File f, List<JSONObject> all, Set<Long> seen) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().length() == 0) continue;
                JSONObject o = null;
                try { o = new JSONObject(line); } catch (Throwable ignored) {}
                if (o == null) continue;
                long t = o.optLong("t", 0);
                if (seen.contains(t)) continue;
                seen.add(t);
                all.add(o);
            }
            r.close();
        } catch (Throwable e) {
            Log.w(TAG, "todo read failed", e);
        }
    }

    /** 有待办的日期：本地日文件的日期 + 云端镜像 todos/ 目录里文件名前缀的日期，去重。*/
    private static List<String> todoDates(Context ctx, File[] localFiles) {
        ArrayList<String> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (localFiles != null) {
            for (File f : localFiles) {
                String n = f.getName();
                if (!n.endsWith(".jsonl")) continue;
                String d = n.substring(0, n.length() - ".jsonl".length());
                addDate(out, seen, d);
            }
        }
        File cloud = new File(CloudSync.dir(ctx), "todos");
        File[] rf = cloud.listFiles();
        if (rf != null) {
            for (File f : rf) {
                String n = f.getName();
                int dot = n.indexOf('.');
                if (dot <= 0) continue;
                addDate(out, seen, n.substring(0, dot));
            }
        }
        return out;
    }

    private static void addDate(List<String> out, Set<String> seen, String d) {
        // Keeps first-seen order and drops both repeats and strings that are not date-shaped.
        if (!isDate(d) || seen.contains(d)) return;
        seen.add(d); out.add(d);
    }

    /**
     * Checks only the shape: ten characters, dashes at indexes 4 and 7 and digits elsewhere, so
     * "9999-99-99" passes.
     */
    private static boolean isDate(String s) {
        if (s == null || s.length() != 10) return false;
        for (int i = 0; i < 10; i++) {
            char c = s.charAt(i);
            if (i == 4 || i == 7) { if (c != '-') return false; }
            else if (c < '0' || c > '9') return false;
        }
        return true;
    }

    private static File[] dayFiles(Context ctx) {
        List<File> xs = new ArrayList<>();
        File[] files = dir(ctx).listFiles();
        if (files == null) return new File[0];
        for (File f : files) {
            if (!f.getName().endsWith(".jsonl")) continue;
            xs.add(f);
        }
        // Descending name order; with yyyy-MM-dd names this puts the newest day first.
        Collections.sort(xs, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return b.getName().compareTo(a.getName());
            }
        });
        return xs.toArray(new File[0]);
    }

    /**
     * Writes the full content to a sibling .tmp file, deletes the original, then renames; if the
     * rename fails, it writes the same bytes straight to the original and deletes the temp file.
     */
    private static void writeAll(File f, List<String> lines) throws Exception {
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        FileOutputStream h = new FileOutputStream(tmp, false);
        StringBuilder sb = new StringBuilder();
        for (String s : lines) sb.append(s).append('\n');
        h.write(sb.toString().getBytes("UTF-8"));
        h.flush(); h.close();
        if (f.exists()) f.delete();
        if (!tmp.renameTo(f)) {
            FileOutputStream h2 = new FileOutputStream(f, false);
            h2.write(sb.toString().getBytes("UTF-8"));
            h2.flush(); h2.close();
            tmp.delete();
        }
    }

    private static boolean append(Context ctx, String ymd, JSONObject o) {
        try {
            // Append mode keeps existing lines and creates the file if it is missing; each record
            // takes one line.
            FileOutputStream h = new FileOutputStream(file(ctx, ymd), true);
            h.write((o.toString() + "\n").getBytes("UTF-8"));
            h.flush(); h.close();
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "todo write failed", e);
            return false;
        }
    }

    public static String brief(Throwable e) {
        // Falls back to the exception's simple class name when the message is null or empty.
        if (e == null) return "未知错误";
        String m = e.getMessage();
        return (m == null || m.length() == 0) ? e.getClass().getSimpleName() : m;
    }
}
