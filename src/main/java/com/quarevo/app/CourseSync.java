/*
 * Builds the course time slots for one date and merges them into that date's stored plan as
 * "fixed" blocks, writing back only when the plan's JSON actually changed. coursesOn takes the
 * day's courses from a per-date override text if there is one, and otherwise from the fixed weekly
 * schedule filtered by teaching week. sync loads the plan and separates fixed blocks from the
 * rest. It then matches each course to an old fixed block through claim, first by normalized name
 * and then by start time for non-auto blocks. After adding, retiming, keeping or dropping blocks,
 * it sorts everything by start minute and flags other blocks that overlap a course. The counts
 * land in Result, which line() turns into a one-line summary.
 */
package com.quarevo.app;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 课表自动同步：把 date 那天在课的课，按「每节课一个安排框」写进 plan。
 *
 *  同步是幂等的：撞名字的块就地刷新时间，没变化不重复写；手调过时间的课保留手调值；
 *  本轮没对上的自动课块会被拿掉，手写的块不会丢。
 */
public class CourseSync {

    /** 同步结果 */
    public static class Result {
        /**
         * Set only after the new JSON differs from the loaded one, so a run that merely counts
         * keptManual still leaves line() returning an empty string.
         */
        public boolean changed = false;   // 这天的计划变了
        public int added = 0;             // 新摆进去的课块
        public int updated = 0;           // 已存在、时间被刷新的课块
        public int removed = 0;           // 课不在这天了，连带清掉的自动课块
        public int keptManual = 0;        // 跟课表时间不符、但尊重你手调时间而没动的课块
        public int parallel = 0;          // 与课时间重叠的非课块个数
        /**
         * sync stops adding names after six entries, while keptManual keeps counting past that.
         */
        public final List<String> keptNames = new ArrayList<>();
        /** 一句话摘要。没动就返回空串。 */
        public String line() {
            // For example, added=2 and removed=1 produce "课表已同步：加入 2 节，去掉 1 节已取消的课".
            if (!changed) return "";
            StringBuilder s = new StringBuilder("课表已同步");
            if (added > 0) s.append("：加入 ").append(added).append(" 节");
            if (updated > 0) s.append("，更新 ").append(updated).append(" 节的时间");
            if (removed > 0) s.append("，去掉 ").append(removed).append(" 节已取消的课");
            if (keptManual > 0) s.append("；").append(keptManual).append(" 节自己调过时间的课没动");
            if (parallel > 0) s.append("（").append(parallel).append(" 个安排与课并行）");
            return s.toString();
        }
    }

    /** date（yyyy-MM-dd）那天每节课的 ⟨时间框, 课名⟩。
     *  有这天的人工对照就以它为准（不往上回退）；没有才套固定时间表。 */
    public static List<WeekGridView.Item> coursesOn(Prefs prefs, String date) {
        List<WeekGridView.Item> out = new ArrayList<>();
        // An unparseable date gives -1 here, so the method returns an empty list.
        int dow = dowOf(date);
        if (dow < 1) return out;
        long dayMs = UsageLog.dayStart(date);
        // The teaching week comes from the term start and this day's start; when dayStart fails,
        // the current time is used instead.
        int week = Weeks.currentWeek(prefs.termStart(), dayMs > 0 ? dayMs : System.currentTimeMillis());
        String ov = prefs.todayOverride(date);
        // A non-blank override replaces the fixed schedule for the whole day, even if none of its
        // lines survive parsing, in which case the day has no courses.
        if (ov != null && ov.trim().length() > 0) {
            for (String line : ov.trim().split("\n")) {
                line = line.trim();
                if (line.length() == 0 || !Weeks.matches(Weeks.weeksOf(line), week)) continue;
                line = Weeks.stripWeeks(line);
                int sp = line.indexOf(' ');
                // Each line reads "start-end name[ @weeks]", kept only in its weeks, and splits at the
                // first space, so a course name may itself contain spaces; a line with no name is skipped.
                String range = sp > 0 ? line.substring(0, sp).trim() : line;
                String name = sp > 0 ? line.substring(sp + 1).trim() : "";
                // The range needs a dash after at least one character; both halves go through
                // Plan.Block.hhmm, and the line is dropped unless start is non-negative and end is
                // after start.
                int dash = range.indexOf('-');
                if (dash > 0 && name.length() != 0) {
                    int start = Plan.Block.hhmm(range.substring(0, dash).trim());
                    int end = Plan.Block.hhmm(range.substring(dash + 1).trim());
                    if (start >= 0 && end > start) out.add(new WeekGridView.Item(dow, start, end, name));
                }
            }
            return out;
        }
        // parse already filters by week, so only the weekday still needs checking.
        for (WeekGridView.Item it : WeekGridView.parse(prefs.fixedSchedule(), week)) {
            if (it.day == dow) out.add(it);
        }
        return out;
    }

    /** 把 date 那天的课同步进 plan（幂等）。没计划也没课就什么都不动。 */
    public static Result sync(Prefs prefs, String date) {
        return sync(prefs, date, false);
    }

    /** force=true：连手调过时间的课块也重置回课表时间，
     *  并且保留没对上的自动课块。 */
    public static Result sync(Prefs prefs, String date, boolean force) {
        Result r = new Result();
        List<WeekGridView.Item> courses = coursesOn(prefs, date);
        Plan p = Plan.fromJson(prefs.planJson(date));
        // Snapshot taken before any mutation, compared at the end to decide whether to write.
        String before = p.toJson().toString();
        boolean hadAny = p.blocks.size() > 0;
        // Returns with changed=false and writes nothing, so no empty plan is created for a
        // course-free day.
        if (!hadAny && courses.isEmpty()) return r;   // 没计划也没课：别给人硬造一个空计划

        // 那天原有的：课块和其余块分开处理
        List<Plan.Block> fixed = new ArrayList<>();
        List<Plan.Block> others = new ArrayList<>();
        for (int i = 0; i < p.blocks.size(); i++) {
            Plan.Block b = p.blocks.get(i);
            if ("fixed".equals(b.kind)) fixed.add(b); else others.add(b);
        }
        // used[i] stops one old block being claimed by two courses; two courses with the same name
        // claim two distinct blocks in list order.
        boolean[] used = new boolean[fixed.size()];
        List<Plan.Block> newFixed = new ArrayList<>();
        for (int ci = 0; ci < courses.size(); ci++) {
            WeekGridView.Item it = courses.get(ci);
            // Times become strings here so they compare to b.start/b.end by string equality.
            String hs = Periods.hhmm(it.start);
            String he = Periods.hhmm(it.end);
            int mi = claim(fixed, used, it.name, hs);
            if (mi < 0) {                                  // 这天新来的课，补一个课块
                Plan.Block b = new Plan.Block();
                b.start = hs; b.end = he; b.title = it.name; b.kind = "fixed"; b.auto = true;
                newFixed.add(b); r.added++;
            } else {
                used[mi] = true;
                Plan.Block b = fixed.get(mi);
                boolean same = hs.equals(b.start) && he.equals(b.end);
                // Example: a manual block for a course at 08:10-09:00 when the schedule says
                // 08:00-08:45 is kept and counted in keptManual; with force its times are
                // rewritten, updated is counted and it becomes auto.
                if (force || b.auto || same) {             // 自动管的、时间没变的或强制同步 → 刷新时间
                    if (!same) { b.start = hs; b.end = he; r.updated++; }
                    // Also set when times already match, so a manual block that agrees with the
                    // schedule becomes auto-managed from now on.
                    b.auto = true;
                } else {                                   // 你手调过这节课的时间——尊重
                    r.keptManual++;
                    if (r.keptNames.size() < 6) r.keptNames.add(b.title);
                }
                newFixed.add(b);
            }
        }
        for (int i = 0; i < fixed.size(); i++) {           // 没对上的旧课块：
            if (!used[i]) {
                Plan.Block b = fixed.get(i);
                // With force, unmatched auto blocks survive instead of being removed.
                if (!b.auto || force) newFixed.add(b);     // 手写的（或强制同步时）原样留住
                else r.removed++;                          // 这天已经不在课的自动课块 → 去掉
            }
        }

        // 合并、按开始时间排序，再算每个非课块是否与课并行
        List<Plan.Block> all = new ArrayList<>();
        all.addAll(newFixed);
        all.addAll(others);
        // Collections.sort is stable, so blocks with equal start minutes keep course blocks ahead
        // of the others.
        Collections.sort(all, new Comparator<Plan.Block>() {
            @Override public int compare(Plan.Block x, Plan.Block y) { return x.startMin() - y.startMin(); }
        });
        r.parallel = 0;
        for (int i = 0; i < all.size(); i++) {
            Plan.Block b = all.get(i);
            if ("fixed".equals(b.kind)) continue;
            // Overlap is checked only against this run's course blocks, and the flag is recomputed
            // on every sync.
            b.parallel = overlaps(b, newFixed);
            if (b.parallel) r.parallel++;
        }

        p.blocks = all;
        p.date = date;
        // Existing source and summary are kept; they are only filled in when empty.
        if (p.source == null || p.source.length() == 0) p.source = "schedule";
        if (p.summary == null || p.summary.length() == 0)
            p.summary = courses.isEmpty() ? "按课表同步"
                : (date.equals(Plan.today()) ? ("今天 " + courses.size() + " 节课已排进时间表")
                                             : ("这天 " + courses.size() + " 节课已排进时间表"));
        String after = p.toJson().toString();
        // The whole JSON is compared, so any field change, including parallel flags, counts as a
        // change.
        if (after.equals(before)) return r;     // 幂等：再跑一遍不重复写
        prefs.setPlanJson(date, after);
        r.changed = true;
        return r;
    }

    /** 旧课块里认领一个未被占用的，返回下标或 -1。
     *  先按课名；再按开始时间，但按时间只认领手写的（非 auto）课块。 */
    private static int claim(List<Plan.Block> fixed, boolean[] used, String name, String hs) {
        // An empty normalized name skips the name pass and falls through to the start-time match.
        String nm = norm(name);
        if (nm.length() > 0) {
            for (int i = 0; i < fixed.size(); i++)
                if (!used[i] && norm(fixed.get(i).title).equals(nm)) return i;
        }
        for (int i = 0; i < fixed.size(); i++) {
            if (used[i]) continue;
            Plan.Block b = fixed.get(i);
            // Auto blocks are only ever matched by name; the time fallback needs an exact
            // start-string match.
            if (!b.auto && b.start != null && b.start.equals(hs)) return i;
        }
        return -1;
    }

    /** 课名归一：去空白、转小写。 */
    private static String norm(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\u3000' || c == '\t' || c == '\n') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** b 的时段是否与任一课时间框相交（= 该块与课并行）。 */
    private static boolean overlaps(Plan.Block b, List<Plan.Block> fixed) {
        int bs = b.startMin(), be = b.endMin();
        // A block with a negative start or a non-positive length never counts as parallel.
        if (bs < 0 || be <= bs) return false;
        for (int i = 0; i < fixed.size(); i++) {
            Plan.Block c = fixed.get(i);
            int cs = c.startMin(), ce = c.endMin();
            // Half-open test: a block ending at minute 600 and a course starting at 600 do not
            // overlap.
            if (bs < ce && cs < be) return true;
        }
        return false;
    }

    /** 该日期星期几（1 周一 … 7 周日）；解析失败返回 -1 */
    public static int dowOf(String date) {
        long ms = UsageLog.dayStart(date);
        if (ms <= 0) return -1;
        // The weekday is read in the device's default time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int d = c.get(Calendar.DAY_OF_WEEK) - 1;   // 1周日...7周六 → 0..6
        return d == 0 ? 7 : d;                     // 1周一...7周日
    }
}
