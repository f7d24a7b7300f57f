/*
 * Keeps the whole task list as one JSON array string under a single SharedPreferences key, with no
 * in-memory copy. Every read parses the full string, and every change loads the list, edits it and
 * saves all of it back. pending() filters out done tasks and sorts with ORDER; today() and later()
 * split that result at the next local midnight. doneList, doneToday and pomosToday look only at
 * done tasks. dayStart and at are local-time helpers built on the default Calendar.
 */
package com.quarevo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地任务列表存储：一个 JSON 数组写进 SharedPreferences。 */
public class TaskStore {

    private static final String NAME = "guard_tasks";
    private static final String KEY = "list";

    private final SharedPreferences sp;

    public TaskStore(Context c) {
        sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // 本地日期小工具

    /** 某一时刻当天 00:00（毫秒） */
    public static long dayStart(long ms) {
        // Uses the default time zone, so 15:30 on a day maps to 00:00 of that same local day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 某天某时刻的毫秒（dayOffset=0 今天，1 明天…） */
    public static long at(int dayOffset, int hour, int min) {
        Calendar c = Calendar.getInstance();
        // Starts from the current moment; adding to DAY_OF_YEAR rolls over month and year ends.
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String newId() {
        // Produces "t" + current millis + "_" + a random number from 0 to 9999.
        return "t" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
    }

    /** 读全部 */
    public List<Task> all() {
        List<Task> out = new ArrayList<Task>();
        String s = sp.getString(KEY, "");
        // No stored list yields an empty list.
        if (s == null || s.length() == 0) return out;
        try {
            // Entries that are not objects are skipped; any exception ends parsing and returns the
            // tasks read so far.
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(Task.fromJson(o));
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /** 写回全部 */
    public void save(List<Task> list) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < list.size(); i++) arr.put(list.get(i).toJson());
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putString(KEY, arr.toString()).apply();
    }

    /** 整批替换列表（供 TickTick 同步把最新一批写进来） */
    public void replaceAll(List<Task> list) {
        save(list);
    }

    public void add(Task t) {
        List<Task> l = all();
        l.add(t);
        save(l);
    }

    public void update(Task t) {
        List<Task> l = all();
        for (int i = 0; i < l.size(); i++) {
            // Replaces only the first task with a matching id; with no match the list is saved
            // back unchanged.
            if (l.get(i).id.equals(t.id)) { l.set(i, t); break; }
        }
        save(l);
    }

    public void remove(String id) {
        List<Task> l = all();
        List<Task> out = new ArrayList<Task>();
        // Drops every task with that id, not just the first.
        for (int i = 0; i < l.size(); i++) if (!l.get(i).id.equals(id)) out.add(l.get(i));
        save(out);
    }

    public Task get(String id) {
        // A null or empty id returns null without reading storage.
        if (id == null || id.length() == 0) return null;
        List<Task> l = all();
        for (int i = 0; i < l.size(); i++) if (l.get(i).id.equals(id)) return l.get(i);
        return null;
    }

    /** 所有未完成，按 截止早→优先级高→创建早 排 */
    public List<Task> pending() {
        List<Task> all = all();
        List<Task> undone = new ArrayList<Task>();
        for (int i = 0; i < all.size(); i++) if (!all.get(i).done) undone.add(all.get(i));
        Collections.sort(undone, ORDER);
        return undone;
    }

    /** 今日待办：未完成 且 截止在今天结束前（含有截止且已过期的）。无截止的放到 later()。 */
    public List<Task> today() {
        long now = System.currentTimeMillis();
        // Next midnight is taken as today's 00:00 plus 24 hours.
        long endOfToday = dayStart(now) + 86400_000L; // 明天 0 点
        List<Task> out = new ArrayList<Task>();
        List<Task> pend = pending();
        for (int i = 0; i < pend.size(); i++) {
            Task t = pend.get(i);
            // A due value of 0 or less means no due date, so those tasks never count as today's.
            if (t.due > 0 && t.due < endOfToday) out.add(t); // 今天之内（已过期也算今天要处理）
        }
        return out;
    }

    /** 其余未完成：截止在明天 0 点及以后，或无截止。 */
    public List<Task> later() {
        long now = System.currentTimeMillis();
        long endOfToday = dayStart(now) + 86400_000L;
        List<Task> out = new ArrayList<Task>();
        List<Task> pend = pending();
        for (int i = 0; i < pend.size(); i++) {
            Task t = pend.get(i);
            // This is the exact complement of today()'s test, so for the same endOfToday each
            // pending task lands in exactly one of the two lists.
            if (t.due <= 0 || t.due >= endOfToday) out.add(t);
        }
        return out;
    }

    /** 已完成，按完成时间新在前（取最近 30 条） */
    public List<Task> doneList() {
        List<Task> all = all();
        List<Task> done = new ArrayList<Task>();
        for (int i = 0; i < all.size(); i++) if (all.get(i).done) done.add(all.get(i));
        Collections.sort(done, new Comparator<Task>() {
            public int compare(Task a, Task b) {
                // Compares explicitly rather than subtracting the longs; a larger doneAt sorts
                // first.
                return a.doneAt == b.doneAt ? 0 : (a.doneAt > b.doneAt ? -1 : 1);
            }
        });
        // Returns a view over the first 30 entries of the sorted list.
        if (done.size() > 30) return done.subList(0, 30);
        return done;
    }

    /** 今日完成的任务数（doneAt 在今天 0 点之后） */
    public int doneToday() {
        long start = dayStart(System.currentTimeMillis());
        List<Task> all = all();
        int n = 0;
        // Counts done tasks whose doneAt is at or after today's local 00:00.
        for (int i = 0; i < all.size(); i++) if (all.get(i).done && all.get(i).doneAt >= start) n++;
        return n;
    }

    /** 今日累计完成的番茄数（按已完成任务登记的 pomos 汇总） */
    public int pomosToday() {
        long start = dayStart(System.currentTimeMillis());
        List<Task> all = all();
        int n = 0;
        for (int i = 0; i < all.size(); i++) {
            Task t = all.get(i);
            // Sums the pomos of tasks completed since local midnight.
            if (t.done && t.doneAt >= start) n += t.pomos;
        }
        return n;
    }

    /** 排序：有截止的按截止升序；无截止垫后；再按优先级高→创建早 */
    private static final Comparator<Task> ORDER = new Comparator<Task>() {
        public int compare(Task a, Task b) {
            boolean aNoDue = a.due <= 0;
            boolean bNoDue = b.due <= 0;
            // Any task with a due date sorts before any task without one.
            if (aNoDue != bNoDue) return aNoDue ? 1 : -1; // 有截止的在前
            if (!aNoDue && !bNoDue && a.due != b.due) return a.due < b.due ? -1 : 1;
            // Subtracting a from b puts the larger priority value first.
            if (a.priority != b.priority) return b.priority - a.priority; // 高优先级在前
            // Final tie-break: the earlier creation time comes first.
            return Long.compare(a.createdAt, b.createdAt);
        }
    };
}
