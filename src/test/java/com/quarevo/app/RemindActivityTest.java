/*
 * Fills the reminder page's inputs by position, saves, and reads the stored values back from
 * Prefs. Fields 0 to 2 hold the three levels and field 3 holds the night range.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J21: the 提醒规则 page stores the L1/L2/L3 minutes (in order) and the night rule. */
@RunWith(RobolectricTestRunner.class)
public class RemindActivityTest {

    private final Prefs p = new Prefs(RuntimeEnvironment.getApplication());

    @Test public void saveStoresLevelsAndNightRule() {
        RemindActivity a = Robolectric.buildActivity(RemindActivity.class).setup().get();
        TestUi.field(a, 0).setText("20");
        TestUi.field(a, 1).setText("10");
        TestUi.field(a, 2).setText("40");
        TestUi.click(a, "深夜时段阈值减半，且至少按 L2 提醒");   // on by default → off
        TestUi.field(a, 3).setText("22:00 - 07:00");
        TestUi.click(a, "保存");
        assertEquals(20, p.l1());
        // L2 was typed below L1 and is raised to 20, so the stored levels stay in non-decreasing
        // order.
        assertEquals(20, p.l2());   // 填反了自动排好
        assertEquals(40, p.l3());
        assertFalse(p.nightOn());
        // Spaces around the dash are removed before the range is stored.
        assertEquals("22:00-07:00", p.nightRange());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test public void badNightRangeKeepsTheStoredOne() {
        RemindActivity a = Robolectric.buildActivity(RemindActivity.class).setup().get();
        TestUi.field(a, 3).setText("半夜");
        TestUi.click(a, "保存");
        // Nothing valid was saved, so the stored range is still 23:30-06:00, and the field is
        // reset to show it.
        assertEquals("23:30-06:00", p.nightRange());
        assertEquals("23:30-06:00", TestUi.field(a, 3).getText().toString());
        assertTrue(ShadowToast.showedToast("深夜时段要写成 23:30-06:00 这样（跨午夜也这么写）"));
    }
}
