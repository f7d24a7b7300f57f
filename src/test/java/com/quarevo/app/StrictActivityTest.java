/*
 * Sets every control on the strict page, saves, and then checks Prefs, the warning toast, the
 * rewritten level field and the status line.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J22: the 上课时加严 page stores its rules, keeps the levels in order and drops bad time lines. */
@RunWith(RobolectricTestRunner.class)
public class StrictActivityTest {

    @Test public void saveStoresTheStrictRules() {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        StrictActivity a = Robolectric.buildActivity(StrictActivity.class).setup().get();
        TestUi.click(a, "上课时段自动加严（按课表判断，含当天临时调课）");
        // Fields 0 to 2 are the three levels, 3 holds the manual periods and 4 the exempt
        // packages.
        TestUi.field(a, 0).setText("8");
        TestUi.field(a, 1).setText("4");
        TestUi.field(a, 2).setText("20");
        TestUi.click(a, "3 强制打断");
        TestUi.field(a, 3).setText("9:50 - 11:30\n半小时\n00:00-00:00");   // 00:00-00:00 runs to midnight: all day
        TestUi.field(a, 4).setText("com.chaoxing.mobile");
        TestUi.click(a, "保存");

        assertTrue(p.strictOn());
        assertEquals(8, p.strictL1());
        // L2 was typed as 4 and is raised to L1's 8; the field is rewritten to match, as checked
        // below.
        assertEquals(8, p.strictL2());
        assertEquals(20, p.strictL3());
        assertEquals(3, p.strictMin());
        // Spaces are removed and the 半小时 line is dropped with a toast, while the other two lines
        // are kept in order.
        assertEquals("9:50-11:30\n00:00-00:00", p.strictManual());
        assertEquals("com.chaoxing.mobile", p.strictExempt());
        assertTrue(ShadowToast.showedToast("这行时段格式不对，已忽略：半小时"));
        assertEquals("8", TestUi.field(a, 1).getText().toString());
        // The all-day manual period covers now, so the status line names it ahead of the night
        // label.
        assertTrue(TestUi.hasText(a, "现在：手动严格时段　·　" + GuardService.nightLabel(p)));
    }
}
