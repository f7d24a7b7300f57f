/*
 * Exercises the timetable page through its fields and buttons, checking the Prefs it shares with
 * the activity after each save. titles reads today's plan back to see what a save synced into it,
 * and open builds a fresh page so reloads can be checked. Day fields are reached through DAY and
 * dow, which map today onto the page's Monday-to-Sunday labels.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.text.Layout;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** J10: the 课表 page — day fields, save + sync of today, today's override, weeks, periods, clear, AI entry. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    /**
     * Index 0 is empty so a day number from 1 to 7 picks its label directly.
     */
    static final String[] DAY = {"", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    static final String FOLLOW = "今天按周表（不单独安排）";
    static final String RESET = "恢复默认（45 分钟一节 + 10 分钟课间）";
    final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
    /**
     * Read once when the test instance is built, as is dow below.
     */
    final String today = Plan.today();
    /**
     * Calendar counts Sunday as 1 and Saturday as 7: Sunday gives (1+5)%7+1 = 7 and Monday gives
     * (2+5)%7+1 = 1.
     */
    final int dow = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;   // 1 周一 … 7 周日

    static ScheduleActivity open() { return Robolectric.buildActivity(ScheduleActivity.class).setup().get(); }

    /** The view right after the one with this text in the same card (day label → field, etc.). */
    static TextView next(ScheduleActivity a, String text, int at) {
        TextView t = TestUi.find(a.getWindow().getDecorView(), text);
        // The wanted view is picked by its index among the children of the text's parent.
        return (TextView) ((ViewGroup) t.getParent()).getChildAt(at);
    }

    List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Plan.Block b : Plan.fromJson(prefs.planJson(today)).blocks) out.add(b.start + "-" + b.end + " " + b.title);
        return out;
    }

    @Test public void saveStoresWeekAndPutsTodaysCoursesInThePlan() {
        // The day after today, with 7 wrapping to 1.
        int other = dow % 7 + 1;
        ScheduleActivity a = open();
        next(a, DAY[dow], 1).setText("08:00-09:40 高数");
        next(a, DAY[other], 1).setText("10:00-11:00 英语\n\n14:00-15:40 物理");
        TestUi.click(a, "保存课表");
        // A good save closes the page.
        assertTrue(a.isFinishing());
        assertTrue(prefs.fixedSchedule().contains(dow + " 08:00-09:40 高数"));
        // Each line is stored with its day number in front, and the blank line between the two
        // courses is dropped.
        assertTrue(prefs.fixedSchedule().contains(other + " 10:00-11:00 英语\n" + other + " 14:00-15:40 物理"));
        assertEquals(Periods.DEFAULT, prefs.periods());
        // Only today's row reaches today's plan.
        assertEquals(List.of("08:00-09:40 高数"), titles());
        assertEquals("10:00-11:00 英语\n14:00-15:40 物理", next(open(), DAY[other], 1).getText().toString());
    }

    @Test public void todayOverrideReplacesTheWeekRowUntilFollowIsTickedAgain() {
        prefs.setSchedule("07:00", "23:00", "21:00-22:30", dow + " 08:00-09:40 高数");
        ScheduleActivity a = open();
        // The field after the follow box shows today's row from the week table.
        EditText field = (EditText) next(a, FOLLOW, 1);
        assertEquals("08:00-09:40 高数", field.getText().toString());
        // While the page follows the week, the field can't be edited; the click below unticks the
        // box.
        assertFalse(field.isEnabled());
        TestUi.click(a, FOLLOW);
        field.setText("10:00-11:00 实验");
        TestUi.click(a, "保存课表");
        // The typed text is stored as today's override and replaces the week row in the plan.
        assertEquals("10:00-11:00 实验", prefs.todayOverride(today));
        assertEquals(List.of("10:00-11:00 实验"), titles());

        ScheduleActivity b = open();
        assertFalse(((CheckBox) TestUi.find(b.getWindow().getDecorView(), FOLLOW)).isChecked());
        assertEquals("10:00-11:00 实验", next(b, FOLLOW, 1).getText().toString());
        TestUi.click(b, FOLLOW);
        TestUi.click(b, "保存课表");
        // Ticking follow again clears the override and brings the week row back into the plan.
        assertEquals("", prefs.todayOverride(today));
        assertEquals(List.of("08:00-09:40 高数"), titles());

        // 停课/放假 → 全部清空，一行都不留: today then has no course
        ScheduleActivity c = open();
        TestUi.click(c, FOLLOW);
        // An unticked box with an empty field means no course today, which is not the same as
        // following the week.
        next(c, FOLLOW, 1).setText("");
        TestUi.click(c, "保存课表");
        assertEquals(List.of(), titles());
    }

    @Test public void weekButtonsStepTheGridAndItsCourses() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -8);                       // 开学 8 天前 → 本周是第 2 周
        // %tF formats the calendar as yyyy-MM-dd.
        prefs.setTermStart(String.format(java.util.Locale.US, "%tF", c));
        prefs.setSchedule("07:00", "23:00", "21:00-22:30", dow + " 08:00-09:40 高数 @2");
        ScheduleActivity a = open();
        TextView label = next(a, "‹ 上一周", 1);
        // The hint is the third child of the label's grandparent.
        TextView hint = (TextView) ((ViewGroup) label.getParent().getParent()).getChildAt(2);   // 网格下的提示
        assertTrue(label.getText().toString().startsWith("第 2 周　"));
        assertTrue(hint.getText().toString().startsWith("本周共 1 处安排"));
        TestUi.click(a, "下一周 ›");
        // Stepping the week is stored at once, without pressing save.
        assertEquals(3, prefs.weekOverride());
        assertTrue(label.getText().toString().startsWith("第 3 周　"));
        assertTrue(hint.getText().toString().startsWith("还没有课"));
        TestUi.click(a, "本周");
        // 0 means follow the current week.
        assertEquals(0, prefs.weekOverride());
        assertTrue(label.getText().toString().startsWith("第 2 周　"));
        TestUi.click(a, "‹ 上一周");
        TestUi.click(a, "‹ 上一周");
        assertEquals(1, prefs.weekOverride());                 // 夹在 1..30
    }

    @Test public void badPeriodsStopTheSaveAndResetRestoresTheDefault() {
        prefs.setPeriods("1 08:30-09:15");
        ScheduleActivity a = open();
        // The periods field sits right after the reset button.
        EditText periods = (EditText) next(a, RESET, 1);
        assertEquals("1 08:30-09:15", periods.getText().toString());
        periods.setText("1 08:30-09:15\n2 10:00-09:00");
        next(a, DAY[1], 1).setText("08:00-09:40 高数");
        TestUi.click(a, "保存课表");
        // The toast carries the Periods.normalize message with a prefix, and the save stops before
        // the day fields are stored.
        assertEquals("节次时间有问题：第 2 行的结束时间不比开始晚", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("", prefs.fixedSchedule());
        TestUi.click(a, RESET);
        TestUi.click(a, "保存课表");
        assertEquals(Periods.DEFAULT, prefs.periods());
        // Day 1's row is stored now that the periods are valid again.
        assertEquals("1 08:00-09:40 高数", prefs.fixedSchedule());
    }

    @Test public void clearAllEmptiesTheWeekAndTodayOnSave() {
        prefs.setSchedule("07:00", "23:00", "21:00-22:30", dow + " 08:00-09:40 高数\n" + (dow % 7 + 1) + " 10:00-11:00 英语");
        prefs.setTodayOverride(today, "13:00-14:00 实验");
        // Writes today's override into the plan before the page opens.
        CourseSync.sync(prefs, today);
        ScheduleActivity a = open();
        TestUi.click(a, "清空全部课表");
        assertEquals("已清空，记得点保存", ShadowToast.getTextOfLatestToast());
        // Clearing also ticks the follow box again.
        assertTrue(((CheckBox) TestUi.find(a.getWindow().getDecorView(), FOLLOW)).isChecked());
        assertEquals(List.of("13:00-14:00 实验"), titles());   // 点保存之前什么都没动
        TestUi.click(a, "保存课表");
        assertEquals("", prefs.fixedSchedule());
        assertEquals("", prefs.todayOverride(today));
        assertEquals(List.of(), titles());
    }

    @Test public void aiEntryOpensTheAccountPage() {
        ScheduleActivity a = open();
        TestUi.click(a, "让 AI 填课表（复制地址给它）");
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), i.getComponent().getClassName());
        // The account page is opened as a drill-down.
        assertTrue(i.getBooleanExtra("drilldown", false));
    }

    /** A course name with no bracketed note has its time on the next line, no blank line between. */
    @Test public void blockTimeFollowsTheName() throws Exception {
        // blockLayout is private, so the test reaches it by reflection.
        Method m = WeekGridView.class.getDeclaredMethod("blockLayout", WeekGridView.Item.class, float.class, float.class, boolean.class);
        m.setAccessible(true);
        // 480 and 580 minutes are 08:00 and 09:40; 400f is passed for both float arguments.
        Layout l = (Layout) m.invoke(new WeekGridView(RuntimeEnvironment.getApplication()), new WeekGridView.Item(1, 480, 580, "高数"), 400f, 400f, true);
        assertEquals("高数\n08:00–09:40", l.getText().toString());
    }
}
