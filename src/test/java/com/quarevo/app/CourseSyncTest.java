/*
 * Robolectric tests of CourseSync.sync for one Monday. Courses from the week table or that day's
 * override become auto plan blocks, filtered by term week. Each test seeds Prefs and optionally a
 * stored plan, syncs, and compares blocks() against the expected list, along with the counts in
 * the Result.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: a day's courses (week table filtered by week, or that day's override) become plan blocks. */
@RunWith(RobolectricTestRunner.class)
public class CourseSyncTest {
    static final String MON = "2026-03-02";                    // 周一；开学 2026-02-23 → 第 2 周
    final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    /**
     * Renders each block as start-end title, with auto and ∥ markers, so whole plans compare as
     * string lists.
     */
    List<String> blocks() {
        List<String> out = new ArrayList<>();
        for (Plan.Block b : Plan.fromJson(prefs.planJson(MON)).blocks)
            out.add(b.start + "-" + b.end + " " + b.title + (b.auto ? " auto" : "") + (b.parallel ? " ∥" : ""));
        return out;
    }

    /**
     * Stores a plan for MON with the given block JSON, standing for blocks already there before
     * sync.
     */
    void plan(String blocks) { prefs.setPlanJson(MON, "{\"summary\":\"s\",\"blocks\":[" + blocks + "]}"); }

    @Test public void weekTableFilteredByWeekBecomesBlocksOnceOnly() {
        prefs.setTermStart("2026-02-23");
        // In week 2, 高数 @1 drops out, 线代 @2-4 and the untagged 体育 stay, and day 2's 英语 is not
        // Monday's, so 2 are added.
        prefs.setSchedule("07:00", "23:00", "", "1 08:00-09:40 高数 @1\n1 10:00-11:40 线代 @2-4\n"
                + "2 08:00-09:00 英语\n1 14:00-15:40 体育");
        CourseSync.Result r = CourseSync.sync(prefs, MON);
        assertEquals(2, r.added);
        assertEquals("课表已同步：加入 2 节", r.line());
        assertEquals(List.of("10:00-11:40 线代 auto", "14:00-15:40 体育 auto"), blocks());
        Plan p = Plan.fromJson(prefs.planJson(MON));
        assertEquals("schedule", p.source);
        assertEquals("这天 2 节课已排进时间表", p.summary);
        assertFalse(CourseSync.sync(prefs, MON).changed);      // 幂等
    }

    @Test public void dayOverrideReplacesTheTableEvenWithNoCourseInIt() {
        prefs.setSchedule("07:00", "23:00", "", "1 08:00-09:40 高数");
        // Only the well-formed line survives; the junk line and the reversed 15:00-14:00 range are
        // dropped, and the title keeps its inner spaces.
        prefs.setTodayOverride(MON, "13:00-14:00 实 验 课\n乱写一行\n15:00-14:00 倒过来");
        CourseSync.sync(prefs, MON);
        assertEquals(List.of("13:00-14:00 实 验 课 auto"), blocks());
        prefs.setTermStart("2026-02-23");                      // week 2: the override's week tags count too
        prefs.setTodayOverride(MON, "08:00-09:40 大学物理 @9-16\n10:00-11:40 线代 @1-4");
        CourseSync.sync(prefs, MON);
        assertEquals(List.of("10:00-11:40 线代 auto"), blocks());
        // 停课 yields no course, so the earlier auto block is removed and the plan becomes empty.
        prefs.setTodayOverride(MON, "停课");
        CourseSync.Result r = CourseSync.sync(prefs, MON);
        assertEquals(1, r.removed);
        assertEquals(List.of(), blocks());
    }

    @Test public void handAdjustedCoursesAreKeptUnlessForced() {
        prefs.setSchedule("07:00", "23:00", "", "1 08:00-09:40 高 数\n1 10:00-11:00 英语");
        plan("{\"start\":\"08:10\",\"end\":\"09:40\",\"title\":\"高数\",\"kind\":\"fixed\"},"
                + "{\"start\":\"12:00\",\"end\":\"13:00\",\"title\":\"旧课\",\"kind\":\"fixed\",\"auto\":true},"
                + "{\"start\":\"19:00\",\"end\":\"20:00\",\"title\":\"手写课\",\"kind\":\"fixed\"}");
        // The hand-timed 高数 is not auto and matches by name, so it is kept; the auto 旧课 has no
        // course, so it is removed; the non-auto 手写课 is left alone.
        CourseSync.Result r = CourseSync.sync(prefs, MON);
        assertEquals(1, r.keptManual);
        assertEquals(1, r.removed);
        // 高数 found by name (spaces ignored) keeps its own time; 旧课 is gone, the handwritten 手写课 stays
        assertEquals(List.of("08:10-09:40 高数", "10:00-11:00 英语 auto", "19:00-20:00 手写课"), blocks());
        // Forcing resets 高数 to the table's 08:00 and marks it auto, counted as one update.
        assertEquals(1, CourseSync.sync(prefs, MON, true).updated);
        assertEquals(List.of("08:00-09:40 高数 auto", "10:00-11:00 英语 auto", "19:00-20:00 手写课"), blocks());
    }

    @Test public void otherBlocksAreOrderedAfterCoursesAndFlaggedParallel() {
        prefs.setSchedule("07:00", "23:00", "", "1 10:00-11:00 英语");
        plan("{\"start\":\"11:00\",\"end\":\"12:00\",\"title\":\"午前\",\"parallel\":true},"
                + "{\"start\":\"10:00\",\"end\":\"10:30\",\"title\":\"背词\"},"
                + "{\"start\":\"09:00\",\"end\":\"10:00\",\"title\":\"早读\"}");
        // Only 背词 overlaps the 10:00-11:00 course, so one block is flagged; 午前 merely touches
        // 11:00 and its stored parallel flag is cleared.
        assertEquals(1, CourseSync.sync(prefs, MON).parallel);
        assertEquals(List.of("09:00-10:00 早读", "10:00-11:00 英语 auto", "10:00-10:30 背词 ∥", "11:00-12:00 午前"),
                blocks());
    }

    @Test public void noPlanAndNoCourseWritesNothing() {
        prefs.setSchedule("07:00", "23:00", "", "2 08:00-09:00 英语");
        // With no stored plan and no Monday course, nothing is written and planJson stays empty.
        assertFalse(CourseSync.sync(prefs, MON).changed);
        assertEquals("", prefs.planJson(MON));
    }
}
