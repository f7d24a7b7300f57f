/*
 * Keeps one file of Usage.timeline segments per day and serves a day's segments. snapshot runs on
 * a background thread started by snapshotAsync. It writes today's segments as [startSec, endSec,
 * pkg] rows, then deletes files older than KEEP_DAYS. segments uses live system data for today,
 * the archive for a past day that has one, or else a system query for that day. It then appends
 * CloudSync's remote segments and sorts by start. days lists archived dates, and pretty labels a
 * date relative to today.
 */
package com.quarevo.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * 用机时间线的本机存档：每天一个文件 files/usage/yyyy-MM-dd.json，
 * 内容是 [[开始秒, 结束秒, "包名"], ...]（云同步按 kind "usage" 原样推上去）。保留 KEEP_DAYS 天。
 */
public class UsageLog {
    public static final String TAG = "UsageLog";
    private static final int KEEP_DAYS = 30;

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "usage");
        // Created on every access, so paths from file() always have a parent directory.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File file(Context c, String ymd) {
        return new File(dir(c), ymd + ".json");
    }

    public static String ymd(long t) { return Moments.ymd(t); }

    /** 某天 00:00 的时刻，日期不对时 0。 */
    public static long dayStart(String ymd) { return Moments.dayStart(ymd); }

    /** 短标签：今天 / 昨天 / 前天 / 周几。 */
    public static String pretty(String ymd) {
        long d = dayStart(ymd);
        // An unparseable date, where dayStart gives 0, is returned as written.
        if (d <= 0) return ymd;
        // Rounding rather than truncating keeps 23- or 25-hour days correct; 25 hours over 24 is
        // about 1.04 and rounds to 1.
        int diff = (int) Math.round((dayStart(ymd(System.currentTimeMillis())) - d) / 86400000.0);
        if (diff == 0) return "今天";
        if (diff == 1) return "昨天";
        if (diff == 2) return "前天";
        // Dates more than two days back and future dates, whose diff is negative, both get a
        // weekday label.
        return Timeline.weekday(ymd);
    }

    /** 后台把今天的时间线抄进今天的文件。 */
    public static void snapshotAsync(Context c) {
        try {
            // The application context keeps the thread from holding an Activity.
            final Context app = c.getApplicationContext();
            new Thread(new Runnable() {
                public void run() { snapshot(app); }
            }, "usage-snapshot").start();
        } catch (Throwable t) { Log.w(TAG, "usage snapshot failed", t); }
    }

    private static void snapshot(Context c) {
        try {
            long now = System.currentTimeMillis();
            String day = ymd(now);
            List<Usage.Seg> segs = Usage.timeline(c, dayStart(day), now);
            // 读不到（比如权限被关）时不写：不拿空结果盖掉已有的存档
            if (segs.isEmpty()) return;
            File f = file(c, day);
            JSONArray arr = new JSONArray();
            for (Usage.Seg s : segs) {
                JSONArray a = new JSONArray();
                // Milliseconds are truncated to seconds; read multiplies by 1000, so reloaded
                // times are whole seconds.
                a.put(s.start / 1000); a.put(s.end / 1000); a.put(s.pkg);
                arr.put(a);
            }
            // The whole file is rewritten each time with the day's full timeline so far.
            CloudSync.write(f, arr.toString());
            prune(c);
        } catch (Throwable t) { Log.w(TAG, "usage snapshot failed", t); }
    }

    private static void prune(Context c) {
        // File names compare as yyyy-MM-dd strings. The date exactly KEEP_DAYS ago equals cut and
        // is kept.
        String cut = ymd(System.currentTimeMillis() - KEEP_DAYS * 86400000L);
        for (String d : days(c)) if (d.compareTo(cut) < 0) file(c, d).delete();
    }

    private static List<Usage.Seg> read(File f) {
        List<Usage.Seg> out = new ArrayList<Usage.Seg>();
        try {
            JSONArray arr = new JSONArray(CloudSync.read(f));
            for (int i = 0; i < arr.length(); i++) {
                JSONArray a = arr.optJSONArray(i);
                // Rows that are not arrays or have fewer than 3 items are skipped. An unreadable
                // file yields an empty list and a log line.
                if (a == null || a.length() < 3) continue;
                out.add(new Usage.Seg(a.optString(2, ""), a.optLong(0) * 1000L, a.optLong(1) * 1000L));
            }
        } catch (Throwable t) { Log.w(TAG, "usage read failed", t); }
        return out;
    }

    /** 某天的段（按开始排好，可改）：今天读系统实时，过去有存档读存档，否则问系统；再并上别的设备。 */
    public static List<Usage.Seg> segments(Context c, String ymd) {
        List<Usage.Seg> out = new ArrayList<Usage.Seg>();
        long s = dayStart(ymd);
        if (s <= 0) return out;
        long now = System.currentTimeMillis();
        // Today always comes from the system, even when an archive file exists.
        if (ymd.equals(ymd(now)))    out = Usage.timeline(c, s, now);
        else if (hasArchive(c, ymd)) out = read(file(c, ymd));
        else                         out = Usage.timeline(c, s, s + 86400000L);
        // The local segments are passed along with the date.
        out.addAll(CloudSync.remoteSegments(c, ymd, out));
        // Sorting after the merge interleaves local and remote segments by start.
        Collections.sort(out, new Comparator<Usage.Seg>() {
            public int compare(Usage.Seg a, Usage.Seg b) { return Long.compare(a.start, b.start); }
        });
        return out;
    }

    public static boolean hasArchive(Context c, String ymd) {
        // A missing file also has length 0, so an empty file and no file both mean no archive.
        return file(c, ymd).length() > 0;
    }

    /** 有存档的日期，旧的在前。 */
    public static List<String> days(Context c) {
        List<String> out = new ArrayList<String>();
        File[] fs = dir(c).listFiles();
        for (int i = 0; fs != null && i < fs.length; i++) {
            String n = fs[i].getName();
            // Strips the five-character ".json" suffix. The later lexical sort is chronological
            // for yyyy-MM-dd names.
            if (n.endsWith(".json")) out.add(n.substring(0, n.length() - 5));
        }
        Collections.sort(out);
        return out;
    }

    /** 今天最近一次抄写的时刻，没抄过 0。 */
    public static long todayStamp(Context c) {
        // lastModified gives 0 for a missing file.
        return file(c, ymd(System.currentTimeMillis())).lastModified();
    }
}
