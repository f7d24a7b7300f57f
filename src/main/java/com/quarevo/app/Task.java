/*
 * A to-do record with conversion to and from JSON under short keys such as tt, st and pri, where
 * fromJson's defaults match the field initializers so missing keys give the same values as a new
 * Task. overdue and dueText compare due against now using TaskStore.dayStart for calendar days,
 * judging all-day tasks by date only; shortLine joins the priority mark, title and dueText.
 */
package com.quarevo.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 一条本地 Task，可与 JSON 互转。
 */
public class Task {
    public String id = "";
    public String projectId = "";
    public String title = "";
    public String note = "";
    public long   due = 0;          // ms epoch；0 = 无截止
    public long   start = 0;
    public boolean allDay = false;  // 全天任务：按天算，过了当天才算逾期
    public int    priority = 1;     // 0 低 1 中 2 高
    public boolean done = false;
    public long   doneAt = 0;
    public long   createdAt = 0;

    public String column = "";
    /** 是否来自 TickTick。 */
    public boolean fromTickTick = false;

    /** 攒了几个番茄。 */
    public int pomos = 0;
    /** 已经发过到期通知的那个 due（-1=没发过）。 */
    public long notifiedDue = -1;

    /**
     * Any exception from put is swallowed, returning whatever keys were added before it.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id); o.put("title", title); o.put("note", note); o.put("projectId", projectId);
            o.put("column", column); o.put("tt", fromTickTick); o.put("allDay", allDay);
            o.put("due", due); o.put("st", start);
            o.put("pri", priority); o.put("done", done); o.put("doneAt", doneAt); o.put("createdAt", createdAt);
            o.put("pomos", pomos); o.put("notifiedDue", notifiedDue);
        } catch (Throwable ignore) {}
        return o;
    }

    public static Task fromJson(JSONObject o) {
        Task t = new Task();
        t.id = o.optString("id", "");
        t.title = o.optString("title", "");
        t.note = o.optString("note", "");
        t.projectId = o.optString("projectId", "");
        t.column = o.optString("column", "");
        t.fromTickTick = o.optBoolean("tt", false);
        t.allDay = o.optBoolean("allDay", false);
        t.due = o.optLong("due", 0);
        t.start = o.optLong("st", 0);
        t.priority = o.optInt("pri", 1);
        t.done = o.optBoolean("done", false);
        t.doneAt = o.optLong("doneAt", 0);
        t.createdAt = o.optLong("createdAt", 0);
        t.pomos = o.optInt("pomos", 0);
        // The -1 default matches the field's own "never notified" value.
        t.notifiedDue = o.optLong("notifiedDue", -1);
        return t;
    }

    public boolean overdue(long now) {
        // Finished or undated tasks are never overdue.
        if (done || due <= 0) return false;
        // 全天任务要到第二天 00:00 起才算逾期
        return allDay ? due < TaskStore.dayStart(now) : due < now;
    }

    /**
     * Any priority other than 2 or 0 is treated as medium, in both name and color.
     */
    public String priName() { return priority == 2 ? "高" : priority == 0 ? "低" : "中"; }
    public int priColor() { return priority == 2 ? 0xFFE4572E : priority == 0 ? 0xFF9AA0A6 : 0xFF2F6FED; }

    private static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }

    /** 相对描述：今天/明天/昨天、逾期多久、7 天内几天后，再远给日期 */
    public String dueText() {
        if (due <= 0) return "不设时间";
        long now = System.currentTimeMillis();
        Calendar ds = Calendar.getInstance(); ds.setTimeInMillis(due);
        String hm = two(ds.get(Calendar.HOUR_OF_DAY)) + ":" + two(ds.get(Calendar.MINUTE));
        long dd = TaskStore.dayStart(due), dn = TaskStore.dayStart(now);
        // Both ends come from dayStart, so the difference is whole days; rounding keeps a 23-hour
        // day across a clock change counting as 1.
        long days = Math.round((dd - dn) / 86400000.0);
        if (days == 0) return allDay ? "今天" : "今天 " + hm;
        if (days == 1) return allDay ? "明天" : "明天 " + hm;
        if (days == -1) return allDay ? "昨天" : "昨天 " + hm;
        if (days < 0) {
            long late = now - due;
            // All-day tasks count whole calendar days late, e.g. due Monday and now Wednesday
            // gives 2 days.
            if (allDay) return "已逾期 " + Math.max(1, Math.round((dn - dd) / 86400000.0)) + " 天";
            if (late < 60 * 60000L) return "已逾期 " + (late / 60000) + " 分钟";
            if (late < 24 * 3600000L) return "已逾期 " + (late / 3600000) + " 小时";
            // Lateness is truncated, so 50 hours late reads as 2 days.
            return "已逾期 " + (late / 86400000) + " 天";
        }
        // Two to six days ahead shows "N 天后"; seven or more falls through to a plain date,
        // formatted with Locale.US so the digits are ASCII.
        if (days < 7) return allDay ? days + " 天后" : days + " 天后 " + hm;
        return new SimpleDateFormat(allDay ? "MM-dd" : "MM-dd HH:mm", Locale.US).format(new Date(due));
    }

    /** 一行摘要：高优先级带 ❗ 标记 + 截止提示。 */
    public String shortLine() {
        // Only priority 2 gets the mark.
        String star = priority == 2 ? "❗" : "";
        return star + title + (due > 0 ? "（" + dueText() + "）" : "");
    }
}
