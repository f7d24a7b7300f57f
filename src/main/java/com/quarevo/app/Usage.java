/*
 * Rebuilds a foreground-app timeline from UsageStatsManager events. timeline reads events from
 * LOOKBACK before from up to min(to, now). It tracks one running package at a time: a name, "" for
 * screen off, or null for unknown. It closes a Seg on each resume, on a pause of that same
 * package, on screen off, and on screen on after an off stretch. close drops segments that end at
 * or before from. byApp, screenMin, riskMin and offMin then sum segment seconds and round to
 * minutes. screenOn and foregroundBetween are separate quick checks.
 */
package com.quarevo.app;

import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 前台应用时间线：读系统 UsageStatsManager 的事件（要「使用情况访问」权限）。
 * 一段 = 某 App 从 resume 到 pause / 下一个 resume / 灭屏；灭屏到亮屏记成 pkg "" 的一段。
 * 拿不到权限或出错时一律返回空值，不抛。
 */
public class Usage {
    public static final String TAG = "Usage";
    /** 往 from 之前多看这么久，让 from 时已在跑的那段保留真实起点。 */
    private static final long LOOKBACK = 12 * 3600000L;

    /**
     * pkg and start are fixed, while end, dev and devId stay writable. A null pkg is stored as "",
     * which off() reads as screen off.
     */
    public static class Seg {
        public final String pkg; public final long start; public long end; public String dev, devId;
        public Seg(String pkg, long start, long end) { this.pkg = pkg == null ? "" : pkg; this.start = start; this.end = end; }
        public boolean off() { return pkg.length() == 0; }
        /**
         * Negative spans clamp to 0. min truncates, so 119 seconds gives 1.
         */
        public long sec() { return Math.max(0, (end - start) / 1000); }
        public long min() { return sec() / 60; }
    }

    /** 人在屏幕前：亮屏且没锁。 */
    public static boolean screenOn(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            // A missing keyguard manager counts as unlocked, and any failure counts as not at the
            // screen.
            return pm != null && pm.isInteractive() && (km == null || !km.isKeyguardLocked());
        } catch (Throwable t) { return false; }
    }

    private static UsageEvents events(Context c, long from, long to) {
        UsageStatsManager um = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
        return um == null ? null : um.queryEvents(from, to);
    }

    /** 窗口里最后一个 resume 的包名，没有就 null。 */
    public static String foregroundBetween(Context c, long from, long to) {
        String pkg = null;
        try {
            UsageEvents ev = events(c, from, to);
            UsageEvents.Event e = new UsageEvents.Event();
            while (ev != null && ev.hasNextEvent()) {
                ev.getNextEvent(e);
                // Only resumes count. A later pause does not clear pkg, so an app already paused
                // before to is still returned.
                if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) pkg = e.getPackageName();
            }
        } catch (Throwable t) { Log.w(TAG, "foreground failed", t); }
        return pkg;
    }

    /** 最近 6 小时里最后打开的 App。 */
    public static String lastUsed(Context c) {
        long now = System.currentTimeMillis();
        return foregroundBetween(c, now - 6 * 3600000L, now);
    }

    /** 按时间排好的段；from 时已在跑的段保留真实起点，还开着的最后一段截到 min(to, now)。 */
    public static List<Seg> timeline(Context c, long from, long to) {
        List<Seg> out = new ArrayList<Seg>();
        try {
            long end = Math.min(to, System.currentTimeMillis());
            // The lookback lets a segment begun before from keep its real start. An app resumed
            // ten minutes before from yields a Seg starting then, since close keeps it because it
            // ends after from.
            UsageEvents ev = events(c, from - LOOKBACK, end);
            UsageEvents.Event e = new UsageEvents.Event();
            String cur = null;   // 正在跑的：包名，"" = 灭屏，null = 不知道
            long since = 0;
            while (ev != null && ev.hasNextEvent()) {
                ev.getNextEvent(e);
                int type = e.getEventType();
                long t = e.getTimeStamp();
                String pkg = e.getPackageName();
                if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                    // A resume closes whatever was running, including a screen-off stretch.
                    close(out, cur, since, t, from);
                    cur = pkg; since = t;
                } else if (type == UsageEvents.Event.ACTIVITY_PAUSED) {
                    // A pause from any package other than the current one is ignored. After a
                    // matching pause cur is null, so time until the next resume is not recorded.
                    if (cur != null && cur.equals(pkg)) { close(out, cur, since, t, from); cur = null; }
                } else if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) {
                    // Screen off ends the app segment at that moment and starts an off segment.
                    close(out, cur, since, t, from);
                    cur = ""; since = t;
                } else if (type == UsageEvents.Event.SCREEN_INTERACTIVE) {
                    // Screen on ends only an off segment; a null or app cur is left as it was.
                    if ("".equals(cur)) { close(out, cur, since, t, from); cur = null; }
                }
            }
            // Whatever is still open is closed at end. A null cur adds nothing.
            close(out, cur, since, end, from);
        } catch (Throwable t) { Log.w(TAG, "timeline failed", t); }
        return out;
    }

    private static void close(List<Seg> out, String pkg, long start, long end, long from) {
        // end > start drops zero-length segments. end > from drops segments wholly before the
        // window, even though their start may lie before from.
        if (pkg != null && end > start && end > from) out.add(new Seg(pkg, start, end));
    }

    /** 每个 App 的分钟数（秒数加总后四舍五入），息屏段不算。 */
    public static Map<String, Long> byApp(List<Seg> segs) {
        Map<String, Long> sec = new HashMap<String, Long>();
        for (Seg s : segs) {
            if (s.off()) continue;
            Long cur = sec.get(s.pkg);
            sec.put(s.pkg, (cur == null ? 0 : cur) + s.sec());
        }
        Map<String, Long> out = new HashMap<String, Long>();
        // Rounding happens on the sum, not per segment. Three 40-second segments give 120 seconds
        // and round to 2 minutes, where per-segment minutes would give 0.
        for (String k : sec.keySet()) out.put(k, Math.round(sec.get(k) / 60.0));
        return out;
    }

    public static long screenMin(List<Seg> segs) {
        long sec = 0;
        for (Seg s : segs) if (!s.off()) sec += s.sec();
        return Math.round(sec / 60.0);
    }

    public static long riskMin(List<Seg> segs, Set<String> extra, Set<String> exempt) {
        long sec = 0;
        // Off segments are not skipped here; they reach Catalog.isRisk with pkg "".
        for (Seg s : segs) if (Catalog.isRisk(s.pkg, extra, exempt)) sec += s.sec();
        return Math.round(sec / 60.0);
    }

    public static long offMin(List<Seg> segs) {
        long sec = 0;
        for (Seg s : segs) if (s.off()) sec += s.sec();
        return Math.round(sec / 60.0);
    }
}
