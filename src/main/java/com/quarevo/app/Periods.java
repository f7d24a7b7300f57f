package com.quarevo.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the user's `课表` notes into real period times.
 *
 * One period per line: `1 08:00-08:45`. Lines in a different shape are
 * left out rather than invented.
 */
public class Periods {

    /** One period of the day. */
    public static class Row {
        public int idx;
        /**
         * Rows from parse always hold 0..1439 with end greater than start.
         */
        public int start;   // minutes from midnight
        public int end;
        public String startLabel = "";
        public String endLabel = "";
    }

    /** Default timetable used when the user's text yields no periods. */
    public static final String DEFAULT = "1 08:00-08:45\n2 08:55-09:40\n3 10:10-10:55\n"
            + "4 11:05-11:50\n5 14:00-14:45\n6 14:55-15:40\n7 16:00-16:45\n"
            + "8 16:55-17:40\n9 19:00-19:45\n10 19:55-20:40";

    // ----- time helpers --------------------------------------------------

    /** "08:00" from 480. Returns "" for an impossible value. */
    public static String hhmm(int minutes) {
        // Values of 1440 or more are not wrapped: 1500 gives "25:00".
        if (minutes < 0) return "";
        int h = minutes / 60;
        int m = minutes % 60;
        return (h < 10 ? "0" + h : "" + h) + ":" + (m < 10 ? "0" + m : "" + m);
    }

    /** Parses "08:00", "08.00" or "08：00" -> minutes from midnight. -1 on bad input. */
    public static int parseHhmm(String s) {
        if (s == null) return -1;
        // "8.05" and "8：05" both become "8:05", which parses to 485.
        s = s.trim().replace('：', ':').replace('.', ':');
        int colon = s.indexOf(':');
        // Rejects a missing colon and an empty hour such as ":30".
        if (colon <= 0) return -1;
        int h, m;
        try {
            h = Integer.parseInt(s.substring(0, colon).trim());
            m = Integer.parseInt(s.substring(colon + 1).trim());
        } catch (Throwable t) { return -1; }
        // "24:00" and "12:60" give -1.
        if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
        return h * 60 + m;
    }

    /** True if {@code s} is a non-empty run of digits. */
    private static boolean isNum(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++)
            if (!Character.isDigit(s.charAt(i))) return false;
        return true;
    }

    // ----- parsing --------------------------------------------------------

    /** Reads the saved text into rows. Bad lines are skipped, not invented. */
    public static List<Row> parse(String notes) {
        List<Row> out = new ArrayList<Row>();
        if (notes != null && notes.trim().length() > 0) {
            String[] lines = notes.split("\n");
            // An unnumbered line gets one more than the previous row's index. After "3
            // 10:10-10:55", a bare line becomes 4.
            int next = 1;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.length() == 0) continue;

                // `1 08:00-08:45` or bare `08:00-08:45`
                int idx = -1;
                String rest = line;
                int sp = line.indexOf(' ');
                if (sp > 0) {
                    String head = line.substring(0, sp).trim();
                    if (isNum(head)) {
                        int v = -1;
                        try { v = Integer.parseInt(head); } catch (Throwable ignored) {}
                        // A leading 0 is not stripped, so "0 08:00-08:45" fails time parsing and
                        // is skipped. An index too large for int is caught and treated the same
                        // way.
                        if (v > 0) { idx = v; rest = line.substring(sp + 1).trim(); }
                    }
                }
                int dash = rest.indexOf('-');
                // Skips lines with no dash or with the dash first.
                if (dash <= 0) continue;
                int s = parseHhmm(rest.substring(0, dash));
                int e = parseHhmm(rest.substring(dash + 1));
                // Zero-length and reversed periods are dropped, so a period crossing midnight
                // cannot be written.
                if (s < 0 || e <= s) continue;

                Row r = new Row();
                r.idx = idx > 0 ? idx : next;
                r.start = s; r.end = e;
                r.startLabel = hhmm(s);
                r.endLabel = hhmm(e);
                out.add(r);
                next = r.idx + 1;
            }
        }
        // Fall back to the default rather than an empty view.
        if (out.isEmpty()) {
            if (DEFAULT.equals(notes)) {
                // Never parse the default on itself if it ever stops parsing.
                Row only = new Row();
                // 480 and 525 are 08:00 and 08:45.
                only.idx = 1; only.start = 480; only.end = 525;
                only.startLabel = "08:00"; only.endLabel = "08:45";
                out.add(only);
            } else return parse(DEFAULT);
        }
        return out;
    }

    /** Validates text and returns it normalised, or throws with a reason. */
    public static String normalize(String notes) throws Exception {
        // An empty result means cleared; parse then shows DEFAULT for it.
        if (notes == null || notes.trim().length() == 0) return ""; // clearing is allowed
        List<Row> out = new ArrayList<Row>();
        String[] lines = notes.replace("\r", "").split("\n");
        int next = 1;
        int n = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.length() == 0) continue;
            // n counts only non-blank lines, so error line numbers skip blank lines.
            n++;
            int sp = line.indexOf(' ');
            int idx = -1;
            String rest = line;
            if (sp > 0) {
                String head = line.substring(0, sp).trim();
                if (isNum(head)) {
                    int v = -1;
                    try { v = Integer.parseInt(head); } catch (Throwable ignored) {}
                    if (v > 0) { idx = v; rest = line.substring(sp + 1).trim(); }
                }
            }
            int dash = rest.indexOf('-');
            if (dash <= 0)
                throw new Exception("第 " + n + " 行看不懂：「" + raw.trim()
                        + "」，要写成 `1 08:00-08:45`");
            int s = parseHhmm(rest.substring(0, dash));
            int e = parseHhmm(rest.substring(dash + 1));
            if (s < 0 || e < 0)
                throw new Exception("第 " + n + " 行时间格式不对，要写成 08:00-08:45");
            if (e <= s)
                throw new Exception("第 " + n + " 行的结束时间不比开始晚");
            Row r = new Row();
            // Indices are neither deduplicated nor sorted; rows keep input order.
            r.idx = idx > 0 ? idx : next;
            r.start = s; r.end = e;
            out.add(r);
            next = r.idx + 1;
        }
        if (out.isEmpty()) throw new Exception("一行都没解析出来，至少要有一节");
        if (out.size() > 16)
            throw new Exception("最多 16 节，你写了 " + out.size() + " 行");
        // Writes one canonical line per row: "2 8.55-9.40" becomes "2 08:55-09:40", which parse
        // reads back unchanged.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) {
            Row r = out.get(i);
            sb.append(r.idx).append(' ').append(hhmm(r.start))
                    .append('-').append(hhmm(r.end));
            if (i < out.size() - 1) sb.append('\n');
        }
        return sb.toString();
    }

    /** Which period a moment of the day falls into, or -1. */
    public static int current(List<Row> rows, int minutes) {
        // The first match wins and both ends are inclusive. A minute that equals one row's end and
        // the next row's start returns the earlier row. The result is the row's idx, not its list
        // position.
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (minutes >= r.start && minutes <= r.end) return r.idx;
        }
        return -1;
    }
}
