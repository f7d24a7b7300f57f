/*
 * Handles the optional trailing "@weeks" spec of a timetable line, by extracting it, stripping it
 * and testing whether a week number belongs to it. From a term start date "yyyy-MM-dd" it also
 * derives the current week number, a week's first-day midnight and a "MM-dd ~ MM-dd" label. The
 * date methods all go through parseYmd and TaskStore.dayStart and return 0 or "" when the start
 * date is missing or unparseable.
 */
package com.quarevo.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 上课周工具:课表行末尾可写 `@周数`(如 @1-8,10),用于判断某周是否上课;
 * 另按学期起始日期计算第几周、某周周一与日期区间。
 */
public class Weeks {

    /** 取最后一个 `@` 之后的周数(只含数字、'-'、逗号、空格),没有则空串 */
    public static String weeksOf(String line) {
        if (line == null) return "";
        // The last "@" is used, so an earlier "@" inside the course name stays part of the name.
        int at = line.lastIndexOf('@');
        if (at < 0) return "";
        String s = line.substring(at + 1).trim();
        if (s.length() == 0) return "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any other character, such as a letter, means the text after "@" is not a week spec;
            // full-width commas are accepted.
            if (!Character.isDigit(c) && c != '-' && c != ',' && c != '，' && c != ' ') return "";
        }
        return s;
    }

    /** 去掉行尾的 `@周数`,返回主行内容 */
    public static String stripWeeks(String line) {
        if (line == null) return "";
        String w = weeksOf(line);
        if (w.length() == 0) return line.trim();
        // Strips only when weeksOf found a spec, so "a@b" keeps its "@".
        return line.substring(0, line.lastIndexOf('@')).trim();
    }

    /**
     * 周数集合是否含此周。周数为空→当全周(true);
     * week<=0 也放行
     */
    public static boolean matches(String spec, int week) {
        if (spec == null || spec.trim().length() == 0) return true;
        if (week <= 0) return true;
        // Splits on ASCII or full-width commas. With "1-8,10", week 9 gives false and week 10
        // true; reversed ranges like "8-1" work, and unparseable parts are ignored.
        String[] parts = spec.split("[,，]");
        for (String p : parts) {
            p = p.trim();
            if (p.length() == 0) continue;
            int dash = p.indexOf('-');
            try {
                if (dash > 0) {
                    int a = Integer.parseInt(p.substring(0, dash).trim());
                    int b = Integer.parseInt(p.substring(dash + 1).trim());
                    if (week >= Math.min(a, b) && week <= Math.max(a, b)) return true;
                } else {
                    if (Integer.parseInt(p) == week) return true;
                }
            } catch (Throwable ignore) {}
        }
        return false;
    }

    // ---- 学期起始 → 第几周 / 某周周一日期 / 某周的日期区间 ----

    /** "yyyy-MM-dd" → millis(解析失败 0) */
    private static long parseYmd(String ymd) {
        // Fewer than 8 characters after trimming is rejected before any parsing.
        if (ymd == null || ymd.trim().length() < 8) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date d = f.parse(ymd.trim());
            return d == null ? 0 : d.getTime();
        } catch (Throwable ignore) { return 0; }
    }

    /** 第几周 = 1 + 相差天数/7;未填或早于起始日返 0 */
    public static int currentWeek(String startYmd, long nowMs) {
        long start = parseYmd(startYmd);
        if (start <= 0) return 0;
        long s = TaskStore.dayStart(start);
        // Rounding the day difference absorbs 23- or 25-hour days. Example: 8 days after the start
        // gives 8/7 = 1, so week 2.
        long diff = Math.round((TaskStore.dayStart(nowMs) - s) / 86400000d);
        if (diff < 0) return 0;
        return (int) (diff / 7) + 1;
    }

    /** 第week周第一天 00:00 millis;未填/week<=0 返 0 */
    public static long mondayOf(String startYmd, int week) {
        long start = parseYmd(startYmd);
        if (start <= 0 || week <= 0) return 0;
        // The week's first day falls on the start date's weekday, whatever that is. Days are
        // added on the calendar, so a daylight-saving change on the way still lands on midnight.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(TaskStore.dayStart(start));
        // Week 1 returns the start date's own midnight, whatever weekday it is.
        c.add(Calendar.DAY_OF_MONTH, (week - 1) * 7);
        return c.getTimeInMillis();
    }

    /** "MM-dd ~ MM-dd" 周区间标签;未填返空 */
    public static String rangeOfWeek(String startYmd, int week) {
        long start = parseYmd(startYmd);
        if (start <= 0 || week <= 0) return "";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TaskStore.dayStart(start));
        c.add(Calendar.DAY_OF_YEAR, (week - 1) * 7);
        SimpleDateFormat f = new SimpleDateFormat("MM-dd", Locale.US);
        String a = f.format(c.getTime());
        // The label's end is 6 calendar days after the week's first day.
        c.add(Calendar.DAY_OF_YEAR, 6);
        return a + " ~ " + f.format(c.getTime());
    }
}
