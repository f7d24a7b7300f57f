/*
 * Keeps daily notes as JSON lines, with one file per day under the app's notes directory; within a
 * day, the creation time t identifies a record. add appends to today's file. update and remove
 * read the whole local file, change or drop the lines whose t matches, then save everything
 * through writeAll, which writes a temporary file and renames it over the original. list reads the
 * local file, adds in CloudSync.remoteNotes records whose t is not already present, and sorts them
 * by t; get and count use list, so they also see remote-only notes. Outcomes are reported as JSON
 * objects with ok and error instead of thrown exceptions.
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
 * 每日笔记，存在本地 jsonl 文件里，每天一个文件。
 *
 * <p>文件：<code>files/notes/&lt;YYYY-MM-DD&gt;.jsonl</code>，每行一条：
 *   {t, date, hhmm, text?, from?, to?, from_t?, to_t?, edited?}
 */
public class Notes {

    public static final String TAG = "Notes";

    /**
     * The directory is created on demand each time; the result of mkdirs is not checked.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "notes");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * ymd is used as the file name exactly as given, and days strips the same suffix back off.
     */
    static File file(Context ctx, String ymd) {
        return new File(dir(ctx), ymd + ".jsonl");
    }

    /** 某个时刻（毫秒）的 yyyy-MM-dd。 */
    public static String ymd(long ms) { return Moments.ymd(ms); }

    /** 现在的 yyyy-MM-dd。 */
    public static String today() { return Moments.today(); }

    /** 某天 00:00:00 的时刻。 */
    public static long dayStart(String ymd) { return Moments.dayStart(ymd); }

    /** 某天 HH:MM 的时刻（格式不对时 <=0）。 */
    public static long at(String ymd, String hhmm) { return Moments.at(ymd, hhmm); }

    // ════ 增 · add：落一条笔记 ════

    /**
     * 记一条笔记（一段文字 /一段时间 / 两样都带）。
     *
     * @param text 文字（可空）
     * @param fromMs 段起始毫秒（0=不带时间段）
     * @param toMs 段结束毫秒
     * @return 写入的记录，附 ok（失败时另有 error）
     */
    public static JSONObject add(Context ctx, String text, long fromMs, long toMs) {
        // The file is chosen from the current time, not from fromMs, so a range on another day is
        // still stored under today. If two adds happen in the same millisecond they share t, and
        // update and remove then act on both lines.
        long now = System.currentTimeMillis();
        String date = ymd(now);
        JSONObject rec = new JSONObject();
        try {
            rec.put("t", now);
            rec.put("date", date);
            // Each SimpleDateFormat is new and uses the default time zone, so hhmm, from and to
            // are local wall-clock times.
            rec.put("hhmm", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now)));
            if (text != null && text.trim().length() > 0) rec.put("text", text.trim());
            // The range is kept only when fromMs is positive and toMs is strictly later; otherwise
            // it is dropped without any error and the record is still written.
            if (fromMs > 0 && toMs > fromMs) {
                rec.put("from", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(fromMs)));
                rec.put("to", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(toMs)));
                rec.put("from_t", fromMs);
                rec.put("to_t", toMs);
            }
            boolean ok = append(ctx, date, rec);
            // ok and error are added after the record has been written, so they appear in the
            // returned object but not in the stored line.
            if (ok) { rec.put("ok", true); } else { rec.put("ok", false); rec.put("error", "写盘失败"); }
        } catch (Throwable e) {
            Log.w(TAG, "note add failed", e);
            try { rec.put("ok", false); rec.put("error", "写盘失败"); } catch (Throwable ignored) {}
        }
        return rec;
    }

    /** 取一条笔记（按该天的 t=毫秒）。找不到返回 null。 */
    public static JSONObject get(Context ctx, String ymd, long ms) {
        try {
            // get searches the merged list, so it can return a remote-only note that update and
            // remove will report as not found, because they read only the local file.
            JSONArray items = list(ctx, ymd, 0);
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null && o.optLong("t", 0) == ms) return o;
            }
        } catch (Throwable e) { Log.w(TAG, "note get failed", e); }
        return null;
    }

    /**
     * 改一条笔记。读该天 .jsonl 全文，找到 t 匹配的行，
     * 按字段覆写后整文件重写。传 null 表示不改该字段；fromHhmm/toHhmm 给了就把时间段
     * 重新落到这一天。
     *
     * @param ymd 该天日期
     * @param t 该条 t=毫秒
     * @param text 新文字（null=不改）
     * @param fromHhmm 新起始 HH:MM（null=不改）
     * @param toHhmm 新结束 HH:MM（null=不改）
     * @return {ok, count} 或 {ok=false, error}
     */
    public static JSONObject update(Context ctx, String ymd, long t,
                                    String text, String fromHhmm, String toHhmm) {
        JSONObject out = new JSONObject();
        try {
            File f = file(ctx, ymd);
            if (!f.exists()) { out.put("ok", false); out.put("error", "这天没有记录"); return out; }
            List<String> lines = new ArrayList<>();
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line; boolean found = false, badTime = false;
            while ((line = br.readLine()) != null) {
                // Blank lines are dropped from the rewritten file, while unparsable lines are kept
                // unchanged because o stays null.
                if (line.trim().length() == 0) continue;
                JSONObject o = null;
                try { o = new JSONObject(line); } catch (Throwable ignored) {}
                if (o != null && o.optLong("t", 0) == t) {
                    found = true;
                    // The text is overwritten with its trimmed value even when it becomes empty,
                    // unlike add, which leaves out blank text.
                    if (text != null) o.put("text", text.trim());
                    // A blank from or to counts as not requested, so update cannot clear an
                    // existing range.
                    boolean fromReq = fromHhmm != null && fromHhmm.trim().length() > 0;
                    boolean toReq = toHhmm != null && toHhmm.trim().length() > 0;
                    long fromT = 0, toT = 0;
                    if (fromReq) fromT = at(ymd, fromHhmm.trim());
                    if (toReq) toT = at(ymd, toHhmm.trim());
                    // at returns 0 or less for bad input such as "7.30"; the method then returns
                    // an error before writeAll, so the file is left untouched.
                    if ((fromReq && fromT <= 0) || (toReq && toT <= 0)) {
                        badTime = true; break;
                    }
                    if (fromReq) { o.put("from", fromHhmm.trim()); o.put("from_t", fromT); }
                    if (toReq) { o.put("to", toHhmm.trim()); o.put("to_t", toT); }
                    o.put("edited", System.currentTimeMillis());
                    line = o.toString();
                }
                lines.add(line);
            }
            br.close();
            if (badTime) { out.put("ok", false); out.put("error", "时段要写成 HH:MM（例如 07:30）"); return out; }
            if (!found) { out.put("ok", false); out.put("error", "没找到这条记录（t=" + t + "）"); return out; }
            // count is the number of lines written back, including lines that were not changed or
            // could not be parsed.
            writeAll(f, lines);
            out.put("ok", true);
            out.put("count", lines.size());
        } catch (Throwable e) {
            try { out.put("ok", false); out.put("error", brief(e)); } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * 删一条笔记（按该天的 t=毫秒）。去掉匹配行后整文件重写。
     *
     * @param ymd 该天日期
     * @param t 该条 t=毫秒
     * @return {ok, count} 或 {ok=false, error}
     */
    public static JSONObject remove(Context ctx, String ymd, long t) {
        JSONObject out = new JSONObject();
        try {
            File f = file(ctx, ymd);
            if (!f.exists()) { out.put("ok", false); out.put("error", "这天没有记录"); return out; }
            List<String> lines = new ArrayList<>();
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line; boolean found = false;
            while ((line = br.readLine()) != null) {
                if (line.trim().length() == 0) continue;
                boolean match = false;
                // Unparsable lines never match, so they survive the rewrite.
                try { JSONObject o = new JSONObject(line); match = (o.optLong("t", 0) == t); } catch (Throwable ignored) {}
                // Every line with this t is removed, not only the first one.
                if (match) { found = true; continue; }
                lines.add(line);
            }
            br.close();
            if (!found) { out.put("ok", false); out.put("error", "没找到这条记录（t=" + t + "）"); return out; }
            // Removing the last note leaves an empty file, so that day is still listed by days.
            writeAll(f, lines);
            out.put("ok", true);
            out.put("count", lines.size());
        } catch (Throwable e) {
            try { out.put("ok", false); out.put("error", brief(e)); } catch (Throwable ignored) {}
        }
        return out;
    }

    // ════ 读 · list：某天全部笔记（按 t 升序）════

    /**
     * 某天的笔记。limit>0 只取最新 N 条。
     */
    public static JSONArray list(Context ctx, String ymd, int limit) {
        List<JSONObject> items = new ArrayList<>();
        File f = file(ctx, ymd);
        if (f.exists()) {
            try {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(new FileInputStream(f), "UTF-8"));
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() == 0) continue;
                        // Malformed lines are skipped; if the read fails, the method logs it and
                        // goes on with whatever lines were read plus the remote notes.
                        try { items.add(new JSONObject(line)); } catch (Throwable ignored) {}
                    }
                } finally { br.close(); }
            } catch (Throwable e) {
                Log.w(TAG, "note read failed", e);
            }
        }
        // 并上云端有、本机没有的笔记（按 t 去重）
        Set<Long> haveT = new HashSet<>();
        // Local records win on a shared t; among remote records, only the first one with a given t
        // is kept.
        for (int i = 0; i < items.size(); i++) haveT.add(items.get(i).optLong("t", 0));
        JSONArray remote = CloudSync.remoteNotes(ctx, ymd);
        for (int j = 0; j < remote.length(); j++) {
            JSONObject ro = remote.optJSONObject(j);
            if (ro == null) continue;
            long rt = ro.optLong("t", 0);
            if (!haveT.contains(rt)) { haveT.add(rt); items.add(ro); }
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("t", 0), b.optLong("t", 0));
            }
        });
        JSONArray out = new JSONArray();
        // Example: with 10 notes and limit 3, start is 7, so the three with the largest t are
        // returned, still in ascending order.
        int start = (limit > 0 && items.size() > limit) ? (items.size() - limit) : 0;
        for (int i = start; i < items.size(); i++) out.put(items.get(i));
        return out;
    }

    /** 一天有几条笔记。 */
    public static int count(Context ctx, String ymd) {
        return list(ctx, ymd, 0).length();
    }

    /** 有笔记文件的全部日期（新→旧）。 */
    public static List<String> days(Context ctx) {
        List<String> out = new ArrayList<>();
        File d = dir(ctx);
        // listFiles returns null when the directory cannot be listed, and the method then returns
        // an empty list.
        File[] files = d.listFiles();
        if (files == null) return out;
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".jsonl"))
                out.add(name.substring(0, name.length() - ".jsonl".length()));
        }
        // A plain string sort orders zero-padded yyyy-MM-dd names by date. Leftover files ending
        // in .jsonl.tmp do not end in .jsonl, so they are excluded.
        Collections.sort(out);
        Collections.reverse(out);
        return out;
    }

    // ════ 内部 ════

    /** 整文件重写一天笔记——update/remove 共用（先写临时文件再改名）。 */
    private static void writeAll(File f, List<String> lines) throws Exception {
        // The full content is written to the temporary file before the original is touched.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        FileOutputStream fos = new FileOutputStream(tmp, false);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
        try { fos.write(sb.toString().getBytes("UTF-8")); fos.flush(); } finally { fos.close(); }
        // The original is deleted before the rename because File.renameTo may fail when the target
        // already exists on some file systems; between the two steps, the day file is briefly
        // missing.
        if (f.exists()) f.delete();
        // If the rename fails, the same bytes are written directly to the original path and the
        // temporary file is removed.
        if (!tmp.renameTo(f)) {
            // renameTo 失败时直接写原文件兜底
            FileOutputStream fb = new FileOutputStream(f, false);
            fb.write(sb.toString().getBytes("UTF-8"));
            fb.flush(); fb.close();
            tmp.delete();
        }
    }

    private static boolean append(Context ctx, String ymd, JSONObject rec) {
        try {
            File f = file(ctx, ymd);
            // Append mode creates the file when it is missing; each record ends with a newline, so
            // the file stays one JSON object per line.
            FileOutputStream fos = new FileOutputStream(f, true);
            fos.write((rec.toString() + "\n").getBytes("UTF-8"));
            fos.flush(); fos.close();
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "note write failed", e);
            return false;
        }
    }

    /**
     * The result is the exception message, or the exception's simple class name when the message
     * is null or empty.
     */
    public static String brief(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        return (m == null || m.length() == 0) ? t.getClass().getSimpleName() : m;
    }
}
