/*
 * Opens the settings page once and presses each labelled row in turn, checking that the press
 * started the named activity with the drilldown extra set.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** J26: each row of the 我的 page opens its page as a drill-down. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test public void rowsOpenTheirPages() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Object[][] rows = {
                {"账号 · AI · 同步", AccountActivity.class},
                {"TickTick 待办", TtActivity.class},
                {"墨墨背单词", MaimemoActivity.class},
                {"计划与作息", PlanActivity.class},
                {"外观美化", AppearanceActivity.class},
                {"权限检查", PermActivity.class},
                {"重看引导页", OnboardingActivity.class}};
        for (Object[] r : rows) {
            TestUi.click(a, (String) r[0]);
            // Each call removes the intent it returns, so a row that starts nothing gives null,
            // not the previous row's intent.
            Intent i = Shadows.shadowOf(a).getNextStartedActivity();
            // Checked first so a row that opens nothing fails with its label instead of a
            // NullPointerException.
            assertNotNull((String) r[0], i);
            // The label is the assertion message, so a failure names the row.
            assertEquals((String) r[0], ((Class<?>) r[1]).getName(), i.getComponent().getClassName());
            assertTrue(i.getBooleanExtra("drilldown", false));
        }
    }
}
