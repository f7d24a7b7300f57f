/*
 * Holds one day's schedule as an ordered list of time blocks and converts it to and from JSON.
 * Plan and Block each write and read the same keys, and fromJson fills a default for each absent
 * key, so older stored data still loads. fromTickTick is neither written nor read, so it is false
 * after any reload. Block.hhmm turns "HH:mm" into minutes since midnight, and currentIndex and
 * nextIndex compare that against the device clock.
 */
package com.quarevo.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「今天的计划」模型。
 *
 * 整天是一串按时间先后排列的 Block。
 *
 * Block 可标记：
 *   kind     — 类型（默认 task）
 *   auto     — 默认 false
 *   parallel — 并行任务，默认 false
 *
 * 按日期（"yyyy-MM-dd"）区分。旧数据缺这些字段时按默认值处理。
 */
public class Plan {
    /** "yyyy-MM-dd" */
    public String date = "";
    /** 开场总结 */
    public String summary = "";
    /** 一两句提醒 */
    public String advice = "";
    /** 生成时间戳（毫秒） */
    public long createdAt = 0;
    /** 来源 */
    public String source = "";

    /**
     * Searched in list order; nextIndex returns the true next block only when the list is sorted
     * by start time.
     */
    public List<Block> blocks = new ArrayList<>();

    /** 一个时间块 */
    public static class Block {
        public String start = "";        // "HH:mm"（24h）
        public String end = "";          // "HH:mm"
        public String title = "";
        public String taskId = "";       // 关联的任务，可空
        public String kind = "task";     // 类型
        public String note = "";
        public String label = "";        // 轻量标注，不是独立类型
        public boolean auto = false;
        public boolean parallel = false; // 并行任务
        public boolean fromTickTick = false; // 不写入 JSON

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("start", start); o.put("end", end); o.put("title", title);
                o.put("taskId", taskId); o.put("kind", kind); o.put("note", note);
                o.put("label", label); o.put("auto", auto); o.put("parallel", parallel);
            } catch (Throwable ignored) {}
            return o;
        }
        /** 旧计划块缺字段：kind 默认 task，auto 默认 false，parallel 默认 false */
        public static Block fromJson(JSONObject o) {
            Block bk = new Block();
            bk.start = o.optString("start", ""); bk.end = o.optString("end", "");
            bk.title = o.optString("title", ""); bk.taskId = o.optString("taskId", "");
            bk.kind = o.optString("kind", "task"); bk.note = o.optString("note", "");
            bk.label = o.optString("label", ""); bk.auto = o.optBoolean("auto", false);
            bk.parallel = o.optBoolean("parallel", false);
            return bk;
        }
        /** "07:30" -> 450 分钟；解析不了返回 -1 */
        public int startMin() { return hhmm(start); }
        public int endMin() { return hhmm(end); }
        /**
         * Minutes are read from at most two characters after the colon, and hours are not
         * range-checked. "07:30" gives 450, "7:5" gives 425, and "25:00" gives 1500. A missing
         * colon, a leading colon or any non-number gives -1.
         */
        public static int hhmm(String s) {
            if (s == null) return -1;
            int c = s.indexOf(':');
            if (c <= 0) return -1;
            try {
                int h = Integer.parseInt(s.substring(0, c).trim());
                int m = Integer.parseInt(s.substring(c + 1, Math.min(s.length(), c + 3)).trim());
                return h * 60 + m;
            } catch (Throwable e) { return -1; }
        }
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("date", date); o.put("summary", summary); o.put("advice", advice);
            o.put("createdAt", createdAt); o.put("source", source);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < blocks.size(); i++) arr.put(blocks.get(i).toJson());
            o.put("blocks", arr);
        } catch (Throwable ignored) {}
        return o;
    }

    public static Plan fromJson(String json) {
        Plan p = new Plan();
        // Null or empty input gives a blank Plan with an empty block list, never null.
        if (json == null || json.length() == 0) return p;
        try {
            JSONObject o = new JSONObject(json);
            p.date = o.optString("date", "");
            p.summary = o.optString("summary", "");
            p.advice = o.optString("advice", "");
            p.createdAt = o.optLong("createdAt", 0);
            p.source = o.optString("source", "");
            JSONArray arr = o.optJSONArray("blocks");
            // Elements that are not objects are skipped. If parsing fails partway, the fields
            // already set are kept and the partial plan is returned.
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject b = arr.optJSONObject(i);
                if (b != null) p.blocks.add(Block.fromJson(b));
            }
        } catch (Throwable ignored) {}
        return p;
    }

    /** 今天的日期 key */
    public static String today() {
        // Locale.US keeps ASCII digits in any device locale; the date itself uses the default time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** 按「现在是几点」算出当前正落在哪块里（没有则 -1） */
    public int currentIndex() {
        Calendar cal = Calendar.getInstance();
        // Minutes since midnight, the same scale hhmm returns, so the two compare directly.
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        for (int i = 0; i < blocks.size(); i++) {
            Block b = blocks.get(i);
            int s = b.startMin(), e = b.endMin();
            // The range is half-open: 09:00–10:00 matches from 540 up to 599 but not at 600. A
            // block with an unparseable start, or an end not after its start, such as 23:00–01:00,
            // never matches.
            if (s >= 0 && e > s && now >= s && now < e) return i;
        }
        return -1;
    }

    /** 开始时间在现在之后的第一块（没有则 -1） */
    public int nextIndex() {
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        for (int i = 0; i < blocks.size(); i++) {
            Block b = blocks.get(i);
            // An unparseable start gives -1, which is never greater than now, so such blocks are
            // skipped.
            if (b.startMin() > now) return i;
        }
        return -1;
    }
}
