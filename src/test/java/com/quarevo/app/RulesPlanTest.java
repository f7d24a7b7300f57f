/*
 * Plain JUnit tests of the static helpers behind the timetable and plan pages, run without any
 * activity. They cover week tags and week numbers, period normalizing and parsing, and reading a
 * stored plan. Every date comes from at, which uses whatever default zone is set when it runs.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Rule;
import org.junit.Test;

/** Rules under the 课表/plan jobs: week lists and week-of-term, period times, the stored plan. */
public class RulesPlanTest {
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    static long at(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so two calls for the same hour give equal
        // values.
        c.clear();
        c.set(y, m - 1, d, h, 0);
        return c.getTimeInMillis();
    }

    @Test public void weekListsAtTheLineEnd() {
        assertEquals("1-8,10", Weeks.weeksOf("1 08:00-09:40 高数 @1-8,10"));
        assertEquals("1 08:00-09:40 高数", Weeks.stripWeeks("1 08:00-09:40 高数 @1-8,10"));
        assertEquals("1 08:00-09:40 a@b 课", Weeks.stripWeeks("1 08:00-09:40 a@b 课"));   // 不是周数的 @ 留在课名里
        // Only the last @ token is taken as the week list.
        assertEquals("3", Weeks.weeksOf("1 08:00-09:40 C@2 @3"));
        assertTrue(Weeks.matches("1-8,10", 8));
        assertFalse(Weeks.matches("1-8,10", 9));
        // A reversed range and a full-width comma still match.
        assertTrue(Weeks.matches("8-1，12", 12));
        // An empty list matches every week.
        assertTrue(Weeks.matches("", 5));
        // Week 0 matches any list.
        assertTrue(Weeks.matches("3", 0));
        assertEquals(1, WeekGridView.parse("1 08:00-09:40 高数 @2\n1 10:00-11:00 英语 @3", 2).size());
    }

    @Test public void weekOfTerm() {
        assertEquals(0, Weeks.currentWeek("", at(2026, 3, 2, 9)));
        assertEquals(0, Weeks.currentWeek("2026-02-23", at(2026, 2, 22, 23)));
        assertEquals(1, Weeks.currentWeek("2026-02-23", at(2026, 3, 1, 23)));
        // 2026-02-23 is a Monday, so week 2 begins at midnight on 2026-03-02, and Sunday 23:00 is
        // still week 1.
        assertEquals(2, Weeks.currentWeek("2026-02-23", at(2026, 3, 2, 0)));
        assertEquals(at(2026, 3, 2, 0), Weeks.mondayOf("2026-02-23", 2));
        assertEquals("03-02 ~ 03-08", Weeks.rangeOfWeek("2026-02-23", 2));
        assertEquals("", Weeks.rangeOfWeek("2026-02-23", 0));
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));   // summer time ends 2026-10-25
        // Week 8 starts 49 days after 2026-09-07, across the clock change; 49 fixed 24-hour spans
        // would land at 23:00 the day before, so local midnight is expected.
        assertEquals(at(2026, 10, 26, 0), Weeks.mondayOf("2026-09-07", 8));
    }

    @Test public void periodsNormalizeOrSayWhichLineIsWrong() throws Exception {
        // A dot or a full-width colon is read as a colon and hours are padded. The blank line is
        // dropped, and the unnumbered line takes the next index, 3.
        assertEquals("2 08:55-09:40\n3 10:10-10:55", Periods.normalize("2 8.55-9：40\n\n10:10-10:55"));
        assertEquals("", Periods.normalize("  "));
        // Line numbers in the messages skip blank lines: 「第二节」 is the third raw line but is
        // reported as 第 2 行.
        String[][] bad = {
            {"1 08:00-08:45\n\n第二节", "第 2 行看不懂：「第二节」，要写成 `1 08:00-08:45`"},
            {"1 08:00-24:00", "第 1 行时间格式不对，要写成 08:00-08:45"},
            {"1 09:00-09:00", "第 1 行的结束时间不比开始晚"},
            {"1 08:00-08:45\n".repeat(17), "最多 16 节，你写了 17 行"},
        };
        for (String[] b : bad) {
            // fail throws an AssertionError, which is not an Exception, so an input that parses
            // without error still fails the test.
            try { Periods.normalize(b[0]); fail(b[0]); } catch (Exception e) { assertEquals(b[1], e.getMessage()); }
        }
    }

    @Test public void periodsParseSkipsBadLinesAndFallsBackToDefault() {
        List<Periods.Row> rows = Periods.parse("3 10:10-10:55\n坏行\n11:05-11:50");
        assertEquals(2, rows.size());
        // The bad line is skipped, and the unnumbered line follows 3 to become 4.
        assertEquals(4, rows.get(1).idx);
        assertEquals("11:05", rows.get(1).startLabel);
        // With no valid line at all, parse falls back to ten default periods.
        assertEquals(10, Periods.parse("乱写").size());
        // 655 is 10:55, the end of period 3, which still counts; 660 lies between periods.
        assertEquals(3, Periods.current(rows, 10 * 60 + 55));
        assertEquals(-1, Periods.current(rows, 11 * 60));
    }

    @Test public void planStoreReadsOldAndBrokenJsonWithDefaults() {
        Plan p = Plan.fromJson("{\"date\":\"2026-03-02\",\"blocks\":[{\"start\":\"7:05\",\"title\":\"早读\"},3]}");
        assertEquals(1, p.blocks.size());
        Plan.Block b = p.blocks.get(0);
        assertEquals("task", b.kind);
        assertFalse(b.auto);
        // 425 is 7 × 60 + 5; the missing end reads as -1.
        assertEquals(425, b.startMin());
        assertEquals(-1, b.endMin());
        b.fromTickTick = true;
        // The flag set just above is not written by toJson, so the round trip reads it back as
        // false.
        assertFalse(Plan.fromJson(p.toJson().toString()).blocks.get(0).fromTickTick);
        assertEquals(0, Plan.fromJson("{not json").blocks.size());
    }
}
